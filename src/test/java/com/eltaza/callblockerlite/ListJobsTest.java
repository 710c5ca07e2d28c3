/*
 * Drives the blacklist and whitelist pages as a user would: typing numbers with a match kind,
 * picking contacts, moving entries between the lists, and the row actions rename, set blocking
 * method, remove and remove all. Each test opens an add screen through the page's floating button
 * and a menu choice, finishes back to main, and compares the page rows with the service's lists.
 * Closing and relaunching then shows what comes back from storage. store() writes a list before
 * launch, so a test starts from known contents.
 */
package com.eltaza.callblockerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Adding to the blacklist and whitelist, and the actions on their rows, used as a person uses them. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
    private SystemPart system;
    private User user;

    @Before
    public void setUp() {
        system = new SystemPart();
        user = new User(system);
    }

    private static BlackContact entry(String name, String... numbers) {
        BlackContact contact = new BlackContact();
        contact.name = name;
        // Numbers are varargs, so store("blacklist") with no entries writes an empty list, and an
        // entry may carry several numbers.
        contact.phoneNumbers = numbers;
        return contact;
    }

    /** Both lists are stored, as the app stores them after its first change. */
    private void store(String key, BlackContact... entries) throws Exception {
        InternalStorage.writeObject(system.app, key, new ArrayList<>(Arrays.asList(entries)));
    }

    /** The list page's rows as shown: title, then the number line where there is one. */
    private static List<String> rows(CallBlockerLiteMainActivity main, String key) {
        ListView list = User.listPage(main, key).findViewById(R.id.lvBlacklist);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row whose number line is empty collapses to its title, e.g. "5550002", while a
            // named entry reads "Boss 5550001".
            String number = ((TextView) row.findViewById(R.id.blacklist_item_number)).getText().toString();
            rows.add(((TextView) row.findViewById(R.id.blacklist_item_name_or_number)).getText()
                    + (number.isEmpty() ? "" : " " + number));
        }
        return rows;
    }

    private <T extends Activity> T openAdd(CallBlockerLiteMainActivity main, String key, String how) {
        user.tap(User.listPage(main, key).findViewById(R.id.fab));
        user.choose(how);
        // The type parameter lets each caller take back its own screen type; if a different screen
        // was started, the cast fails in the caller.
        return system.follow(main);
    }

    private void typeIn(CallBlockerLiteMainActivity main, String key, String number, int matchRow) {
        AddPhoneNumberActivity screen = openAdd(main, key, "Type in a phone number");
        user.type(screen.findViewById(R.id.phone_number), number);
        // matchRow is the layout row for the match kind; tapping the row rather than its radio
        // button must select it.
        user.tap(screen.findViewById(matchRow));
        user.tap(screen.findViewById(R.id.buttonDone));
        system.finishTo(screen, main);
    }

    private CallBlockerLiteMainActivity reopen(CallBlockerLiteMainActivity main) {
        // A fresh activity after close has only storage to read from, so anything kept only in
        // memory would be lost.
        system.close(main);
        return system.launchMain();
    }

    @Test
    public void typedNumbersAreStoredByMatchKindAndKeptAfterReopening() {
        CallBlockerLiteMainActivity main = system.launchMain();
        typeIn(main, "blacklist", "5551234", R.id.relativeLayoutRadioExactly);
        typeIn(main, "blacklist", "555", R.id.relativeLayoutRadioBeginsWith);
        typeIn(main, "blacklist", "777", R.id.relativeLayoutRadioContains);
        typeIn(main, "whitelist", "5550000", R.id.relativeLayoutRadioExactly);

        // Exact numbers show plainly and the others are labelled, while the service gets the
        // dotted forms ".555" and ".777.".
        List<String> expected = List.of("5551234", "Begins with 555", "Contains 777");
        assertEquals(expected, rows(main, "blacklist"));
        assertEquals(List.of("5551234", ".555", ".777."), system.service().getBlacklist());
        assertEquals(List.of("5550000"), system.service().getWhitelist());

        main = reopen(main);
        assertEquals(expected, rows(main, "blacklist"));
        assertEquals(List.of("5550000"), rows(main, "whitelist"));
    }

    @Test
    public void whitelistTakesExactNumbersOnlyAndAnEmptyNumberKeepsTheScreenOpen() {
        CallBlockerLiteMainActivity main = system.launchMain();
        AddPhoneNumberActivity screen = openAdd(main, "whitelist", "Type in a phone number");
        // The begins-with row and the contains radio are both tapped, yet exact stays checked,
        // because the whitelist takes exact numbers only.
        user.tap(screen.findViewById(R.id.relativeLayoutRadioBeginsWith));
        user.tap(screen.findViewById(R.id.radioContains));
        assertTrue(((RadioButton) screen.findViewById(R.id.radioExactly)).isChecked());
        assertFalse(((RadioButton) screen.findViewById(R.id.radioBeginsWith)).isChecked());
        assertFalse(((RadioButton) screen.findViewById(R.id.radioContains)).isChecked());

        // Done with an empty number field leaves the screen open.
        user.tap(screen.findViewById(R.id.buttonDone));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void typedNumberOnTheOtherListMovesOnlyAfterOk() throws Exception {
        store("whitelist", entry(null, "5551234"));
        store("blacklist");
        CallBlockerLiteMainActivity main = system.launchMain();
        AddPhoneNumberActivity screen = openAdd(main, "blacklist", "Type in a phone number");
        user.type(screen.findViewById(R.id.phone_number), "5551234");
        // The typed number must come through recreation for the conflict check on Done to find it.
        screen = system.recreateFromSavedState(screen);
        user.tap(screen.findViewById(R.id.buttonDone));
        // Negative cancels the move and keeps the screen open with nothing changed.
        user.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());

        user.tap(screen.findViewById(R.id.buttonDone));
        // Positive moves the number, so the whitelist ends empty on the page, in storage and in
        // the service.
        user.press(DialogInterface.BUTTON_POSITIVE);
        system.finishTo(screen, main);
        assertEquals(List.of("5551234"), rows(main, "blacklist"));
        assertEquals(List.of(), rows(main, "whitelist"));
        assertEquals(0, ((List<?>) InternalStorage.readObject(system.app, "whitelist")).size());
        assertEquals(List.of(), system.service().getWhitelist());
    }

    @Test
    public void contactsWithNumbersShowFilteredAndPicksGoOnTheList() throws Exception {
        system.contact("Alice", "555 0001");
        system.contact("Bob", "5550002");
        // Carol has no number, so she is left out, and the picker shows only 2 rows.
        system.contact("Carol");
        store("blacklist", entry("Bob", "5550002"));
        store("whitelist");
        CallBlockerLiteMainActivity main = system.launchMain();
        AddFromContacts screen = openAdd(main, "blacklist", "Add from contacts");
        ListView contacts = screen.findViewById(R.id.lvContacts);
        assertEquals(2, contacts.getCount());
        // Bob, already on the blacklist, is the second row and is disabled so he cannot be picked
        // again.
        assertFalse(contacts.getChildAt(1).isEnabled());

        // Typing in the search view narrows the list to Alice alone.
        user.type(screen.findViewById(R.id.searchView), "Ali");
        assertEquals(1, contacts.getCount());
        user.tapRow(contacts, 0);
        assertEquals("1 selected", screen.getSupportActionBar().getTitle().toString());
        screen = system.recreateFromSavedState(screen);
        user.tap(screen.findViewById(R.id.buttonDone));
        system.finishTo(screen, main);

        // The pick goes after the stored Bob entry, and Alice's spaced number is stored without
        // its space.
        assertEquals(List.of("Bob 5550002", "Alice 5550001"), rows(main, "blacklist"));
        assertTrue(system.service().getBlacklist().contains("5550001"));
    }

    @Test
    public void contactPickOnTheOtherListLeavesItAfterOk() throws Exception {
        system.contact("Alice", "5550001");
        store("whitelist", entry("Alice", "5550001"));
        store("blacklist");
        CallBlockerLiteMainActivity main = system.launchMain();
        AddFromContacts screen = openAdd(main, "blacklist", "Add from contacts");
        user.tapRow((ListView) screen.findViewById(R.id.lvContacts), 0);
        user.tap(screen.findViewById(R.id.buttonDone));
        // Positive confirms moving Alice off the whitelist.
        user.press(DialogInterface.BUTTON_POSITIVE);
        system.finishTo(screen, main);

        assertEquals(List.of("Alice 5550001"), rows(main, "blacklist"));
        assertEquals(List.of(), rows(main, "whitelist"));
    }

    private void act(CallBlockerLiteMainActivity main, int row, String action) {
        // Tapping a row opens its action menu, and choose picks one action by its label.
        user.tapRow((ListView) User.listPage(main, "blacklist").findViewById(R.id.lvBlacklist), row);
        user.choose(action);
    }

    @Test
    public void entryActionsChangeTheRowsAndAreKeptAfterReopening() throws Exception {
        store("blacklist", entry(null, "5550001"), entry(null, "5550002"), entry(null, "5550003"));
        store("whitelist");
        CallBlockerLiteMainActivity main = system.launchMain();

        // Row 0 is renamed to Boss, row 1 is set to mute, and row 2 (5550003) is removed.
        act(main, 0, "Rename");
        user.type(user.dialog().findViewById(R.id.renameEditText), "Boss");
        user.press(DialogInterface.BUTTON_POSITIVE);
        act(main, 1, "Set blocking method");
        user.choose("Mute");
        act(main, 2, "Remove");

        assertEquals(List.of("Boss 5550001", "5550002"), rows(main, "blacklist"));
        // Only the entry given its own mute method is in the service's mute list.
        assertEquals(List.of("5550002"), system.service().getMuteList());
        main = reopen(main);
        assertEquals(List.of("Boss 5550001", "5550002"), rows(main, "blacklist"));
        ListView list = User.listPage(main, "blacklist").findViewById(R.id.lvBlacklist);
        // The method icon shows only on entries with a method of their own, and it is read back
        // after reopening.
        assertNull(((ImageView) list.getChildAt(0).findViewById(R.id.blocking_method_icon)).getDrawable());
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.blocking_method_icon)).getDrawable());

        // Remove all is reached through any row's menu, here row 0, and empties the whole list.
        act(main, 0, "Remove all");
        View page = User.listPage(main, "blacklist");
        assertEquals(List.of(), rows(main, "blacklist"));
        // An empty list swaps the rows for the empty area with its message, and the empty list is
        // what reopening reads back.
        assertEquals(View.VISIBLE, page.findViewById(R.id.emptyblacklistarea).getVisibility());
        assertEquals("Blacklist is empty.", ((TextView) page.findViewById(R.id.add_contacts_text_view)).getText().toString());
        main = reopen(main);
        assertEquals(List.of(), rows(main, "blacklist"));
    }
}
