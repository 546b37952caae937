/*
 * Feeds an ExpandableListView with groups as headers and their contacts as rows, and drives bulk
 * dialling and texting over those rows. A group position indexes three parallel structures: the
 * groups list, the contacts array and the rowItems cache. The add, remove, update, addGroup and
 * removeGroup methods keep these aligned before calling notifyDataSetChanged. Row items are cached
 * by contact id as getChildView builds them, and the call and SMS methods act only on cached rows.
 * Each group's expanded state lives in a static map shared by every instance, mirrored into the
 * hosting Contacts activity's store through insertGroupStatus and deleteGroupStatus.
 */
package cn.hi.bar.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.hi.bar.R;
import cn.hi.bar.api.LocalAccessor;
import cn.hi.bar.api.StatusListener;
import cn.hi.bar.model.Contact;
import cn.hi.bar.model.ContactStatus;
import cn.hi.bar.model.ContactsRowItem;
import cn.hi.bar.model.Group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ContactAdapter extends BaseExpandableListAdapter {

	public static final String CONTACT_GROUP_POSITION = "gposition";
	public static final String CONTACT_NEW_GROUP_POSITION = "newgposition";
	public static final String CONTACT_CHILD_POSITION = "position";
	private static final String LOG_TAG = "ContactAdapter";
	private LayoutInflater inflater;
	private Activity context;
	private ArrayList<Group> groups;
	/**
	 * Indexed by group position in step with groups; addGroup and removeGroup rebuild it so both
	 * lengths stay equal.
	 */
	private ArrayList<Contact>[] contacts;
	private ExpandableListView contactList;

	/**
	 * GroupId Status True: Expand; False: Collapsed
	 */
	private static HashMap<Long, Boolean> expendStatus = new HashMap<Long, Boolean>();
	/**
	 * Per group position, maps a contact id to the row item last built for it by getChildView.
	 */
	private HashMap<Long, ContactsRowItem>[] rowItems = null;

	/**
	 * The context must be a Contacts activity, since its list view and status store are read here.
	 * Seeding runs only while the static map is empty, so a later adapter keeps the states already
	 * recorded. Every group starts collapsed; each stored id matching a current group is then set
	 * expanded, and any other stored id is deleted from the store. Example: with groups 5 and 7
	 * and stored ids 7 and 9, group 5 is collapsed, group 7 is expanded, and 9 is deleted.
	 */
	public ContactAdapter(Activity context, ArrayList<Group> groups,
			ArrayList<Contact>[] contacts) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.groups = groups;
		this.contacts = contacts;
		this.contactList = ((Contacts) context).contactList;

		initRowItems();

		int len = groups.size();
		if (expendStatus.size() == 0) {
			if (ContactStatus.debuging)
				Log.w(LOG_TAG, "+++++++++++++");
			for (int i = 0; i < len; i++) {
				// Collapse Group Default.
				expendStatus.put(groups.get(i).id, false);
			}
			ArrayList<Long> groupStatus = ((Contacts) context)
					.getGroupStatus();
			if (groupStatus == null)
				return;
			for (int i = 0; i < groupStatus.size(); i++) {
				Long id = groupStatus.get(i);
				if (expendStatus.get(id) != null) {
					expendStatus.remove(id);
					expendStatus.put(id, true);
				} else {
					((Contacts) context).deleteGroupStatus(id);
				}
			}
		}
	}
	
	private void initRowItems(){
		// One empty map per group position, so rowItems.length equals groups.size() from the
		// start.
		rowItems = new HashMap[groups.size()];
		for (int i = 0; i < rowItems.length; i++) {
			rowItems[i] = new HashMap<Long, ContactsRowItem>();
		}
	}

	/**
	 * Appends to the end of the group; no row item exists for it until the list draws the new row.
	 */
	public void add(int groupPosition, Contact contact) {
		contacts[groupPosition].add(contact);
		notifyDataSetChanged();
	}

	/**
	 * Drops the contact and its cached row, so later bulk calls and texts no longer reach it.
	 */
	public void remove(int groupPosition, Contact contact) {
		contacts[groupPosition].remove(contact);
		rowItems[groupPosition].remove(contact.id);
		notifyDataSetChanged();
	}

	/**
	 * Removes by index within the group, moving every later contact up one position.
	 */
	public void remove(int groupPosition, int position) {
		contacts[groupPosition].remove(position);
		notifyDataSetChanged();
	}

	/**
	 * Within the same group the new value is inserted at position, pushing the old one to position
	 * + 1, which is then removed. Example: [A, B, C] updated at 1 with B' becomes [A, B', B, C],
	 * then [A, B', C]. When the group changes, the contact is appended to the new group and
	 * removed from the old one along with its cached row.
	 */
	public void update(int newgroupPosition, int groupPosition, int position,
			Contact contact) {
		if (groupPosition == newgroupPosition) {
			contacts[newgroupPosition].add(position, contact);
			remove(groupPosition, position + 1);
		} else {
			contacts[newgroupPosition].add(contact);
			rowItems[groupPosition].remove(contact.id);
			remove(groupPosition, position);
		}
	}

	/**
	 * Grows both arrays by one, keeping old entries at their positions and giving the new last
	 * position an empty list and map. The new group ends up recorded as collapsed.
	 */
	public void addGroup(Group group) {
		groups.add(group);
		ArrayList<Contact>[] newcontacts = new ArrayList[groups.size()];
		newcontacts[newcontacts.length - 1] = new ArrayList<Contact>();
		System.arraycopy(contacts, 0, newcontacts, 0, newcontacts.length - 1);
		contacts = newcontacts;

		HashMap<Long, ContactsRowItem>[] newrowItems = new HashMap[groups.size()];
		newrowItems[newrowItems.length - 1] = new HashMap<Long, ContactsRowItem>();
		System.arraycopy(rowItems, 0, newrowItems, 0, newrowItems.length - 1);
		rowItems = newrowItems;

		expendStatus.put(group.id, true);
		if (expendStatus.get(group.id)) {
			expendStatus.remove(group.id);
		}
		expendStatus.put(group.id, false);
		notifyDataSetChanged();
	}

	/**
	 * Shrinks both arrays by one: entries before groupPosition stay, and entries after it move
	 * down one. Example: with four groups and groupPosition 1, index 0 is copied, then old 2 and 3
	 * go to 1 and 2. groupPosition must be the group's index before removal.
	 */
	public void removeGroup(final int groupPosition, final Group group) {
		expendStatus.remove(group.id);
		groups.remove(group);
		ArrayList<Contact>[] newcontacts = new ArrayList[groups.size()];
		System.arraycopy(contacts, 0, newcontacts, 0, groupPosition);
		System.arraycopy(contacts, groupPosition + 1, newcontacts,
				groupPosition, newcontacts.length - groupPosition);
		contacts = newcontacts;

		HashMap<Long, ContactsRowItem>[] newrowItems = new HashMap[groups.size()];
		System.arraycopy(rowItems, 0, newrowItems, 0, groupPosition);
		System.arraycopy(rowItems, groupPosition + 1, newrowItems, groupPosition,
				newrowItems.length - groupPosition);
		rowItems = newrowItems;
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return contacts[groupPosition].get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The contact's id, so it stays with the contact when entries before it are added or
		// removed, as hasStableIds promises.
		return contacts[groupPosition].get(childPosition).id;
	}

	/**
	 * A new row is inflated on every call rather than reusing convertView. Its row item replaces
	 * any earlier one cached under the same contact id, so the cache holds the row last drawn for
	 * each contact. The status is read from the StatusListener singleton at draw time.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View row = inflater.inflate(R.layout.row_item, null);
		Contact contact = (Contact) getChild(groupPosition, childPosition);
		int status = StatusListener.getInstance().getContactStatus(contact.id);
		ContactsRowItem rowitem = new ContactsRowItem(this.context, row,
				contact, status);
		rowitem.setGroupPosition(groupPosition);
		rowitem.setPosition(childPosition);
		row.setTag(rowitem);
		rowItems[groupPosition].put(rowitem.getId(), rowitem);
		return row;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Returns 0 when no contacts array was given; otherwise groupPosition must be below its
		// length.
		return contacts == null ? 0 : contacts[groupPosition].size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groups.get(groupPosition).id;
	}

	/**
	 * Leaves check-box mode, then starts a call for every cached row in all groups whose status is
	 * unconnected and whose box is checked. Rows never drawn are not in the cache and are skipped.
	 */
	void groupCallAllGroup() {
		if (ContactStatus.debuging)
			Log.d(LOG_TAG, "Group All Items Call OnClicked");
		ContactStatus.isActiveCheckBox = false;
		for (int i = 0; i < rowItems.length; i++) {
			HashMap<Long, ContactsRowItem> callers = rowItems[i];
			if (ContactStatus.debuging) {
				Log.d(LOG_TAG, "Group has " + callers.size() + " items.");
			}
			Set<Long> keys = callers.keySet();
			Iterator<Long> iterator = keys.iterator();
			while (iterator.hasNext()) {
				ContactsRowItem item = callers.get(iterator.next());
				// 判断拨号状态
				if (item.getStatus() == ContactStatus.UNCONNECT_STATUS) {
					// 判断是否选择
					if (item.getBoxCall().isChecked()) {
						item.call();
					}
				}
			}
		}
	}
	
	public ArrayList<String>  getSelectedPhone() {
		// Gathers the phone of every checked cached row across all groups, in each map's iteration
		// order, which need not match list order. The result is empty when nothing is checked.
		ArrayList<String> sPhone = new ArrayList<String>();
		for (int i = 0; i < rowItems.length; i++) {
			HashMap<Long, ContactsRowItem> callers = rowItems[i];
			if (ContactStatus.debuging) {
				Log.d(LOG_TAG, "Group has " + callers.size() + " items.");
			}
			Set<Long> keys = callers.keySet();
			Iterator<Long> iterator = keys.iterator();
			while (iterator.hasNext()) {
				ContactsRowItem item = callers.get(iterator.next());
				
				// 判断是否选择
					if (item.getBoxCall().isChecked()) {
						String destinationAddress = item.getPhone();
						if (ContactStatus.debuging)
							Log.e(LOG_TAG, "Add Phone to SMS" + destinationAddress);
						sPhone.add(destinationAddress);
					} else {
						if (ContactStatus.debuging)
							Log.e(LOG_TAG, "not checked");
					}
				
			}
		}
		return sPhone;
	}
	//发送短信
	void groupSMS(String msg, ArrayList<String> sPhone, SmsManager sms,
			PendingIntent sentPI, PendingIntent deliveredPI) {
		// Sends the same text to each number in order, with the same sent and delivered intents;
		// an empty list sends nothing.
		if(sPhone.size()==0){
			return;}
			for(int i=0; i<sPhone.size();i++){
				 String destinationAddress = sPhone.get(i);
			if (ContactStatus.debuging)
				Log.e(LOG_TAG, "Send SMS to " + destinationAddress
							+ ", content is " + msg);
					sms.sendTextMessage(destinationAddress, null, msg, sentPI,
							deliveredPI);
		}
	}
	
	//发送短信
	void groupSMSALLGroup(String msg,  SmsManager sms,
				PendingIntent sentPI, PendingIntent deliveredPI) {

			if (ContactStatus.debuging)
				Log.d(LOG_TAG, "Group Send SMS OnClicked");
			// Unlike groupSMS, this reads the checked boxes directly and texts each checked cached
			// row's phone as it walks every group.
			for (int i = 0; i < rowItems.length; i++) {
				HashMap<Long, ContactsRowItem> callers = rowItems[i];
				if (ContactStatus.debuging) {
					Log.d(LOG_TAG, "Group has " + callers.size() + " items.");
				}
				Set<Long> keys = callers.keySet();
				Iterator<Long> iterator = keys.iterator();
				while (iterator.hasNext()) {
					ContactsRowItem item = callers.get(iterator.next());
									// 判断是否选择
					if (item.getBoxCall().isChecked()) {
						String destinationAddress = item.getPhone();
						if (ContactStatus.debuging)
							Log.e(LOG_TAG, "Send SMS to " + destinationAddress
									+ ", content is " + msg);
						sms.sendTextMessage(destinationAddress, null, msg, sentPI,
								deliveredPI);
					} else {
						if (ContactStatus.debuging)
							Log.e(LOG_TAG, "not checked");
					}
					
				}

			}

		}
	
	void groupCall(int groupPosition) {
		if (ContactStatus.debuging)
			Log.d(LOG_TAG, "Group Row Item Call OnClicked");

		// The group is expanded first, and rows not drawn yet are built and cached, before the
		// loop reads them.
		if (!this.contactList.isGroupExpanded(groupPosition)) {
			this.contactList.expandGroup(groupPosition);
			expendStatus.put(groups.get(groupPosition).id, true);
		}
		for (int i = 0; i < getChildrenCount(groupPosition); i++) {
			if (!rowItems[groupPosition].containsKey(contacts[groupPosition].get(i).id)) {
				getChildView(groupPosition, i, false, null, contactList);
			}
		}

		HashMap<Long, ContactsRowItem> callers = rowItems[groupPosition];
		if (ContactStatus.debuging) {
			Log.d(LOG_TAG, "Group has " + callers.size() + " items.");
		}
		Set<Long> keys = callers.keySet();
		Iterator<Long> iterator = keys.iterator();
		// Start time for the next posted call: three unconnected rows run at 0, 1000 and 2000 ms,
		// and connected rows take no slot.
		long delay = 0;
		while (iterator.hasNext()) {
			final ContactsRowItem item = callers.get(iterator.next());
			// 判断拨号状态
			if (item.getStatus() == ContactStatus.UNCONNECT_STATUS) {
				// Each call is posted to the UI thread one second after the one before, so the
				// click handler returns at once; a row called meanwhile is left as it is.
				((Contacts) context).handler.postDelayed(new Runnable() {
					public void run() {
						if (item.getStatus() == ContactStatus.UNCONNECT_STATUS) {
							item.getActionCall().performClick();
						}
					}
				}, delay);
				// 每次外呼后等待1秒
				delay += 1000;
			}
		}
	}

	/**
	 * Empties the shared map, so the next adapter built seeds it again from the stored group
	 * status.
	 */
	public static void cleanExpendStatus() {
		expendStatus.clear();
	}

	/**
	 * Only groups the status listener reports as connected and the list shows collapsed are
	 * touched. The list itself expands once getGroupView next draws that header with a nonzero
	 * count.
	 */
	public void expandSomeGroup() {
		if (ContactStatus.debuging)
			Log.d(LOG_TAG, "expandSomeGroup");
		for (int groupPosition = 0; groupPosition < groups.size(); groupPosition++) {
			Long groupID = this.groups.get(groupPosition).id;
			if (((Contacts) context).statusListener
					.isConnectStatus(groupID)) {
				if (ContactStatus.debuging)
					Log.d(LOG_TAG, "expandGroup, groupPosition=" + groupPosition);
				/*
				 * 分组未展开且记录为收起时，标记为展开
				 */
				if (!this.contactList.isGroupExpanded(groupPosition)) {
					if (!expendStatus.get(groupID)) {
						expendStatus.remove(groupID);
						expendStatus.put(groupID, true);
						((Contacts) context).insertGroupStatus(groupID);
					}
				}
			}
		}
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		// The check on the recorded state means the store is written only when the record actually
		// changes. The map must already hold this group's id, because its value is unboxed.
		Long groupID = groups.get(groupPosition).id;
		if (expendStatus.get(groupID)) {
			expendStatus.remove(groupID);
			expendStatus.put(groupID, false);
			((Contacts) context).deleteGroupStatus(groupID);
		}
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		// On a real change to expanded, this refreshes the calling status and stores the id,
		// mirroring onGroupCollapsed.
		Long groupID = groups.get(groupPosition).id;
		if (!expendStatus.get(groupID)) {
			expendStatus.remove(groupID);
			expendStatus.put(groupID, true);
			((Contacts) context).refreshStatusCallingStatus();
			((Contacts) context).insertGroupStatus(groupID);
		}
		super.onGroupExpanded(groupPosition);
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View row = inflater.inflate(R.layout.expand_item, null);
		row.setClickable(false);
		final Group group = (Group) getGroup(groupPosition);

		// The header shows the group name and its contact count, for example "Friends [3]".
		TextView info = ((TextView) row.findViewById(R.id.group_info));
		int count = getChildrenCount(groupPosition);
		info.setText(group.name + " [" + count + "]");

		final ImageView groupCall = (ImageView) row
				.findViewById(R.id.group_call);
		// 在非调选状态时
		if (!ContactStatus.isActiveCheckBox) {
			// 确定拨号器状态
			if (count == 0) {
				groupCall.setEnabled(false);
			}
			groupCall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((Contacts) context).groupCall(groupPosition);
				}
			});
		} else {
			groupCall.setImageResource(R.drawable.group_delete);
			groupCall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder comfire = new AlertDialog.Builder(context);
					comfire.setTitle(R.string.delete_group_title);
					comfire.setMessage(R.string.delete_group_message);
					comfire.setPositiveButton(R.string.go_btn, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Removes the group from the adapter first, then from the web service
							// and from SQLite. If a step fails, the later steps are skipped and
							// the error is logged only when debugging is on.
							try {
								removeGroup(groupPosition, group);
								LocalAccessor.deleteGroupToWebService(group);
								((Contacts) context).deleteInSQLite(group.id);
							} catch (Exception e) {
								if (ContactStatus.debuging)
									Log.e(LOG_TAG, "Delete Group Error", e);
							}
						}
					});
					
					comfire.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					comfire.create().show();
				}
			});
		}

		// Brings the list in line with the recorded state on each header draw, so an empty group
		// stays collapsed even when recorded as expanded.
		if (expendStatus.get(groups.get(groupPosition).id) && count > 0) {
			/**
			 * 展开组 展开之前验证组长度, 否则空列表
			 */
			contactList.expandGroup(groupPosition);
		} else {
			contactList.collapseGroup(groupPosition);
		}

		return row;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returns false for every row, so the list never selects a child.
		return false;
	}

}
