/*
 * Group record with an id and a name; two groups are equal when both match, and the receiver's id
 * and name must be non-null.
 */
package cn.hi.bar.model;

public class Group {
	
	public static final String GROUP_ID = "id";
	public Long id;
	public static final String GROUP_NAME = "name";
	public String name;
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof Group) {
			Group temp = (Group) o;
			if(id.equals(temp.id) && name.equals(temp.name)) {
				return true;
			}
		}
		return false;
	}

}
