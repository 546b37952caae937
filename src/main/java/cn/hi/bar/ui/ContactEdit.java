/*
 * Edits one contact, new or loaded by row id, and returns the saved result to the calling
 * activity. onCreate reads the row id and group position from an ACTION_EDIT intent, then builds
 * the views in an order later steps rely on. Picking a local contact fills the fields and
 * phoneList for the context menu, and the icon arrives from Icons in onActivityResult. Save runs
 * validate, which builds the contact field, then saveContact stores it on a background thread.
 */
package cn.hi.bar.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.hi.bar.R;
import cn.hi.bar.api.LocalAccessor;
import cn.hi.bar.model.Contact;
import cn.hi.bar.model.ContactStatus;
import cn.hi.bar.model.Group;
import cn.hi.bar.model.LocalContact;
import cn.hi.bar.util.StringUtils;

import java.util.ArrayList;

public class ContactEdit extends BaseActivity {

	private EditText firstname;
	private EditText phone;

	private Button saveBtn;
	private Button cancelBtn;
	private TextView pickup;

	/**
	 * Null for a new contact. Bundle.getLong yields 0 for an absent key, so any ACTION_EDIT intent
	 * with extras makes this non-null. A save replaces it with the id updateContact returns.
	 */
	private Long rowid;

	/**
	 * The selected group row's view id, which SimpleAdapter.getView sets to the group's id;
	 * validate copies it into the contact.
	 */
	private Long groupid;

	/**
	 * Built by validate and read by the save thread, so validate must succeed before saveContact
	 * runs.
	 */
	private Contact contact;

	/**
	 * A drawable resource id, not an index: from the stored contact, from Icons, or header_01 for
	 * a new contact.
	 */
	private int iconid;

	private ProgressDialog progressDialog;

	private static final String LOG_TAG = "ContactEdit";

	private Spinner groupSpinner;
	private Spinner phoneSpinner;
	/**
	 * Numbers of the local contact picked in phoneSpinner, or null when none is picked; indexed by
	 * context menu item id.
	 */
	private String[] phoneList;
	private LocalAccessor localAccessor;

	/**
	 * -1 until set from the "gposition" extra or a group selection; returned to the caller as
	 * "newgposition".
	 */
	private int groupPosition = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
		Intent it = getIntent();
		localAccessor = LocalAccessor.getInstance(this);
		String action = it.getAction();
		if (action != null && action.equals(Intent.ACTION_EDIT)) {
			Bundle extras = it.getExtras();
			if (extras != null) {
				rowid = extras.getLong("id");
				groupPosition = extras.getInt("gposition");
			}
		}

