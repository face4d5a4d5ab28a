/*
 * Wraps one activity and adjusts its action bar: the title, the background colour, and whether
 * home shows as an up button. Every method does nothing when the activity has no action bar, so
 * callers need no check of their own.
 */
package com.galbeza.apps.sicur.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

/**
 * Sets up the action bar of an activity: its title and colour, and the up button of the screens
 * below home.
 */
public class ActivityHelper {

	private final Activity mActivity;

	public ActivityHelper(Activity activity) {
		mActivity = activity;
	}

	/** A null title keeps the activity's label; a color of 0 keeps the theme's. */
	public void setupActionBar(CharSequence title, int color) {
		ActionBar actionBar = mActivity.getActionBar();
		// Themes without an action bar give null here; in that case nothing changes.
		if (actionBar == null) {
			return;
		}
		if (title != null) {
			actionBar.setTitle(title);
		}
		if (color != 0) {
			actionBar.setBackgroundDrawable(new ColorDrawable(color));
		}
	}

	public void setActionBarTitle(CharSequence title) {
		// A colour of 0 leaves the bar's background alone, so only the title changes.
		setupActionBar(title, 0);
	}

	public void setupHomeActivity() {
		setHomeAsUp(false);
	}

	public void setupSubActivity() {
		setHomeAsUp(true);
	}

	/**
	 * Home screens pass false and screens below them pass true, which shows the up caret.
	 */
	private void setHomeAsUp(boolean up) {
		ActionBar actionBar = mActivity.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(up);
		}
	}
}
