/*
 * Simulates incoming calls through phone-state changes and checks which calls the service blocks
 * in each blocking mode, how it mutes or hangs up, the blocked-calls log and counter, and the
 * restart after boot. setUp stores a whitelist holding 4440000 before each test, so every mode has
 * one allowed number. A call counts as blocked when the stored blocked_calls list grows while it
 * rings. Each call then goes back to idle, so the next ring starts a new call. Lists written by
 * blacklist() before launchMain are what the app loads.
 */
package com.eltaza.callblockerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Incoming calls as the phone reports them, the blocked-calls log, start at boot. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    private SystemPart system;
    private User user;
    /**
     * The ringer mode is the visible effect of muting: silent while a muted call rings, normal
     * again after idle.
     */
    private AudioManager audio;

    @Before
    public void setUp() throws Exception {
        system = new SystemPart();
        user = new User(system);
        audio = (AudioManager) system.app.getSystemService(Context.AUDIO_SERVICE);
        InternalStorage.writeObject(system.app, "whitelist", new ArrayList<>(List.of(entry(null, "4440000"))));
    }

    private static BlackContact entry(String name, String number) {
        BlackContact contact = new BlackContact();
        contact.name = name;
        contact.phoneNumbers = new String[]{number};
        return contact;
    }

    private void blacklist(BlackContact... entries) throws Exception {
        InternalStorage.writeObject(system.app, "blacklist", new ArrayList<>(Arrays.asList(entries)));
    }

    private List<BlockedCall> log() throws Exception {
        // Nothing is stored under blocked_calls until the first blocked call, so a missing file
        // counts as an empty log and call() can measure growth from zero.
        try {
            @SuppressWarnings("unchecked")
            List<BlockedCall> calls = (List<BlockedCall>) InternalStorage.readObject(system.app, "blocked_calls");
            return calls;
        } catch (FileNotFoundException e) {
            return List.of();
        }
    }

    /** A call that rings and ends; true when it was blocked. */
    private boolean call(String number) throws Exception {
        // The size is taken before ringing, so the result reflects only this call; for example, a
        // log going from 2 to 3 entries returns true.
        int logged = log().size();
        system.phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        boolean blocked = log().size() > logged;
        // Going idle ends the call; the mute test shows it restores the ringer, and it lets the
        // next ringing state count as a new call.
        system.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        return blocked;
    }

    private List<Boolean> calls(String... numbers) throws Exception {
        List<Boolean> blocked = new ArrayList<>();
        for (String number : numbers) {
            blocked.add(call(number));
        }
        return blocked;
    }

    @Test
    public void eachModeBlocksTheCallsItNames() throws Exception {
        // The contact is stored with a space, yet the service maps it under "5550000", so spaces
        // are dropped before numbers are compared.
        system.contact("Carol", "555 0000");
        // A leading dot means "begins with" and dots on both sides mean "contains": ".222" blocks
        // 2229999 and ".333." blocks 9333999, while "1110000" blocks only an exact match.
        blacklist(entry(null, "1110000"), entry(null, ".222"), entry(null, ".333."));
        CallBlockerLiteMainActivity main = system.launchMain();
        ListView modes = main.findViewById(R.id.lvBlockingModes);

        // blacklist: exact, begins with, contains; not the whitelist, a contact or a stranger
        assertEquals(List.of(true, true, true, false, false, false),
                calls("1110000", "2229999", "9333999", "4440000", "5550000", "6660000"));
        // Row 1 blocks callers missing from contacts: contact 5550000 and whitelisted 4440000
        // ring, while stranger 6660000 and 1110000 are blocked.
        user.tapRow(modes, 1);
        assertEquals(List.of(false, true, false, true), calls("5550000", "6660000", "4440000", "1110000"));
        assertEquals("Carol", system.service().contactsPhoneNumberToName.get("5550000"));
        // Row 2 lets only the whitelist through, so 4440000 rings and contact 5550000 is blocked.
        user.tapRow(modes, 2);
        assertEquals(List.of(false, true), calls("4440000", "5550000"));
        // Row 3 blocks every call, the whitelisted number and a hidden (null) caller included.
        user.tapRow(modes, 3);
        assertEquals(List.of(true, true), calls("4440000", null));

        // Blocking hidden numbers starts ticked (MainScreenTest unticks it with one tap), so after
        // this tap a null caller rings while 4440000 is still blocked under row 3.
        user.tap(User.page(main, SettingsFragment.class, null).findViewById(R.id.block_hidden_numbers_view));
        assertEquals(List.of(false, true), calls(null, "4440000"));
    }

    @Test
    public void aMainScreenRecreatedFromItsSavedStateKeepsItsListsAndContacts() throws Exception {
        system.contact("Carol", "5550000");
        blacklist(entry(null, "1110000"));
        CallBlockerLiteMainActivity main = system.launchMain();
        user.tapRow((ListView) main.findViewById(R.id.lvBlockingModes), 1);

        // The mode from row 1 and the contacts map must come through recreation: contact 5550000
        // still rings and stranger 6660000 is still blocked.
        main = system.recreateFromSavedState(main);
        assertEquals(1, ((ListView) User.listPage(main, "blacklist").findViewById(R.id.lvBlacklist)).getCount());
        assertEquals(List.of("1110000"), system.service().getBlacklist());
        assertEquals(List.of(false, true), calls("5550000", "6660000"));
    }

    @Test
    public void blockedCallsAreMutedOrHungUpLoggedAndCounted() throws Exception {
        BlackContact muted = entry("Bob", "5550002");
        // Bob's entry carries its own method, MUTE; Eve's has none and follows the default, which
        // is to hang up.
        muted.method = SettingsFragment.BlockingMethod.MUTE;
        blacklist(muted, entry("Eve", "5550003"));
        CallBlockerLiteMainActivity main = system.launchMain();

        system.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550002");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // The count of blocked calls appears in parentheses in both the screen title and the
        // service notification.
        assertEquals("Call Blocker Lite (1)", main.getTitle().toString());
        assertEquals("Call Blocker Lite (1)", system.postedNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        BlockedCall logged = log().get(0);
        assertEquals("Bob", logged.name);
        assertEquals("5550002", logged.number);
        // epochTime holds milliseconds as text, so it is parsed and must fall within a minute of
        // now.
        assertTrue(System.currentTimeMillis() - Long.parseLong(logged.epochTime) < 60_000);
        system.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // hung up by default: the ringer is left alone
        system.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550003");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals("Eve", log().get(1).name);
        system.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        View settings = User.page(main, SettingsFragment.class, null);
        // Changing the default to Mute changes Eve's entry too, because it has no method of its
        // own.
        user.tap(settings.findViewById(R.id.relativeLayoutBlockingMethod));
        user.choose("Mute");
        system.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550003");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        system.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        // A stranger rings in blacklist mode, leaves the ringer alone and does not move the count
        // from 3: Bob, then Eve twice.
        assertFalse(call("5559999"));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals("Call Blocker Lite (3)", main.getTitle().toString());
    }

    @Test
    public void blockedCallsLogShowsNewestFirstAndClearResetsTheCounter() throws Exception {
        blacklist(entry("Bob", "5550002"), entry(null, "5550003"));
        CallBlockerLiteMainActivity main = system.launchMain();
        call("5550002");
        call("5550003");
        // a hidden caller, whose number some phones report as empty
        call("");
        assertEquals("Call Blocker Lite (3)", main.getTitle().toString());

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.blocked_calls_history, 0);
        BlockedCallsLogActivity screen = system.follow(main);
        ListView list = screen.findViewById(R.id.lvBlockedCalls);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.name_or_number)).getText() + " "
                    + ((TextView) row.findViewById(R.id.number)).getVisibility());
            assertFalse(((TextView) row.findViewById(R.id.blocked_call_date)).getText().toString().isEmpty());
            assertFalse(((TextView) row.findViewById(R.id.blocked_call_time)).getText().toString().isEmpty());
        }
        // Rows run newest first, and the number line shows only under a name: Bob's row has it
        // visible, while rows whose title is the number itself or "Unknown" hide it.
        assertEquals(List.of("Unknown " + View.INVISIBLE, "5550003 " + View.INVISIBLE, "Bob " + View.VISIBLE), rows);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.emptylogarea).getVisibility());

        // Clear empties the list and swaps it for the empty-log area.
        user.tap(screen.findViewById(R.id.buttonClear));
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptylogarea).getVisibility());

        // Leaving the log resets the new-call counter, so the title loses its count and
        // getNewCount returns 0.
        screen.onBackPressed();
        system.finishTo(screen, main);
        assertEquals("Call Blocker Lite", main.getTitle().toString());
        assertEquals(0, system.service().getNewCount());
    }

    @Test
    public void afterBootTheServiceBlocksWithItsSavedListsAndNoScreenOpen() throws Exception {
        blacklist(entry("Bob", "5550002"), entry("Bob", "5550004"));
        CallBlockerLiteMainActivity main = system.launchMain();
        // Row 3 blocks every call, and it is chosen before the screen closes so that boot must
        // restore it from storage.
        user.tapRow((ListView) main.findViewById(R.id.lvBlockingModes), 3);
        system.close(main);

        // After reboot the service runs with no activity open and must load its mode and lists on
        // its own.
        system.reboot();
        assertNotNull(system.service());
        assertEquals(BlockingMode.BLOCK_ALL, system.service().getMode());
        // Compared as sets, since only membership, not order, is checked after boot.
        assertEquals(Set.of("5550002", "5550004"), new HashSet<>(system.service().getBlacklist()));
        assertEquals("Call Blocker Lite", system.postedNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(call("6660000"));
        assertTrue(call("5550004"));
        // Index 1 is the second blocked call, 5550004, logged with its entry's name.
        assertEquals("Bob", log().get(1).name);

        // started once more, as when the system hands the start intent again: one call, one entry
        system.app.startService(new Intent(system.app, CBLService.class));
        system.settle();
        assertTrue(call("6660000"));
        assertEquals(3, log().size());
    }
}

