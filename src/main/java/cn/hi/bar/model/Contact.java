/*
 * Plain serializable record of one contact, pairing each public field with a string key constant
 * for it. toString returns only the first name, which row items use as the display name.
 */
package cn.hi.bar.model;

import java.io.Serializable;

public class Contact implements Serializable {
	
	private static final long serialVersionUID = -3215118845987272406L;
	
	public static final String CONTACT_ID = "id";
	public Long id;
	public static final String CONTACT_FIRSTNAME = "firstName";
	public String firstName;
	public static final String CONTACT_GROUP_ID = "groupId";
	public Long groupId;
	public static final String CONTACT_PHONE = "phoneNum";
	public String phoneNum;
	public static final String CONTACT_ICON = "iconNo";
	public Integer iconNo;
	
	public static final String CONTACT_OBJECT = "object";
	
	public static final String CONTACT_GROUP_NAME = "groupName";
	public String groupName;
	
	@Override
	public String toString() {
		return firstName;
	}

}
