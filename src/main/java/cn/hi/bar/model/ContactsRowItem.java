/*
 * Binds one contact to a list row and drives its call button through three states. Unconnected
 * shows a call button, or a check box in multi-select mode; connecting shows a hang-up button with
 * a spinner; connected shows the hang-up button alone. Clicks send call or kickout requests to the
 * StatusListener singleton and update the row at once. statusChanged applies reports delivered
 * through the StatusChangedListener interface. The context must be the Contacts activity: the
 * constructor registers the row there, and the edit, delete and check box handlers call back into
 * it.
 */
package cn.hi.bar.model;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import cn.hi.bar.R;
import cn.hi.bar.api.StatusListener;
import cn.hi.bar.ui.Contacts;

public class ContactsRowItem extends RowItem {
	
	private Contact contact;		
	
	/**
	 * Index of the group this row is shown under. equals pairs it with the id, so the same contact
	 * listed in two groups counts as two rows.
	 */
	private int groupPosition;	
	
	private static final String LOG_TAG = "ContactsRowItem";
	
	private static final int GROUP_ACTION_SMS=2000;

	public Contact getContact() {
		return contact;
	}

	public String getPhone() {
		return contact.phoneNum;
	}

	public int getGroupPosition() {
		return groupPosition;
	}

	public void setGroupPosition(int groupPosition) {
		this.groupPosition = groupPosition;
	}
	
	@Override
	public boolean equals(Object o) {
		// Rows are equal when their contact ids match (two null ids count as a match) and their
		// group positions match; the position within the group is ignored.
		if(o instanceof ContactsRowItem) {
			ContactsRowItem temp = (ContactsRowItem) o;
			boolean sameId = getId() == null ? temp.getId() == null : getId().equals(temp.getId());
			if(sameId && this.groupPosition == temp.groupPosition) {
				return true;
			}
		}
		return false;
	}

	public ContactsRowItem(Activity context, View base, Contact contact, int status){
		super(context,base);		
		
		// Status is set first because initActions calls initActionCall, which picks the button
		// layout from it.
		setStatus(status);

		this.contact = contact;
		initActions();
		// iconNo is unboxed to int here, so it must be non-null; a value of -1 means no icon.
		initViews(contact.toString(), contact.phoneNum, contact.iconNo);
		
		((Contacts)context).registerListener(this);
	}

	/**
	 * Rebuilds the call area from the current status. Unconnected gets a call button, or a check
	 * box when multi-select is on. Connecting gets a cancel button. Any other value, meaning
	 * connected, gets a kickout button. It is rerun after every status change.
	 */
	public void initActionCall() {
	
			if (ContactStatus.debuging) {
				Log.w(LOG_TAG, "initActionCall() status = " + this.getStatus());
			}
			if(!ContactStatus.isActiveCheckBox) {
				if (getStatus() == ContactStatus.UNCONNECT_STATUS) {
					callEvent();
				} else if(getStatus() == ContactStatus.CONNECTING_STATUS) {
					cancelCallEvent();
				} else {
					kickoutEvent();
				} 
			} else {
				if (getStatus() == ContactStatus.UNCONNECT_STATUS) {
					checkEvent();
				} else if(getStatus() == ContactStatus.CONNECTING_STATUS) {
					cancelCallEvent();
				} else {
					kickoutEvent();
				} 
			}

	}

