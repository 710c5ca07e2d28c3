/*
 * Builds in-memory lookups of the device's contacts: display name to photo thumbnail URI, name to
 * phone numbers, number to name, and the set of all numbers. The retained fragment starts a
 * background load on first creation once READ_CONTACTS is granted, asking for it first when needed
 * and loading from onRequestPermissionsResult after a grant. When a load finishes while the
 * fragment is still alive, it calls onListChanged("contactlist") on the hosting context if that
 * implements OnListChanged. onDestroy sets running to false to end the loader early, then empties
 * and drops the maps.
 */
package com.eltaza.callblockerlite;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

//prepare all contact lists

public class ContactsLoaderFragment extends Fragment {

    /**
     * The host context when it implements OnListChanged, otherwise null; cleared on detach so a
     * late load does not report to a detached host.
     */
    private OnListChanged callback;

    public ContactsLoaderFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (OnListChanged) context;
        } catch (ClassCastException exception) {
            callback = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    /**
     * Filled only by the loader thread; holds numbers with whitespace removed, with duplicates
     * merged by the set.
     */
    public HashSet<String> phoneNumbers = new HashSet<>();
    public HashMap<String, String> nameToPhotoUri = new HashMap<>();
    public HashMap<String, ArrayList<String>> nameToPhoneNumbers = new HashMap<>();
    public HashMap<String, String> phoneNumberToName = new HashMap<>();

    /**
     * Read by the loader thread between rows and set to false by onDestroy; volatile so the loader
     * sees the change without other locking.
     */
    volatile boolean running = true;
    private final int REQUEST_CODE_LOAD_CONTACTS_PERMISSION = 888;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps this instance, and any load in progress, across configuration changes; a
        // non-null savedInstanceState means a restore, for which no new load is started.
        setRetainInstance(true);
        if (savedInstanceState == null) {
            if (checkReadContactsPermissions())
                prepareContactNumbers();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        if (phoneNumbers != null) {
            phoneNumbers.clear();
            phoneNumbers = null;
        }

        if (nameToPhotoUri != null) {
            nameToPhotoUri.clear();
            nameToPhotoUri = null;
        }

        if (nameToPhoneNumbers != null) {
            nameToPhoneNumbers.clear();
            nameToPhoneNumbers = null;
        }

        if (phoneNumberToName != null) {
            phoneNumberToName.clear();
            phoneNumberToName = null;
        }
    }

    /**
     * Returns at once; the load runs on a new thread, so the public maps fill in later and are
     * complete only when onListChanged fires.
     */
    public void prepareContactNumbers() {
        //in thread
        Thread contactListGetter = new Thread() {
            @Override
            public void run() {
                phoneNumbersCollector();
            }
        };
        contactListGetter.start();
    }

    public void phoneNumbersCollector() {
        // The maps are filled through these references, since onDestroy nulls the fields while
        // this thread may still be between two checks of running.
        final HashSet<String> phoneNumbers = this.phoneNumbers;
        final HashMap<String, String> nameToPhotoUri = this.nameToPhotoUri;
        final HashMap<String, ArrayList<String>> nameToPhoneNumbers = this.nameToPhoneNumbers;
        final HashMap<String, String> phoneNumberToName = this.phoneNumberToName;
        //check contacts database for profiles with phone numbers
        final String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
        };

        // Both queries run on the loader thread: the first lists contacts that have a phone
        // number, the second returns every phone row with all columns.
        ContentResolver cr = getContext().getContentResolver();
        Cursor contacts = cr.query(
                ContactsContract.Contacts.CONTENT_URI, projection,
                "has_phone_number = 1", null, null);

        Cursor telnumbers = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, null, null, null);

        while (contacts.moveToNext() && running) {
            String displayName = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String photoThumbUri = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
            // Keyed by display name, so of two contacts with the same name, the later row's URI is
            // kept.
            if (photoThumbUri != null)
                nameToPhotoUri.put(displayName, photoThumbUri);
        }

        while (telnumbers.moveToNext() && running) {
            String displayName = telnumbers.getString(telnumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String telnumber = telnumbers.getString(telnumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            if (telnumber != null)
                telnumber = telnumber.replaceAll("\\s+", "");

            if (displayName != null && telnumber != null) {
                // A name with several numbers collects all of them in one list; in
                // phoneNumberToName, a number shared by two names keeps the later name.
                ArrayList<String> phonelist = nameToPhoneNumbers.get(displayName);

                if (phonelist == null) {
                    phonelist = new ArrayList<String>();
                    nameToPhoneNumbers.put(displayName, phonelist);
                }

                phonelist.add(telnumber);
                phoneNumbers.add(telnumber);
                phoneNumberToName.put(telnumber, displayName);
            }
        }
        contacts.close();
        telnumbers.close();
        // Skipped when the fragment was destroyed or detached in the meantime, so only a host that
        // is still attached hears about a load that ran to the end.
        if (running && callback != null)
            callback.onListChanged("contactlist");
    }

    private boolean checkReadContactsPermissions() {
        // Before Marshmallow the permission is granted at install, so loading can go ahead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult, which starts the load on a
                // grant; returning false keeps onCreate from loading now.
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE_LOAD_CONTACTS_PERMISSION);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == REQUEST_CODE_LOAD_CONTACTS_PERMISSION) {
                // An empty result means the request was interrupted, and it is handled like a
                // denial.
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    prepareContactNumbers();
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
