package com.eltaza.callblockerlite;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main screen: hosts the blocking mode, blacklist, whitelist and settings pages and keeps
 * the blocking service in sync with them.
 */
public class CallBlockerLiteMainActivity extends AppCompatActivity
        implements BlockingModesFragment.OnBlockingModeChanged, OnListChanged,
                   SettingsFragment.OnSettingsChanged, CBLServiceCallbacks {
	/**
	 * The Service Connection for the bound blocking service.
	 */
	private ServiceConnection mConnection;
	/**
	 * The bound blocking service.
	 */
	private CBLService service = null;

	/**
	 * The view that shows the containers with fragments and enables swiping navigation between them.
	 */
	private ViewPager mViewPager;
	/**
	 * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	private FragmentStatePagerAdapter mSectionsPagerAdapter;

	/**
	 * Not read anywhere.
	 */
	private boolean activityReady = false;

	/**
	 * Request code for the phone state permission.
	 */
	private final int REQUEST_CODE_PHONE_STATE_PERMISSIONS = 222;

	/**
	 * The four positions must match the page order in SectionsPagerAdapter.getItem, getPageTitle
	 * and getCount; every instantiateItem cast relies on it.
	 */
	private final int BLOCKING_MODES_FRAGMENT_POS = 0;
	private final int BLACKLIST_FRAGMENT_POS = 1;
	private final int WHITELIST_FRAGMENT_POS = 2;
	private final int SETTINGS_FRAGMENT_POS = 3;

	ProgressBar progressBar;

	// //// LIFE CYCLE METHODS START HERE!: ////////////////////////////////////////////////////////////////////

	/**
	 * Called when the activity is created.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_call_blocker_lite_main);

		// to support Support Library Version of the toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Create the adapter that will return a fragment for each of the four
		// primary sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.container);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// The limit is larger than the page count, so every page stays attached once created and
		// instantiateItem returns the live fragment state read by updateServiceData and the list
		// callbacks.
		mViewPager.setOffscreenPageLimit(mSectionsPagerAdapter.getCount() + 1);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(mViewPager);

		// on the first run the contacts loader must be created
		if (savedInstanceState == null) {
			// Only on a fresh start; after recreation the fragment manager restores the tagged
			// loader fragment, and adding another would create a duplicate.
			createContactLoader();
		}

		// this is the connection to the blocking service
		mConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// A connection arriving during a rotation is ignored; the recreated activity binds
				// again and sends its own data.
				if (! isChangingConfigurations()) {
					// cast the IBinder and get the service instance
					CBLService.CBLServiceBinder binder = (CBLService.CBLServiceBinder) service;
					// The binder cast holds only for a service in the same process that returns
					// CBLServiceBinder.
					CallBlockerLiteMainActivity.this.service = binder.getService();

					// pass the current fragment data to the service
					updateServiceData();

					// this is direct callbacks from the service
					CallBlockerLiteMainActivity.this.service.setCallbacks(CallBlockerLiteMainActivity.this);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (isServiceBound()) {
			// Clearing the callbacks first keeps the service from calling into a destroyed
			// activity once unbound.
			service.setCallbacks(null);
			unbindService(mConnection);
			service = null;
		}

		mSectionsPagerAdapter = null;

		mViewPager.destroyDrawingCache();
		mViewPager = null;
	}

	// //// LIFE CYCLE METHODS END HERE! ////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	// //// MENU HANDLING METHODS START HERE! ///////////////////////////////////////////////////////////////

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.blocked_calls_history:
				showBlockedCallsLog();
				return true;
			case R.id.rate_app:
				rateApp();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// //// MENU HANDLING METHODS END HERE! ///////////////////////////////////////////////////////////////

	/**
	 * Called when the blocking mode is changed.
	 */
	@Override
	public void onBlockingModeChanged(BlockingMode newMode) {
		// Both checks are required: a running but unbound service has no reference to call, and a
		// bound service may have stopped.
		if (isServiceRunning() && isServiceBound()) {
			service.setMode(newMode);
		}
	}

	/**
	 * Update the main activity counter
	 */
	@Override
	public void setNewCounter(int counter) {
		setAppTitleFromCounter(counter);
	}

	/**
	 * Switches the service on or off.
	 */
	protected void toggleServiceStatus(boolean value) {
		if (value) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Turning blocking on needs READ_PHONE_STATE; without it the request is sent and
				// starting waits for onRequestPermissionsResult.
				if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(
							new String[]{Manifest.permission.READ_PHONE_STATE},
							REQUEST_CODE_PHONE_STATE_PERMISSIONS);
					return;
				}
			}

			// start service and bind
			startAndBind();
		} else {
			stopAndUnbind();
		}
	}

	/**
	 * Checks whether the blocking service is running.
	 */
	protected boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningServices is limited to the caller's own services on newer platforms, which is
		// enough to find CBLService.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (CBLService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Report the current fragment data to the bound service.
	 */
	public void updateServiceData() {
		if (! isServiceBound()) {
			return;
		}

		// this will set the mode
		BlockingModesFragment bmFragment = (BlockingModesFragment) mViewPager.getAdapter().instantiateItem(mViewPager,
				BLOCKING_MODES_FRAGMENT_POS);
		BlockingMode mode = bmFragment.getMode();
		service.setMode(mode);

		// this will set all data regarding to the blocking functionality
		SettingsFragment settingsFragment = (SettingsFragment) mViewPager
				.getAdapter().instantiateItem(mViewPager, SETTINGS_FRAGMENT_POS);

		SettingsFragment.BlockingMethod method = settingsFragment.getBlockingMethod();
		service.setDefaultBlockingMethod(method);
		boolean hideUnknownState = settingsFragment.getBlockHiddenNumbers();
		service.setUnknownNumbersBlocking(hideUnknownState);
		boolean showCounterState = settingsFragment.getRejectedCallsCounter();
		service.setRejectedCallsCounter(showCounterState);

		// These three calls resend all lists, so the service starts with the same data as the
		// pages.
		onListChanged("blacklist");
		onListChanged("whitelist");
		onListChanged("contactlist");

		onBlockingMethodChanged();

		if (settingsFragment.getRejectedCallsCounter()) {
			// Shows the service's count, not a stored value, so the title matches the service
			// after binding.
			setAppTitleFromCounter(service.getNewCount());
		} else {
			setTitle("Call Blocker Lite");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (requestCode == REQUEST_CODE_PHONE_STATE_PERMISSIONS) {
				// An empty result array means the request was interrupted and is treated as a
				// denial, which turns the switch back off.
				if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startAndBind();
				} else {
					switchOff();
				}
			} else if (requestCode == Helper.REQUEST_CODE_LOAD_CONTACTS_PERMISSION) {
				// contacts permission
				if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					createContactLoader();
				}
			} else {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	// //// INTERNAL METHODS START HERE! ///////////////////////////////////////////////////////////////
	private void switchOff() {
		SwitchCompat switchOnOff = (SwitchCompat) findViewById(R.id.switchOnOff);
		if (switchOnOff != null)
			switchOnOff.setChecked(false);
	}

	private boolean isServiceBound() {
		return service != null;
	}

	/**
	 * Unbinds and stops the service.
	 */
	private void stopAndUnbind() {
		if (isServiceBound()){
			// Unbinding comes before stopService; a bound service would otherwise not be destroyed
			// by the stop request.
			unbindService(mConnection);
			service = null;
		}

		if (isServiceRunning()) {
			Intent intent = new Intent(this, CBLService.class);
			stopService(intent);
		}

	}

	/**
	 * Starts and binds the service.
	 */
	private void startAndBind() {
		if (! isServiceRunning()) {
			SettingsFragment settingsFragment = (SettingsFragment) mViewPager.getAdapter()
					.instantiateItem(mViewPager, SETTINGS_FRAGMENT_POS);
			Intent intent = new Intent(CallBlockerLiteMainActivity.this, CBLService.class);
			// Started as well as bound, so the service keeps running after the activity unbinds in
			// onDestroy.
			startService(intent);
		}

		if (! isServiceBound()) {
			Intent intent = new Intent(CallBlockerLiteMainActivity.this, CBLService.class);
			// BIND_AUTO_CREATE creates the service if needed; the reference arrives asynchronously
			// in onServiceConnected, so isServiceBound stays false until then.
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// returning from the blocked calls log resets the new calls counter
		if (requestCode == Helper.BLOCKED_CALLS_ACTIVITY_REQ) {
			if (isServiceBound()) {
				// Reset only when nonzero, to avoid a service call and a title change that would
				// do nothing.
				if (service.getNewCount() != 0) {
					service.resetNewCount();
					setTitle("Call Blocker Lite");
				}
			}
		}
	}

	/**
	 * Returns the list opposite to the given key.
	 */
	ArrayList<BlackContact> getAntilist(String key) {
		switch (key) {
			case "blacklist":
				BaseFragment whitelistFragment = (BaseFragment) mViewPager
						.getAdapter().instantiateItem(mViewPager, WHITELIST_FRAGMENT_POS);
				return whitelistFragment.getFragmentList();

			case "whitelist":
				BaseFragment blacklistFragment = (BaseFragment) mViewPager
						.getAdapter().instantiateItem(mViewPager, BLACKLIST_FRAGMENT_POS);
				return blacklistFragment.getFragmentList();

			default:
				// Any key besides the two list keys gives null, so callers must check.
				return null;
		}
	}

	/**
	 * Refreshes the opposite list and passes both lists to the service.
	 */
	@Override
	public void onListsChanged(String key) {
		BaseFragment blacklistFragment = (BaseFragment) mViewPager.getAdapter()
				.instantiateItem(mViewPager, BLACKLIST_FRAGMENT_POS);

		BaseFragment whitelistFragment = (BaseFragment) mViewPager.getAdapter()
				.instantiateItem(mViewPager, WHITELIST_FRAGMENT_POS);

		ArrayList<BlackContact> listRef, antiList;
		switch (key) {
			// For "blacklist" the blacklist page edited both lists, so its antilist becomes the
			// new whitelist and the whitelist page is refreshed with it.
			case "blacklist":
				listRef = blacklistFragment.getFragmentList();
				antiList = blacklistFragment.getFragmentAntilist();
				whitelistFragment.refresh(antiList);
				break;
			case "whitelist":
				// Mirror case: the whitelist page holds the blacklist as its antilist and pushes
				// it to the blacklist page.
				antiList = whitelistFragment.getFragmentList();
				listRef = whitelistFragment.getFragmentAntilist();
				blacklistFragment.refresh(listRef);
				break;
			default:
				return;
		}

		// also update the service if it is bound
		if (isServiceBound()) {
			// listRef is always the blacklist and antiList the whitelist here, whichever key came
			// in.
			ArrayList<String> blacklist = Helper.getPhoneNumbers(listRef);
			service.setBlacklist(blacklist);
			HashMap<String, String> blacklistPhoneNumberToName = Helper.getBlacklistPhoneNumberToName(listRef);
			service.setBlacklistPhoneNumberToName(blacklistPhoneNumberToName);

			ArrayList<String> whitelist = Helper.getPhoneNumbers(antiList);
			service.setWhitelist(whitelist);
		}
	}

	/**
	 * Passes the changed list to the service.
	 */
	@Override
	public void onListChanged(String key) {
		switch (key) {
			case "blacklist":
				if (isServiceBound()) {
					BaseFragment fragment = (BaseFragment) mViewPager.getAdapter().instantiateItem(mViewPager,
							BLACKLIST_FRAGMENT_POS);
					ArrayList<BlackContact> listRef = fragment.getFragmentList();
					ArrayList<String> blacklist = Helper.getPhoneNumbers(listRef);

					service.setBlacklist(blacklist);
					HashMap<String, String> blacklistPhoneNumberToName = Helper.getBlacklistPhoneNumberToName(listRef);
					service.setBlacklistPhoneNumberToName(blacklistPhoneNumberToName);
				}
				break;
			case "whitelist":
				if (isServiceBound()) {
					BaseFragment fragment = (BaseFragment) mViewPager.getAdapter().instantiateItem(mViewPager,
							WHITELIST_FRAGMENT_POS);
					ArrayList<BlackContact> listRef = fragment.getFragmentList();
					ArrayList<String> whitelist = Helper.getPhoneNumbers(listRef);
					service.setWhitelist(whitelist);
				}
				break;
			case "contactlist":
				// The loader may not exist yet if contacts permission was not granted; then the
				// service keeps its previous contacts.
				ContactsLoaderFragment fragment = (ContactsLoaderFragment) getSupportFragmentManager().findFragmentByTag("contactLoaderFragmentTag");
				if (fragment != null) {
					// Copied so the service does not share the loader's list.
					ArrayList<String> contactsListPhones = new ArrayList<>(fragment.phoneNumbers);
					if (isServiceBound()) {
						service.setContacts(contactsListPhones);

						HashMap<String, String> phoneNumberToName = fragment.phoneNumberToName;
						service.setContactsPhoneNumberToName(phoneNumberToName);
						HashMap<String, String> nameToPhotoUri = fragment.nameToPhotoUri;
						service.setNameToPhotoUri(nameToPhotoUri);
					}
				}
				break;
		}
	}

	/**
	 * Passes the per-contact mute and hang up lists to the service.
	 */
	@Override
	public void onBlockingMethodChanged() {
		if (isServiceBound()) {
			BaseFragment blacklistFragment = (BaseFragment) mViewPager.getAdapter().instantiateItem(mViewPager,
					BLACKLIST_FRAGMENT_POS);
			ArrayList<String> alwaysMuteList = blacklistFragment.getBlockingMethodList(SettingsFragment.BlockingMethod.MUTE);

			ArrayList<String> alwaysHangupList = blacklistFragment.getBlockingMethodList(SettingsFragment.BlockingMethod.HANGUP);

			service.setMuteList(alwaysMuteList);
			service.setHangupList(alwaysHangupList);
		}
	}

	/**
	 * Called whenever the default blocking method is changed.
	 */
	@Override
	public void onDefaultBlockingMethodChanged(SettingsFragment.BlockingMethod method) {
		if (isServiceBound()) {
			service.setDefaultBlockingMethod(method);
		}
	}

	/**
	 * Create the contacts loader fragment.
	 */
	void createContactLoader() {
		FragmentManager fm = getSupportFragmentManager();
		ContactsLoaderFragment fragment = new ContactsLoaderFragment();
		FragmentTransaction transaction = fm.beginTransaction();
		// the tag is used with findFragmentByTag to locate the loader later
		transaction.add(fragment, "contactLoaderFragmentTag");
		transaction.commit();
	}

	HashMap<String, String> nameToPhotoUri() {
		FragmentManager fm = getSupportFragmentManager();
		ContactsLoaderFragment fragment = (ContactsLoaderFragment) fm.findFragmentByTag("contactLoaderFragmentTag");
		// Throws NullPointerException when the loader fragment has not been added; same for the
		// two methods below.
		return fragment.nameToPhotoUri;
	}

	HashMap<String, String> contactNumberToName() {
		FragmentManager fm = getSupportFragmentManager();
		ContactsLoaderFragment fragment = (ContactsLoaderFragment) fm.findFragmentByTag("contactLoaderFragmentTag");
		return fragment.phoneNumberToName;
	}

	HashMap<String, ArrayList<String>> nameToPhoneNumbers() {
		FragmentManager fm = getSupportFragmentManager();
		ContactsLoaderFragment fragment = (ContactsLoaderFragment) fm.findFragmentByTag("contactLoaderFragmentTag");
		return fragment.nameToPhoneNumbers;
	}

	/**
	 * Called whenever hidden numbers blocking is changed.
	 */
	@Override
	public void onBlockHiddenNumbersChanged(boolean value) {
		if (isServiceBound()) {
			service.setUnknownNumbersBlocking(value);
		}
	}

	/**
	 * Shows or hides the new calls counter in the title.
	 */
	@Override
	public void onShowRejectedCallsCounterChanged(boolean value) {
		if (!isServiceBound()) {
			return;
		}

		service.setRejectedCallsCounter(value);
		if (value) {
			setAppTitleFromCounter(service.getNewCount());
		} else {
			setTitle("Call Blocker Lite");
		}
	}

	@Override
	public void onIconVisibilityStatusChanged() {
		BlockingModesFragment f = (BlockingModesFragment) mViewPager.getAdapter().instantiateItem(mViewPager,
				BLOCKING_MODES_FRAGMENT_POS);
		// A service restart is needed only while blocking is on; when off, the next start takes
		// the new setting anyway.
		boolean isChecked = f.isCallBlockerEnabled();

		if (isChecked) {
			// restart the service
			stopAndUnbind();
			startAndBind();
		}
	}
	// INTERNAL METHODS END HERE! ////////////

	// these methods are user event triggered
	private void rateApp() {
		String packageName = getApplicationContext().getPackageName();
		try {
			// The market scheme needs a store app; without one, ActivityNotFoundException falls
			// back to the web page.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			startActivity(intent);
		}
	}

	private void showBlockedCallsLog() {
		// the result is used to reset the new calls counter
		startActivityForResult(new Intent(this, BlockedCallsLogActivity.class), Helper.BLOCKED_CALLS_ACTIVITY_REQ);
	}

	/**
	 * Shows the new calls count in the title when it is not zero.
	 */
	private void setAppTitleFromCounter(int counter) {
		String newTitle;
		if (counter != 0) {
			// Reads the count again from the service rather than using the argument, so it throws
			// if called while unbound with a nonzero counter.
			final int count = service.getNewCount();
			newTitle = "Call Blocker Lite (" + count + ")";
		} else {
			newTitle = "Call Blocker Lite";
		}
		setTitle(newTitle);
	}

	/**
	 * Returns the fragments and titles of the four pages.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Bundle bundle = new Bundle();
			switch(position){
				case BLOCKING_MODES_FRAGMENT_POS:
					return Fragment.instantiate(getApplicationContext(), BlockingModesFragment.class.getName(), null);
				case BLACKLIST_FRAGMENT_POS:
					bundle.putString("key", "blacklist");
					bundle.putString("antikey", "whitelist");
					return Fragment.instantiate(getApplicationContext(), BaseFragment.class.getName(), bundle);
				case WHITELIST_FRAGMENT_POS:
					bundle.putString("key", "whitelist");
					bundle.putString("antikey", "blacklist");
					return Fragment.instantiate(getApplicationContext(), BaseFragment.class.getName(), bundle);
				case SETTINGS_FRAGMENT_POS:
					// Created directly instead of via Fragment.instantiate since it needs no
					// arguments.
					return new SettingsFragment();
				default:
					return null;
			}
		}

		@Override
		public int getCount() {
			// Show 4 total pages.
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case BLOCKING_MODES_FRAGMENT_POS:
					return "Blocking Mode";
				case BLACKLIST_FRAGMENT_POS:
					return getResources().getString(R.string.section_1_name);
				case WHITELIST_FRAGMENT_POS:
					return getResources().getString(R.string.section_2_name);
				case SETTINGS_FRAGMENT_POS:
					return getResources().getString(R.string.section_3_name);
			}
			return null;
		}

		@Override
		public int getItemPosition(Object object ){
			// POSITION_NONE makes notifyDataSetChanged recreate every page instead of keeping
			// stale fragments.
			return POSITION_NONE ;
		}
	}
}