	public void initActionEdit() {
		action_edit.setClickable(true);
		// The edit handler passes the contact id plus the row's group position and its position
		// within the group to the Contacts activity.
		action_edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			 	((Contacts)context).editContact(contact.id, groupPosition, position);
			}
		});
	}

	public void initActionDel() {
		action_del.setClickable(true);
		// The delete handler passes the whole contact and its name, with both positions, to the
		// Contacts activity.
		action_del.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Contacts)context).deleteContact(contact, groupPosition, position, contact.toString());
			}
		});
	}

	public Long getId() {
		return contact.id;
	}

	/***
	 *  statusListener for this contact 
	 *  to execute the status changed
	 */
	public void statusChanged(ContactStatus contactStatus) {
		// Any status other than connected or connecting is treated as unconnected. Each branch
		// stores the status, rebuilds the call area and redraws the icon, which is dimmed unless
		// connected.
		if (contactStatus.status == ContactStatus.CONNECTED_STATUS) {
			setStatus(ContactStatus.CONNECTED_STATUS);
			initActionCall();
			setIconStatus(this.contact.iconNo);
			if (ContactStatus.debuging) {
				Log.i(LOG_TAG, "Connected Contact " + contactStatus.diplayname + ", phone " + contactStatus.phone + " is success status="  + getStatus());
			}
		} else if (contactStatus.status == ContactStatus.CONNECTING_STATUS) {
			setStatus(ContactStatus.CONNECTING_STATUS);
			initActionCall();
			setIconStatus(this.contact.iconNo);
			if (ContactStatus.debuging) {
				Log.i(LOG_TAG, "Connected Contact " + contactStatus.diplayname + ", phone " + contactStatus.phone + " is connecting");
			}
		} else {
			setStatus(ContactStatus.UNCONNECT_STATUS);
			initActionCall();
			setIconStatus(this.contact.iconNo);
			if (ContactStatus.debuging) {
				Log.i(LOG_TAG, "Connected Contact " + contactStatus.diplayname + ", phone " + contactStatus.phone + " is unconnect");
			}
		}
	}
	
	/**
	 * Layout for a connected contact: hang-up image with no spinner. A click sends kickout by id
	 * and phone, then resets the row to unconnected without waiting for a status report.
	 */
	private void kickoutEvent() {
		if (ContactStatus.debuging) {
			Log.d(LOG_TAG, "kickoutEvent  ");
		}
		action_call.setImageResource(R.drawable.cellview_hook);
		action_call.setVisibility(View.VISIBLE);	
		action_call.setClickable(true);
		box_call.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		action_call.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			 	StatusListener.getInstance().kickout(getId() , contact.phoneNum);
			 	setStatus(ContactStatus.UNCONNECT_STATUS);
			 	initActionCall();
			 	setIconStatus(contact.iconNo);
				if (ContactStatus.debuging) {
					Log.d(LOG_TAG, "Contact kickout");
				}
			}
		});
	}
	
	/**
	 * Same as kickoutEvent except the spinner stays visible to mark a call in progress; cancelling
	 * also goes through kickout.
	 */
	private void cancelCallEvent() {
		action_call.setImageResource(R.drawable.cellview_hook);
		action_call.setVisibility(View.VISIBLE);
		action_call.setClickable(true);
		box_call.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);		
		action_call.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				StatusListener.getInstance().kickout(getId() , contact.phoneNum);
				setStatus(ContactStatus.UNCONNECT_STATUS);
			 	initActionCall();
			 	setIconStatus(contact.iconNo);
				if (ContactStatus.debuging) {
					Log.d(LOG_TAG, "Contact kickout");
				}
			}
		});
	}
	/**
	 * Shows the call button, which places a call when clicked
	 */
	public void callEvent() {

		if (ContactStatus.debuging) {
			Log.d(LOG_TAG, "callEvent  ");
		}
		action_call.setImageResource(R.drawable.cellview_call);
		action_call.setVisibility(View.VISIBLE);	
		action_call.setClickable(true);
		progress.setVisibility(View.GONE);
		box_call.setVisibility(View.GONE);
		box_call.setClickable(false);

		// The click first switches to the hang-up image and spinner. It then builds a fresh
		// ContactStatus from the contact, which defaults to unconnected, send direction and
		// phoneSid 0. It sends the call request and marks the row as connecting.
		action_call.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				action_call.setImageResource(R.drawable.cellview_hook);
				progress.setVisibility(View.VISIBLE);	
				ContactStatus contactStatus = new ContactStatus();
				contactStatus.id = contact.id;
				contactStatus.groupId = contact.groupId;
				contactStatus.phone = contact.phoneNum;
				contactStatus.diplayname = contact.toString();
				contactStatus.icon = contact.iconNo;
				StatusListener.getInstance().call(contactStatus);
				setStatus(ContactStatus.CONNECTING_STATUS);
				// Rewires the same button, so a second click cancels the call instead of placing
				// another.
				cancelCallEvent();
				if (ContactStatus.debuging) {
					Log.d(LOG_TAG, "Contact Row Item Call OnClicked " + contactStatus.phone);
				}
			}
		});
	}
	
	/**
	 * Multi-select mode: hides the call button and spinner and shows the check box in their place.
	 */
	private void checkEvent() {		
		if (ContactStatus.debuging) {
			Log.d(LOG_TAG, "Contact Row Item CheckBox Activited ");
		}
		action_call.setClickable(false);
		action_call.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		box_call.setVisibility(View.VISIBLE);
		box_call.setClickable(true);
		
	}
	
	/**
	 * Places a call to this contact without updating the views
	 */
	public void call() {
		ContactStatus contactStatus = new ContactStatus();
		contactStatus.id = contact.id;
		contactStatus.groupId = contact.groupId;
		contactStatus.phone = contact.phoneNum;
		contactStatus.diplayname = contact.toString();
		contactStatus.icon = contact.iconNo;
		StatusListener.getInstance().call(contactStatus);
		// Only the status field changes here; initActionCall must run afterwards for the button to
		// match.
		setStatus(ContactStatus.CONNECTING_STATUS);
	}
	
	@Override
	public void initCheckBox() {
		// Keeps the static selectedCheckBox count in step with checks across all rows. Any check
		// relabels the add button for group calling and hides the title. Unchecking down to zero
		// restores both, and a negative count is only logged.
		box_call.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked) {
					if(ContactStatus.selectedCheckBox<0 && ContactStatus.debuging) {
						Log.d(LOG_TAG, "ContactStatus.selectedeCheckBox<0 error");
					}
					ContactStatus.selectedCheckBox ++;
					((Contacts)context).getAddBtn().setText(R.string.groupcall_call_btn);
					((Contacts)context).getTitile().setVisibility(View.GONE);
				} else {
					ContactStatus.selectedCheckBox --;
					if(ContactStatus.selectedCheckBox < 0) {
						if(ContactStatus.debuging) {
							Log.d(LOG_TAG, "ContactStatus.selectedeCheckBox<0 error");
						}
					} else if(ContactStatus.selectedCheckBox == 0) {
						((Contacts)context).getAddBtn().setText(R.string.groupcall_add_btn);
						((Contacts)context).getTitile().setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	
}
