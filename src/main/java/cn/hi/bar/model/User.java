/*
 * Holds the logged-in user's id and password in static fields shared across the app, with key
 * constants under which to store them.
 */
package cn.hi.bar.model;

public class User {
	
	public static final String USER_NAME = "usersid";
	public static final String USER_PWD = "password";
	public static final String USER_FLAG = "flag";

	public static Integer usersid = 0;
	public static String password = null;
	public Boolean flag = true;
	
}
