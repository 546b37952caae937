/*
 * Manages groups and contacts through the screens. Each change is checked in three places: the
 * adapter behind the list, the local store reached through LocalAccessor, and the groups and
 * contacts the operator servers keep for the account. PhoneBook answers the contacts provider's
 * queries for ContactEdit, so picking from the phone book can be driven. The last test logs out
 * and back in to check that the group, the icon and a running call come back from the server.
 */
package cn.hi.bar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Spinner;
import android.widget.EditText;

import cn.hi.bar.R;
import cn.hi.bar.api.LocalAccessor;
import cn.hi.bar.model.Contact;
import cn.hi.bar.model.ContactStatus;
import cn.hi.bar.model.ContactsRowItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

public class ContactsTest extends AppRun {

	@Test
	public void firstGroupIsListedSavedAndDeleted() throws Exception {
		Contacts contacts = login(ID, PASSWORD);
		contacts.getAddBtn().performClick();
		// Confirming an empty name raises the validation alert. Its OK brings the name dialog
		// back, and the name is then filled in.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(contacts.getString(R.string.validate_groupname_message), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		((EditText) shadowOf(alert()).getView()).setText("Friends");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> contacts.adapter != null && contacts.adapter.getGroupCount() == 1));
		assertEquals("Friends", LocalAccessor.getInstance(contacts).getAllGroup().get(0).name);
		// The server numbers the first group 1.
		assertEquals("{1=Friends}", servers.groups(ID).toString());

		contacts.findViewById(R.id.contacts_grouplist_btn).performClick();
		settle();
		// In group mode the group row's icon asks to delete the group.
		contacts.contactList.getChildAt(0).findViewById(R.id.group_call).performClick();
		assertEquals(contacts.getString(R.string.delete_group_message), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, contacts.adapter.getGroupCount());
		// With no groups left, getAllGroup returns null, not an empty list.
		assertEquals(null, LocalAccessor.getInstance(contacts).getAllGroup());
		assertTrue(servers.groups(ID).isEmpty());
	}

	@Test
	public void contactIsAddedEditedMovedAndDeleted() throws Exception {
		Contacts contacts = login(ID, PASSWORD);
		newGroup(contacts, "Family");
		newGroup(contacts, "Work");
		contacts.getAddBtn().performClick();
		// The picker is at icon position 12 and the spinner at group position 0. The leading +86
		// of the phone is dropped before storing.
		Contact ann = editContact(contacts, "Ann", "+8613800000001", 12, 0);
		assertEquals("13800000001", LocalAccessor.getInstance(contacts).getContact(ann.id).phoneNum);
		// The server keeps group id, name, phone and icon file; position 12 is saved as 13.png.
		assertEquals("[1, Ann, 13800000001, 13.png]", Arrays.toString(servers.contacts(ID).get(ann.id)));
		assertEquals("[Ann]", names(contacts));

		ContactsRowItem row = rows(contacts).get(0);
		// The row's icon is tapped before its edit action is clicked.
		row.getIcon().performClick();
		row.getActionEdit().performClick();
		// Spinner position 1 moves the contact to group id 2, so the first group is left with no
		// children.
		editContact(contacts, "Anne", "13800000002", -1, 1);
		assertEquals("[2, Anne, 13800000002, 13.png]", Arrays.toString(servers.contacts(ID).get(ann.id)));
		assertEquals(2L, (long) LocalAccessor.getInstance(contacts).getContact(ann.id).groupId);
		assertEquals(0, contacts.adapter.getChildrenCount(0));
		assertEquals("[Anne]", names(contacts));

		row = rows(contacts).get(0);
		row.getIcon().performClick();
		row.getActionDel().performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// After the delete, the contact is gone from the second group, from the local store and
		// from the server.
		assertEquals(0, contacts.adapter.getChildrenCount(1));
		assertEquals(null, LocalAccessor.getInstance(contacts).getContact(ann.id));
		assertTrue(servers.contacts(ID).isEmpty());
	}

