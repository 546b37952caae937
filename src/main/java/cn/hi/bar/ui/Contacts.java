/*
 * Shows the user's contact groups in an expandable list and drives group actions on them: creating
 * groups, adding, editing and deleting contacts, group calls and group SMS. On creation it shows a
 * progress dialog and starts a worker thread. That worker pulls groups and contacts from the web
 * service into the local store only while the login flag is set, then reads groups back; only if
 * any exist is the adapter built on the UI thread through handler. Once the list exists, another
 * worker refreshes presence, either by a SOAP query for all member statuses or by replaying
 * statuses the status listener already holds. Status updates delivered to statusChanged are routed
 * to the row item registered under the same id. Static flags in ContactStatus (check mode,
 * selected count, login, debug) decide what the two header buttons do and show.
 */
package cn.hi.bar.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.hi.bar.R;
import cn.hi.bar.api.LocalAccessor;
import cn.hi.bar.api.Protocol;
import cn.hi.bar.api.StatusListener;
import cn.hi.bar.model.Contact;
import cn.hi.bar.model.ContactStatus;
import cn.hi.bar.model.ContactsRowItem;
import cn.hi.bar.model.Group;
import cn.hi.bar.model.User;
import cn.hi.bar.util.CheckUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the status-change callback so the shared status listener can push contact presence
 * here; onCreate registers this activity with it before any loading starts.
 */
public class Contacts extends BaseActivity implements StatusListener.StatusChangedListener {
	/**
	 * Shown at the start of onCreate and dismissed either by the status refresh worker in
	 * initExpandList or by timeOut, which acts only while the dialog is still showing.
	 */
	private ProgressDialog progressDialog = null;
	private static final String LOG_TAG = "Contacts";
	public ContactAdapter adapter;
	private LocalAccessor localAccessor;
	/**
	 * Contacts per group as read from the local store; static, so every instance shares it, and it
	 * stays null until initExpandList has run.
	 */
	public static ArrayList<Contact>[] contacts;
	/**
	 * Written by the worker in getAllContacts; the adapter is created only when this list is
	 * non-empty, so code that touches the adapter checks it first.
	 */
	private ArrayList<Group> groups;
	private TextView contactsTitle;
	private Button addBtn;
	private Button groupBtn;
	/**
	 * Row id the local store returned for the last saved group, copied into that group before it
	 * is shown or sent to the web service.
	 */
	private Long rowid;
	private GestureDetector gestureDetector;

	public Button getAddBtn() {
		return addBtn;
	}

	public TextView getTitile() {
		return contactsTitle;
	}

	/**
	 * Dialog kinds understood by showEditDialog; any other value shows nothing.
	 */
	private static final int GROUP_ACTION_CREATE = 1000;
	private static final int GROUP_ACTION_SMS = 2000;
	private String groupName;
	ExpandableListView contactList;

	// group SMS
	private SmsManager sms;
	String SENT = "SMS_SENT";
	String DELIVERED = "SMS_DELIVERED";
	/**
	 * Set from the adapter's selection each time the SMS dialog opens and passed to groupSMS when
	 * the user confirms.
	 */
	public ArrayList<String> sPhone = null;
	private PendingIntent sentPI;
	private PendingIntent deliveredPI;
	private BroadcastReceiver sentReceiver;
	private BroadcastReceiver deliveredReceiver;

