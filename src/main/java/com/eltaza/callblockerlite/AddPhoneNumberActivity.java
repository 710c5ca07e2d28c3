/*
 * Collects one phone-number entry for a list and returns it to the caller as a BlackContact,
 * together with the opposite list, which may have been trimmed. onCreate reads the list keys and
 * the opposite list from the launch intent or from the saved state, then wires the Done button,
 * the three match-mode radio rows and the two text fields. Done builds the pattern from the chosen
 * NumberEntry and checks it against the opposite list. With no conflict it returns at once.
 * Otherwise BlacklistConflictDialog takes over, and its OK callback removes the clashing contacts
 * before returning.
 */
package com.eltaza.callblockerlite;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AddPhoneNumberActivity extends AppCompatActivity implements BlacklistConflictDialog.BlacklistConflictListener {

    public static final int ADD_PHONE_NUMBER_REQUEST = 7777;
    private String key;
    private String antikey;
    private String phoneNumber;
    private String alias;
    /**
     * The opposite list that travels back to the caller. Conflict resolution may remove entries
     * from it, so the caller gets the edited copy, not the one it sent.
     */
    private ArrayList<BlackContact> antiContacts =  new ArrayList<>();
    private BlackContact selectedContact;

    /**
     * Starts as EXACTLY to match the radio button checked in onCreate. Each radio click handler
     * rewrites it, and the Done handler reads it to shape the pattern.
     */
    private NumberEntry entry = NumberEntry.EXACTLY;
    RadioButton radioExactly;
    RadioButton radioBeginsWith;
    RadioButton radioContains;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_phone_number);

        // On first launch the state comes from intent extras. After recreation it comes from the
        // bundle written by onSaveInstanceState, under the same key names.
        if(savedInstanceState == null){
            antiContacts = getIntent().getParcelableArrayListExtra("fragment_anti_list_contacts");
            key = getIntent().getExtras().getString("key");
            antikey = getIntent().getExtras().getString("antikey");
        }else{
            // The saved state holds a plain array, not a list, so its items are copied back into
            // the already-initialised antiContacts field.
            Parcelable[] parceled = savedInstanceState.
                    getParcelableArray("add_phone_number_anti_contacts");
            if (parceled.length != 0) {
                for(Parcelable contact : parceled){
                    antiContacts.add((BlackContact) contact);
                }
            }
            key = savedInstanceState.getString("key");
            antikey = savedInstanceState.getString("antikey");
            entry = (NumberEntry)savedInstanceState.getSerializable("entry");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Button b = (Button)findViewById(R.id.buttonDone);
        // Clearing the state-list animator removes the elevation animation the platform applies to
        // buttons from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            b.setStateListAnimator(null);
        }

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText etDescription = (EditText)findViewById(R.id.phone_alias_description);
                EditText etNumber = (EditText)findViewById(R.id.phone_number);

                phoneNumber = etNumber.getText().toString();
                alias = etDescription.getText().toString();

                // An empty number keeps the activity open and only shows the cursor in the number
                // field, so nothing is returned.
                if(phoneNumber == null || phoneNumber.isEmpty()){
                    etNumber.setCursorVisible(true);
                    return;
                }

                // The stored number encodes the match mode with dots: with "555" entered,
                // BEGINS_WITH stores ".555" and CONTAINS stores ".555.". EXACTLY leaves it
                // unchanged. A blank alias is filled with a mode-specific default only for the two
                // pattern modes.
                if(entry == NumberEntry.BEGINS_WITH){
                    phoneNumber = "."+phoneNumber;
                    if(alias == null || alias.isEmpty()){
                        alias = getString(R.string.default_alias_begins_with);
                    }
                }else if(entry == NumberEntry.CONTAINS){
                    phoneNumber = "."+phoneNumber+".";
                    if(alias == null || alias.isEmpty()){
                        alias = getString(R.string.default_alias_contains);
                    }
                }

                // selectedContact is a field and not a local because the conflict path needs it
                // later, in resolveConflicts and returnAndClose after the dialog's OK.
                selectedContact = new BlackContact();
                selectedContact.phoneNumbers = new String[1];
                selectedContact.phoneNumbers[0] = phoneNumber;
                selectedContact.alias = alias;

                // When a conflict is found, checkConflicts shows a dialog and returns false. The
                // result is then sent only from blacklistConflictOK.
                if(checkConflicts()){
                    returnAndClose();
                }
            }
        });

        // READY THE LABELS
        if(key.equals("whitelist")){
            // For the whitelist key only exact numbers can be entered, so the begins-with and
            // contains rows, buttons and labels are disabled and the heading text is swapped.
            findViewById(R.id.relativeLayoutRadioBeginsWith).setEnabled(false);
            findViewById(R.id.relativeLayoutRadioContains).setEnabled(false);
            findViewById(R.id.radioBeginsWith).setEnabled(false);
            findViewById(R.id.radioContains).setEnabled(false);
            findViewById(R.id.tvRadioBeginsLabel).setEnabled(false);
            findViewById(R.id.tvRadioContainsLabel).setEnabled(false);
            ((TextView) findViewById(R.id.textLabelNumberToBlock)).setText(R.string.whitelist_text_label);
        }

        // READY THE RADIO BUTTONS
        radioExactly = (RadioButton) findViewById(R.id.radioExactly);
        radioBeginsWith = (RadioButton) findViewById(R.id.radioBeginsWith);
        radioContains = (RadioButton) findViewById(R.id.radioContains);

        RelativeLayout radioLayoutExactly = (RelativeLayout) findViewById(R.id.relativeLayoutRadioExactly);
        RelativeLayout radioLayoutBeginsWith = (RelativeLayout) findViewById(R.id.relativeLayoutRadioBeginsWith);
        RelativeLayout radioLayoutContains = (RelativeLayout) findViewById(R.id.relativeLayoutRadioContains);

        radioExactly.setChecked(true);
        radioBeginsWith.setChecked(false);
        radioContains.setChecked(false);

        radioExactly.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                radioExactlyOnClick();
            }
        });

        // Each option can be picked either by its radio button or by tapping the whole surrounding
        // row. Both routes call the same handler, so the checked state and entry stay in step.
        radioLayoutExactly.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                radioExactlyOnClick();
            }
        });

        radioBeginsWith.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                radioBeginsWithOnClick();
            }
        });

        radioLayoutBeginsWith.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                radioBeginsWithOnClick();
            }
        });

        radioContains.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                radioContainsOnClick();
            }
        });

        radioLayoutContains.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                radioContainsOnClick();
            }
        });

        // make cursor stop blinking after losing focus
        EditText editPhoneAlias = (EditText)findViewById(R.id.phone_alias_description);
        editPhoneAlias.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText et = (EditText)v;
                if(hasFocus){
                    et.setCursorVisible(true);
                }else{
                    et.setCursorVisible(false);
                }
            }
        });

        // detect if user has pressed Return. if so, close the keyboard
        editPhoneAlias.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // For an IME action the KeyEvent can be null, so it is checked before its key code
                // is read. Returning false lets the default editor handling still run.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    v.setCursorVisible(false);
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return false;
            }
        });

        // change the color of the line when number is focused
        EditText editPhoneNumber = (EditText)findViewById(R.id.phone_number);
        // line1 is the underline drawn under the number field: primary-light while focused, light
        // grey otherwise.
        editPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                View line1 = findViewById(R.id.line1);
                EditText et = (EditText)v;

                if(hasFocus){
                    line1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.colorPrimaryLight));
                    et.setCursorVisible(true);
                }else{
                    line1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.ColorLightGrey));
                    et.setCursorVisible(false);
                }
            }
        });

        EditText editAlias = (EditText)findViewById(R.id.phone_alias_description);
        editAlias.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                View line2 = findViewById(R.id.line2);
                EditText et = (EditText)v;

                if(hasFocus){
                    line2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.colorPrimaryLight));
                    et.setCursorVisible(true);
                }else{
                    line2.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.ColorLightGrey));
                    et.setCursorVisible(false);
                }
            }
        });

    }

    /**
     * Sends RESULT_OK with the new contact and the current opposite list, then finishes. Callers
     * get both through onActivityResult.
     */
    private void returnAndClose(){
        Intent intent = new Intent();
        intent.putExtra("new_contact", (Parcelable) selectedContact);
        intent.putParcelableArrayListExtra("anti_contacts", antiContacts);
        setResult(RESULT_OK, intent);
        finish();
    }

    private enum NumberEntry {
        EXACTLY, BEGINS_WITH, CONTAINS
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copies the list into an array because the bundle stores it with putParcelableArray.
        // onCreate reads it back under the same key.
        BlackContact[] parcelableArr = new BlackContact[antiContacts.size()];
        int index = 0;
        for(BlackContact contact : antiContacts){
            parcelableArr[index] = contact;
            index++;
        }

        outState.putParcelableArray("add_phone_number_anti_contacts", parcelableArr);
        outState.putString("key", key);
        outState.putString("antikey", antikey);
        outState.putSerializable("entry", entry);

    }

    /**
     * Looks up the finished pattern, dots included, in the opposite list. On a match it asks the
     * user through a dialog built with both keys and returns false, so the caller must wait for
     * the callback.
     */
    private boolean checkConflicts(){
        if(Helper.exists(antiContacts, phoneNumber)){
            BlacklistConflictDialog d = BlacklistConflictDialog.newInstance(key, antikey);
            d.show(getSupportFragmentManager(), "conflict dialog");
            return false;
        }
        return true;
    }

    /**
     * Helper.isInContacts is queried again after every removal, because removing an item shifts
     * the later positions. The loop ends once it returns NOT_FOUND, so duplicate matches are all
     * removed.
     */
    private void resolveConflicts(){
        int pos = Helper.isInContacts(antiContacts, selectedContact.phoneNumbers[0]);
        while(pos != Helper.NOT_FOUND){
            antiContacts.remove(pos);
            pos = Helper.isInContacts(antiContacts, selectedContact.phoneNumbers[0]);
        }
    }

    private void checkItem(int id){


        RadioButton radioExactly = (RadioButton) findViewById(R.id.radioExactly);
        RadioButton radioBeginsWith = (RadioButton) findViewById(R.id.radioBeginsWith);
        RadioButton radioContains = (RadioButton) findViewById(R.id.radioContains);

        switch (id){
            case R.id.radioBeginsWith:
                radioExactly.setChecked(false);
                radioBeginsWith.setChecked(true);
                radioContains.setChecked(false);
                break;
            case R.id.radioContains:
                radioExactly.setChecked(false);
                radioBeginsWith.setChecked(false);
                radioContains.setChecked(true);
                break;
            default:
                radioExactly.setChecked(true);
                radioBeginsWith.setChecked(false);
                radioContains.setChecked(false);
                break;
        }
    }

    /**
     * The three handlers keep exactly one radio button checked by hand, since the buttons are not
     * tied together as a group, and each records the matching NumberEntry.
     */
    private void radioExactlyOnClick(){
        radioExactly.setChecked(true);
        radioBeginsWith.setChecked(false);
        radioContains.setChecked(false);

        entry = NumberEntry.EXACTLY;
    }

    private void radioBeginsWithOnClick(){
        radioExactly.setChecked(false);
        radioBeginsWith.setChecked(true);
        radioContains.setChecked(false);

        entry = NumberEntry.BEGINS_WITH;
    }

    private void radioContainsOnClick(){
        radioExactly.setChecked(false);
        radioBeginsWith.setChecked(false);
        radioContains.setChecked(true);

        entry = NumberEntry.CONTAINS;
    }

    /**
     * The user accepted the conflict: matching contacts leave the opposite list before the result
     * is returned, so the number will not sit on both lists.
     */
    @Override
    public void blacklistConflictOK() {
        resolveConflicts();
        returnAndClose();
    }

    @Override
    public void blacklistConflictCancel() {

    }

}
