/*
 * Checks that picking entries from the call log puts their numbers on the blacklist, both on the
 * visible list and in the running service, and that a picked number already on the whitelist is
 * taken off it. setUp inserts two incoming calls into the call-log provider before each test.
 * pickBothCalls then drives the Blacklist tab's add menu, selects both rows, and recreates the
 * screen from saved state so the selection must survive. It then confirms any conflict dialog and
 * returns to the main activity, whose page, stored lists and service the tests read.
 */
package com.eltaza.callblockerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddFromCallLogTest {
    private SystemPart system;
    private User user;

    @Before
    public void setUp() {
        system = new SystemPart();
        user = new User(system);
        // The dates set the order: 5550102 has the later date (2000 against 1000), so it is
        // expected first both in the picker and on the blacklist.
        call("5550101", 1000L);
        call("5550102", 2000L);
    }

    private void call(String number, long date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, 42);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        system.app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /** From the Blacklist tab's add dialog: picks both calls and returns to the main screen. */
    private View pickBothCalls(CallBlockerLiteMainActivity main) {
        View page = User.listPage(main, "blacklist");
        user.tap(page.findViewById(R.id.fab));
        user.choose("Add from call log");
        AddFromCallLog screen = system.follow(main);
        ListView calls = screen.findViewById(R.id.lvCallLogContacts);
        // Two rows, one per inserted call, which shows the screen reads the provider and nothing
        // else.
        assertEquals(2, calls.getCount());
        user.tapRow(calls, 0);
        user.tapRow(calls, 1);
        assertEquals("2 selected", screen.getSupportActionBar().getTitle().toString());
        // The Done step runs on a screen rebuilt from its saved instance state, so both picks and
        // the "2 selected" state must come through recreation.
        screen = system.recreateFromSavedState(screen);
        user.tap(screen.findViewById(R.id.buttonDone));
        // A conflict dialog only appears when a pick is already on the whitelist; in the first
        // test none is, so the positive button is pressed only when a dialog is up.
        if (user.dialog() != null && user.dialog().isShowing()) {
            user.press(DialogInterface.BUTTON_POSITIVE);
        }
        // Done must close the picker before control goes back to main, whose blacklist page is
        // then read.
        assertTrue(screen.isFinishing());
        system.finishTo(screen, main);
        return page;
    }

    private static List<String> rows(View page) {
        ListView list = page.findViewById(R.id.lvBlacklist);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out child views are read, so the list holds what is actually drawn on
            // screen rather than adapter entries.
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.blacklist_item_name_or_number))
                    .getText().toString());
        }
        return rows;
    }

    @Test
    public void picksFromTheCallLogStandOnTheBlacklist() {
        CallBlockerLiteMainActivity main = system.launchMain();
        View page = pickBothCalls(main);
        // newest call first
        assertEquals(List.of("5550102", "5550101"), rows(page));
        // The service receives the same numbers in the same newest-first order as the page.
        assertEquals(List.of("5550102", "5550101"), system.service().getBlacklist());
    }

    @Test
    public void aPickOnTheWhitelistLeavesItAfterTheConflictDialog() throws Exception {
        BlackContact allowed = new BlackContact();
        allowed.phoneNumbers = new String[]{"5550101"};
        InternalStorage.writeObject(system.app, "whitelist", new ArrayList<>(List.of(allowed)));
        // Both lists are stored before launch, so the app starts with 5550101 allowed and an empty
        // blacklist.
        InternalStorage.writeObject(system.app, "blacklist", new ArrayList<>());
        CallBlockerLiteMainActivity main = system.launchMain();

        pickBothCalls(main);

        // The message is read after the positive press, from the last dialog shown, and confirms
        // the move warning was the one raised.
        assertEquals("Some contacts already exist in the whitelist. They will be moved to blacklist!",
                ((TextView) user.dialog().findViewById(android.R.id.message)).getText().toString());
        // The whitelist is checked in all three places a stale copy could remain: the page, the
        // stored file and the service.
        assertEquals(0, ((ListView) User.listPage(main, "whitelist").findViewById(R.id.lvBlacklist)).getCount());
        assertEquals(0, ((ArrayList<?>) InternalStorage.readObject(system.app, "whitelist")).size());
        assertTrue(system.service().getWhitelist().isEmpty());
    }
}
