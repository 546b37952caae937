/*
 * Turns groups or local contacts into string arrays of their names, keeping input order and
 * length.
 */
package cn.hi.bar.util;

import cn.hi.bar.model.Group;
import cn.hi.bar.model.LocalContact;

import java.util.ArrayList;

//转换工具类
public class StringUtils {

	public static String[] toStringArray(ArrayList<Group> groups ){
		int len = groups.size();
		String[] groupnames = new String[len];
		for(int i=0;i<len;i++){
			groupnames[i] = groups.get(i).name;
		}
		return groupnames;
	}
	
	/**
	 * Each element is the contact's getDisplayName(), index for index; an empty array yields an
	 * empty array.
	 */
	public static String[] toStringArray(LocalContact[] localcontacts){
		int len = localcontacts.length;
		String[] infos = new String[len];
		for(int i=0;i<len;i++){
			infos[i] = localcontacts[i].getDisplayName();
		}
		return infos;
	}
	
}
