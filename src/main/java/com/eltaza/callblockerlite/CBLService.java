/*
 * Runs as an Android service that keeps the call-blocking settings in memory, saves each change to
 * one private SharedPreferences file, and owns the receiver that listens for phone-state
 * broadcasts. onCreate loads every setting. onStartCommand registers the receiver once and builds
 * the ongoing notification, and the setters later refresh that notification's title or text. A
 * client binds, gets the instance through the binder, and calls setters that update a field and
 * then write it to preferences. Lists are stored as string sets, and maps as a pair of string
 * sets. A registered callbacks object is sent the rejected-call count.
 */
package com.eltaza.callblockerlite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CBLService extends Service {
	// Variables
	private final IBinder mBinder = new CBLServiceBinder();
	/**
	 * Created on the first onStartCommand and dropped in onDestroy; the new-count methods pass
	 * through to it.
	 */
	private IncomingCallReceiver incall;
	/**
	 * Built in onStartCommand and kept, so later updates change only the title or text and post it
	 * again under notificationID.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Read again on each start command; INVISIBLE turns the notification updates in setMode,
	 * resetNewCount, setNewCount and showNewCount into no-ops.
	 */
	private SettingsFragment.IconVisibilityStatus iconVisibilityStatus;
	/**
	 * Null until setCallbacks is called; while null, setNewCount only updates the notification.
	 */
	protected CBLServiceCallbacks serviceCallbacks;

	/**
	 * Used until onCreate loads the stored mode; loadBlockingMode also falls back to this value
	 * when the stored text cannot be converted.
	 */
	private BlockingMode mode = BlockingMode.BLOCK_BLACKLIST;
	private ArrayList<String> blacklist = new ArrayList<String>();
	private ArrayList<String> whitelist = new ArrayList<String>();
	private ArrayList<String> contacts = new ArrayList<String>();
	/**
	 * Both flags default to true, and the loaders use true again when the key is missing or cannot
	 * be read.
	 */
	private boolean blockUnknownNumbers = true;
	private boolean showRejectedCallsCounter = true;
	/**
	 * startForeground and every notify call use the same id, so each update replaces the one
	 * notification.
	 */
	private final int notificationID = 100;
	/**
	 * The three maps are saved through savePrefHashSet as a key set plus a set of key-and-value
	 * strings.
	 */
	public HashMap<String, String> contactsPhoneNumberToName = new HashMap<String, String>(); // contacts' phone number to names mapping
	public HashMap<String, String> blacklistPhoneNumberToName = new HashMap<String, String>(); // blacklisted contacts' phone number to names mapping
	public HashMap<String, String> nameToPhotoUri = new HashMap<String, String>(); // contacts' names to photo URIs mapping
	private SettingsFragment.BlockingMethod blockingMethod;
	/**
	 * Saved as string sets, so order and duplicates are lost after a reload.
	 */
	private ArrayList<String> muteList = new ArrayList<String>(), hangupList = new ArrayList<String>();

	// Preferences
	private final String PREFS_NAME = "CBLService Settings";
	/**
	 * Key names inside the PREFS_NAME file; the map helpers append "key" and "values" to the map
	 * names.
	 */
	private final String PREF_WHITELIST = "whitelist";
	private final String PREF_BLACKLIST = "blacklist";		
	private final String PREF_CONTACTS = "contacts";
	private final String PREF_BLOCKINGMODE = "BlockingMode";
	private final String PREF_CONTACTS_PHONE_NUMBER_TO_NAME = "contactsPhoneNumberToName";
	private final String PREF_BLACKLIST_PHONE_NUMBER_TO_NAME = "blacklistPhoneNumberToName";
	private final String PREF_BLOCKINGMETHOD = "BlockingMethod";
	private final String PREF_MUTELIST = "muteList";
	private final String PREF_HANGUPLIST = "hangupList";
	private final String PREF_NAME_TO_PHOTO_URI = "nameToPhotoUri";
	private final String PREF_BLOCK_UNKNOWN_NUMBERS = "blockUnknownNumbers";
	private final String PREF_SHOW_REJECTED_CALLS_COUNTER = "showRejectedCallsCounter";	
	
	/**
	 * After binding, an in-process client calls getService to reach this instance directly;
	 * getService is package-private.
	 */
	public class CBLServiceBinder extends Binder {
		CBLService getService() { 
			return CBLService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Load settings
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Each loader sets one field; on a missing or unreadable value it gives a default or an
		// empty collection instead of throwing.
		loadBlockingMode(settings);
		blacklist = loadPrefArray(settings, PREF_BLACKLIST);
		whitelist = loadPrefArray(settings, PREF_WHITELIST);
		contacts = loadPrefArray(settings, PREF_CONTACTS);
		contactsPhoneNumberToName = loadPrefHashSet(settings, PREF_CONTACTS_PHONE_NUMBER_TO_NAME);
		blacklistPhoneNumberToName = loadPrefHashSet(settings, PREF_BLACKLIST_PHONE_NUMBER_TO_NAME);
		loadBlockingMethod(settings);
		muteList = loadPrefArray(settings, PREF_MUTELIST);
		hangupList = loadPrefArray(settings, PREF_HANGUPLIST);
		nameToPhotoUri = loadPrefHashSet(settings, PREF_NAME_TO_PHOTO_URI);
		loadBlockUnknownNumbers(settings);
		loadShowRejectedCallsCounter(settings);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Read on every start, so a changed visibility setting takes effect the next time the
		// service is started.
		iconVisibilityStatus = GlobalSettings.loadIconVisibilityStatus(this);
		
		try {
			// The receiver is created and registered here rather than in onCreate, on the first
			// start command only, so a later start keeps the one receiver.
			if (incall == null) {
				incall = new IncomingCallReceiver(this, this);
				IntentFilter callStateFilter = new IntentFilter("android.intent.action.PHONE_STATE");
				callStateFilter.setPriority(999); // To make sure this will take priority over other broadcast receivers
				registerReceiver(incall, callStateFilter);
			}

			// Tapping the notification opens PreSplashActivity through this pending intent.
			Intent notificationIntent = new Intent(this, PreSplashActivity.class);
			notificationIntent.setAction("Some action to be defined!");
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			// The text describes the mode loaded in onCreate; setMode changes it later.
			notificationBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.icon_small)
			.setContentTitle("Call Blocker Lite")
			.setContentText(BlockingModeInfo.getInstance().getDescription(mode))
			.setContentIntent(pendingIntent);

			if (iconVisibilityStatus == SettingsFragment.IconVisibilityStatus.SHOW_IN_STATUS_AND_NOTIFICATION_BAR) {
				startForeground(notificationID, notificationBuilder.build());
			} else if (iconVisibilityStatus == SettingsFragment.IconVisibilityStatus.SHOW_IN_NOTIFICATION_BAR_ONLY) {
				notificationBuilder.setPriority(Notification.PRIORITY_MIN);
				startForeground(notificationID, notificationBuilder.build());
			} // Otherwise don't show the perpetual notification but still receive incoming calls.
			
			// Sends the receiver's current count to the client and to the title, so a notification
			// that was posted again shows it.
			setNewCount(incall.getNewCount());
		}
		catch (Exception e) {
			// A failure anywhere in the block only shows this toast; the method still returns
			// normally.
			Toast.makeText(this, "Call Blocker Lite service initialization error", Toast.LENGTH_SHORT).show();
		}

		// Asks the system to recreate the service if it is killed and deliver the last intent
		// again, which runs this method again.
		return Service.START_REDELIVER_INTENT;
	}
	
	@Override
	public void onDestroy() {
		if (incall != null) {
			// The receiver is asked to restore the ringing mode while it still exists, before it
			// is unregistered and dropped.
			incall.restoreRingingMode();
		}
		
		if (incall != null) {
			unregisterReceiver(incall);
			incall = null;
		}

		// Clearing before nulling also empties any list or map a client got earlier from a getter.
		if (blacklist != null) {
			blacklist.clear();
			blacklist = null;
		}
		
		if (whitelist != null) {
			whitelist.clear();
			whitelist = null;
		}
		
		if (contacts != null) {
			contacts.clear();
			contacts = null;
		}
		
		if (contactsPhoneNumberToName != null) {
			contactsPhoneNumberToName.clear();
			contactsPhoneNumberToName = null;
		}
		
		if (blacklistPhoneNumberToName != null) {
			blacklistPhoneNumberToName.clear();
			blacklistPhoneNumberToName = null;
		}
		
		if (nameToPhotoUri != null) {
			nameToPhotoUri.clear();
			nameToPhotoUri = null;
		}
		
		super.onDestroy();		
	}

	// Methods
	public void setCallbacks(CBLServiceCallbacks callbacks) {
		serviceCallbacks = callbacks;
	}

	// Settings {
	
	// Blocking mode {
	public void setMode(BlockingMode m) {
		// The field is updated and saved before the notification, so the posted text describes the
		// new mode.
		mode = m;
		saveBlockingMode();
		
		if (iconVisibilityStatus != SettingsFragment.IconVisibilityStatus.INVISIBLE) {
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationBuilder.setContentText(BlockingModeInfo.getInstance().getDescription(m));
			notificationManager.notify(notificationID, notificationBuilder.build());
		}
	}

	public BlockingMode getMode() {
		return mode;
	}
	// }
	
	// Blacklist {
	public void setBlacklist(ArrayList<String> list) {
		// The argument is saved rather than the copy, but both hold the same entries.
		blacklist = new ArrayList<String>(list);
		savePrefArray(PREF_BLACKLIST, list);
	}
	
	public ArrayList<String> getBlacklist() {
		return blacklist;
	}
	// }
	
	// Whitelist {	
	public void setWhitelist(ArrayList<String> list) {
		if (whitelist != null && whitelist != list) {
			whitelist.clear();
		}
		
		// The list is kept as a copy; clearing the old one first affects only callers still
		// holding a reference from getWhitelist, unless that list is the one passed in.
		whitelist = new ArrayList<String>(list);
		
		savePrefArray(PREF_WHITELIST, list);
	}
	
	public ArrayList<String> getWhitelist() {
		return whitelist;
	}
	// }
	
	// Contacts {
	public void setContacts(ArrayList<String> list) {
		// Same pattern as the blacklist: keep a copy, then save the given list.
		contacts = new ArrayList<String>(list);
		savePrefArray(PREF_CONTACTS, list);
	}	

	public ArrayList<String> getContacts() {
		return contacts;
	}
	
	public void setContactsPhoneNumberToName(HashMap<String, String> list) {
		contactsPhoneNumberToName = new HashMap<String, String>(list);
		savePrefHashSet(PREF_CONTACTS_PHONE_NUMBER_TO_NAME, list);
	}
	
	public void setBlacklistPhoneNumberToName(HashMap<String, String> list) {
		blacklistPhoneNumberToName = new HashMap<String, String>(list);
		savePrefHashSet(PREF_BLACKLIST_PHONE_NUMBER_TO_NAME, list);
	}
	
	public void setNameToPhotoUri(HashMap<String, String> list) {
		nameToPhotoUri= new HashMap<String, String>(list);
		// Saves the stored copy; the other map setters save the argument, which has the same
		// entries.
		savePrefHashSet(PREF_NAME_TO_PHOTO_URI, nameToPhotoUri);
	}
	// }
	
	// Block unknown numbers {
	public void setUnknownNumbersBlocking(boolean block) {
		blockUnknownNumbers = block;
		saveBlockUnknownNumbers();
	}
	
	public boolean getUnknownNumbersBlocking() {
		return blockUnknownNumbers;
	}
	// }
	
	// Rejected calls counter {
	public void setRejectedCallsCounter(boolean show) {
		showRejectedCallsCounter = show;
		// The title is refreshed from the receiver's counter before the flag is written to
		// preferences.
		showNewCount(show);
		saveShowRejectedCallsCounter();
	}
	
	public boolean getRejectedCallsCounter() {
		return showRejectedCallsCounter;
	}
	// }
	
	// Blocking method {
	public void setDefaultBlockingMethod(final SettingsFragment.BlockingMethod newBlockingMethod) {
		blockingMethod = newBlockingMethod;
		saveBlockingMethod();
	}
	
	public SettingsFragment.BlockingMethod getBlockingMethod() {
		return blockingMethod;
	}
	// }
	
	// Mute Call {
	public void setMuteList(ArrayList<String> list) {
		muteList = new ArrayList<String>(list);
		savePrefArray(PREF_MUTELIST, muteList);
	}
	// }
	
	// Hangup Call {
	public void setHangupList(ArrayList<String> list) {
		hangupList = new ArrayList<String>(list);
		savePrefArray(PREF_HANGUPLIST, hangupList);
	}
	// }
	
	// }
	
	// Get mute and hangup lists {
	public ArrayList<String> getMuteList() {
		return muteList;
	}
	
	public ArrayList<String> getHangupList() {
		return hangupList;
	}
	// }
	
	// New calls counter {
	public int getNewCount() {
		// Delegates to the receiver, which holds the count.
		return incall.getNewCount();
	}
	
	public void resetNewCount() {
		// Zeroes the receiver's counter, then sets the plain title whatever the counter setting.
		incall.resetNewCount();
		
		if (iconVisibilityStatus != SettingsFragment.IconVisibilityStatus.INVISIBLE) {
			notificationBuilder.setContentTitle("Call Blocker Lite");
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notificationID, notificationBuilder.build());
		}
	}
	// }

	public void setNewCount(final int count) {
		if (serviceCallbacks != null) {
			// The client gets the raw count even when the counter is hidden from the title.
			serviceCallbacks.setNewCounter(count);
		}
		
		if (iconVisibilityStatus != SettingsFragment.IconVisibilityStatus.INVISIBLE) {
			// As in showNewCount: the count shows only when enabled and above zero.
			notificationBuilder.setContentTitle(showRejectedCallsCounter && count > 0
					? "Call Blocker Lite (" + count + ")" : "Call Blocker Lite");
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notificationID, notificationBuilder.build());
		}
	}
	
	/**
	 * With show true and a count of 3 the title becomes "Call Blocker Lite (3)"; a count of 0 or
	 * show false gives the plain title.
	 */
	private void showNewCount(boolean show) {
		if (iconVisibilityStatus != SettingsFragment.IconVisibilityStatus.INVISIBLE) {
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			int newCount = getNewCount();

			if (show && newCount > 0) {
				notificationBuilder.setContentTitle("Call Blocker Lite (" + newCount + ")");
			} else {
				notificationBuilder.setContentTitle("Call Blocker Lite");
			}
			notificationManager.notify(notificationID, notificationBuilder.build());
		}
	}

	// Save and load {
	private void saveBlockingMode() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// Saved as the enum's toString text, which loadBlockingMode turns back with
		// BlockingMode.toBlockingMode.
		editor.putString(PREF_BLOCKINGMODE, mode.toString());
		editor.commit();
	}

	private void loadBlockingMode(SharedPreferences settings) {
		try {
			// A missing key gives the default's text; any exception from the conversion resets the
			// mode to BLOCK_BLACKLIST.
			mode = BlockingMode.toBlockingMode(settings.getString(PREF_BLOCKINGMODE, BlockingMode.BLOCK_BLACKLIST.toString()));
		}
		catch (Exception e) {
			mode = BlockingMode.BLOCK_BLACKLIST;
		}
	}
	
	private void loadBlockUnknownNumbers(SharedPreferences settings) {
		try {
			blockUnknownNumbers = settings.getBoolean(PREF_BLOCK_UNKNOWN_NUMBERS, true);
		}
		catch (Exception e) {
			blockUnknownNumbers = true;
		}
	}
	
	private void loadShowRejectedCallsCounter(SharedPreferences settings) {
		try {
			showRejectedCallsCounter = settings.getBoolean(PREF_SHOW_REJECTED_CALLS_COUNTER, true);
		}
		catch (Exception e) {
			showRejectedCallsCounter = true;
		}
	}	
	
	private void savePrefArray(String prefName, ArrayList<String> arr) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// The HashSet drops order and duplicates, so a list [b, a, b] is saved as the set {a, b}.
		Set<String> set = new HashSet<String>(arr);
		editor.putStringSet(prefName, set);
		// commit writes synchronously; its boolean result is not checked.
		editor.commit();
	}

	private ArrayList<String> loadPrefArray(SharedPreferences settings, String prefName) {
		Set<String> set = null;
		try {
			// A value of another type under this key throws, and that is handled like a missing
			// set.
			set = settings.getStringSet(prefName, null);
		}
		catch (Exception e) {}

		// A missing or empty set gives a new empty list, so callers never get null from here.
		if (set != null && set.size() > 0) {
			return new ArrayList<String>(set);
		}
		else {
			return new ArrayList<String>();
		}
	}
	
	/**
	 * A map is rebuilt from two string sets stored under prefName+"key" and prefName+"values",
	 * each value stored behind its key and a line break, since a set keeps no order to pair them
	 * by. Keys without a value map to null. Any exception, such as a value without its key, gives
	 * an empty map.
	 */
	private HashMap<String,String> loadPrefHashSet(SharedPreferences settings, String prefName) {
		try {
			HashMap<String, String> set = new HashMap<String, String>();
			ArrayList<String> keyList = loadPrefArray(settings, prefName + "key");
			ArrayList<String> valuesList = loadPrefArray(settings, prefName + "values");
			// Keys go in first with null values, then the value entries overwrite the keys that
			// have a value.
			for (String entry : keyList) {
				set.put(entry, null);
			}
			for (String entry : valuesList) {
				// The split is at the first line break, so "555\nAnna" gives key 555 and value
				// Anna; the value may contain further line breaks, but the key may not.
				int cut = entry.indexOf('\n');
				set.put(entry.substring(0, cut), entry.substring(cut + 1));
			}
			return set;
		}
		catch (Exception e) {
			HashMap<String, String> set = new HashMap<String, String>();
			return set;
		}
	}
	
	private void savePrefHashSet(String prefName, HashMap<String, String> arr) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// Keys with a null value are saved here only, with no value entry, which is why they load
		// back as null.
		Set<String> keyList = arr.keySet();
		Set<String> valuesList = new HashSet<String>();
		for (Map.Entry<String, String> entry : arr.entrySet()) {
			if (entry.getValue() != null) {
				// For example, the entry 555 to Anna is saved as the string "555\nAnna".
				valuesList.add(entry.getKey() + '\n' + entry.getValue());
			}
		}
		
		editor.putStringSet(prefName + "key", keyList);
		editor.putStringSet(prefName + "values", valuesList);
		editor.commit();
	}
	
	private void loadBlockingMethod(SharedPreferences settings) {
		try {
			// A missing key gives DEFAULT's text; a failed conversion also falls back to DEFAULT.
			blockingMethod = SettingsFragment.BlockingMethod.toBlockingMethod(settings.getString(PREF_BLOCKINGMETHOD, SettingsFragment.BlockingMethod.DEFAULT.toString()));
		}
		catch (Exception e) {
			 blockingMethod = SettingsFragment.BlockingMethod.DEFAULT;
		}
	}
	// }

	private void saveBlockingMethod() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Saved as toString text, which loadBlockingMethod reads back with toBlockingMethod.
		editor.putString(PREF_BLOCKINGMETHOD, blockingMethod.toString());
		editor.commit();
	}
	
	private void saveBlockUnknownNumbers() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// The stored value is read back by loadBlockUnknownNumbers, which defaults to true.
		editor.putBoolean(PREF_BLOCK_UNKNOWN_NUMBERS, blockUnknownNumbers);
		editor.commit();
	}	
	
	private void saveShowRejectedCallsCounter() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// The stored value is read back by loadShowRejectedCallsCounter, which defaults to true.
		editor.putBoolean(PREF_SHOW_REJECTED_CALLS_COUNTER, showRejectedCallsCounter);
		editor.commit();
	}

}
