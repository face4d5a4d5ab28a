/*
 * Entry screen that routes the user after a startup check. When there is no network, onCreate
 * stops early with a dialog. Otherwise it starts a login task with the stored credentials, and
 * userLoginChecked either sends the user to RegisterActivity or saves the returned user id, loads
 * place categories and requests C2DM registration if none is recorded. categoriesUpdated then
 * opens HomeActivity, or first asks the user to enable location; in that case onResume completes
 * the hand-off after the user returns from settings.
 */
package com.galbeza.apps.sicur;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.c2dm.C2DMessaging;
import com.galbeza.apps.sicur.data.PlaceCategory;
import com.galbeza.apps.sicur.tasks.ParsePlacesCategoriesAsyncTask;
import com.galbeza.apps.sicur.tasks.UserLoginAsyncTask;
import com.galbeza.apps.sicur.ui.HomeActivity;
import com.galbeza.apps.sicur.ui.phone.RegisterActivity;
import com.galbeza.apps.sicur.utils.SharedPreferenceHelper;
import com.galbeza.apps.sicur.utils.UIUtils;

import java.util.ArrayList;
import java.util.Locale;

/*
 * Splash screen (res/layout/splash.xml): checks the connection and the user login,
 * then loads the place categories and opens the home screen.
 */

public class SplashScreen extends Activity implements UserLoginAsyncTask.UserLoginResponder, ParsePlacesCategoriesAsyncTask.CategoriesListResponder {

	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected SharedPreferenceHelper sharedPreferenceSaver;
	protected ConnectivityManager cm;

	/**
	 * Set only when the location dialog is shown, so onResume reroutes to the home screen only
	 * after the user comes back from settings, not on the first resume.
	 */
	private boolean dialogShown = false;

    /** Set content view to splash.xml and check login details **/
    @Override
    public void onCreate(Bundle savedInstanceState){

    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.splash);

    	// Get preferences
    	prefs = this.getSharedPreferences(EventyConstants.SHARED_PREFERENCE_FILE, MODE_PRIVATE);
    	prefsEditor = prefs.edit();
    	sharedPreferenceSaver = new SharedPreferenceHelper(this);

    	//Check if we are connected
    	cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A null NetworkInfo means no active network; a network that is still connecting counts as
		// connected.
		boolean isConnected = (((activeNetwork != null) && activeNetwork.isConnectedOrConnecting ())) ;
    	if (!isConnected)
    		showOfflineDialog(this);
    	else {
    		UIUtils.setActivity(this);
    		Locale current = Locale.getDefault();
    		String loc = current.getLanguage();
    		String username = prefs.getString(EventyConstants.PREFERENCE_USERNAME, "");
    		String password = prefs.getString(EventyConstants.PREFERENCE_PASSWORD, "");
    		// "0" is the same no-user default that sicurApp.activeUserId uses; the stored locale
    		// falls back to the device language.
    		String user_id = prefs.getString(EventyConstants.PREFERENCE_USERID, "0" );
    		String locale = prefs.getString(EventyConstants.PREFERENCE_LOCALE, loc );
    		// The login task receives these four values in this order: username, password, user
    		// id, locale.
    		String user_data [] = new String [4];
    		user_data [0] = username;
    		user_data [1] = password;
    		user_data [2] = user_id;
    		user_data [3] = locale;

    		//Let's check the user 
    		new UserLoginAsyncTask(this).execute(user_data);
    	}    	
    }

	@Override
	public void onResume() {
		super.onResume();
		if (dialogShown){
			//Come back
			((sicurApp)getApplication()).removeLocationUpdates();
			((sicurApp)getApplication()).requestFirstLocationUpdates();
			finish();
		    startActivity(new Intent(this, HomeActivity.class));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void userLoginChecking() {
	}


	@Override
	public void userLoginChecked(int result) {
		// A positive result is the logged-in user's id; zero or less means the check failed and
		// the user is sent to register.
		if (result>0){
			//Create the categories of places from scratch
			new ParsePlacesCategoriesAsyncTask(this).execute(this);
			
			//Save the logged user in the preferences
			prefsEditor.putString(EventyConstants.PREFERENCE_USERID, String.valueOf(result));
			prefsEditor.putBoolean(EventyConstants.PREFERENCE_ONLINE, true);
			prefsEditor.putBoolean(EventyConstants.PREFERENCE_GUEST, false);
			sharedPreferenceSaver.savePreferences(prefsEditor);

			// Registration is requested only after the id has been put in the preferences, since
			// C2DMReceiver.onRegistered reads it through activeUserId and skips the server post
			// while it is "0". The flag turns true only after the server accepts a registration,
			// so a failed one is retried at the next login.
			boolean registered = prefs.getBoolean(EventyConstants.C2DM_REGISTERED, false);
			if(!registered) 
				C2DMessaging.register(this, EventyConstants.C2DM_REGISTER_MAIL);
		} else {
			//Go to start up screen
			finish();
		    startActivity(new Intent(this, RegisterActivity.class));
		}
	}


	@Override
	public void categoriesUpdating() {
	}


	@Override
	public void categoriesUpdated(ArrayList<PlaceCategory> categories) {
		try {
			// A null or empty list leaves the categories already held by UIUtils untouched.
			if (categories!= null && categories.size()>0)
				UIUtils.setPlacesCategories(categories);
		}catch (Exception e){
			e.printStackTrace();
		}
		if (!UIUtils.getGPSStatus(this)){
			dialogShown = true;
			showGPSDialog(this);
		}
		else{
			((sicurApp)getApplication()).requestFirstLocationUpdates();
			//Start Home Page
			finish();
			startActivity(new Intent(this, HomeActivity.class));
		}
	}


	/**
	 * "Yes" opens the system location settings and leaves this activity running, so the return is
	 * handled in onResume. "No" continues to the home screen without GPS.
	 */
	public void showGPSDialog(final Activity act){
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setMessage(R.string.events_no_gps)
		.setCancelable(false)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				//Come back
				((sicurApp)getApplication()).requestFirstLocationUpdates();
				finish();
				startActivity(new Intent(SplashScreen.this, HomeActivity.class));
			}
		});
		builder.show();
	}

	/**
	 * The only button closes the splash screen, so the app never proceeds while offline.
	 */
	public void showOfflineDialog(final Activity act){
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setMessage(R.string.not_connected)
		.setCancelable(false)
		.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		builder.show();
	}

}
