/*
 * Defines the fixed 80-byte record exchanged with the conference server, and the helpers that fit
 * strings into it. A Message is filled field by field and turned into a buffer by makeBytes for
 * sending; makeObject refills it from a received buffer. Both walk the same field order, so they
 * must change together. Message is an inner class, so instances come from createMessage, which
 * binds them to the single private Protocol instance.
 */
package cn.hi.bar.api;

import android.util.Log;

import cn.hi.bar.model.ContactStatus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Protocol {
	private static final String LOG_TAG = "Protocol";
	private static final byte _default = 0x00;
	/**
	 * Equals the size of the record: five 4-byte ints plus text slots of 16, 20, 20 and 4 bytes,
	 * so 20 + 60 = 80.
	 */
	public static final int BUF_MAX_LENGTH = 80;

	public static final int ERROR_SIGN_IN_EXISTED = 100;
	public static final int ERROR_SIGN_IN_PASSWORD = 101;
	public static final int ERROR_CREATE_CONF_FAILED = 102;
	public static final int ERROR_INVITE_NO_CHARGE = 103;
	public static final int ERROR_SIGN_IN_OUT = 104;

	public static final int CBC_VALIDATE_CONNECTION = 1232;
	public static final int CBC_VALIDATE_CONNECTION_OK = 1233;
	public static final int CBC_INTERNET_CONNECTION_INTERRUPT = 99999;
	public static final int CBC_INVITE_MEMBER_TO_MAINCONF = 8008;
	public static final int CBC_INVITE_MEMBER_TO_MAINCONF_OK = 8009;
	public static final int CBC_INVITE_MEMBER_TO_MAINCONF_FA = 8010;
	public static final int CBC_MOVE_MEMBER_OUT = 8020;
	public static final int CBC_MOVE_MEMBER_OUT_OK = 8021;
	public static final int CBC_MOVE_MEMBER_OUT_FA = 8022;

	public static final int CBC_SIGN_IN = 1226;
	public static final int CBC_SIGN_IN_OK = 1227;
	public static final int CBC_SMART_SIGN_IN_OK = 1228;
	public static final int CBC_SIGN_IN_FA = 1229;
	public static final int CBC_SSP_SIGN_IN = 2002;
	public static final int CBC_SSP_SIGN_IN_OK = 2003;
	public static final int CBC_SSP_SMART_SIGN_IN_OK = 2004;
	public static final int CBC_SSP_SIGN_IN_FA = 2005;
	public static final int CBC_SSP_SIGN_OUT = 2006;
	public static final int CBC_SSP_SIGN_OUT_OK = 2007;

	private Protocol() {

	}

	public class Message {

		public int MessageHead = 0;
		public int ConfId = 0;
		public String ConfPwd = null;
		public String CallerNumber = null;
		public String MemberPhoneNum = null;
		public String MemberStatus = new String(new byte[4]);// AS (IC/OC)
		public int MemberCrn = 0;
		public int ReasonCode = 0;
		public int FreeData = 0;

		@Override
		public boolean equals(Object other) {
			if (other instanceof Message) {
				Message temp = (Message) other;
				if (this.MessageHead == temp.MessageHead) {
					if (this.MemberPhoneNum != null
							&& !this.MemberPhoneNum.equals("")
							&& this.MemberCrn != 0) {
						return this.MemberPhoneNum.equals(temp.MemberPhoneNum)
								&& this.MemberCrn == temp.MemberCrn;
					} else if (this.MemberCrn != 0) {
						return this.MemberCrn == temp.MemberCrn;
					} else if (this.MemberPhoneNum != null
							&& !this.MemberPhoneNum.equals("")) {
						return this.MemberPhoneNum.equals(temp.MemberPhoneNum);
					}
				}
			}

			return false;

		}

		/**
		 * The fields fill the 80 bytes exactly, so after flip the buffer spans 0 to 80 and is
		 * ready to be written. keepByteSize pads each text field to its slot width, or blanks it
		 * when it is too long.
		 */
		public ByteBuffer makeBytes() {
			// little endian
			ByteBuffer buf = ByteBuffer.allocate(BUF_MAX_LENGTH);
			buf = buf.order(ByteOrder.LITTLE_ENDIAN);
			buf.putInt(MessageHead);
			buf.putInt(ConfId);
			buf.put(keepByteSize(16, ConfPwd));
			buf.put(keepByteSize(20, CallerNumber));
			buf.put(keepByteSize(20, MemberPhoneNum));
			buf.put(keepByteSize(4, MemberStatus));
			buf.putInt(MemberCrn);
			buf.putInt(ReasonCode);
			buf.putInt(FreeData);
			buf.flip();
			return buf;
		}

		/**
		 * Reads from the buffer's current position in makeBytes' field order, and changes the byte
		 * order of the caller's buffer. Fewer than 80 remaining bytes makes a get throw
		 * BufferUnderflowException.
		 */
		public void makeObject(ByteBuffer buf) {
			// hex stream order
			buf.order(ByteOrder.nativeOrder());
			MessageHead = buf.getInt();
			ConfId = buf.getInt();
			byte[] tmp = new byte[16];
			buf.get(tmp);
			ConfPwd = trimBytes(tmp);
			tmp = new byte[20];
			buf.get(tmp);
			CallerNumber = trimBytes(tmp);
			tmp = new byte[20];
			buf.get(tmp);
			MemberPhoneNum = trimBytes(tmp);
			tmp = new byte[4];
			buf.get(tmp);
			MemberStatus = trimBytes(tmp);
			MemberCrn = buf.getInt();
			ReasonCode = buf.getInt();
			FreeData = buf.getInt();
		}

	}

	/**
	 * Always returns exactly size bytes. A shorter value is copied and zero-padded, so "12345"
	 * with size 20 gives 5 text bytes and 15 zeros. A value of exact length is returned as
	 * converted. Null or a longer value gives all zeros, so an over-long value is dropped rather
	 * than cut.
	 */
	public static byte[] keepByteSize(int size, String value) {
		byte[] ret;
		if (value != null) {
			byte[] temp = convertToOneByte(value);

			if (temp.length < size) {
				ret = new byte[size];
				for (int i = 0; i < temp.length; i++) {
					ret[i] = temp[i];
				}
			} else if (temp.length == size) {
				ret = temp;
			} else {
				if (ContactStatus.debuging)
					Log.w(LOG_TAG, "ERROR temp.length > size");
				ret = new byte[size];
			}

		} else {
			ret = new byte[size];
		}

		return ret;
	}

	/**
	 * Undoes the padding of keepByteSize by decoding, with the default charset, only the bytes
	 * before the first zero. For example, 0x31 0x32 0x00 gives "12", and a leading zero gives "".
	 */
	public static String trimBytes(byte[] value) {
		int len = value.length;
		for (int i = 0; i < value.length; i++) {
			if (value[i] == 0x00) {
				len = i;
				break;
			}
		}

		return new String(value, 0, len);
	}

	private static final Protocol instance = new Protocol();

	public static Message createMessage() {

		return instance.new Message();
	}

	/**
	 * Keeps only the low 8 bits of each char, so characters above 255 do not survive the round
	 * trip through trimBytes.
	 */
	public static byte[] convertToOneByte(String str) {
		int len = str.length();
		byte bytes[] = new byte[len];
		for (int j = 0; j < len; j++) {
			bytes[j] = (byte) str.charAt(j);
		}
		return bytes;
	}

	/**
	 * Emits two bytes per char, high byte first, so 'A' (0x0041) becomes 0x00, 0x41.
	 */
	public static byte[] convertToTwoByte(String str) {
		int len = str.length();
		byte bytes[] = new byte[len * 2];
		for (int j = 0, i = 0; j < len; j++) {
			int _char = str.charAt(j);
			bytes[i++] = (byte) (_char >>> 8 & 0XFF);
			bytes[i++] = (byte) (_char >>> 0 & 0XFF);
		}
		return bytes;
	}
}
