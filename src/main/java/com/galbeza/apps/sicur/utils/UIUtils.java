/*
 * Holds the intent extra keys the screens pass between each other, static helpers for dialogs,
 * validation, location and paths, and static fields that screens use to hand objects to one
 * another without intents. Those fields are process-wide: a screen stores a list or event with a
 * setter, and the next screen reads the same object with the getter. isHoneycombTablet depends on
 * setActivity having been called first.
 */
package com.galbeza.apps.sicur.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Patterns;

import com.galbeza.apps.sicur.EventyConstants;
import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.data.Event;
import com.galbeza.apps.sicur.data.PlaceCategory;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Extra keys, dialogs and the lists the screens share.
 */
public class UIUtils {

	// Intent extra keys
	public static final String CHAT_USERID = "chat_user_id";
	public static final String CHAT_FRIENDID = "chat_friend_id";
	public static final String CHAT_USERNAME = "chat_username";
	public static final String CONTACT_USERID = "contact_user_id";
	public static final String CONTACT_STATUS = "contact_status";
	public static final String KEY_USERID = "user_id";
	/**
	 * The same string as KEY_USERID, so either name reads the same extra.
	 */
	public static final String USER_USERID = KEY_USERID;
	public static final String USER_EVENTID = "user_event_id";
	public static final String USER_FRIEND_STATUS = "user_friend_status";
	public static final String KEY_USERNAME = EventyConstants.PREFERENCE_USERNAME;
	public static final String KEY_PASSWORD = EventyConstants.PREFERENCE_PASSWORD;
	public static final String SHOW_ALL_EVENTS = "show_all_events";
	public static final String KEY_GOOGLE_MAPS = "google_maps_api_key";

	/**
	 * Only isHoneycombTablet reads it; before setActivity is called, that method returns false.
	 */
	private static Activity activity;
	/**
	 * These lists and the event under construction are handed between screens by reference; a
	 * getter returns the live object, so edits show up for every screen.
	 */
	private static ArrayList<PlaceCategory> placesCategories = new ArrayList<PlaceCategory>();
	private static ArrayList<Event> nearEvents = new ArrayList<Event>();
	private static Event newEvent = new Event();

	public static void setActivity(Activity act) {
		activity = act;
	}

	/** True on Honeycomb or later with a large screen, for the activity given by setActivity. */
	public static boolean isHoneycombTablet() {
		// Example: on an API 11 device with a large screen, screenLayout & SIZE_MASK gives LARGE,
		// so this returns true; a normal screen gives a smaller value and false.
		return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& (activity.getResources().getConfiguration().screenLayout
						& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static AlertDialog showErrorDialog(String message, Activity act) {
		return showDialog(act.getString(R.string.error), message, act);
	}

	public static void showInfoDialog(String message, Activity act) {
		showDialog(act.getString(R.string.info), message, act);
	}

	public static void showAboutUsDialog(Activity act) {
		showDialog(act.getString(R.string.dialog_about_us_title), act.getString(R.string.dialog_about_us), act);
	}

	/** The terms of use and the general information shown before creating an account. */
	public static void showCreateInfoDialog(Activity act) {
		showDialog(act.getString(R.string.dialog_info_title), act.getString(R.string.dialog_info), act);
	}

	private static AlertDialog showDialog(String title, String message, Activity act) {
		// A null button listener means Accept just closes the dialog.
		return new AlertDialog.Builder(act).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.accept, null).show();
	}

	/** A spinner dialog with the message; the caller shows it. */
	public static ProgressDialog showProgressDialog(Activity act, String message) {
		// setCancelable(false) stops Back from dismissing it, so the caller must dismiss it when
		// the work ends.
		ProgressDialog progress = new ProgressDialog(act);
		progress.setMessage(message);
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		return progress;
	}

	public static boolean isEmailValid(String email) {
		// Null or any text not matching the platform's email pattern gives false.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** True when the GPS location provider is on. */
	public static boolean getGPSStatus(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/** The file path behind a content or file URI. */
	public static String getRealPathFromURI(Uri contentUri, Activity act) {
		// A file URI already holds the path; any other URI is resolved through the media store's
		// DATA column.
		if ("file".equals(contentUri.getScheme())) {
			return contentUri.getPath();
		}
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = act.getContentResolver().query(contentUri, projection, null, null, null);
		try {
			// The cursor is closed in finally even when the column lookup throws.
			cursor.moveToFirst();
			return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		} finally {
			cursor.close();
		}
	}

	/** The Twitter search page for a hashtag, given with or without its leading #. */
	public static String createTwitterSearch(String hashtag) {
		// Example: "party" and "#party" both become "#party", which encodes as "%23party" in the
		// query.
		String tag = hashtag.startsWith("#") ? hashtag : "#" + hashtag;
		try {
			return "https://twitter.com/search?q=" + URLEncoder.encode(tag, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this exception cannot occur in practice.
			throw new IllegalStateException(e);
		}
	}

	public static ArrayList<PlaceCategory> getPlacesCategories() {
		return placesCategories;
	}

	public static void setPlacesCategories(ArrayList<PlaceCategory> categories) {
		// Replaces the reference; a caller still holding the old list keeps seeing the old list.
		placesCategories = categories;
	}

	public static ArrayList<Event> getNearEventsPosition() {
		return nearEvents;
	}

	public static void setNearEvents(ArrayList<Event> events) {
		nearEvents = events;
	}

	public static Event getNewEvent() {
		return newEvent;
	}

	public static void setNewEvent(Event event) {
		// Later getNewEvent calls return this object, so the screens building an event share it.
		newEvent = event;
	}
}
