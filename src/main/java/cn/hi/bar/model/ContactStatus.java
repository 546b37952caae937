/*
 * Carries one contact's call state: id, phone, display data, a status code and a send or receive
 * direction. Static fields hold flags that every row reads: whether multi-select check boxes are
 * active, how many boxes are checked, and the login and debug switches.
 */
package cn.hi.bar.model;

public class ContactStatus {
	
	public Long id = -1L;
	public Long groupId;
	public int reasonCode;
	public String diplayname;
	public Integer icon;
	public String phone;
	public int phoneSid = 0;
	public int status = UNCONNECT_STATUS;
	public boolean sendOrRecieve = true;
	public static final boolean SEND =true;
	public static final boolean RECIEVE =false;
	public static final int CONNECTED_STATUS = 1;
	public static final int CONNECTING_STATUS = 0;
	public static final int UNCONNECT_STATUS = -1;
	
	public static boolean isActiveCheckBox = false;
	public static int selectedCheckBox = 0;
	
	public static boolean loginStatus = true;
	
	public static boolean debuging = false;
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof ContactStatus) {
			ContactStatus temp = (ContactStatus) o;
			// This object's direction picks the rule. A sent entry matches on id, unless its id is
			// -1. A received entry matches on phoneSid when that is nonzero, and otherwise on the
			// phone text.
			if(sendOrRecieve && id!=-1 && id.equals(temp.id)) {
				return true;
			}
			if(sendOrRecieve == RECIEVE && phoneSid!=0 && phoneSid==temp.phoneSid) {
				return true;
			}
			if(sendOrRecieve == RECIEVE && phoneSid==0 && phone.equals(temp.phone)){
				return true;
			}
		}
		return false;
	}
	
}
