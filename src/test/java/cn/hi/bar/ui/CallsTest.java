/*
 * Drives calls end to end through the real screens, and checks both the row's state and the
 * meeting the operator servers record for the account. Most tests build their contacts with team,
 * which logs in and fills one group through Contacts and ContactEdit. servers.meeting(ID) is keyed
 * by dialled number, so its keys show who has been called and who has hung up. Group calls, calls
 * to ticked rows and group SMS go through alerts confirmed with press. The Room tests read the
 * meeting view through shown and dial through QuickCall.
 */
package cn.hi.bar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.hi.bar.R;
import cn.hi.bar.model.ContactStatus;
import cn.hi.bar.model.ContactsRowItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;

public class CallsTest extends AppRun {

	/** Logs in and adds one group with these contacts, through the app's screens. */
	private Contacts team(String... namesAndPhones) throws Exception {
		Contacts contacts = login(ID, PASSWORD);
		newGroup(contacts, "Team");
		// The arguments come in pairs, a name then its phone, and an odd count throws at i + 1.
		// Each contact goes to group position 0 with no icon picked (-1).
		for (int i = 0; i < namesAndPhones.length; i += 2) {
			// The add button opens ContactEdit for a result, and editContact answers it.
			contacts.getAddBtn().performClick();
			editContact(contacts, namesAndPhones[i], namesAndPhones[i + 1], -1, 0);
		}
		return contacts;
	}

	@Test
	public void rowCallsThenShowsConnectedAndHangsUp() throws Exception {
		Contacts contacts = team("Bob", "13900000001");
		ContactsRowItem bob = rows(contacts).get(0);
		// The first click starts the call: CONNECTING with the spinner shown, until the server
		// reports that the member joined.
		bob.getActionCall().performClick();
		assertEquals(ContactStatus.CONNECTING_STATUS, bob.getStatus());
		assertEquals(View.VISIBLE, bob.getProgress().getVisibility());
		assertTrue(waitFor(() -> bob.getStatus() == ContactStatus.CONNECTED_STATUS));
		assertEquals(View.GONE, bob.getProgress().getVisibility());
		assertTrue(servers.meeting(ID).containsKey("13900000001"));

		// A second click on the same action hangs up. The row drops to UNCONNECT at once, and the
		// test waits for the server's meeting and the listener's statuses to empty.
		bob.getActionCall().performClick();
		assertEquals(ContactStatus.UNCONNECT_STATUS, bob.getStatus());
		assertTrue(waitFor(() -> servers.meeting(ID).isEmpty() && contacts.statusListener.getAllContactStatus().isEmpty()));

		// in group mode, a call the status refresh reports as ringing shows its cancel button, not the checkbox
		contacts.findViewById(R.id.contacts_grouplist_btn).performClick();
		ContactsRowItem ticking = rows(contacts).get(0);
		assertEquals(View.VISIBLE, ticking.getBoxCall().getVisibility());
		// A status keyed like the row by id, group and phone is fed straight to the relogin
		// refresh, as after logging in again.
		ContactStatus ringing = new ContactStatus();
		ringing.id = ticking.getId();
		ringing.groupId = ticking.getContact().groupId;
		ringing.phone = ticking.getPhone();
		ringing.status = ContactStatus.CONNECTING_STATUS;
		contacts.statusListener.refreshStatusInContacts_relogin(ringing);
		settle();
		assertEquals(View.VISIBLE, ticking.getActionCall().getVisibility());
		assertEquals(View.GONE, ticking.getBoxCall().getVisibility());
	}

	@Test
	public void hookCancelsACallStillRinging() throws Exception {
		Contacts contacts = team("Bob", "13900000001");
		ContactsRowItem bob = rows(contacts).get(0);
		// Two clicks with no looper run between them, so the hang-up comes while the call is still
		// ringing.
		bob.getActionCall().performClick();
		bob.getActionCall().performClick();
		assertEquals(ContactStatus.UNCONNECT_STATUS, bob.getStatus());
		assertTrue(waitFor(() -> servers.meeting(ID).isEmpty() && contacts.statusListener.getAllContactStatus().isEmpty()));
		// settle lets any late answer arrive, and the row must still read UNCONNECT afterwards.
		settle();
		assertEquals(ContactStatus.UNCONNECT_STATUS, bob.getStatus());
	}