	@Test
	public void editorWarnsOnEmptyNameAndShortPhone() throws Exception {
		// Opened directly, with no contact to edit.
		ContactEdit edit = open(ContactEdit.class);
		edit.findViewById(R.id.contact_save_btn).performClick();
		settle();
		assertEquals(edit.getString(R.string.validate_firstname_message), alertText());
		alert().dismiss();
		((EditText) edit.findViewById(R.id.contact_firstname)).setText("Ann");
		((EditText) edit.findViewById(R.id.contact_phone)).setText("1380000000");
		// A 10-digit phone is refused with the same message as an empty phone, and the editor
		// stays open.
		edit.findViewById(R.id.contact_save_btn).performClick();
		settle();
		assertEquals(edit.getString(R.string.validate_phone_empty_message), alertText());
		assertFalse(edit.isFinishing());
	}

	/** The device's phone book, as the contacts provider answers ContactEdit's queries. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * A /contacts query gets one entry with _id 7, and a query whose selection ends in " 7"
		 * gets two numbers. Anything else gets an empty cursor with the requested columns.
		 */
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			if (uri.getPath().equals("/contacts")) {
				cursor.addRow(row(columns, "_id", 7, "display_name", "Bob Lee", "has_phone_number", 1));
			} else if (selection.endsWith(" 7")) {
				cursor.addRow(row(columns, "data1", "13911112222"));
				cursor.addRow(row(columns, "data1", "13933334444"));
			}
			return cursor;
		}

		/**
		 * Lays the values out in the caller's column order. A column with no value gets null, and
		 * values for columns that were not asked for are ignored.
		 */
		private static Object[] row(String[] columns, Object... namesAndValues) {
			Object[] row = new Object[columns.length];
			for (int c = 0; c < columns.length; c++) {
				for (int i = 0; i < namesAndValues.length; i += 2) {
					if (columns[c].equals(namesAndValues[i])) {
						row[c] = namesAndValues[i + 1];
					}
				}
			}
			return row;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void contactIsPickedFromThePhoneBook() throws Exception {
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		ContactEdit edit = open(ContactEdit.class);
		Spinner phoneBook = (Spinner) edit.findViewById(R.id.contact_phonespinner);
		// The spinner holds two entries with one phone-book contact; selecting position 1 loads
		// it.
		assertEquals(2, phoneBook.getCount());
		phoneBook.setSelection(1);
		settle();
		// Only the first word of the display name fills the first name, and the contact's first
		// number fills the phone.
		assertEquals("Bob", ((EditText) edit.findViewById(R.id.contact_firstname)).getText().toString());
		assertEquals("13911112222", ((EditText) edit.findViewById(R.id.contact_phone)).getText().toString());
		// Context item 1 picks the contact's second number.
		edit.onContextItemSelected(new RoboMenuItem(1));
		assertEquals("13933334444", ((EditText) edit.findViewById(R.id.contact_phone)).getText().toString());
	}

	@Test
	public void groupContactIconAndMeetingComeBackAfterLoggingOutAndIn() throws Exception {
		Contacts contacts = login(ID, PASSWORD);
		newGroup(contacts, "Friends");
		contacts.getAddBtn().performClick();
		editContact(contacts, "Bob", "13900000001", 12, 0);
		rows(contacts).get(0).getActionCall().performClick();
		assertTrue(waitFor(() -> servers.meeting(ID).containsKey("13900000001")));
		Contacts again = logOutAndIn(contacts);
		assertTrue(waitFor(() -> again.adapter != null));
		assertEquals("[Bob]", names(again));
		ContactsRowItem bob = rows(again).get(0);
		// The icon picked at position 12 comes back as header_13 after the reload.
		assertEquals(R.drawable.header_13, (int) bob.getContact().iconNo);
		// The call placed before logging out shows as connected again.
		assertTrue(waitFor(() -> bob.getStatus() == ContactStatus.CONNECTED_STATUS));
	}
}