	/**
	 * Row items keyed by contact id; registering a second item with the same id replaces the
	 * first, and statusChanged updates only the item found here.
	 */
	private HashMap<Long, ContactsRowItem> listeners = new HashMap<Long, ContactsRowItem>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contacts);

		// register refreashion status
		statusListener.setStatusChangedListener(this);

		localAccessor = LocalAccessor.getInstance(this);
		// Starts empty so it is not null before the SMS dialog first fills it.
		sPhone = new ArrayList<String>();
		contactList = (ExpandableListView) findViewById(R.id.contacts_list);
		// Indeterminate dialog; it must later be dismissed by the worker in initExpandList or by
		// timeOut.
		progressDialog = ProgressDialog.show(this, getString(R.string.wait),
				getString(R.string.contact_progress_message), true);

		// The web service is asked only with a network and a live status connection; otherwise
		// handler() is called and onCreate loads nothing.
		if (CheckUtils.checkNetwork(this) && statusListener.isConnected()) {
			// get groups and contacts from web service
			new Thread(new Runnable() {
				public void run() {
					try {
						// initDB and the web pull run only while loginStatus is set; otherwise
						// only the local store is read.
						if (ContactStatus.loginStatus) {
							localAccessor.initDB();
							localAccessor.getGroupFromWebService();
							localAccessor.getContactsFromWebService();
						}
						getAllContacts();
						// Watchdog: after 15 seconds timeOut warns only if the dialog is still up,
						// for example when the store had no groups, so initExpandList never ran
						// and nothing dismissed it.
						new Thread(new Runnable() {
							public void run() {
								try {
									TimeUnit.SECONDS.sleep(15);
								} catch (InterruptedException ie) {
								}
								timeOut();
							}
						}).start();
					} catch (Exception ex) {
						if (ContactStatus.debuging) {
							Log.e(LOG_TAG, "refreshContactsFromWebService error", ex);
						}
						// Nothing is loaded, so the progress dialog goes at once.
						timeOut();
					}
				}
			}).start();
		} else {
			handler();
		}

		// register Send SMS
		sms = SmsManager.getDefault();
		// Both PendingIntents broadcast the SENT and DELIVERED actions that the receivers in
		// receiverSMSInfo filter on; they are handed to groupSMS on each send.
		sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);
		deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(DELIVERED),
				0);

		contactsTitle = (TextView) findViewById(R.id.contacts_txt);

		// added contact button
		addBtn = (Button) findViewById(R.id.contacts_addcontact_btn);
		addBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// With check mode off the button adds a contact; without any group it asks
						// for a group name instead.
						if (!ContactStatus.isActiveCheckBox) {
							if (groups != null && groups.size() > 0) {
								Intent i = new Intent(Contacts.this, ContactEdit.class);
								if (ContactStatus.debuging) {
									Log.i(LOG_TAG, "Contacts activity go to ContactEdit");
								}
								// Request code 1 is shared with editContact; onActivityResult
								// tells add from edit by the result's action, not by this code.
								startActivityForResult(i, 1);
							} else {
								showEditDialog(GROUP_ACTION_CREATE);
							}
						} else {
							// In check mode with nothing ticked the button creates a group; with
							// one or more ticked it confirms, calls every selected member across
							// all groups, then leaves check mode and relabels the buttons.
							if (ContactStatus.selectedCheckBox == 0) {
								showEditDialog(GROUP_ACTION_CREATE);
							} else {
								AlertDialog.Builder comfire = new AlertDialog.Builder(
										Contacts.this);
								comfire.setTitle(R.string.contact_group_call_title);
								comfire.setMessage(getString(R.string.contact_group_call_message));
								comfire.setPositiveButton(R.string.go_btn,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												try {
													adapter.groupCallAllGroup();
													adapter.notifyDataSetChanged();
													ContactStatus.isActiveCheckBox = false;
													refreshBtns();
												} catch (Exception ex) {
													if (ContactStatus.debuging) {
														Log.e(LOG_TAG, "Group Call Error", ex);
													}
												}
											}
										});

								comfire.setNegativeButton(R.string.cancel_btn,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});

								comfire.create().show();
							}
						}
					}
				});

		// Group button
		groupBtn = (Button) findViewById(R.id.contacts_grouplist_btn);
		groupBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Toggles check mode: both branches reset the selected count to 0 and
						// relabel the buttons, and redraw the list only when an adapter can exist,
						// that is when groups are loaded.
						if (!ContactStatus.isActiveCheckBox) {
							groupBtn.setText(R.string.groupcall_done_btn);
							ContactStatus.selectedCheckBox = 0;
							addBtn.setText(R.string.groupcall_add_btn);
							ContactStatus.isActiveCheckBox = true;
							if (groups != null && groups.size() > 0) {
								adapter.notifyDataSetChanged();
							}
						} else {
							 ContactStatus.selectedCheckBox = 0;
							groupBtn.setText(R.string.contacts_group_btn);
							addBtn.setText(R.string.contacts_add_btn);
							ContactStatus.isActiveCheckBox = false;
							if (groups != null && groups.size() > 0) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				});
		// The check mode flag is static and may still be set, so the count is cleared and the
		// labels are made to match the flag.
		ContactStatus.selectedCheckBox = 0;
		refreshBtns();

		// footer view
		ViewOnEventListener.initFooterViewsLisenter(this, ViewOnEventListener.FOOTER_ITEM_CONTACTS);

		// GestureDetector
		gestureDetector = new GestureDetector(new MyGestureListener(this,
				contactList));
		
		// Registered here and unregistered in onDestroy; unregisterReceiver throws for a receiver
		// that was never registered, so the two must stay paired.
		receiverSMSInfo();
	}

	/**
	 * Derives both button labels from the static flags: with check mode off the normal labels
	 * show; with it on, the add button reads as add while nothing is selected and as call once at
	 * least one contact is ticked.
	 */
	private void refreshBtns() {
		if (!ContactStatus.isActiveCheckBox) {
			if (ContactStatus.debuging) {
				Log.w(LOG_TAG, "not actived");
			}
			groupBtn.setText(R.string.contacts_group_btn);
			addBtn.setText(R.string.contacts_add_btn);
			contactsTitle.setVisibility(View.VISIBLE);
		} else {
			if (ContactStatus.debuging) {
				Log.w(LOG_TAG, "actived");
			}
			groupBtn.setText(R.string.groupcall_done_btn);
			if (ContactStatus.selectedCheckBox == 0) {
				addBtn.setText(R.string.groupcall_add_btn);
			} else {
				addBtn.setText(R.string.groupcall_call_btn);
			}
		}
	}

	public void showEditDialog(int id) {
		if (id == GROUP_ACTION_CREATE) {
			final EditText groupname = new EditText(this);
			AlertDialog.Builder saver = new AlertDialog.Builder(this);
			saver.setView(groupname);
			saver.setTitle(R.string.save_group_add_title);
			groupname.setHint(R.string.save_groupname_hint);

			saver.setPositiveButton(R.string.save_btn,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Kept in a field because saveGroup reads the name from there.
							groupName = groupname.getText().toString();
							dialog.dismiss();
							saveGroup();
						}
					});

			saver.setNegativeButton(R.string.cancel_btn,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			saver.create().show();
		} else if (id == GROUP_ACTION_SMS) {
			final EditText edtInput = new EditText(this);
			AlertDialog.Builder sendSMS = new AlertDialog.Builder(this);
			sendSMS.setView(edtInput);
			sendSMS.setTitle(R.string.send_group_SMS_title);
			edtInput.setHint(R.string.send_SMS_hint);

			// The selection is read when the dialog opens, before the user types, and that list is
			// what groupSMS receives.
			sPhone = adapter.getSelectedPhone();

			sendSMS.setPositiveButton(R.string.send_btn,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String msg = edtInput.getText().toString();
							// An empty message sends nothing; the warning's button reopens this
							// dialog, which reads the selection again.
							if (msg != null && msg.length() > 0) {
								adapter.groupSMS(msg, sPhone, sms, sentPI, deliveredPI);
								ContactStatus.isActiveCheckBox = false;
								refreshBtns();
							} else {
								// Error Message
								buildWarningDialog(R.string.validate_sms_message,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												showEditDialog(GROUP_ACTION_SMS);
												dialog.dismiss();
											}
										});
								if (ContactStatus.debuging) {
									Log.w(LOG_TAG, "Send SMS Error: msg is empty");
								}
							}
						}
					});
			sendSMS.setNegativeButton(R.string.cancel_btn,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			sendSMS.create().show();
		}
	}

	/**
	 * Stores the group locally first, takes the returned row id as its id, shows it, then sends it
	 * to the web service. If the web call throws, the local row and list entry already exist and
	 * only the failure warning appears.
	 */
	private void saveGroup() {
		// A null or empty name never reaches the store; the warning's button reopens the name
		// dialog.
		if (groupName != null && groupName.length() > 0) {
			Group group = new Group();
			group.name = groupName;

			// save to sqlite
			try {
				rowid = localAccessor.updateGroup(group);

				// update list
				group.id = rowid;
				// The first group of an account has no adapter yet: the list is built from SQLite.
				if (adapter == null) {
					getAllContacts();
				} else {
					adapter.addGroup(group);
				}

				// save to webservice
				localAccessor.insertGroupToWebService(group);

				if (ContactStatus.debuging) {
					Log.i(LOG_TAG, "Save Group Success ");
				}
			} catch (Exception e) {
				buildWarningDialog(R.string.save_group_failed_alert, null);

				if (ContactStatus.debuging) {
					Log.e(LOG_TAG, "Save Group Error: ", e);
				}
			}
		} else {
			// Error Message
			buildWarningDialog(R.string.validate_groupname_message,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showEditDialog(GROUP_ACTION_CREATE);
							dialog.dismiss();
						}
					});
			if (ContactStatus.debuging) {
				Log.w(LOG_TAG, "Save Group Error: group name is empty");
			}
		}
	}

	/**
	 * Deletes only the local group row; failures are logged in debug mode and otherwise ignored,
	 * so callers cannot tell whether it worked.
	 */
	public void deleteInSQLite(Long id) {
		try {
			localAccessor.deleteGroup(id);
		} catch (Exception e) {
			if (ContactStatus.debuging) {
				Log.e(LOG_TAG, "Delete Group Error", e);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back is consumed here and opens the exit dialog, so it never finishes the activity directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(MENU_EXIT);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Reads groups on a new thread, so it returns at once; with no groups or a read error the list
	 * stays without an adapter.
	 */
	private void getAllContacts() {
		new Thread() {
			public void run() {
				try {
					groups = localAccessor.getAllGroup();
					if (groups != null && groups.size() > 0) {
						initExpandList();
					}
				} catch (Exception e) {
					if (ContactStatus.debuging) {
						Log.i(LOG_TAG, "Get Contacts Error", e);
					}
				}
			}
		}.start();
	}

	/**
	 * Posted to the UI thread because it sets the list's adapter and listeners; the contacts read
	 * runs there too. Afterwards a worker refreshes statuses and then dismisses the progress
	 * dialog.
	 */
	private void initExpandList() {
		handler.post(new Runnable() {
					public void run() {
						try {
							contacts = localAccessor.getAllContacts();

							adapter = new ContactAdapter(Contacts.this, groups, contacts);

							contactList.setAdapter(adapter);

							// get expend icons
							contactList.setGroupIndicator(getResources().getDrawable(R.drawable.expend_icons));
							
							// gestureDetector
							contactList.setOnTouchListener(new View.OnTouchListener() {
								public boolean onTouch(View v, MotionEvent e) {
									return gestureDetector.onTouchEvent(e);
								}
							});

							// refresh status
							new Thread(new Runnable() {
								public void run() {
									try {
										// A fresh login clears the flag and asks the web service
										// for all statuses once; later builds replay the statuses
										// the listener already holds.
										if (ContactStatus.loginStatus) {
											ContactStatus.loginStatus = false;
											refreshStatusFromWebService();
										} else {
											refreshStatusCallingStatus();
										}
										new Thread(new Runnable() {
											public void run() {
												try {
													TimeUnit.SECONDS.sleep(15);
												} catch (InterruptedException ie) {
												}
												timeOut();
											}
										}).start();
									} catch (Exception ex) {
										if (ContactStatus.debuging) {
											Log.e(LOG_TAG, "refreshStatusFromWebService error", ex);
										}
									}
									// Runs whether or not the refresh threw, so the watchdog
									// started above normally finds the dialog gone and shows
									// nothing.
									progressDialog.dismiss();
								}
							}).start();
						} catch (Exception e) {
							if (ContactStatus.debuging) {
								Log.i(LOG_TAG, "Get Contacts Error", e);
							}
						}
					}
				});
	}

	/**
	 * Called from worker threads after a wait; it acts only while the dialog is still showing, so
	 * an earlier dismiss makes it a no-op. The warning is posted to the UI thread through handler.
	 */
	private void timeOut() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
			handler.post(new Runnable() {
						public void run() {
							buildWarningDialog(R.string.contact_progress_timeout_alert, null);
						}
					});
		}
	}

	/**
	 * Passes the contact id and its group and child positions; onActivityResult reads the same
	 * gposition and position keys to find the row to update.
	 */
	public void editContact(Long id, int groupPosition, int position) {
		Intent i = new Intent(Contacts.this, ContactEdit.class);
		i.setAction(Intent.ACTION_EDIT);

		Bundle params = new Bundle();
		if (ContactStatus.debuging) {
			Log.d(LOG_TAG, "params " + params.toString() + ", id = " + id);
		}

		params.putLong("id", id);
		params.putInt("gposition", groupPosition);
		params.putInt("position", position);
		i.putExtras(params);

		if (ContactStatus.debuging) {
			Log.d(LOG_TAG, "Go to ContactEdit Activity");
		}

		startActivityForResult(i, 1);
	}

	/**
	 * The web delete runs before the local one; if it throws, neither the local row nor the list
	 * changes and the error is only logged.
	 */
	public void deleteContact(Contact contact, int groupPosition, int position,
			String contactName) {
		AlertDialog.Builder comfire = new AlertDialog.Builder(Contacts.this);
		comfire.setTitle(R.string.delete_contact_title);
		comfire.setMessage(getString(R.string.delete_contact_message) + " "
				+ contactName + " ?");
		comfire.setPositiveButton(R.string.remove_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							localAccessor.deleteContactToWebService(contact);
							localAccessor.deleteContact(contact.id);
							adapter.remove(groupPosition, contact);
						} catch (Exception e) {
							if (ContactStatus.debuging) {
								Log.e(LOG_TAG, "Delete Contact Error", e);
							}
						}
					}
				});

		comfire.setNegativeButton(R.string.cancel_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		comfire.create().show();
	}

	/**
	 * Confirms, then runs the adapter's group call over all groups and clears the check mode flag;
	 * button labels are not changed here.
	 */
	public void groupCallCheckBox() {
		AlertDialog.Builder comfire = new AlertDialog.Builder(Contacts.this);
		comfire.setTitle(R.string.contact_group_call_title);
		comfire.setMessage(getString(R.string.contact_group_call_message));
		comfire.setPositiveButton(R.string.go_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							adapter.groupCallAllGroup();
							ContactStatus.isActiveCheckBox = false;
						} catch (Exception e) {
							if (ContactStatus.debuging) {
								Log.e(LOG_TAG, "Delete Contact Error", e);
							}
						}
					}
				});

		comfire.setNegativeButton(R.string.cancel_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		comfire.create().show();
	}

	/**
	 * Confirms, then calls the members of the single group at groupPosition through the adapter;
	 * check mode is left as it is.
	 */
	public void groupCall(int groupPosition) {
		AlertDialog.Builder comfire = new AlertDialog.Builder(Contacts.this);
		comfire.setTitle(R.string.contact_group_call_title);
		comfire.setMessage(getString(R.string.contact_group_call_message));
		comfire.setPositiveButton(R.string.go_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							adapter.groupCall(groupPosition);
						} catch (Exception e) {
							if (ContactStatus.debuging) {
								Log.e(LOG_TAG, "Group call Error", e);
							}
						}
					}
				});

		comfire.setNegativeButton(R.string.cancel_btn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		comfire.create().show();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (ContactStatus.debuging) {
			Log.d(LOG_TAG, "resultCode = " + 0);
		}
		// 0 is RESULT_CANCELED, so a cancelled editor changes nothing; any other code that comes
		// with data is applied.
		if (resultCode != 0) {
			if (data != null) {
				// edite contact
				String action = data.getAction();
				Bundle extras = data.getExtras();
				// newgposition is the group the contact ends up in; for an edit, gposition and
				// position locate where it was, so adapter.update can move it between groups.
				int newgroupposition = extras.getInt("newgposition");

				if (ContactStatus.debuging) {
					Log.d(LOG_TAG, "groupPosition = " + newgroupposition);
				}
				Contact contact = (Contact) data.getSerializableExtra("object");
				// A result action of ACTION_EDIT marks an edit; any other or missing action is
				// handled as a new contact.
				if (action != null && action.equals(Intent.ACTION_EDIT)) {
					if (ContactStatus.debuging) {
						Log.d(LOG_TAG, "edit contact id = " + contact.id);
					}
					int position = extras.getInt("position");
					int groupPosition = extras.getInt("gposition");

					if (ContactStatus.debuging) {
						Log.d(LOG_TAG, "new group position = " + newgroupposition
								+ ", group position = " + groupPosition + ", child position = "
								+ position);
					}
					localAccessor.updateContactToWebService(contact);
					adapter.update(newgroupposition, groupPosition, position, contact);
				} else {
					// save contact
					if (ContactStatus.debuging) {
						Log.d(LOG_TAG, "new contact id = " + contact.id);
					}

					localAccessor.insertContactToWebService(contact);
					// A new contact goes to the web service first and is then added to the group
					// at newgposition.
					adapter.add(newgroupposition, contact);
				}
			}
		}
	}

	/**
	 * Called by row items; the entry stays until unregisterListener removes the one with the same
	 * id.
	 */
	public void registerListener(ContactsRowItem item) {
		listeners.put(item.getId(), item);
	}

	public void unregisterListener(ContactsRowItem item) {
		listeners.remove(item.getId());
	}

	/**
	 * May be called off the UI thread, so the row update and dialogs are posted to handler. A null
	 * status only skips the debug log; inside the posted task it ends in the catch block. Only the
	 * three reason codes below raise a warning.
	 */
	public void statusChanged(final ContactStatus contactStatus) {
		if (contactStatus != null) {
			if (ContactStatus.debuging) {
				Log.d(LOG_TAG, "contactStatus.id = " + contactStatus.id + ", status = "
						+ contactStatus.status + ", phoneSid = " + contactStatus.phoneSid
						+ ", phone = " + contactStatus.phone + ", reasonCode = "
						+ String.valueOf(contactStatus.reasonCode));
			}
		}
		handler.post(new Runnable() {
					public void run() {
						try {
							ContactsRowItem item = listeners.get(contactStatus.id);
							if (item != null) {
								if (ContactStatus.debuging) {
									Log.d(LOG_TAG, "item.statusChanged");
								}
								item.statusChanged(contactStatus);
							}
							if (contactStatus.reasonCode == Protocol.ERROR_INVITE_NO_CHARGE) {
								buildWarningDialog(R.string.login_nocharge_alert, null);
							} else if (contactStatus.reasonCode == Protocol.ERROR_SIGN_IN_EXISTED) {
								buildWarningDialog(R.string.login_signinExisted_alert, null);
							} else if (contactStatus.reasonCode == Protocol.ERROR_SIGN_IN_PASSWORD) {
								buildWarningDialog(R.string.login_signinPassword_alert, null);
							}
						} catch (Exception e) {
							if (ContactStatus.debuging) {
								Log.i(LOG_TAG, "Get Contacts Error", e);
							}
						}
					}
				});
	}

	/*****************************************************************************************************/
	/************************************ Status Refresh Function ***************************************/
	/***************************************************************************************************/
	public void refreshStatusFromWebService() throws Exception {
		// Posts a SOAP query for all member statuses of the signed-in user and forwards each
		// member whose MemberStatus is 2 to the status listener as connected. Every exception is
		// caught and logged in debug mode, so a failed query leaves statuses as they were.
		try {
			if (ContactStatus.debuging) {
				Log.w(LOG_TAG, "start refreshStatus");
			}
			URL url = new URL(LocalAccessor.URL);
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Pragma", "no-cache");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("Content-Type", "text/xml");

			OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream());
			// The password is HTML-escaped so characters such as < or & stay valid inside the XML
			// element; the user id is inserted as is.
			String xmlInfo = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
					+ "<soap:Body>\n" + "<QueryHi8AllStatus xmlns=\"http://soap.service.example/\">\n"
					+ "<Hi8ID>" + User.usersid.toString() + "</Hi8ID>\n" + "<Hi8PWD>"
					+ TextUtils.htmlEncode(String.valueOf(User.password)) + "</Hi8PWD>\n" + "</QueryHi8AllStatus>\n"
					+ "</soap:Body>\n" + "</soap:Envelope>\n";
			out.write(new String(xmlInfo.getBytes("UTF-8")));
			out.flush();
			out.close();

			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String line = "";
			StringBuilder sBuilder = new StringBuilder();
			// readLine drops line breaks, so the reply is joined into one line; that lets the
			// non-greedy Table pattern match tables that spanned several lines, since . does not
			// match line terminators by default.
			line = br.readLine();
			while (line != null) {
				sBuilder.append(line);
				line = br.readLine();
			}
			br.close();

			StringBuilder sBuilder1 = new StringBuilder();
			// The SOAP reply carries the table XML entity-escaped. Turning &lt; and &gt; back into
			// angle brackets lets the <Table> pattern match. No other entities are unescaped.
			sBuilder1.append(sBuilder.toString().replace("&lt;", "<").replace("&gt;", ">"));
			if (ContactStatus.debuging) {
				Log.w(LOG_TAG, sBuilder1.toString());
			}

			//----contact status---//
			Pattern patternname = Pattern.compile("<Table>.*?</Table>");
			Matcher matchername = patternname.matcher(sBuilder1.toString());

			// 所有分组下的联系人以及名称、Sip状态
			while (matchername.find()) {
				String strTable = matchername.group();

				// Each field is cut from the end of its opening tag to the last closing tag. 12 is
				// the length of MemberPhone>, so for <MemberPhone>123</MemberPhone> the start
				// lands on the 1 and the end just before </, giving 123; 15, 13 and 10 do the same
				// for the other tags.
				String memberPhone = URLDecoder.decode(strTable.substring(strTable
						.indexOf("MemberPhone>") + 12, strTable
						.lastIndexOf("</MemberPhone>")));
				String positionName = URLDecoder.decode(strTable.substring(strTable
						.indexOf("MemberPosition>") + 15, strTable
						.lastIndexOf("</MemberPosition>")));
				// MemberStatus and MemberCrn must parse as integers; a bad value throws, the outer
				// catch ends the loop, and later tables are not read.
				int MemberStatus = Integer.parseInt(URLDecoder.decode(strTable.substring(
						strTable.indexOf("MemberStatus>") + 13, strTable
								.lastIndexOf("</MemberStatus>"))));
				int memberCrn = Integer.parseInt(URLDecoder.decode(strTable.substring(strTable
						.indexOf("MemberCrn>") + 10, strTable.lastIndexOf("</MemberCrn>"))));

				if (ContactStatus.debuging) {
					Log.w(LOG_TAG, "memberStatus" + String.valueOf(MemberStatus));
				}

				// Only status 2 is forwarded; other rows are parsed and dropped.
				if (MemberStatus == 2) { // 在线
					Long findId = -1L;
					Contact findContact = new Contact();
					// Linear search over every group's list, stopping at the first contact whose
					// phone equals the decoded MemberPhone exactly; findId stays -1 when none
					// matches.
					for (int i = 0; i < contacts.length; i++) {
						if (findId >= 0) {
							break;
						}
						for (Contact c : contacts[i]) {
							if (c.phoneNum.equals(memberPhone)) {
								findId = c.id;
								findContact = c;
								break;
							}
						}
					}
					// An unknown phone still gets a status, with the phone as its name, the
					// default header icon and a fixed id in place of a contact id.
					if (findId < 0) { // 不在里面的陌生联系人
						ContactStatus contactStatus = new ContactStatus();
						contactStatus.sendOrRecieve = false;
						contactStatus.phone = memberPhone;
						contactStatus.phoneSid = memberCrn;
						contactStatus.status = ContactStatus.CONNECTED_STATUS; // 在线
						contactStatus.icon = R.drawable.header_01;
						contactStatus.diplayname = memberPhone;
						contactStatus.id = 99999L;

						if (ContactStatus.debuging) {
							Log.e(LOG_TAG, "get status: " + contactStatus.phone);
						}

						statusListener.refreshStatusInContacts_relogin(contactStatus);
						continue;
					} else {
						// A known phone takes the contact's icon, display text, id and group id,
						// so the matching row can be found by id.
						ContactStatus contactStatus = new ContactStatus();
						contactStatus.sendOrRecieve = false;
						contactStatus.phone = memberPhone;
						contactStatus.phoneSid = memberCrn;
						contactStatus.status = ContactStatus.CONNECTED_STATUS; // 在线
						contactStatus.icon = findContact.iconNo;
						contactStatus.diplayname = findContact.toString();
						contactStatus.id = findContact.id;
						contactStatus.groupId = findContact.groupId;

						if (ContactStatus.debuging) {
							Log.e(LOG_TAG, "get status: id=" + contactStatus.id + contactStatus.phone
									+ " =" + contactStatus.status + " Crn=" + contactStatus.phoneSid);
						}

						statusListener.refreshStatusInContacts_relogin(contactStatus);
					}
				}
			}
		} catch (Exception e) {
			if (ContactStatus.debuging) {
				Log.e(LOG_TAG, "get status error", e);
			}
		}
	}

	/**
	 * Sends each status the listener already holds back through refreshStatusInContacts_relogin; a
	 * null or empty list does nothing.
	 */
	public void refreshStatusCallingStatus() {
		ArrayList<ContactStatus> res = statusListener.getAllContactStatus();
		if (res != null && res.size() > 0) {
			if (ContactStatus.debuging) {
				Log.w(LOG_TAG, String.valueOf(res.size()));
			}
			// refresh the list
			for (int j = 0; j < res.size(); j++) {
				if (ContactStatus.debuging) {
					Log.e(LOG_TAG, "get status: id=" + res.get(j).id + " sendre="
							+ res.get(j).sendOrRecieve + " phone=" + res.get(j).phone + " status="
							+ res.get(j).status + " Crn=" + res.get(j).phoneSid);
				}
				statusListener.refreshStatusInContacts_relogin(res.get(j));
			}
		}
	}

	//---------inser group info-----////
	public void insertGroupStatus(Long groupID) {

		Long id;
		// Failures are swallowed without logging; the new row id is only seen in debug output.
		try {
			id = localAccessor.insertGroupStatus(groupID);
			if (ContactStatus.debuging) {
				Log.w(LOG_TAG, "insertGroupStatus id=" + id);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null if the store throws, so callers must handle null as well as an empty list.
	 */
	public ArrayList<Long> getGroupStatus() {
		ArrayList<Long> groupStatus = null;
		try {
			groupStatus = localAccessor.getGroupStatus();
			if (ContactStatus.debuging) {
				Log.w(LOG_TAG, "getGroupStatus size=" + groupStatus.size());
			}

		} catch (Exception e) {
		}

		return groupStatus;
	}

	public boolean deleteGroupStatus(Long id) {
		// Returns false both when the store reports false and when it throws.
		boolean result = false;
		try {

			result = localAccessor.deleteGroupStatus(id);
			if (ContactStatus.debuging) {
				Log.w(LOG_TAG, "deleteGroupStatus result=" + result + " groupid=" + id);
			}

		} catch (Exception e) {
		}

		return result;
	}
	
	/**
	 * Both receivers are registered on this activity, until it is destroyed, for the SENT and
	 * DELIVERED actions. They report the result code of each part as a short toast. Result codes
	 * not listed here show nothing.
	 */
	private void receiverSMSInfo(){
		//---when the SMS has been sent---
		registerReceiver(sentReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				// getResultCode is the code the platform attached to this SENT broadcast, not an
				// intent extra.
				switch (getResultCode())
				{
					case Activity.RESULT_OK:
					Toast.makeText(getBaseContext(), "短信已发出", Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(getBaseContext(), "出现错误", Toast.LENGTH_SHORT).show();
					break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(getBaseContext(), "Radio off", Toast.LENGTH_SHORT).show();
					break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(getBaseContext(), "Null PDU", Toast.LENGTH_SHORT).show();
					break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(getBaseContext(), "No service", Toast.LENGTH_SHORT).show();
					break;
	            }
			}
		}, new IntentFilter(SENT));
		
		//---when the SMS has been delivered--
		registerReceiver(deliveredReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive (Context arg0, Intent arg1) {
				// For delivery, only OK and CANCELED are told apart.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(getBaseContext(), "SMS delivered", Toast.LENGTH_SHORT).show();
					break;
				case Activity.RESULT_CANCELED:
				   Toast.makeText(getBaseContext(), "SMS not delivered", Toast.LENGTH_SHORT).show();
				   break;
			    }
			
			}
		}, new IntentFilter(DELIVERED));
	}

	@Override
	protected void onDestroy() {
		// Both receivers were registered in onCreate through receiverSMSInfo; unregistering them
		// before super.onDestroy keeps them from outliving the activity.
		unregisterReceiver(sentReceiver);
		unregisterReceiver(deliveredReceiver);
		super.onDestroy();
	}
}
