/*
 * Has no state; savePreferences commits the given editor's pending changes synchronously and drops
 * the returned success flag.
 */
package com.galbeza.apps.sicur.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saves the edits made on the app's shared preferences.
 */
public class SharedPreferenceHelper {

	public SharedPreferenceHelper(Context context) {
	}

	public void savePreferences(SharedPreferences.Editor editor) {
		editor.commit();
	}
}