	@Test
	public void groupCallIconCallsEveryMemberOfAGroupNotYetShown() throws Exception {
		Contacts contacts = team("Bob", "13900000001", "Amy", "13900000002");
		// The group is still collapsed, so its members have no rows, and the group icon must call
		// them anyway.
		assertFalse(contacts.contactList.isGroupExpanded(0));
		contacts.contactList.getChildAt(0).findViewById(R.id.group_call).performClick();
		assertEquals(contacts.getString(R.string.contact_group_call_message), alertText());
		// The click is timed: if it took a second or more, it would have blocked on the calls
		// instead of leaving them to run off the main thread.
		long start = System.currentTimeMillis();
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("the click waits for the calls", System.currentTimeMillis() - start < 1000);
		assertTrue(waitFor(() -> servers.meeting(ID).size() == 2));
	}

	@Test
	public void tickedRowsTurnAddIntoCallAndAreCalled() throws Exception {
		Contacts contacts = team("Bob", "13900000001", "Amy", "13900000002");
		rows(contacts);
		// In group mode each row shows a tick box.
		contacts.findViewById(R.id.contacts_grouplist_btn).performClick();
		List<ContactsRowItem> rows = rows(contacts);
		// Ticking a row turns the add button into a call button, and unticking turns it back. The
		// third click ticks the second row again for the call.
		rows.get(1).getBoxCall().performClick();
		assertEquals(contacts.getString(R.string.groupcall_call_btn), contacts.getAddBtn().getText().toString());
		rows.get(1).getBoxCall().performClick();
		assertEquals(contacts.getString(R.string.groupcall_add_btn), contacts.getAddBtn().getText().toString());
		rows.get(1).getBoxCall().performClick();
		contacts.getAddBtn().performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> servers.meeting(ID).containsKey("13900000002")));
		settle();
		// Only the ticked contact was called, so the meeting holds exactly one number.
		assertEquals("[13900000002]", servers.meeting(ID).keySet().toString());
	}

	@Test
	public void groupSmsGoesToTheTickedRows() throws Exception {
		Contacts contacts = team("Bob", "13900000001", "Amy", "13900000002");
		rows(contacts);
		contacts.findViewById(R.id.contacts_grouplist_btn).performClick();
		rows(contacts).get(0).getBoxCall().performClick();
		contacts.showEditDialog(2000);
		// The first confirm leads to the SMS validation alert, its OK opens the text field, and
		// the last confirm sends.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(contacts.getString(R.string.validate_sms_message), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		((EditText) shadowOf(alert()).getView()).setText("Meeting at 3");
		press(DialogInterface.BUTTON_POSITIVE);
		// ShadowSmsManager keeps the last text sent; its destination is the one ticked contact.
		ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13900000001", sms.getDestinationAddress());
		assertEquals("Meeting at 3", sms.getText());
	}

	private static MotionEvent touch(int action, float x) {
		// One pointer at x, with y fixed at 100 and no meta state; the down time and the event
		// time are both now.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 100, 0);
	}

	private static String shown(ViewGroup meeting) {
		// Labels of the visible children joined by spaces, in view order; two members read as "A
		// B", and none gives an empty string.
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < meeting.getChildCount(); i++) {
			if (meeting.getChildAt(i).getVisibility() == View.VISIBLE) {
				names.append(((TextView) meeting.getChildAt(i).findViewById(R.id.my_text)).getText()).append(' ');
			}
		}
		return names.toString().trim();
	}

	@Test
	public void roomShowsTheMeetingAndMembersDraggedOutOrLeavingGo() throws Exception {
		Contacts contacts = team("Bob", "13900000001", "Amy", "13900000002");
		for (ContactsRowItem row : rows(contacts)) {
			row.getActionCall().performClick();
		}
		assertTrue(waitFor(() -> servers.meeting(ID).size() == 2));
		contacts.findViewById(R.id.footer_room_layout).performClick();
		Room room = next(contacts, Room.class);
		ViewGroup meeting = (ViewGroup) room.findViewById(R.id.room_meeting);
		assertTrue(waitFor(() -> "Bob Amy".equals(shown(meeting))));
		// Rearranging must keep the same members in the same order.
		room.findViewById(R.id.room_arrange_btn).performClick();
		assertTrue(waitFor(() -> "Bob Amy".equals(shown(meeting))));

		View bob = meeting.getChildAt(0);
		// Pressing at x 60 and releasing at x 5 drags left. The member leaves the view at once,
		// and the server's meeting afterwards.
		bob.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 60));
		bob.onTouchEvent(touch(MotionEvent.ACTION_UP, 5));
		assertEquals("Amy", shown(meeting));
		assertTrue(waitFor(() -> !servers.meeting(ID).containsKey("13900000001")));

		// A hang-up on the server side must clear the member from the room too.
		servers.hangUp(ID, "13900000002");
		assertTrue(waitFor(() -> shown(meeting).isEmpty()));
	}

	@Test
	public void quickCallDialsUpToTwentyDigitsIntoTheMeeting() throws Exception {
		login(ID, PASSWORD);
		Room room = open(Room.class);
		room.findViewById(R.id.room_quickcall_btn).performClick();
		Intent asked = shadowOf(room).peekNextStartedActivityForResult().intent;
		QuickCall dial = next(room, QuickCall.class);
		TextView number = (TextView) dial.findViewById(R.id.num_label);
		// Call with no digits keeps the dial pad open.
		dial.findViewById(R.id.call_btn).performClick();
		assertFalse(dial.isFinishing());
		int[] keys = { R.id.num1_btn, R.id.num2_btn, R.id.num3_btn, R.id.num4_btn, R.id.num5_btn,
				R.id.num6_btn, R.id.num7_btn, R.id.num8_btn, R.id.num9_btn, R.id.num0_btn };
		// 22 presses cycle through 1 to 9, then 0. The number stops at 20 digits, so the last two
		// presses, 1 and 2, are dropped.
		for (int i = 0; i < 22; i++) {
			dial.findViewById(keys[i % 10]).performClick();
		}
		assertEquals("12345678901234567890", number.getText().toString());
		// Delete removes the last digit, which leaves 19.
		dial.findViewById(R.id.del_btn).performClick();
		assertEquals("1234567890123456789", number.getText().toString());
		dial.findViewById(R.id.call_btn).performClick();
		assertTrue(dial.isFinishing());
		// The dial pad's result is handed to Room by hand, with the request intent peeked earlier.
		shadowOf(room).receiveResult(asked, shadowOf(dial).getResultCode(), shadowOf(dial).getResultIntent());
		assertTrue(waitFor(() -> servers.meeting(ID).containsKey("1234567890123456789")));
		ViewGroup meeting = (ViewGroup) room.findViewById(R.id.room_meeting);
		assertTrue(waitFor(() -> "1234567890123456789".equals(shown(meeting))));

		// A pad opened on its own finishes with RESULT_CANCELED on cancel.
		QuickCall cancelled = open(QuickCall.class);
		cancelled.findViewById(R.id.cancel_btn).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void strangerInTheMeetingIsInTheRoomAfterLoggingIn() throws Exception {
		// With no arguments, team only logs in and makes the empty group.
		Contacts contacts = team();
		contacts.findViewById(R.id.footer_room_layout).performClick();
		Room room = next(contacts, Room.class);
		room.findViewById(R.id.room_quickcall_btn).performClick();
		Intent asked = shadowOf(room).getNextStartedActivity();
		// Room gets a phoneNum result directly and dials a number that belongs to no contact.
		shadowOf(room).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("phoneNum", "5550001"));
		assertTrue(waitFor(() -> servers.meeting(ID).containsKey("5550001")));
		Contacts again = logOutAndIn(room);
		// After logging back in, the listener holds one status, learned from the server's meeting.
		assertTrue(waitFor(() -> again.statusListener.getAllContactStatus().size() == 1));
		Room meeting = open(Room.class);
		assertTrue(waitFor(() -> "5550001".equals(shown((ViewGroup) meeting.findViewById(R.id.room_meeting)))));
	}
}
