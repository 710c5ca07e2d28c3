/*
 * Launches the app through SystemPart and follows it to the main activity. It then reads the views
 * there and prints the title, the tab labels, the blocking switch and each blocking-mode row with
 * its radio state. Next it reports whether CBLService runs, whether the app holds a binding to it
 * and what its foreground notification says. Last it draws the window's decor view into a bitmap
 * and saves it as a PNG.
 */
package com.eltaza.callblockerlite;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs the app from its launcher under Robolectric, with the system's part played by SystemPart,
 * prints what the main screen shows and writes a picture of it to target/main-screen.png.
 * Not part of the test run: README.md gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        SystemPart system = new SystemPart();
        // launchMain follows two activity starts from the launcher activity, and it throws if
        // either waits 5 s with no activity started.
        CallBlockerLiteMainActivity main = system.launchMain();

        System.out.println("== " + main.getTitle());
        TabLayout tabs = main.findViewById(R.id.tabs);
        StringBuilder names = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The separator goes only between labels, so two tabs print as "Tabs: A | B".
            names.append(i == 0 ? " " : " | ").append(tabs.getTabAt(i).getText());
        }
        System.out.println(names);
        SwitchCompat switchOnOff = main.findViewById(R.id.switchOnOff);
        System.out.println("Blocking switch: " + (switchOnOff.isChecked() ? "on" : "off"));
        ListView modes = main.findViewById(R.id.lvBlockingModes);
        // getChildCount counts only the rows laid out on screen, so modes scrolled out of view are
        // not printed.
        for (int i = 0; i < modes.getChildCount(); i++) {
            View row = modes.getChildAt(i);
            boolean chosen = ((RadioButton) row.findViewById(R.id.blockRadioButton)).isChecked();
            System.out.println((chosen ? "(*) " : "( ) ") + ((TextView) row.findViewById(R.id.tvName)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.tvDescription)).getText());
        }
        CBLService service = system.service();
        // service() stays null until settle has carried out a startService the app made.
        if (service == null) {
            System.out.println("CBLService: not running");
        } else {
            // The title and text are read from the notification's extras under the keys
            // Notification.EXTRA_TITLE and EXTRA_TEXT use.
            android.app.Notification notification = shadowOf(service).getLastForegroundNotification();
            // Bound means the bind connections outnumber the unbind ones.
            System.out.println("CBLService: running, " + (system.serviceBound() ? "bound" : "not bound") + ", mode "
                    + service.getMode() + ", notification \"" + notification.extras.get("android.title")
                    + ": " + notification.extras.get("android.text") + "\"");
        }

        View screen = main.getWindow().getDecorView();
        // This relies on setup having laid out the window; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw produce real pixels.
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream throws.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