		// initButtons must come first because initEditTexts draws the icon on pickup.
		// initGroupSpinner must also precede it because initEditTexts selects groupPosition on
		// groupSpinner.
		initButtons();
		initGroupSpinner();
		initPhoneSpinner();
		initEditTexts();
	}

	// Swallow the call and end-call keys
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_ENDCALL || keyCode == KeyEvent.KEYCODE_CALL) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (phoneList != null) {

			menu.setHeaderTitle(R.string.phone_list_title);
			for (int i = 0; i < phoneList.length; i++) {
				// Item id and order are the array index, so onContextItemSelected maps the choice
				// straight back into phoneList; for example the third entry sets phone to
				// phoneList[2].
				menu.add(0, i, i, phoneList[i]);
			}
			if (ContactStatus.debuging)
				Log.d(LOG_TAG, "Initailed Context Menu");
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (phoneList != null)

			phone.setText(phoneList[item.getItemId()]);
		return true;
	}

	private void setContactInfo(LocalContact localcontact) {
		this.firstname.setText(localcontact.firstName);
		this.phone.setText(localcontact.phoneNum);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (ContactStatus.debuging)
			Log.d(LOG_TAG, "resultCode = 0");
		// 0 is RESULT_CANCELED, so only a pick from Icons, which returns RESULT_OK with an
		// "iconNo" drawable id, changes the icon.
		if (resultCode != 0) {
			iconid = data.getExtras().getInt("iconNo");
			pickup.setCompoundDrawablesWithIntrinsicBounds(iconid, 0, 0, 0);
		}
	}

	private void initEditTexts() {
		firstname = (EditText) findViewById(R.id.contact_firstname);
		phone = (EditText) findViewById(R.id.contact_phone);

		// Any exception while loading stops the fill at that point and is only logged.
		if (rowid != null) {
			try {
				Contact contact = localAccessor.getContact(rowid);
				iconid = contact.iconNo;
				pickup.setCompoundDrawablesWithIntrinsicBounds(iconid, 0, 0, 0);

				firstname.setText(contact.firstName);
				phone.setText(contact.phoneNum);
				groupSpinner.setSelection(groupPosition);

			} catch (Exception ex) {
				if (ContactStatus.debuging)
					Log.e(LOG_TAG, "Get Contact Error", ex);
			}
		} else {
			iconid = R.drawable.header_01;
		}
	}

	private void initButtons() {
		pickup = (TextView) findViewById(R.id.contact_pickup);

		pickup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(ContactEdit.this, Icons.class);
				if (ContactStatus.debuging)
					Log.i(LOG_TAG, "ContactEdit activity go to Icons");
				startActivityForResult(i, 1);
			}
		});

		saveBtn = (Button) findViewById(R.id.contact_save_btn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (validate()) {
					saveContact();
				}

			}
		});

		cancelBtn = (Button) findViewById(R.id.contact_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ContactStatus.debuging)
					Log.d(LOG_TAG, "Edit Contact Canceled");
				ContactEdit.this.setResult(RESULT_CANCELED);
				finish();
			}
		});

	}

	private boolean validate() {
		boolean valid = false;
		String fname = firstname.getText().toString();

		String ph = phone.getText().toString();

		// The name must be non-empty and the phone longer than 10 characters, so "1234567890" is
		// rejected while 11 characters pass. The name is checked first, so only one warning shows
		// at a time.
		if (fname != null && fname.length() > 0) {
			if (ph != null && ph.length() > 10) {

				contact = new Contact();
				contact.id = rowid;
				contact.iconNo = iconid;
				contact.firstName = fname;
				contact.phoneNum = ph;
				contact.groupId = groupid;
				valid = true;
			} else {
				buildWarningDialog(R.string.validate_phone_empty_message, null);
				if (ContactStatus.debuging)
					Log.w(LOG_TAG, "Phone Number Is Empty");
				phone.requestFocus();
				valid = false;
			}
		} else {
			buildWarningDialog(R.string.validate_firstname_message, null);
			if (ContactStatus.debuging)
				Log.w(LOG_TAG, "First Name Is Empty");
			firstname.requestFocus();
			valid = false;
		}

		return valid;
	}

	private void saveContact() {

		progressDialog = ProgressDialog.show(this, getString(R.string.wait), getString(R.string.save_progress_message),
				true);

		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// Drop the country prefix before saving
					if (contact.phoneNum.contains("+86")) {
						if (ContactStatus.debuging)
							Log.w(LOG_TAG, "contain +86");
						String phonefirst = contact.phoneNum;
						// Keeps only what follows the first "+86" wherever it appears, so
						// "+8612345678901" becomes "12345678901". The contact field itself
						// changes, so the returned contact carries the shorter number.
						contact.phoneNum = phonefirst.substring(phonefirst.indexOf("+86") + 3);
					}

					// The returned id goes into both rowid and contact.id, so the result holds the
					// stored row id even for a new contact.
					rowid = localAccessor.updateContact(contact);
					contact.id = rowid;
					if (ContactStatus.debuging)
						Log.w(LOG_TAG, "save phone " + contact.phoneNum);

					if (ContactStatus.debuging)
						Log.i(LOG_TAG, "Save Contact Success ");
					// The launching intent is reused as the result, so its original extras go back
					// with the contact and the new group position.
					Intent it = getIntent();

					Bundle extras = it.getExtras();
					if (extras == null) {
						extras = new Bundle();
					}
					it.putExtra("object", contact);
					extras.putInt("newgposition", groupPosition);
					it.putExtras(extras);
					ContactEdit.this.setResult(RESULT_OK, it);

					if (ContactStatus.debuging)
						Log.i(LOG_TAG, "Go to Contacts Activity");
					finish();
				} catch (Exception ex) {
					buildWarningDialog(R.string.save_contact_failed_alert, null);
					if (ContactStatus.debuging)
						Log.e(LOG_TAG, "Save Contact Error: ", ex);
				}
				progressDialog.dismiss();
			}
		};
		t.start();

	}

	private void initGroupSpinner() {
		try {
			groupSpinner = (Spinner) findViewById(R.id.contact_groupspinner);
			ArrayList<Group> groups = localAccessor.getAllGroup();
			// Display strings and the groups list share one order, so a spinner position indexes
			// both.
			SimpleAdapter adapter = new SimpleAdapter(this, StringUtils.toStringArray(groups));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			adapter.groups = groups;
			groupSpinner.setAdapter(adapter);
			groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
					groupid = new Long(view.getId());
					groupPosition = position;
					if (ContactStatus.debuging)
						Log.d(LOG_TAG, "Select Group Position is " + groupPosition);

				}

				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

		} catch (Exception ex) {
			if (ContactStatus.debuging)
				Log.e(LOG_TAG, "Initial Group Spinner ERROR", ex);
		}

	}

	private void initPhoneSpinner() {

		try {
			this.phoneSpinner = (Spinner) findViewById(R.id.contact_phonespinner);
			LocalContact[] localcontacts = localAccessor.getAllLocalContact(this);
			if (localcontacts != null) {
				// The first entry is renamed into a prompt row shown before any contact is picked.
				localcontacts[0].setDisplayName(getString(R.string.select_local_contact));
				SimpleAdapter adapter = new SimpleAdapter(this, StringUtils.toStringArray(localcontacts));
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				adapter.localcontacts = localcontacts;
				phoneSpinner.setAdapter(adapter);
				phoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
						// The row's view id is the local contact id from SimpleAdapter.getView. An
						// id above -1 loads that contact's numbers and details; otherwise
						// phoneList is cleared, so the context menu adds no items.
						Long localcontactId = new Long(view.getId());
						if (localcontactId > -1) {
							phoneList = localAccessor.getAllPhoneNums(ContactEdit.this, localcontactId);

							LocalContact localContact = localAccessor.getLocalContact(ContactEdit.this, localcontactId);
							setContactInfo(localContact);
							if (ContactStatus.debuging)
								Log.d(LOG_TAG, "Get Local Phone Number");
						} else
							phoneList = null;
					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
			} else {
				// With no local contacts, one placeholder with id 0 fills the spinner. The spinner
				// is disabled, so no selection can load a contact.
				LocalContact[] emptyLocalContacts = new LocalContact[] { new LocalContact() };
				emptyLocalContacts[0].id = 0L;
				emptyLocalContacts[0].setDisplayName(getString(R.string.no_local_contact));
				emptyLocalContacts[0].hasPhone = false;
				if (ContactStatus.debuging)
					Log.d(LOG_TAG, "Initial Empty Local Phone Spinner ");
				SimpleAdapter adapter = new SimpleAdapter(this, StringUtils.toStringArray(emptyLocalContacts));
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				adapter.localcontacts = emptyLocalContacts;
				phoneSpinner.setAdapter(adapter);
				phoneSpinner.setFocusable(false);
				phoneSpinner.setEnabled(false);
				phoneSpinner.setSelection(0);
			}

		} catch (Exception ex) {
			if (ContactStatus.debuging)
				Log.e(LOG_TAG, "Initial Local Phone Spinner ERROR", ex);
		}

		registerForContextMenu(phoneSpinner);

	}

	/**
	 * Serves both spinners. Each construction sets exactly one of groups or localcontacts, and
	 * getView tags each row with that item's id.
	 */
	private class SimpleAdapter extends ArrayAdapter<String> {
		ArrayList<Group> groups;
		LocalContact[] localcontacts;

		// Each row's view id carries the id of its group or local contact
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			if (groups == null) {
				row.setId(localcontacts[position].id.intValue());
			} else {
				row.setId(groups.get(position).id.intValue());
			}
			return row;
		}

		SimpleAdapter(Activity context, String[] displayinfo) {
			super(context, android.R.layout.simple_spinner_item, displayinfo);
		}

		/**
		 * Returns the index of the group whose id equals groupId, treating two nulls as equal, or
		 * 0 when none matches.
		 */
		int selectionByGroupId(Long groupId) {
			for (int i = 0; i < groups.size(); i++) {
				Long id = groups.get(i).id;
				if (groupId == null ? id == null : groupId.equals(id))
					return i;
			}
			return 0;
		}

	}

}
