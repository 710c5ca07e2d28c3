/*
 * Shows the device's contacts that have a phone number, filtered by a name typed into the search
 * field. The user ticks contacts, and the ticked ones go back to the caller. onCreate reads the
 * enlisted list, the anti list and two keys from the launching intent, builds the query and
 * binding columns, creates the adapter and starts the loader. Each text change restarts the loader
 * with a new LIKE pattern, and each row click adds or removes a BlackContact in selectedContacts.
 * Done checks the selection against antiContacts and either returns at once or opens
 * BlacklistConflictDialog. The dialog's OK callback first prunes the clashing anti entries and
 * then returns.
 */
package com.eltaza.callblockerlite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TypefaceSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.ArrayList;

public class AddFromContacts extends AppCompatActivity implements BlacklistConflictDialog.BlacklistConflictListener
{
	/*
	 * Defines an array that contains column names to move from
	 * the Cursor to the ListView.
	 */
	@SuppressLint("InlinedApi")
	private ArrayList<String>	uiBindFromArrayList;
	/**
	 * Filled in onCreate from uiBindFromArrayList and handed to the adapter. Being static, it is
	 * overwritten by every new instance's onCreate.
	 */
	public static String[]		uiBindFrom;

	/*
	 * Defines an array that contains resource ids for the layout views
	 * that get the Cursor column contents.
	 */
	int[]						uiBindTo	= { R.id.contact_name };
	/*
	 * Fields from the database (projection)
	 * Must include the _ID column for the adapter to work
	 */
	@SuppressLint("InlinedApi")
	public ArrayList<String>	projectionFieldsArrayList;
	/**
	 * Set in onCreate in the order _ID, LOOKUP_KEY, display name, thumbnail URI, so the *_INDEX
	 * constants below line up with it. Below Honeycomb the thumbnail column is not added and the
	 * array has three entries.
	 */
	@SuppressLint("InlinedApi")
	public static String[]		projectionFields;
	// Defines a variable for the search string
	private String				mSearchString	= "";
	// Defines the array to hold values that replace the ?
	private String[]			mSelectionArgs	= { mSearchString };
	// Column indexes within the projection
	public static final int		CONTACT_ID_INDEX		= 0;
	/**
	 * Positions within projectionFields; DISPLAY_NAME_INDEX also selects the sort column in
	 * onCreateLoader.
	 */
	public static final int		LOOKUP_KEY_INDEX		= 1;
	public static final int		DISPLAY_NAME_INDEX		= 2;
	public static final int		PHOTO_THUMBNAIL_URI_INDEX	= 3;
	// Defines a constant for the loader ID
	public static final int		CONTACT_LOADER_ID		= 78;

	/**
	 * Only contacts flagged as having a phone number and whose display name matches the ? pattern.
	 * For example, typing "an" binds "%an%", which matches "Daniel" and "Joan". The column names
	 * depend on the API level.
	 */
	@SuppressLint("InlinedApi")
	private static final String	selectionCriteria		=
																(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Phone.HAS_PHONE_NUMBER
																		: Contacts.HAS_PHONE_NUMBER)
																		+ "=1 AND "
																		+ (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? Contacts.DISPLAY_NAME_PRIMARY
																				: Contacts.DISPLAY_NAME)
																		+ " LIKE ?";
	private ContactAdapter		adapter;
	/**
	 * Contacts ticked in the list, guarded by synchronized in the click handler and returned as
	 * "new_contacts".
	 */
	private ArrayList<BlackContact>	selectedContacts		= new ArrayList<BlackContact>();

