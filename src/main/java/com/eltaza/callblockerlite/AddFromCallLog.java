/*
 * Shows the device call log filtered by a number search, lets the user tick entries, and returns
 * the ticked entries to the calling screen. onCreate reads the enlisted list, anti list, two keys
 * and a photo map from the intent, builds a CallLogAdapter around the shared selectedNumbers list,
 * and starts a CursorLoader. Each search edit restarts that loader with a new LIKE pattern. Row
 * clicks add or remove BlackContact entries in selectedNumbers. The Done button removes duplicates
 * and checks the selection against the anti list, either returning at once or waiting for the
 * conflict dialog's answer.
 */
package com.eltaza.callblockerlite;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.TypefaceSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AddFromCallLog extends AppCompatActivity implements
        BlacklistConflictDialog.BlacklistConflictListener {
    /**
     * Column positions that follow the order of projectionFields as built in onCreate, so index 2
     * is CallLog.Calls.NUMBER and index 5 is CallLog.Calls.TYPE.
     */
    public static final int CONTACT_ID_INDEX = 0, DISPLAY_NAME_INDEX = 1, NUMBER_INDEX = 2,
            DATE_INDEX = 3, DURATION_INDEX = 4, TYPE_INDEX = 5;
    /**
     * Static and public, and filled in onCreate, so both arrays stay null until an instance of
     * this activity has been created.
     */
    public static String[] projectionFields;
    public static String[] contactProjectionFields;
    public ArrayList<String> contactProjectionFieldsArrayList;
    private ArrayList<String> uiBindFromArrayList;
    private static String[] uiBindFrom;
    /**
     * The adapter receives this same list, so changes made here show up in the rows once
     * setSelectedNumbers is called; onRestoreInstanceState replaces the list and then hands the
     * new one to the adapter.
     */
    private ArrayList<BlackContact> selectedNumbers = new ArrayList<BlackContact>();
    private ArrayList<BlackContact> enlistedContacts;
    /**
     * Starts empty, then is replaced by the intent extra on a fresh start; after a restore it
     * keeps this empty instance and the saved entries are appended to it.
     */
    private ArrayList<BlackContact> antiContacts = new ArrayList<BlackContact>();
    private CallLogAdapter adapter;
    private EditText search;
    private TextView noResults;
    private String key, antikey;
    private HashMap<String, String> nameToPhotoUri = new HashMap<String, String>();
    public static final String nameToPhotoUriString = "nameToPhotoUri";
    int[] uiBindTo = {R.id.contact_name};
    /**
     * With the initial "%", the first query pattern becomes "%%%", which matches every number; an
     * empty search string gives "%%" and also matches everything.
     */
    private String mSearchString = "%";
    // Defines an array to contain the selection arguments
    private String[] mSelectionArgs = {mSearchString};
    /**
     * The search text is bound to the ? placeholder through mSelectionArgs, not spliced into the
     * SQL.
     */
    private static final String selectionCriteria = "number LIKE ?";


    private LoaderManager.LoaderCallbacks<Cursor> callLogLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Starts the query
            mSelectionArgs[0] = "%" + mSearchString + "%";
            return new CursorLoader(
                    AddFromCallLog.this,
                    CallLog.Calls.CONTENT_URI,
                    projectionFields,
                    selectionCriteria,
                    mSelectionArgs,
                    CallLog.Calls.DEFAULT_SORT_ORDER
            );
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // INVISIBLE rather than GONE keeps the empty-state label's layout space when there are
            // results.
            if (data.getCount() == 0) {
                noResults.setVisibility(View.VISIBLE);
            } else {
                noResults.setVisibility(View.INVISIBLE);
            }
            adapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference so it stops reading a cursor the loader is about to
            // release.
            adapter.swapCursor(null);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_from_call_log);
        // Setting up actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Button buttonDone = (Button) findViewById(R.id.buttonDone);
        // setStateListAnimator exists only from API 21; passing null removes the button's press
        // elevation animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            buttonDone.setStateListAnimator(null);
        }
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Duplicates go first so that both the conflict check and the returned result see
                // the reduced list; when checkConflicts shows the dialog it returns false, and
                // closing then waits for blacklistConflictOK.
                eliminateDuplicates();
                if (checkConflicts()) // if no conflicts are present
                    returnAndClose();
            }
        });

        // Setting up listener for searchView
        search = (EditText) findViewById(R.id.searchView);
        search.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch counts as a tap on the clear icon only on ACTION_UP, only when a
                // right-hand compound drawable (index 2) exists, and only when the raw X lies
                // within that drawable's width of the field's right edge.
                if (v.getId() == search.getId()) {
                    search.setCursorVisible(true);
                    if (event.getAction() == MotionEvent.ACTION_UP
                            && search.getCompoundDrawables()[2] != null) {
                        if (event.getRawX() >= (search.getRight() - search.getCompoundDrawables()[2]
                                .getBounds().width())) {
                            mSearchString = "";
                            // Setting empty text fires onTextChanged, which hides the clear icon
                            // again and restarts the loader with a match-all pattern.
                            search.setText(mSearchString);
                            search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search, 0, 0, 0);
                        }
                    }
                }

                // Returning false lets the EditText still process the touch, so focus and cursor
                // placement work as usual.
                return false;
            }
        });
        noResults = (TextView) findViewById(R.id.textViewNoResults);

        // Keeps the soft keyboard closed when the screen opens until the user taps the search
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search.setCursorVisible(false);
                search.clearFocus();
                // event is null for IME action buttons, so the keyboard is hidden explicitly only
                // for an Enter key event; returning false keeps the default action handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(search.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                }

                return false;
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // mSearchString must be updated before restartLoader, because onCreateLoader reads
                // it to build the query pattern.
                mSearchString = s.toString();
                if (mSearchString.equals("")) {
                    search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search, 0, 0, 0);
                } else {
                    search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search, 0, R.drawable.delete, 0);
                }
                // restartLoader drops the previous query and runs a new one on every keystroke.
                getSupportLoaderManager().restartLoader(Helper.CALLLOG_LOADER_ID, new Bundle(), callLogLoader);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // obtain extras from intent
        if (savedInstanceState == null) // otherwise the onrestoreinstancestate will restore them
        {
            enlistedContacts = getIntent().getParcelableArrayListExtra(getString(R.string.fragment_list_contacts));
            antiContacts = getIntent().getParcelableArrayListExtra(getString(R.string.fragment_anti_list_contacts));
            key = getIntent().getExtras().getString("key");
            antikey = getIntent().getExtras().getString("antikey");
            // Unchecked cast: the caller must put a HashMap<String, String> under this key.
            nameToPhotoUri = (HashMap<String, String>) getIntent().getExtras()
                    .getSerializable(AddFromCallLog.nameToPhotoUriString);
        }

        // setup projections
        projectionFields = new String[]{
                CallLog.Calls._ID,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.NUMBER,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
                CallLog.Calls.TYPE
        };

        contactProjectionFieldsArrayList = new ArrayList<String>();
        contactProjectionFieldsArrayList.add(ContactsContract.Contacts._ID);
        contactProjectionFieldsArrayList.add(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
        contactProjectionFieldsArrayList.add(ContactsContract.Contacts.HAS_PHONE_NUMBER);
        contactProjectionFields = new String[contactProjectionFieldsArrayList.size()];
        contactProjectionFieldsArrayList.toArray(contactProjectionFields);
        // The adapter binds only the cached caller name column to the R.id.contact_name view in
        // each row.
        uiBindFromArrayList = new ArrayList<String>();
        uiBindFromArrayList.add(CallLog.Calls.CACHED_NAME);
        uiBindFrom = new String[uiBindFromArrayList.size()];
        uiBindFromArrayList.toArray(uiBindFrom);
        // Must run after the extras and uiBindFrom are set, since their values are passed to the
        // adapter; the adapter starts with no cursor until onLoadFinished swaps one in.
        setupCursorAdapter();
        ListView lv_callLogContacts = (ListView) findViewById(R.id.lvCallLogContacts);
        lv_callLogContacts.setAdapter(adapter);
        lv_callLogContacts.setClickable(true);
        lv_callLogContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
                // Rows left disabled by the adapter cannot be selected.
                if (!view.isEnabled())
                    return;
                // Id, name and number are read from tags on the row view, and the photo URI from
                // its badge, not from the cursor.
                String contact_id = (String) view.getTag(); // the contact id
                CheckBox checkbox = (CheckBox) view.findViewById(R.id.call_log_selected);
                checkbox.toggle();
                if (checkbox.isChecked()) {
                    RoundedQuickContactBadge rQCB = (RoundedQuickContactBadge) view.findViewById(R.id.call_log_rounded_badge);
                    String photoUriString = rQCB.getPhotoUriString();
                    String contactName = (String) view.getTag(R.string.CallLogTagName);
                    String contactNumber = (String) view.getTag(R.string.CallLogTagNumber);
                    BlackContact selectedContact = new BlackContact();
                    selectedContact.id = contact_id;
                    selectedContact.name = contactName;
                    selectedContact.photoUriString = photoUriString;
                    String[] phoneNumbers;
                    // A row without a number yields a contact whose phoneNumbers is null, which
                    // later makes the duplicate and conflict checks skip it unless it has a name.
                    if (contactNumber != null) {
                        phoneNumbers = new String[]{contactNumber};
                    } else {
                        phoneNumbers = null;
                    }
                    selectedContact.phoneNumbers = phoneNumbers;
                    // Adding, refreshing the title and updating the adapter happen under the
                    // list's lock, so they read the same contents.
                    synchronized (selectedNumbers) {
                        selectedNumbers.add(selectedContact);
                        updateSelectedStatusText();
                        adapter.setSelectedNumbers(selectedNumbers);
                    }
                } else {
                    synchronized (selectedNumbers) {
                        // Only the first entry with a matching id is removed; the break is
                        // required because removing during a for-each would throw
                        // ConcurrentModificationException on the next iteration.
                        for (BlackContact selectedContact : selectedNumbers) {
                            if (selectedContact.id.equals(contact_id)) {
                                // contact has been deselected, deregister it
                                selectedNumbers.remove(selectedContact);
                                break;
                            }
                        }
                    }
                    adapter.setSelectedNumbers(selectedNumbers);
                    updateSelectedStatusText();
                }
            }
        });

        // Create a new Loader
        getSupportLoaderManager().initLoader(Helper.CALLLOG_LOADER_ID, new Bundle(), callLogLoader);

        // Sets the title to the starting count, which is "0 selected" on a fresh start.
        updateSelectedStatusText();

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Reads the NUMBER column of every phone data row for the contact id and returns them as an
     * array, or null rather than an empty array when there are none; the id is concatenated
     * directly into the selection.
     */
    private String[] getPhoneNumbersFromId(String contactId) {
        Cursor phones = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                null, null);
        ArrayList<String> phoneNumbers = new ArrayList<String>();
        while (phones.moveToNext()) {
            String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            phoneNumbers.add(number);
        }
        phones.close();
        String[] phoneNumbersString = null;
        int phoneNumbersSize = phoneNumbers.size();
        if (phoneNumbersSize > 0) {
            phoneNumbersString = phoneNumbers.toArray(new String[phoneNumbersSize]);
        }
        return phoneNumbersString;
    }

    private void setupCursorAdapter() {
        adapter = new CallLogAdapter(this,
                R.layout.add_from_call_log_item, null, uiBindFrom,
                uiBindTo, 0, enlistedContacts, selectedNumbers, nameToPhotoUri);
    }

    /**
     * Stores the three lists as Parcelable arrays under fixed keys that onRestoreInstanceState
     * reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save selected contacts
        BlackContact[] selectedContacts = new BlackContact[selectedNumbers.size()];
        int length = 0;
        for (BlackContact contact : selectedNumbers) {
            selectedContacts[length++] = contact;
        }
        outState.putParcelableArray("add_from_call_log_selected_contacts", selectedContacts);
        // save enlisted contacts
        BlackContact[] enlistedContactsArray = new BlackContact[enlistedContacts.size()];
        int length2 = 0;
        for (BlackContact contact2 : enlistedContacts) {
            enlistedContactsArray[length2++] = contact2;
        }
        outState.putParcelableArray("add_from_call_log_contacts_enlisted_contacts", enlistedContactsArray);
        // save anticontacts
        BlackContact[] antiContactsArray = new BlackContact[antiContacts.size()];
        int length3 = 0;
        for (BlackContact contact3 : antiContacts) {
            antiContactsArray[length3++] = contact3;
        }
        outState.putParcelableArray("add_from_call_log_anti_contacts", antiContactsArray);
        // save keys
        outState.putString("key", key);
        outState.putString("antikey", antikey);
        // save nameToPhotoUri
        outState.putStringArrayList("photourikeys", new ArrayList<String>(nameToPhotoUri.keySet()));
        outState.putStringArrayList("photourivalues", new ArrayList<String>(nameToPhotoUri.values()));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // New lists are created because the old references are gone; the adapter is pointed at
        // them at the end of the try block.
        selectedNumbers = new ArrayList<BlackContact>();
        enlistedContacts = new ArrayList<BlackContact>();
        super.onRestoreInstanceState(savedInstanceState);
        // Any exception, such as a key missing from the bundle, stops restoring at that point and
        // is ignored, so later fields keep their previous values.
        try {
            Parcelable[] selectedContactsSaved = savedInstanceState.
                    getParcelableArray("add_from_call_log_selected_contacts");
            if (selectedContactsSaved.length != 0) {
                for (Parcelable contact : selectedContactsSaved) {
                    selectedNumbers.add((BlackContact) contact);
                }
            }
            Parcelable[] enlistedContactsSaved = savedInstanceState.
                    getParcelableArray("add_from_call_log_contacts_enlisted_contacts");
            if (enlistedContactsSaved.length != 0) {
                for (Parcelable contact : enlistedContactsSaved) {
                    enlistedContacts.add((BlackContact) contact);
                }
            }
            // restoring anticontacts
            Parcelable[] antiContactsSaved = savedInstanceState.
                    getParcelableArray("add_from_call_log_anti_contacts");
            if (antiContactsSaved.length != 0) {
                for (Parcelable antiContact : antiContactsSaved) {
                    antiContacts.add((BlackContact) antiContact);
                }
            }
            // restoring keys and nameToPhotoUri
            ArrayList<String> photoUriKeys = savedInstanceState.getStringArrayList("photourikeys");
            ArrayList<String> photoUriValues = savedInstanceState.getStringArrayList("photourivalues");
            key = savedInstanceState.getString("key");
            antikey = savedInstanceState.getString("antikey");
            nameToPhotoUri = new HashMap<String, String>();
            // Rebuilds the map by pairing the key and value lists position by position.
            int length = 0;
            for (String photoKey : photoUriKeys) {
                nameToPhotoUri.put(photoKey, photoUriValues.get(length++));
            }
            // update cursor adapter
            adapter.setSelectedNumbers(selectedNumbers);
            adapter.updateEnlistedContacts(enlistedContacts);
            adapter.setPhotoUri(nameToPhotoUri);
        } catch (Exception e) {

        }
    }

    private void updateSelectedStatusText() {
        // Posts to the UI thread because the action bar title may only be changed there; the text
        // reads like "3 selected" in a light sans-serif face.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String headerText = String.valueOf(selectedNumbers.size()) + " selected";
                SpannableString s = new SpannableString(headerText);
                s.setSpan(new TypefaceSpan("sans-serif-light"), 0, s.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                getSupportActionBar().setTitle(s);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes to the declared parent activity without setting a result.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /* Checks, if conflicts in the selection exist (the contact or number selected is present in the
     * anti list. It should then prompt the user and ask, if the selections should be removed from the
     * anticontacts
     */
    private boolean checkConflicts() {
        // Named contacts are matched by name, and unnamed ones by their first number; the first
        // match stops the scan, and true means there is no conflict.
        boolean conflict = false;
        for (BlackContact contact : selectedNumbers) {
            if (contact.name != null) {
                int index = Helper.isEnlistedName(antiContacts, contact.name);
                if (index != Helper.NOT_FOUND) {
                    conflict = true;
                    break;
                }
            } else if (contact.phoneNumbers != null && contact.phoneNumbers.length > 0) {
                String phoneNumber = contact.phoneNumbers[0];
                if (phoneNumber != null) {
                    int index = Helper.isInContacts(antiContacts, phoneNumber);
                    if (index != Helper.NOT_FOUND) {
                        conflict = true;
                        break;
                    }
                }
            }
        }
        if (conflict) {
            // The dialog gets both keys and reports back through blacklistConflictOK or
            // blacklistConflictCancel.
            BlacklistConflictDialog dialog = BlacklistConflictDialog.
                    newInstance(key, antikey);
            dialog.show(getSupportFragmentManager(), "conflict dialog");
            return false;
        }
        return true;
    }

    /* If one clicks "OK" in the dialog window, then the conflicts are resolved and one gets
     * taken back to the blacklist screen.
     */
    @Override
    public void blacklistConflictOK() {
        // Conflicts are removed first so the returned anti list no longer contains the new
        // selections.
        resolveConflicts();
        returnAndClose();
    }

    /**
     * Canceling leaves the selection and anti list unchanged and keeps this screen open.
     */
    @Override
    public void blacklistConflictCancel() {
    }

    /**
     * A name match removes only the one anti entry found, while a number match repeats the search
     * and removes every anti entry that holds that number.
     */
    private void resolveConflicts() {
        for (BlackContact contact : selectedNumbers) {
            if (contact.name != null) {
                int index = Helper.isEnlistedName(antiContacts, contact.name);
                if (index != Helper.NOT_FOUND) {
                    antiContacts.remove(index);
                }
            } else if (contact.phoneNumbers != null && contact.phoneNumbers.length > 0) {
                String phoneNumber = contact.phoneNumbers[0];
                if (phoneNumber != null) {
                    int index = Helper.isInContacts(antiContacts, phoneNumber);
                    while (index != Helper.NOT_FOUND) {
                        antiContacts.remove(index);
                        index = Helper.isInContacts(antiContacts, phoneNumber);
                    }
                }
            }
        }
    }

    private void returnAndClose() {
        Intent returnIntent = new Intent();
        // The caller reads the selection under "new_contacts" and the possibly reduced anti list
        // under "anti_contacts".
        returnIntent.putParcelableArrayListExtra("new_contacts", selectedNumbers);
        returnIntent.putParcelableArrayListExtra("anti_contacts", antiContacts);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Keeps the first entry for each name, or for each first number when there is no name; entries
     * with neither are never treated as duplicates.
     */
    private void eliminateDuplicates() {
        ArrayList<Integer> duplicatePositions = new ArrayList<Integer>();
        Set<String> selectedContactNames = new HashSet<String>();
        Set<String> selectedContactNumbers = new HashSet<String>();
        for (int i = 0; i < selectedNumbers.size(); i++) {
            BlackContact contact = selectedNumbers.get(i);
            if (contact.name != null) {
                if (!selectedContactNames.add(contact.name)) {
                    duplicatePositions.add(i);
                }
            } else if (contact.phoneNumbers != null && contact.phoneNumbers.length > 0) {
                // Names and numbers are tracked in separate sets, so a named entry never counts as
                // a duplicate of an unnamed entry with the same number.
                if (!selectedContactNumbers.add(contact.phoneNumbers[0])) {
                    duplicatePositions.add(i);
                }
            }
        }
        int positionsSize = duplicatePositions.size();
        // Removes from the highest position down so earlier indices stay valid; for names [A, B,
        // A, A] the positions are [2, 3], so 3 is removed and then 2.
        for (int j = positionsSize - 1; j >= 0; j--) {
            int removePositions = duplicatePositions.get(j);
            // removePositions is a primitive int, so this calls remove(int index) and not
            // remove(Object).
            selectedNumbers.remove(removePositions);
        }
    }


}
