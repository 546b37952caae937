/*
 * Checks how entries compare as equal through ArrayList.indexOf and contains. The member helper
 * fills only id, phone and phoneSid, so each case changes one of these or the receive flag.
 */
package cn.hi.bar.model;

import static org.junit.Assert.assertEquals;

import cn.hi.bar.api.Protocol;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** The matching rules by which the server's answers find the calls and members they are about. */
public class ContactStatusTest {

	private static ContactStatus member(long id, String phone, int crn) {
		ContactStatus c = new ContactStatus();
		c.id = id;
		c.phone = phone;
		c.phoneSid = crn;
		return c;
	}

	@Test
	public void answersFindTheirEntryByIdCrnOrPhone() {
		ArrayList<ContactStatus> list = new ArrayList<ContactStatus>(Arrays.asList(
				member(1, "13900000001", 0), member(2, "13900000002", 205)));
		// An entry that is not marked RECIEVE matches on id alone: id 2 with no phone finds index
		// 1.
		assertEquals(1, list.indexOf(member(2, null, 0)));
		// Without RECIEVE, id -1 with a matching phone finds nothing.
		assertEquals(-1, list.indexOf(member(-1, "13900000001", 0)));

		ContactStatus byCrn = member(-1, "other", 205);
		byCrn.sendOrRecieve = ContactStatus.RECIEVE;
		// Marked RECIEVE, phoneSid 205 finds index 1 even though id and phone differ.
		assertEquals(1, list.indexOf(byCrn));
		ContactStatus byPhone = member(-1, "13900000001", 0);
		byPhone.sendOrRecieve = ContactStatus.RECIEVE;
		assertEquals(0, list.indexOf(byPhone));
	}

	@Test
	public void aQueuedHangUpIsNotQueuedTwice() {
		Protocol.Message queued = Protocol.createMessage();
		queued.MessageHead = Protocol.CBC_MOVE_MEMBER_OUT;
		queued.MemberCrn = 205;
		Protocol.Message again = Protocol.createMessage();
		again.MessageHead = Protocol.CBC_MOVE_MEMBER_OUT;
		again.MemberCrn = 205;
		// Equal head and MemberCrn match, and 206 does not; with crn 0, an equal MemberPhoneNum is
		// enough.
		assertEquals(true, Arrays.asList(queued).contains(again));
		again.MemberCrn = 206;
		assertEquals(false, Arrays.asList(queued).contains(again));
		again.MemberCrn = 0;
		again.MemberPhoneNum = "13900000001";
		queued.MemberPhoneNum = "13900000001";
		assertEquals(true, Arrays.asList(queued).contains(again));
	}
}