	/**
	 * Passed in by the caller, handed to the adapter, and saved and restored with the instance
	 * state.
	 */
	private ArrayList<BlackContact>	enlistedContacts		= new ArrayList<BlackContact>();
	/**
	 * Passed in by the caller; conflicts are checked against it, resolveConflicts removes entries
	 * from it, and it is returned as "anti_contacts".
	 */
	private ArrayList<BlackContact>	antiContacts			= new ArrayList<BlackContact>();
	private EditText			search;
	private TextView			noResults;
	/**
	 * Read from the intent extras, passed to the conflict dialog, and carried through instance
	 * state.
	 */
	private String key, antikey;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.add_from_contacts);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Read only on first creation. On recreation the lists stay as their empty initial values
		// until onRestoreInstanceState, which runs after onCreate, refills them and pushes them to
		// the adapter.
		if (savedInstanceState == null)
		{
			enlistedContacts = getIntent().getParcelableArrayListExtra(getString(R.string.fragment_list_contacts));
			antiContacts = this.getIntent().getParcelableArrayListExtra(getString(R.string.fragment_anti_list_contacts));
			key = getIntent().getExtras().getString("key");
			antikey = getIntent().getExtras().getString("antikey");
		}

		Button done = (Button) findViewById(R.id.buttonDone);
		// disable the state list animator on API 21+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			done.setStateListAnimator(null);
		}

		done.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (checkConflicts())
					returnAndClose();
			}

		});

		search = (EditText) findViewById(R.id.searchView);
		search.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (v.getId() == search.getId())
				{
					search.setCursorVisible(true);
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						// Compound drawables come in the order left, top, right, bottom, so index
						// 2 is the clear icon, which is set only while the text is non-empty.
						if (search.getCompoundDrawables()[2] != null)
						{ // has drawable at end
							// Treats a touch whose X in the field falls within the drawable's
							// width from the field's right edge as a tap on the clear icon.
							if (event.getX() >= (search.getWidth() - (search.getCompoundDrawables()[2].getBounds()
									.width())))
							{
								// delete pressed
								mSearchString = "";
								// Setting the text fires onTextChanged, which restarts the loader
								// with an empty filter. For a 600 px field and a 48 px icon, any
								// touch with x of 552 or more clears it.
								search.setText(mSearchString);
								search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search, 0, 0, 0);
								// Returning false lets the EditText still handle the touch
								// normally.
								return false;
							}
						}
					}
				}
				return false;
			}
		});
		noResults = (TextView) findViewById(R.id.textViewNoResults);
		
		// Keeps the keyboard from opening by itself when the screen appears.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Any editor action hides the cursor and drops focus, but the keyboard is hidden only when
		// the event is an Enter key. Returning false keeps the default handling.
		search.setOnEditorActionListener(new OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				search.setCursorVisible(false);
				search.clearFocus();
				if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(search.getApplicationWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}

				return false;
			}
		});
		search.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Every keystroke restarts the query. The empty Bundle carries nothing, because
				// onCreateLoader reads mSearchString directly.
				mSearchString = s.toString();
				if (mSearchString.equals(""))
					search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search, 0, 0, 0);
				else
					search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search, 0, R.drawable.delete, 0);
				getSupportLoaderManager().restartLoader(CONTACT_LOADER_ID, new Bundle(), contactsLoader);
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s,
					int start,
					int count,
					int after)
			{

			}
		});
		/*
		 * Fields from the database (projection)
		 * Must include the _ID column for the adapter to work
		 */
		projectionFieldsArrayList = new ArrayList<String>();
		// The order here must match the *_INDEX constants; the query sorts by the entry at
		// DISPLAY_NAME_INDEX.
		projectionFieldsArrayList.add(Contacts._ID);
		projectionFieldsArrayList.add(Contacts.LOOKUP_KEY);
		projectionFieldsArrayList.add(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? Contacts.DISPLAY_NAME_PRIMARY
				: Contacts.DISPLAY_NAME);
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			projectionFieldsArrayList
					.add(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Contacts.Photo.PHOTO_THUMBNAIL_URI
							: Contacts.PHOTO_THUMBNAIL_URI);
		projectionFields = new String[projectionFieldsArrayList.size()];
		projectionFieldsArrayList.toArray(projectionFields);

		/*
		 * Defines an array that contains column names to move from
		 * the Cursor to the ListView.
		 */
		uiBindFromArrayList = new ArrayList<String>();
		// Inside this branch the inner HONEYCOMB test is always true; below Honeycomb only the
		// plain display name is bound.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			uiBindFromArrayList
					.add(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? Contacts.DISPLAY_NAME_PRIMARY
							: Contacts.DISPLAY_NAME);
			uiBindFromArrayList
					.add(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Contacts.Photo.PHOTO_THUMBNAIL_URI
							: Contacts.PHOTO_THUMBNAIL_URI);
		}
		else
		{
			uiBindFromArrayList.add(Contacts.DISPLAY_NAME);
		}

		// Must be filled before setupCursorAdapter, which passes uiBindFrom to the adapter.
		uiBindFrom = new String[uiBindFromArrayList.size()];
		uiBindFromArrayList.toArray(uiBindFrom);

		// Instantiates a new cursor adapter
		setupCursorAdapter();

		// Sets the adapter for the ListView
		final ListView lvContacts = (ListView) findViewById(R.id.lvContacts);
		lvContacts.setAdapter(adapter);
		lvContacts.setClickable(true);
		lvContacts.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent,
					View itemClicked,
					int position,
					long id)
			{

				// Clicks on rows whose view is disabled change nothing.
				if (!itemClicked.isEnabled())
					return;

				// The row tag is read as the contact id String and is used both to build the new
				// entry and to find it again on untick.
				final String contactId = (String) itemClicked.getTag();
				CheckBox selected = (CheckBox) itemClicked.findViewById(R.id.contactCheckBox);
				// The checkbox state after toggling decides whether the row's contact is added to
				// or removed from selectedContacts.
				selected.toggle();
				if (selected.isChecked())
				{

					RoundedQuickContactBadge photoBadge = (RoundedQuickContactBadge) itemClicked
							.findViewById(R.id.quickcontact);

					String photoUriString = photoBadge.getPhotoUriString();
					String name = ((TextView) itemClicked.findViewById(R.id.contact_name)).getText().toString();

					BlackContact selectedContact = new BlackContact();
					selectedContact.id = contactId;
					selectedContact.name = name;
					selectedContact.photoUriString = photoUriString;

					// Phone numbers are looked up by contact id when the row is ticked and kept on
					// the BlackContact for the conflict checks.
					String[] phones = Helper.getPhoneNumbersFromId(getApplicationContext(), selectedContact.id);
					selectedContact.phoneNumbers = phones;

					synchronized (selectedContacts)
					{
						selectedContacts.add(selectedContact);
						updateSelectedStatusText();
					}
				}
				else
				{
					synchronized (selectedContacts)
					{
						// Removes only the first entry with a matching id. The break matters,
						// because going on iterating after remove would throw
						// ConcurrentModificationException.
						for (BlackContact contact : selectedContacts)
						{
							if (contact.id.equals(contactId))
							{
								selectedContacts.remove(contact);
								break;
							}
						}

					}
					updateSelectedStatusText();
				}
				((ContactAdapter) lvContacts.getAdapter()).updateSelectedContacts(selectedContacts);
			}
		});

		// Initializes the loader
		getSupportLoaderManager().initLoader(CONTACT_LOADER_ID, new Bundle(), contactsLoader);
		// Shows "0 selected" in the title before any click.
		updateSelectedStatusText();
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Lists are cleared and nulled, and the loader is destroyed after super.onDestroy.
		if (projectionFieldsArrayList != null)
		{
			projectionFieldsArrayList.clear();
			projectionFieldsArrayList = null;
		}
		if (selectedContacts != null)
		{
			selectedContacts.clear();
			selectedContacts = null;
		}
		if (enlistedContacts != null)
		{
			enlistedContacts.clear();
			enlistedContacts = null;
		}

		if (antiContacts != null)
		{
			antiContacts.clear();
			antiContacts = null;
		}
		getSupportLoaderManager().destroyLoader(CONTACT_LOADER_ID);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private LoaderManager.LoaderCallbacks<Cursor>	contactsLoader	= new LoaderManager.LoaderCallbacks<Cursor>()
																	{

																		@SuppressLint("InlinedApi") @Override
																		public Loader<Cursor> onCreateLoader(int id,
																				Bundle args)
																		{
																			// Starts the query
																			mSelectionArgs[0] = "%"
																					+ mSearchString
																					+ "%";

																			// Queries the Contacts table with the projection and
																			// the phone/name filter, ordered by display name
																			// ascending.
																			return new CursorLoader(
																					AddFromContacts.this,
																					ContactsContract.Contacts.CONTENT_URI,
																					projectionFields,
																					selectionCriteria,
																					mSelectionArgs,
																					projectionFields[DISPLAY_NAME_INDEX]
																							+ " ASC");
																		}

																		@Override
																		public void onLoadFinished(
																				Loader<Cursor> loader,
																				Cursor data)
																		{
																			// INVISIBLE rather than GONE keeps the message's
																			// layout space when results exist.
																			if (data.getCount() == 0)
																				noResults.setVisibility(TextView.VISIBLE);
																			else
																				noResults.setVisibility(TextView.INVISIBLE);
																			// The adapter gets the new cursor, and the loader
																			// keeps managing its lifetime.
																			adapter.swapCursor(data);
																		}

																		@Override
																		public void onLoaderReset(Loader<Cursor> loader)
																		{
																			// Drops the adapter's cursor reference when the
																			// loader's data is reset.
																			adapter.swapCursor(null);
																		}
																	};

	/**
	 * Created with a null cursor; rows appear only once onLoadFinished swaps in the first result.
	 * It also receives the enlistedContacts list current at this moment.
	 */
	private void setupCursorAdapter()
	{

		// Instantiates a new cursor adapter
		adapter = new ContactAdapter(this,
				R.layout.add_from_contacts_item,
				null,
				uiBindFrom,
				uiBindTo,
				0,
				enlistedContacts);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Creates a new array and copies the selected contacts into it
		super.onSaveInstanceState(outState);
		// Each list is copied into an array under its own key; onRestoreInstanceState reads back
		// these exact keys.
		BlackContact[] selected = new BlackContact[selectedContacts.size()];
		int counter = 0;
		for (BlackContact cont : selectedContacts)
		{
			selected[counter++] = cont;
		}
		outState.putParcelableArray("add_contacts_selected_contacts", selected);

		BlackContact[] enlisted = new BlackContact[enlistedContacts.size()];
		counter = 0;
		for (BlackContact cont : enlistedContacts)
		{
			enlisted[counter++] = cont;
		}
		outState.putParcelableArray("add_contacts_enlisted_contacts", enlisted);

		BlackContact[] anti = new BlackContact[antiContacts.size()];
		counter = 0;
		for (BlackContact cont : antiContacts)
		{
			anti[counter++] = cont;
		}
		outState.putParcelableArray("add_contacts_anti_contacts", anti);
		
		outState.putString("key", key);
		outState.putString("antikey", antikey);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Fresh lists replace the ones given to the adapter earlier, which is why the adapter is
		// updated at the end. If reading any array throws, the later steps are skipped and the
		// lists stay as filled so far.
		selectedContacts = new ArrayList<BlackContact>();
		enlistedContacts = new ArrayList<BlackContact>();
		antiContacts = new ArrayList<BlackContact>();
		super.onRestoreInstanceState(savedInstanceState);
		try
		{
			// Each item is cast on its own: a bundle read back from a parcel holds a plain
			// Parcelable[], not the BlackContact[] that was saved.
			Parcelable[] selectedParcel = savedInstanceState
					.getParcelableArray("add_contacts_selected_contacts");

			if (selectedParcel.length != 0)
			{
				for (Parcelable contact : selectedParcel)
					selectedContacts.add((BlackContact) contact);
			}

			Parcelable[] enlistedParcel = savedInstanceState
					.getParcelableArray("add_contacts_enlisted_contacts");

			if (enlistedParcel.length != 0)
			{
				for (Parcelable contact : enlistedParcel)
					enlistedContacts.add((BlackContact) contact);
			}

			Parcelable[] antiParcel = savedInstanceState
					.getParcelableArray("add_contacts_anti_contacts");

			if (antiParcel.length != 0)
			{
				for (Parcelable contact : antiParcel)
					antiContacts.add((BlackContact) contact);
			}
			
			key = savedInstanceState.getString("key");
			antikey = savedInstanceState.getString("antikey");

			// Pushes the restored selection and enlisted lists to the adapter.
			adapter.updateSelectedContacts(selectedContacts);
			adapter.updateEnlistedContacts(enlistedContacts);
		}
		catch (Exception e)
		{
			// nothing saved to restore
		}
	}

	private void updateSelectedStatusText()
	{
		// Posted to the UI thread so the title can be updated from any caller. Three ticked
		// contacts show "3 selected" in light sans-serif.
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				String text = selectedContacts.size() + " selected";
				SpannableString ss = new SpannableString(text);
			    ss.setSpan(new TypefaceSpan("sans-serif-light"), 0, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			    getSupportActionBar().setTitle(ss);
			}

		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			// Up navigation goes to the parent without setting a result.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private boolean checkConflicts()
	{
		// A contact clashes if its name is found in antiContacts or its first phone number exists
		// there; the first clash stops the scan. For example, a ticked "Joan" with an anti entry
		// named "Joan" opens the dialog and returns false, so Done does not close the screen.
		boolean conflict = false;
		for (BlackContact contact : selectedContacts)
		{

			if (Helper.isEnlistedName(antiContacts, contact.name) != Helper.NOT_FOUND)
			{
				conflict = true;
				break;
			}

			if (contact.phoneNumbers != null && contact.phoneNumbers.length > 0)
			{
				if (Helper.exists(antiContacts, contact.phoneNumbers[0]))
				{
					conflict = true;
					break;
				}
			}
		}
		if (conflict)
		{
			// The dialog receives both keys; its choice comes back through blacklistConflictOK or
			// blacklistConflictCancel.
			BlacklistConflictDialog.newInstance(key, antikey).show(getSupportFragmentManager(), "conflict dialog");
			return false;
		}
		else
			return true;
	}

	private void resolveConflicts()
	{
		// Removes from antiContacts the entry found by name plus every entry matching any of the
		// contact's numbers. After each removal the number is searched again, because removal
		// shifts the positions.
		for (BlackContact contact : selectedContacts)
		{
			// A name match is a conflict in checkConflicts too, so that entry goes as well.
			int namePos = Helper.isEnlistedName(antiContacts, contact.name);
			if (namePos != Helper.NOT_FOUND)
				antiContacts.remove(namePos);

			for (String number : contact.phoneNumbers)
			{

				int enlistedPos = Helper.isInContacts(antiContacts, number);

				while (enlistedPos != Helper.NOT_FOUND)
				{
					antiContacts.remove(enlistedPos);
					enlistedPos = Helper.isInContacts(antiContacts, number);
				}

			}
		}
	}

	private void returnAndClose()
	{
		// return to activity
		Intent returnIntent = new Intent();

		// The caller receives the ticked contacts and the possibly pruned anti list under these
		// extra keys.
		returnIntent.putParcelableArrayListExtra("new_contacts", selectedContacts);
		returnIntent.putParcelableArrayListExtra("anti_contacts", this.antiContacts);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	@Override
	public void blacklistConflictOK()
	{

		// Conflicts are pruned from antiContacts before the result is built, so the returned anti
		// list no longer holds the clashing entries.
		resolveConflicts();
		returnAndClose();
	}

	/**
	 * Cancelling leaves the screen open with the selection unchanged.
	 */
	@Override
	public void blacklistConflictCancel()
	{

	}

}
