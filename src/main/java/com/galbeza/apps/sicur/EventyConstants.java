/*
 * Holds the keys and fixed values shared across the app: the preference file name, the keys
 * SplashScreen and sicurApp use for login state and the C2DM registration flag and id, orientation
 * codes, fragment tags and an image corner size. Saved data is looked up by these exact strings,
 * so changing a key leaves data stored under the old one unread.
 */
package com.galbeza.apps.sicur;

/**
 * Eventy Constants
 */
public class EventyConstants {
	
	//application
    public static final String EVENTY_APPLICATION = "4";

	//preferences
	public static String SHARED_PREFERENCE_FILE = "SHARED_PREFERENCE_FILE";
	public static final String PREFERENCE_USERNAME = "username";
	public static final String PREFERENCE_PASSWORD = "password";
	/**
	 * Stored as a string; readers default to "0", meaning no logged-in user.
	 */
	public static final String PREFERENCE_USERID = "userId";
	public static final String PREFERENCE_LOCALE = "locale";
	public static final String PREFERENCE_GUEST = "guest";
	public static final String PREFERENCE_ONLINE = "online";
	
	//Google C2DM
	public static final String C2DM_REGISTERED = "registered";
	public static final String C2DM_REGISTRATION_ID = "registrationId";
	public static final String C2DM_REGISTER_MAIL = "app.sender@mail.example";
	
	//Orientations
	public static final int ORIENTATION_PORTRAIT_NORMAL =  1;
	public static final int ORIENTATION_PORTRAIT_INVERTED =  2;
	public static final int ORIENTATION_LANDSCAPE_NORMAL =  3;
	public static final int ORIENTATION_LANDSCAPE_INVERTED =  4;
	public static final int USER_DETAIL_FROM_ATTENDEES =  0;

	//Fragment tags
	public static final String PROFILE_CONTENT_URI = "profileContentUri";
	public static final String PROFILE_PHOTO_FRAGMENT = "profilephotofragment";
	public static final String EVENT_PHOTO_FRAGMENT = "profilephotofragment";

	public static final int ROUNDED_IMAGE_PIXELS = 10;
}
