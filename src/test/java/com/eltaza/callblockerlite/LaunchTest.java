/*
 * Checks that the launcher hands over through the splash screen to the main activity, each step
 * started by the one before. It also checks that the main screen's tab strip holds the four titles
 * in the order given.
 */
package com.eltaza.callblockerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherHandsOverThroughSplashToTheMainScreenAndItsTabs() {
        SystemPart system = new SystemPart();
        Activity launcher = system.launch();
        assertTrue(launcher instanceof PreSplashActivity);
        // follow returns the activity that the given one started, so each step must start exactly
        // the next screen.
        Activity splash = system.follow(launcher);
        assertTrue(splash instanceof SplashActivity);
        Activity main = system.follow(splash);
        assertTrue(main instanceof CallBlockerLiteMainActivity);

        TabLayout tabs = main.findViewById(R.id.tabs);
        String[] names = {"Blocking Mode", "Blacklist", "Whitelist", "Settings"};
        assertEquals(names.length, tabs.getTabCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], tabs.getTabAt(i).getText().toString());
        }
    }
}
