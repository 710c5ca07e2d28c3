/*
 * Static helpers that work on the app's contact and list data: flattening BlackContact lists into
 * numbers, formatting epoch millis and second counts for display, reading a contact's numbers from
 * the contacts provider, matching an incoming number against stored lists, building number-to-name
 * maps, and checking whether CBLService is running. Numbers are matched in two ways:
 * PhoneNumberUtils.compare for contacts and plain list entries, and a dot-marked pattern rule in
 * isInList and getContactNumber. The class holds no state; the constants are shared keys, request
 * codes and the NOT_FOUND index.
 */
package com.eltaza.callblockerlite;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Helper
{
    public static final String contactlistkey = "contactlist";
    public static final String blacklistkey = "blacklist";
    public static final String whitelistkey = "whitelist";
    public static final String key = "key";
    public static final String antikey = "antikey";
    public static final int BLOCKED_CALLS_ACTIVITY_REQ = 202;
    public static final int REQUEST_CODE_ADD_FROM_CONTACTS_PERMISSION = 1010;
    public static final int REQUEST_CODE_ADD_FROM_CALL_LOG_PERMISSION = 2020;
    public static final int REQUEST_CODE_LOAD_CONTACTS_PERMISSION = 101010;
    public static final int CALLLOG_LOADER_ID = 666;
    public static final int ADD_CONTACTS_REQUEST = 1234;
    public static final int ADD_FROM_CALL_LOG_REQUEST = 8765;
    /**
     * Sentinel index returned by isEnlistedName and isInContacts when no contact matches.
     */
    public static final int NOT_FOUND = -1;

    /**
     * Collects every number of every contact in list order; contacts with a null number array are
     * skipped and duplicates are kept.
     */
    public static ArrayList<String> getPhoneNumbers(ArrayList<BlackContact> blaContactsList) {
        ArrayList<String> numbers = new ArrayList<String>();
        for (BlackContact contact : blaContactsList) {
            if (contact.phoneNumbers == null)
                continue;
            for (String number : contact.phoneNumbers)
                numbers.add(number);
        }
        return numbers;
    }

    /**
     * Parses the string as epoch milliseconds and formats the time of day using the device's 12-
     * or 24-hour setting from the context; a non-numeric string throws NumberFormatException.
     */
    public static String epochToHourMinutes(Context context, String epochTimeStr) {
        // input: millis since epoch, e.g. "1418624131311"
        Long epochTime = Long.valueOf(epochTimeStr);
        Date date = new Date(epochTime);
        java.text.DateFormat formatter = DateFormat.getTimeFormat(context);
        return formatter.format(date);
    }

    /**
     * Same parsing as epochToHourMinutes, but formats the calendar date in the device's date
     * format.
     */
    public static String epochToDate(Context context, String epochTimeStr) {
        // input: millis since epoch, e.g. "1418624131311"
        Long epochTime = Long.valueOf(epochTimeStr);
        Date date = new Date(epochTime);
        java.text.DateFormat formatter = DateFormat.getDateFormat(context);
        return formatter.format(date);
    }

    /**
     * Minutes are zero-padded only when an hour part is shown, so 65 gives "1:05", while 3725 (1
     * hour, 2 minutes, 5 seconds) gives "1:02:05". Seconds are always two digits.
     */
    public static String secondsToHMS(String secondsStr) {
        // example input: "3456"
        // example output: "57:36"
        int seconds = Integer.parseInt(secondsStr);
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int seconds_only = seconds % 60;
        String seconds_str = String.valueOf(seconds_only);
        if (seconds_only < 10)
            seconds_str = "0" + seconds_str;
        String minutes_str = String.valueOf(minutes);
        if (minutes < 10 && hours > 0)
            minutes_str = "0" + minutes_str;
        String timeStr = minutes_str + ":" + seconds_str;
        if (hours > 0){
            timeStr = String.valueOf(hours) + ":" + timeStr;
        }
        return timeStr;
    }

    /**
     * Queries the contacts provider for the phone rows of the given contact id and strips all
     * whitespace from each number, so "555 12 34" becomes "5551234". Returns null rather than an
     * empty array when the contact has no numbers, so callers must check for null.
     */
    public static String[] getPhoneNumbersFromId(Context context, String id) {
        Cursor pCur = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{id}, null);
        ArrayList<String> numbersList = new ArrayList<String>();
        while (pCur.moveToNext()) {
            String numberStr = pCur.getString(pCur
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            numberStr = numberStr.replaceAll("\\s+","");
            numbersList.add(numberStr);
        }
        pCur.close();
        String[] numbers;
        if (numbersList.size() > 0) {
            numbers = new String[numbersList.size()];
            numbers = numbersList.toArray(numbers);
        } else {
            numbers = null;
        }
        return numbers;
    }

    /**
     * True when any stored number matches according to PhoneNumberUtils.compare, which tolerates
     * formatting differences such as spaces or dashes.
     */
    public static boolean exists(ArrayList<BlackContact> contacts, String number) {
        for (BlackContact contact : contacts) {
            if (contact.phoneNumbers == null)
                continue;
            String[] numbers = contact.phoneNumbers;
            for (String contactNumber : numbers) {
                if (PhoneNumberUtils.compare(contactNumber, number)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the index of the first contact whose name equals the given one exactly
     * (case-sensitive), or NOT_FOUND; null names are skipped.
     */
    public static int isEnlistedName(ArrayList<BlackContact> contacts, String name) {
        for (int i = 0; i < contacts.size(); ++i) {
            BlackContact contact = contacts.get(i);
            if (contact.name == null)
                continue;
            if (contact.name.equals(name))
                return i;
        }
        return NOT_FOUND;
    }

    /**
     * Like exists, but returns the index of the first contact with a matching number instead of a
     * boolean.
     */
    public static int isInContacts(ArrayList<BlackContact> contacts, String number) {
        for (int i = 0; i < contacts.size(); ++i) {
            BlackContact contact = contacts.get(i);
            String[] contactsNumbers = contact.phoneNumbers;
            if (contactsNumbers == null)
                continue;
            if (contactsNumbers.length > 0) {
                for (String contactNumber : contactsNumbers) {
                    if (PhoneNumberUtils.compare(contactNumber, number))
                        return i;
                }
            }
        }
        return NOT_FOUND;
    }

    /**
     * Entries are checked in order and the first match wins. An entry ending in a dot matches when
     * the number contains the entry minus its first and last characters, so ".555." matches
     * "+15551234". An entry starting with a dot matches numbers that begin with the rest of it, so
     * ".+44" matches "+441234". Any other entry is compared with PhoneNumberUtils.compare.
     */
    public static boolean isInList(ArrayList<String> list, String number) {
        for (String listItem : list) {
            if (listItem.endsWith(".") && number.contains(listItem.substring(1, listItem.length() - 1))) {
                return true;
            } else if (listItem.startsWith(".")) {
                // prefix items are only matched by prefix
                if (number.startsWith(listItem.substring(1)))
                    return true;
            } else if (PhoneNumberUtils.compare(listItem, number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same rules as isInList but returns the matching entry itself, or null, so the
     * result can serve as a key into a map built from the same list.
     */
    public static String getContactNumber(ArrayList<String> list, String number) {
        for (String listItem : list) {
            if (listItem.endsWith(".") && number.contains(listItem.substring(1, listItem.length() - 1))) {
                return listItem;  // comparing according to parts, pass the item as is
            } else if (listItem.startsWith(".")) {
                if (number.startsWith(listItem.substring(1)))
                    return listItem;  // comparing according to parts, pass the item as is
            } else if (PhoneNumberUtils.compare(listItem, number)) {
                return listItem;  // found as is
            }
        }
        return null;
    }

    /**
     * Maps each number of each contact to its alias when set, otherwise to its name, which may be
     * null. A number shared by several contacts keeps the last contact's name, since later puts
     * overwrite earlier ones.
     */
    public static HashMap<String, String> getBlacklistPhoneNumberToName(
            ArrayList<BlackContact> contacts)
    {
        HashMap<String, String> result = new HashMap<String, String>();
        for (BlackContact contact : contacts) {
            String name = contact.name;
            String alias = contact.alias;
            if (alias != null)
                name = alias;
            if (contact.phoneNumbers == null)
                continue;
            for (String phoneNumber : contact.phoneNumbers)
                result.put(phoneNumber, name);

        }
        return result;
    }

    /**
     * Scans the running services for one whose class name equals CBLService's; the loop does not
     * stop early, and the result is true if any entry matches.
     */
    public static boolean isServiceRunning(Context context) {
        boolean isServiceRunning = false;
        ActivityManager manager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(CBLService.class.getName()))
            {
                isServiceRunning = true;
            }
        }
        return isServiceRunning;
    }
}
