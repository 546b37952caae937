/*
 * Contact read from the device. It holds a display name from which the first name is derived and
 * gives a list label showing the phone number or a no-phone note.
 */
package cn.hi.bar.model;

public class LocalContact {

	public Long id;
	public String firstName;
	public String phoneNum;
	public Integer iconNo;
	private String displayName;

	public boolean hasPhone = true;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
		// Splits on single spaces, so "Ann Lee" gives firstName "Ann"; a name with no space is
		// used whole.
		String[] tmp = displayName.split(" ");
		if (tmp != null && tmp.length > 1) {
			this.firstName = tmp[0];
		} else {
			this.firstName = displayName;
		}
	}

	@Override
	public String toString() {
		return hasPhone ? (displayName + "        " + phoneNum)
				: (displayName + "        " + "No Phone Number");
	}
}
