/*
 * Covers the Blocking Mode and Settings pages and the toolbar menu: the on/off switch, the mode
 * rows, the settings checkboxes, the app icon choice, the default blocking method, the privacy
 * policy dialog and the rate item. Each test launches the main activity through SystemPart and
 * acts through User. It then checks the views, the values stored in GlobalSettings, and the
 * running service with its foreground notification. Tests that close and relaunch confirm that
 * choices come back from storage.
 */
package com.eltaza.callblockerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Blocking Mode and Settings pages and the menu, used as a person uses them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private SystemPart system;
    private User user;

    @Before
    public void setUp() {
        system = new SystemPart();
        user = new User(system);
    }

    private static SwitchCompat blockingSwitch(CallBlockerLiteMainActivity main) {
        return main.findViewById(R.id.switchOnOff);
    }

    private static CharSequence text(Notification notification, String key) {
        return notification.extras.getCharSequence(key);
    }

    @Test
    public void blockingSwitchRunsTheServiceWhileOnAndStaysOffAfterReopening() {
        CallBlockerLiteMainActivity main = system.launchMain();
        // By default blocking is on: the switch is checked, and the service is started and bound
        // with a notification titled by the app and described by the mode.
        assertTrue(blockingSwitch(main).isChecked());
        assertNotNull(system.service());
        assertTrue(system.serviceBound());
        Notification notification = shadowOf(system.service()).getLastForegroundNotification();
        assertEquals("Call Blocker Lite", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Block only calls from blacklist", text(notification, Notification.EXTRA_TEXT));

        // Switching off both stops and unbinds the service.
        user.tap(blockingSwitch(main));
        assertNull(system.service());
        assertFalse(system.serviceBound());

        system.close(main);
        main = system.launchMain();
        // The off state is stored, so a relaunch neither checks the switch nor starts the service.
        assertFalse(blockingSwitch(main).isChecked());
        assertNull(system.service());
    }

    @Test
    public void refusedPhoneStateTurnsTheSwitchBackOff() {
        // Permissions are refused before launch, so the switch starts off.
        system.allowPermissions = false;
        CallBlockerLiteMainActivity main = system.launchMain();
        assertFalse(blockingSwitch(main).isChecked());

        // The tap asks for READ_PHONE_STATE, and the refusal turns the switch back off with no
        // service running.
        user.tap(blockingSwitch(main));
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(blockingSwitch(main).isChecked());
        assertNull(system.service());
    }

    @Test
    public void tappingAModeMovesTheMarkAndTheServiceFollowsAfterReopening() {
        CallBlockerLiteMainActivity main = system.launchMain();
        ListView modes = main.findViewById(R.id.lvBlockingModes);
        // Row 2 is "block all but whitelist"; the mark moves to it from row 0.
        user.tapRow(modes, 2);
        assertTrue(((RadioButton) modes.getChildAt(2).findViewById(R.id.blockRadioButton)).isChecked());
        assertFalse(((RadioButton) modes.getChildAt(0).findViewById(R.id.blockRadioButton)).isChecked());
        assertEquals(BlockingMode.BLOCK_ALL_BUT_WHITELIST, system.service().getMode());
        // The notification text follows the mode, so it is posted again after the change.
        assertEquals("Block all calls except from whitelist", text(system.postedNotification(), Notification.EXTRA_TEXT));

        system.close(main);
        main = system.launchMain();
        modes = main.findViewById(R.id.lvBlockingModes);
        assertTrue(((RadioButton) modes.getChildAt(2).findViewById(R.id.blockRadioButton)).isChecked());
        assertEquals(BlockingMode.BLOCK_ALL_BUT_WHITELIST, system.service().getMode());
    }

    @Test
    public void tappingTheChosenModeChangesNothing() {
        CallBlockerLiteMainActivity main = system.launchMain();
        ((NotificationManager) system.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Row 0 is already the current mode, so tapping it posts nothing and the mode stays
        // BLOCK_BLACKLIST.
        user.tapRow((ListView) main.findViewById(R.id.lvBlockingModes), 0);
        assertNull(system.postedNotification());
        assertEquals(BlockingMode.BLOCK_BLACKLIST, system.service().getMode());
    }

    @Test
    public void settingsCheckBoxesAreSavedAndReachTheService() {
        CallBlockerLiteMainActivity main = system.launchMain();
        View settings = User.page(main, SettingsFragment.class, null);
        // Tapping the row toggles its checkbox, which starts checked; the new value reaches
        // storage and the service.
        user.tap(settings.findViewById(R.id.block_hidden_numbers_view));
        assertFalse(((CheckBox) settings.findViewById(R.id.blockHiddenCheckBox)).isChecked());
        assertFalse(GlobalSettings.loadBlockHiddenNumbers(system.app));
        assertFalse(system.service().getUnknownNumbersBlocking());

        // Unticking the counter drops the count from the title, leaving the plain app name.
        user.tap(settings.findViewById(R.id.rejectedCallsCheckBox));
        assertFalse(GlobalSettings.loadRejectedCallsCounter(system.app));
        assertFalse(system.service().getRejectedCallsCounter());
        assertEquals("Call Blocker Lite", main.getTitle().toString());
    }

    @Test
    public void appIconChoiceRestartsTheServiceWithTheMatchingNotification() {
        CallBlockerLiteMainActivity main = system.launchMain();
        View settings = User.page(main, SettingsFragment.class, null);
        TextView choice = settings.findViewById(R.id.tv_show_app_icon_choice);
        assertEquals("In notification and status bar", choice.getText().toString());

        user.tap(settings.findViewById(R.id.settings_item_show_app_icon));
        user.choose("In notification bar only");
        assertEquals("In notification bar only", choice.getText().toString());
        assertEquals(SettingsFragment.IconVisibilityStatus.SHOW_IN_NOTIFICATION_BAR_ONLY,
                GlobalSettings.loadIconVisibilityStatus(system.app));
        // "Notification bar only" gives a PRIORITY_MIN foreground notification, and the service
        // stays bound through the restart.
        assertEquals(Notification.PRIORITY_MIN, shadowOf(system.service()).getLastForegroundNotification().priority);
        assertTrue(system.serviceBound());

        user.tap(settings.findViewById(R.id.settings_item_show_app_icon));
        user.choose("Invisible (service may stop if system is low on memory)");
        // Invisible shows a shortened label and runs the service with no foreground notification
        // and nothing posted.
        assertEquals("Invisible", choice.getText().toString());
        assertNull(shadowOf(system.service()).getLastForegroundNotification());
        assertNull(system.postedNotification());
    }

    @Test
    public void defaultBlockingMethodIsSavedShownAndSent() {
        CallBlockerLiteMainActivity main = system.launchMain();
        View settings = User.page(main, SettingsFragment.class, null);
        user.tap(settings.findViewById(R.id.relativeLayoutBlockingMethod));
        user.choose("Mute");
        assertEquals("Mute", ((TextView) settings.findViewById(R.id.tvBlockingMethodChoice)).getText().toString());
        assertEquals(SettingsFragment.BlockingMethod.MUTE, GlobalSettings.loadBlockingMethod(system.app));
        assertEquals(SettingsFragment.BlockingMethod.MUTE, system.service().getBlockingMethod());
    }

    @Test
    public void privacyPolicyRowShowsItsText() {
        CallBlockerLiteMainActivity main = system.launchMain();
        user.tap(User.page(main, SettingsFragment.class, null).findViewById(R.id.relativeLayoutPrivacyPolicy));
        TextView message = user.dialog().findViewById(android.R.id.message);
        // The message must match the privacy_policy string resource exactly.
        assertEquals(main.getString(R.string.privacy_policy), message.getText().toString());
    }

    private void rate(CallBlockerLiteMainActivity main) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.rate_app, 0);
        // settle runs before the started intent is read.
        system.settle();
    }

    private void installAppFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // The resolve info makes the intent resolvable, as if an app handled it.
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.Viewer";
        shadowOf(system.app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void rateOpensTheStorePageOrElseTheWebPage() {
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.eltaza.callblockerlite"));
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.eltaza.callblockerlite"));
        CallBlockerLiteMainActivity main = system.launchMain();
        // With activity checks on, starting an intent no app handles fails, so while only the web
        // page has a handler, the store intent cannot be opened.
        shadowOf(system.app).checkActivities(true);
        installAppFor(web);
        rate(main);
        // With only the web handler, the web page is opened.
        assertEquals(web.getData(), system.nextStarted(main).getData());

        installAppFor(store);
        rate(main);
        // Once the store intent resolves, it is preferred over the web page.
        assertEquals(store.getData(), system.nextStarted(main).getData());
    }
}
