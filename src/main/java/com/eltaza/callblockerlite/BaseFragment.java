/*
 * Shows one stored contact list, chosen by the "key" argument, in a ListView, and lets the user
 * add, remove, rename and change the blocking method of its entries. On first creation the list is
 * read from internal storage under key, and the opposite list under antikey; after that it is read
 * from the saved-instance bundle. Every edit is written back with save(). Entries are added
 * through one of three activities started for a result (contacts, call log or a typed number),
 * with a runtime permission request first for the first two, and onActivityResult merges what
 * comes back. Dialogs call back through the listener methods, and the host activity, which must
 * implement OnListChanged and be a CallBlockerLiteMainActivity, is told of each change.
 */
package com.eltaza.callblockerlite;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements the callback interfaces of the list, add and conflict dialogs, so those dialogs can
 * report the user's choice back to this fragment.
 */
public class BaseFragment extends Fragment implements
        BlacklistConflictDialog.BlacklistConflictListener,
        ListActionDialog.ListActionDialogListener,
        AddToListDialog.AddToListListener
{
    /**
     * Entries shown in the ListView and written under key; the adapter is built around this same
     * list object.
     */
    private ArrayList<BlackContact> fragmentList;
    /**
     * Entries of the opposite list (antikey). Before each add screen opens, this is refetched from
     * the main activity and passed to that screen, and it is replaced by the "anti_contacts" list
     * the screen returns.
     */
    private ArrayList<BlackContact> fragmentAntiList = new ArrayList<>();
    private BlacklistAdapter adapter;
    private AdView mAdView;

    private String key;
    private String antikey;
    /**
     * Saved-state keys are the list keys with "_bundle" appended, e.g. "x" becomes "x_bundle".
     */
    private String bundleKey;
    private String bundleAntiKey;

    /**
     * The host activity, set in onAttach; list and blocking-method changes are reported to it.
     */
    private OnListChanged listener;

    private View rootView;
    private View addContactsArea;


    public BaseFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // The arguments must be present and carry "key" and "antikey"; bundleKey and bundleAntiKey
        // are derived from these argument values.
        key = args.getString("key");
        antikey = args.getString("antikey");
        bundleKey = key + "_bundle";
        bundleAntiKey = antikey + "_bundle";

        // Restoring path: the arrays written by onSaveInstanceState are copied back element by
        // element. Any exception while reading is swallowed, which leaves the lists as far as they
        // were filled.
        if (savedInstanceState != null) {
            fragmentList = new ArrayList<>();
            try {
                // key and antikey are taken from the bundle here, but the bundle keys used just
                // below were already computed from the argument values.
                key = savedInstanceState.getString("key");
                antikey = savedInstanceState.getString("antikey");
                Parcelable[] incomingList = savedInstanceState.getParcelableArray(bundleKey);
                if (incomingList.length != 0) {
                    for (Parcelable bc : incomingList) {
                        fragmentList.add((BlackContact) bc);
                    }
                }
                fragmentAntiList = new ArrayList<>();
                Parcelable[] incomingAntiList = savedInstanceState.getParcelableArray(bundleAntiKey);
                if (incomingAntiList.length != 0) {
                    for (Parcelable bc : incomingAntiList) {
                        fragmentAntiList.add((BlackContact) bc);
                    }
                }
            }
            catch (Exception e) {
            }
        } else {
            try {
                // First creation: both lists come from storage. If load fails, only the main list
                // is reset to an empty list here.
                load();
            }
            catch (Exception e) {
                fragmentList = new ArrayList<>();
            }
        }

        // The retained instance keeps its fields across configuration changes, so onCreate does
        // not rerun then, but onCreateView does. This is why the ad view and adapter are rebuilt
        // there.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.base_fragment, container, false);
        addContactsArea = rootView.findViewById(R.id.emptyblacklistarea);
        TextView tv = (TextView)addContactsArea.findViewById(R.id.add_contacts_text_view);
        // Capitalises the first letter of the key for the empty-list message, e.g. a key of
        // "friends" shows "Friends is empty.".
        String name =  key.substring(0,1).toUpperCase() + key.substring(1);
        tv.setText(name + " is empty.");

        addContactsArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddToBlacklistDialog();
            }
        });

        // The adapter is created here around fragmentList; any exception during list setup is
        // swallowed.
        try {
            ListView lvBlacklist = (ListView)rootView.findViewById(R.id.lvBlacklist);

            adapter = new BlacklistAdapter(this,getActivity(), fragmentList);

            // Assign adapter to ListView
            lvBlacklist.setAdapter(adapter);

            lvBlacklist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The dialog receives the row's displayed text (alias, else name, else first
                    // number, as the adapter picks it), the row position and that entry's current
                    // blocking method. The position indexes fragmentList directly.
                    TextView selectedTextView = (TextView) view.findViewById(R.id.blacklist_item_name_or_number);
                    String selectedListName = selectedTextView.getText().toString();
                    SettingsFragment.BlockingMethod currentMethod = fragmentList.get(position).method;
                    ListActionDialog.newInstance(key, adapter.getFragment(), selectedListName, position,currentMethod).show(getFragmentManager(),"action list dialog");

                }
            });

        }
        catch(Exception e) {
        }

        // Both refreshes need adapter and addContactsArea, which are assigned above.
        refreshBuzzListView();
        refreshAddContactsArea();

        FloatingActionButton fab = (FloatingActionButton)rootView.findViewById(R.id.fab);

        fab.setImageResource(R.drawable.add_buzz_friend_icon);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddToBlacklistDialog();
            }
        });

        // Load the admob ad view; the one of a view made before a rotation is destroyed first.
        if (mAdView != null) {
            mAdView.destroy();
        }
        mAdView = (AdView) rootView.findViewById(R.id.adView1);

        // Create an ad request, with test ads on the emulator and the configured test device.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice( getString(R.string.test_device_string) )
                .build();

        // Start loading the ad.
        mAdView.loadAd(adRequest);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnListChanged; otherwise a ClassCastException with
            // a clearer message is thrown.
            listener = (OnListChanged) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling activity must implement OnChanged inteface");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Store fragmentList and fragmentAntiList in the bundle
        int i = 0;
        // putParcelableArray needs an array, so the list is copied into one of the same size, in
        // iteration order.
        BlackContact[] fragmentListArray = new BlackContact[fragmentList.size()];
        Iterator<BlackContact> iterator = fragmentList.iterator();
        while(iterator.hasNext()) {
            fragmentListArray[i] = iterator.next();
            i++;
        }
        outState.putParcelableArray(bundleKey, fragmentListArray);
        outState.putString("key", key);
        outState.putString("antikey", antikey);

        i = 0;
        BlackContact[] fragmentAntiListArray = new BlackContact[fragmentAntiList.size()];
        iterator = fragmentAntiList.iterator();
        while(iterator.hasNext()) {
            fragmentAntiListArray[i] = iterator.next();
            i++;
        }
        outState.putParcelableArray(bundleAntiKey, fragmentAntiListArray);

        super.onSaveInstanceState(outState);
    }

    private void openAddToBlacklistDialog() {
        // adapter.getFragment() returns this fragment, because the adapter is constructed with
        // this, so the dialog's callbacks come back here.
        AddToListDialog.newInstance(key, adapter.getFragment()).show(getFragmentManager(),"add to list dialog");
    }

    private void refreshAddContactsArea() {
        // The empty-state area is shown when the list is null or has no entries. INVISIBLE hides
        // it but keeps its layout space.
        if (fragmentList == null || fragmentList.size() == 0) {
            addContactsArea.setVisibility(View.VISIBLE);
        }
        else {
            addContactsArea.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void addFromContacts() {

        // Returns false after asking for permission; the launch then happens in
        // onRequestPermissionsResult.
        if (checkReadContactsPermissions()) {
            // we either already have permissions or we are below api version 23
            // and don't need them, either way we are good to get contacts
            startAddContactsActivity();
        }
        // else, we had to make a permissions request and the public call-back function
        // will handle launching the contacts activity, everything is ok here.
    }

    @Override
    public void typeInPhoneNumber() {
        startAddPhoneNumberActivity();
    }

    @Override
    public void addFromCallLog() {
        // As for contacts: the launch waits for onRequestPermissionsResult when asked.
        if (checkReadCallLogPermissions()) {
            startAddFromCallLogActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // only used in api version 23 and above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Runtime permissions exist only from API 23, so on older versions the result is just
            // passed on.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else if (requestCode == Helper.REQUEST_CODE_ADD_FROM_CONTACTS_PERMISSION) {
            if (grantResults.length == 0) {
                // request canceled, we stop here.
            } else {
                // Only one permission is requested with this code, so only the first result is
                // checked.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startAddContactsActivity();
                }
            }
        }
        else if (requestCode == Helper.REQUEST_CODE_ADD_FROM_CALL_LOG_PERMISSION) {
            // An empty result array means the request was cancelled; the call-log screen opens
            // only on a grant.
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startAddFromCallLogActivity();
            }
        }
    }

    private boolean checkReadContactsPermissions() {

        // From API 23 the permission is checked at run time; below that it is granted at install,
        // so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // not granted yet, request it; the result arrives in onRequestPermissionsResult
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        Helper.REQUEST_CODE_ADD_FROM_CONTACTS_PERMISSION);
                // Returning false tells addFromContacts not to launch yet; the launch then happens
                // from onRequestPermissionsResult on a grant.
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private boolean checkReadCallLogPermissions() {
        // Same pattern as the contacts check, in one condition: a request is made only on API 23+
        // when the permission is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG},
                    Helper.REQUEST_CODE_ADD_FROM_CALL_LOG_PERMISSION);
            return false;
        }
        return true;
    }

    private void startAddFromCallLogActivity() {
        CallBlockerLiteMainActivity parent = (CallBlockerLiteMainActivity)getActivity();
        // Fetches the current antilist for this key from the main activity, so the picker sees the
        // latest state of the opposite list.
        fragmentAntiList = parent.getAntilist(key);

        Intent addFromCallLogIntent = new Intent(getActivity(), AddFromCallLog.class);
        addFromCallLogIntent.putExtra("key", key);
        addFromCallLogIntent.putExtra("antikey", antikey);
        // The picker receives the current list, the antilist and the main activity's name-to-photo
        // map.
        addFromCallLogIntent.putParcelableArrayListExtra(getString(R.string.fragment_list_contacts), fragmentList);
        addFromCallLogIntent.putParcelableArrayListExtra("fragment_anti_list_contacts", fragmentAntiList);
        addFromCallLogIntent.putExtra(AddFromCallLog.nameToPhotoUriString, parent.nameToPhotoUri());
        startActivityForResult(addFromCallLogIntent, Helper.ADD_FROM_CALL_LOG_REQUEST);
    }

    private void startAddContactsActivity() {

        // Get the antilist from the main activity
        CallBlockerLiteMainActivity parent = (CallBlockerLiteMainActivity)getActivity();
        fragmentAntiList = parent.getAntilist(key);

        Intent addContactsIntent = new Intent(getActivity(), AddFromContacts.class);
        addContactsIntent.putExtra("key", key);
        addContactsIntent.putExtra("antikey", antikey);
        // The current list goes under a key read from a string resource, while the antilist uses a
        // literal extra name.
        addContactsIntent.putParcelableArrayListExtra(getString(R.string.fragment_list_contacts), fragmentList);
        addContactsIntent.putParcelableArrayListExtra("fragment_anti_list_contacts", fragmentAntiList);
        // Handled in onActivityResult as the contacts-picker path.
        startActivityForResult(addContactsIntent, Helper.ADD_CONTACTS_REQUEST);
    }

    private void startAddPhoneNumberActivity() {

        // Get the antilist from the main activity
        CallBlockerLiteMainActivity parent = (CallBlockerLiteMainActivity)getActivity();
        fragmentAntiList = parent.getAntilist(key);

        Intent addPhoneNumberIntent = new Intent(getActivity(), AddPhoneNumberActivity.class);
        addPhoneNumberIntent.putExtra("key", key);
        addPhoneNumberIntent.putExtra("antikey", antikey);
        // The typed-number screen receives only the antilist, not the current list.
        addPhoneNumberIntent.putParcelableArrayListExtra("fragment_anti_list_contacts", fragmentAntiList);
        // Handled in onActivityResult as the typed-number path.
        startActivityForResult(addPhoneNumberIntent, AddPhoneNumberActivity.ADD_PHONE_NUMBER_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three independent checks on requestCode; a result matches at most one of them.
        if (requestCode == Helper.ADD_CONTACTS_REQUEST) {
            // Contacts picked from the address book
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<BlackContact> incomingNewBlackContacts = data.getParcelableArrayListExtra("new_contacts");
                // The antilist is replaced with the one the add screen returns.
                fragmentAntiList = data.getParcelableArrayListExtra("anti_contacts");

                // An empty result does nothing: no refresh, no save and no host notification.
                if (incomingNewBlackContacts.size() > 0) {
                    for (BlackContact bc : incomingNewBlackContacts) {
                        // Contacts without numbers are dropped, e.g. a result of [A with 2
                        // numbers, B with none] adds only A.
                        if (bc.phoneNumbers != null && bc.phoneNumbers.length != 0) {
                            fragmentList.add(bc);
                        }
                    }

                    refreshBuzzListView();
                    refreshAddContactsArea();
                    // The list is saved before the host is notified.
                    save();
                    onListsChanged(key);
                }
            }
        }
        // Picks from the call log (startAddFromCallLogActivity); this branch fills numbers by name
        // lookup before the same filtering.
        if (requestCode == Helper.ADD_FROM_CALL_LOG_REQUEST) {
            // New contacts whose phone numbers are looked up by name
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<BlackContact> incomingNewBlackContacts = data.getParcelableArrayListExtra("new_contacts");
                fragmentAntiList = data.getParcelableArrayListExtra("anti_contacts");

                if (incomingNewBlackContacts.size() > 0) {
                    // Numbers are filled in by name lookup first, so an entry with no usable
                    // numbers before the lookup can still be kept.
                    refreshContactNumbers(incomingNewBlackContacts);
                    for (BlackContact bc : incomingNewBlackContacts) {
                        if (bc.phoneNumbers != null && bc.phoneNumbers.length != 0) {
                            fragmentList.add(bc);
                        }
                    }

                    refreshBuzzListView();
                    refreshAddContactsArea();
                    save();
                    onListsChanged(key);
                }
            }
        }
        if (requestCode == AddPhoneNumberActivity.ADD_PHONE_NUMBER_REQUEST) {
            // A single typed-in phone number
            if (resultCode == Activity.RESULT_OK) {
                BlackContact newContact = data.getParcelableExtra("new_contact");
                fragmentAntiList = data.getParcelableArrayListExtra("anti_contacts");

                if (newContact != null) {
                    // An unnamed entry with the same first number is removed first, so the new
                    // contact takes its place instead of sitting beside it.
                    resolveFragmentListConflicts(newContact);
                    if (newContact.phoneNumbers != null && newContact.phoneNumbers.length != 0) {
                        fragmentList.add(newContact);
                    }

                    refreshBuzzListView();
                    refreshAddContactsArea();
                    save();
                    onListsChanged(key);
                }
            }
        }
    }

    private void refreshBuzzListView() {

        // Points the adapter's contacts field at the current list and asks the ListView to redraw.
        adapter.contacts = fragmentList;
        adapter.notifyDataSetChanged();
    }

    private void load() throws Exception{

        try {
            // A null read means nothing is stored yet, so an empty list is used; the same applies
            // to the antilist.
            fragmentList = (ArrayList<BlackContact>) InternalStorage.readObject(getContext(), key);
            if (fragmentList == null) {
                fragmentList = new ArrayList<BlackContact>();
            }

            // Load the antilist too
            fragmentAntiList = (ArrayList<BlackContact>) InternalStorage.readObject(getContext(), antikey);
            if (fragmentAntiList == null) {
                fragmentAntiList = new ArrayList<BlackContact>();
            }
        }
        catch (IOException ex) {
            // trouble writing or reading the data file.
            throw(ex);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw(ex);
        }
    }

    private void save() {

        try {
            // Writes fragmentList under key. Failures are printed, and the in-memory list stays as
            // it is.
            InternalStorage.writeObject(getContext(), key, fragmentList);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both getters return the fragment's own list objects, not copies.
     */
    public ArrayList<BlackContact> getFragmentList() { return fragmentList; }

    public ArrayList<BlackContact> getFragmentAntilist() { return fragmentAntiList; }

    @Override
    public void listActionCancel() {
        // do not need to do anything here
    }

    @Override
    public void listActionRemove(int selectedListPosition) {
        // The method is read before removal, because the entry is gone afterwards.
        SettingsFragment.BlockingMethod method = fragmentList.get(selectedListPosition).method;
        fragmentList.remove(selectedListPosition);
        refreshBuzzListView();
        refreshAddContactsArea();
        save();
        onListChanged(key);

        // The host hears of a blocking-method change only when a non-default entry leaves the list
        // whose key equals the key_blacklist string.
        if (key.equals(getString(R.string.key_blacklist)) && method != SettingsFragment.BlockingMethod.DEFAULT) {
            // We removed an item from the blacklist whose blocking method was not the default
            listener.onBlockingMethodChanged();
        }
    }

    public void onListsChanged(String key) {
        listener.onListsChanged(key);
    }

    public void onListChanged(String key) {
        listener.onListChanged(key);
    }

    /**
     * Takes the given list object as the new list, without copying it. A new adapter is built
     * around it, and the list is then saved.
     */
    public void refresh(ArrayList<BlackContact> refreshedFragmentList) {
        // Overwrite our local copy of data
        fragmentList = refreshedFragmentList;

        reloadListView();
        refreshAddContactsArea();
        save();
    }

    private void reloadListView(){
        // Uses rootView, so onCreateView must have run before refresh is called.
        ListView lvBlacklist = (ListView)rootView.findViewById(R.id.lvBlacklist);
        adapter = new BlacklistAdapter(this,getActivity(), fragmentList);

        // Assign adapter to ListView
        lvBlacklist.setAdapter(adapter);
    }

    @Override
    public void listActionRemoveAll() {

        // Clears the list in place, so the adapter, which holds the same list object, sees it
        // empty.
        fragmentList.clear();
        refreshBuzzListView();
        refreshAddContactsArea();
        save();
        onListChanged(key);
    }

    @Override
    public void listActionRename(String newName, int selectedListPosition) {
        // Sets the alias, which the adapter shows in place of the contact name.
        fragmentList.get(selectedListPosition).alias = newName;
        save();
        refreshBuzzListView();
        refreshAddContactsArea();
        onListChanged(key);
    }

    private void refreshContactNumbers(ArrayList<BlackContact> contacts) {
        // Replaces each contact's phoneNumbers with the main activity's numbers for that exact
        // name, e.g. "Ann" mapped to ["1","2"] gives ["1","2"]. Contacts with no name, or with no
        // entry in the map, keep their numbers.
        CallBlockerLiteMainActivity mainactivity = (CallBlockerLiteMainActivity)getActivity();
        HashMap<String, ArrayList<String>> nameToNumbers = mainactivity.nameToPhoneNumbers();
        for (BlackContact contact : contacts) {
            if (contact.name != null) {
                ArrayList<String> numbers = nameToNumbers.get(contact.name);
                if (numbers != null) {
                    String[] numbersArray = new String[numbers.size()];
                    numbers.toArray(numbersArray);
                    contact.phoneNumbers = numbersArray;
                }
            }
        }
    }

    // Removes an unnamed entry whose first number matches the new contact's first number
    private void resolveFragmentListConflicts(BlackContact newContact) {

        // Only entries with no name, or an empty name, are candidates. PhoneNumberUtils.compare
        // matches the two first numbers even when they are formatted differently.
        for (BlackContact fragmentContact : fragmentList) {
            if (fragmentContact.name == null || fragmentContact.name.isEmpty()) {
                if (PhoneNumberUtils.compare(fragmentContact.phoneNumbers[0], newContact.phoneNumbers[0])) {
                    // Breaking right after the removal matters: continuing a for-each over a list
                    // that was just changed would throw ConcurrentModificationException.
                    fragmentList.remove(fragmentContact);
                    // one is enough, don't keep looping
                    break;
                }
            }
        }
    }

    @Override
    public void onBlockingMethodChangeOK(SettingsFragment.BlockingMethod method, int selectedListPosition) {

        // Sets the entry's method and saves it, then always notifies the host of a blocking-method
        // change, whatever the list key.
        fragmentList.get(selectedListPosition).method = method;
        save();
        refreshBuzzListView();
        refreshAddContactsArea();

        listener.onBlockingMethodChanged();
    }

    public ArrayList<String> getBlockingMethodList(SettingsFragment.BlockingMethod method) {

        ArrayList<String> list = new ArrayList<>();

        for (BlackContact contact : fragmentList) {
            if (contact.method == method) {
                for (String number : contact.phoneNumbers) {
                    list.add(number);
                }
            }
        }
        return list;
    }

    @Override
    public void blacklistConflictCancel() {
    }

    @Override
    public void blacklistConflictOK() {
    }

    @Override
    public void onDestroy() {
        // Releases the adapter and the ad view, then clears and drops both lists, so nothing here
        // may use the lists after destruction.
        super.onDestroy();

        // Destroy everything we can reasonably conceive of being responsible for.

        // adapter
        if (adapter != null){
            adapter.clear();
            adapter = null;
        }

        if (mAdView != null) {
            mAdView.destroy();
        }
        // datastructure not in use anywhere else, clean it.
        if (fragmentList != null) {
            fragmentList.clear();
            fragmentList = null;
        }
        if (fragmentAntiList != null) {
            fragmentAntiList.clear();
            fragmentAntiList = null;
        }
    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause and resumed after super.onResume, so it runs only
        // while the fragment is in the foreground.
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdView.resume();
    }
}
