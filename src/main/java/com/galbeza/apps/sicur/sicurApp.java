/*
 * Application object shared by all screens. It owns the single BestLocationListener, which the
 * location methods register with or remove from the system LocationManager. It also opens the same
 * preference file as SplashScreen to store the C2DM registration state and read the active user
 * id. Observers added here are notified by that listener, and the waiting flag lets screens tell
 * whether the first location has already been handled.
 */
package com.galbeza.apps.sicur;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.galbeza.apps.sicur.utils.BestLocationListener;
import com.galbeza.apps.sicur.utils.SharedPreferenceHelper;

import java.util.Observer;

/**
 * sicur APP
 * Global Application Class
 */
public class sicurApp extends Application {

	/**
	 * One listener for the whole process, so a register or remove call from any screen acts on the
	 * same object.
	 */
	private BestLocationListener mBestLocationListener = new BestLocationListener(); //location listeners
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected SharedPreferenceHelper sharedPreferenceSaver;
	/**
	 * Starts true and only turns false through stopWaitingForFirstLocation; nothing here sets it
	 * back.
	 */
	private boolean waitingFirstLocation = true;

	//*******************SYSTEM METHODS*******************
	@Override
	public void onLowMemory()
	{
		// Updates stay off until a screen calls requestLocationUpdates or
		// requestFirstLocationUpdates again.
		removeLocationUpdates();
		super.onLowMemory();
	}
	@Override 
	public void onCreate(){
		// Get preferences
		prefs = this.getSharedPreferences(EventyConstants.SHARED_PREFERENCE_FILE, MODE_PRIVATE);
		prefsEditor = prefs.edit();	
		sharedPreferenceSaver = new SharedPreferenceHelper(this);
	}
	//*******************END SYSTEM METHODS*******************

	public BestLocationListener requestFirstLocationUpdates() {
		mBestLocationListener.registerFirstUpdate((LocationManager) this.getSystemService(Context.LOCATION_SERVICE));
		return mBestLocationListener;
	}

	public BestLocationListener requestLocationUpdates() {
		mBestLocationListener.register((LocationManager) this.getSystemService(Context.LOCATION_SERVICE));
		return mBestLocationListener;
	}

	public void removeLocationUpdates()
	{
		mBestLocationListener.unregister((LocationManager) this.getSystemService(Context.LOCATION_SERVICE));
	}

	public Location getLastKnownLocation() {
		return mBestLocationListener.getLastKnownLocation();
	}

	public Location getLastKnownLocationOrThrow() {
		return mBestLocationListener.getLastKnownLocation();
	}

	public void clearLastKnownLocation() {
		mBestLocationListener.clearLastKnownLocation();
	}

	public boolean waitingForFirstLocation(){
		return waitingFirstLocation;
	}

	public void stopWaitingForFirstLocation(){
		this.waitingFirstLocation = false;
	}
	
	public void addNewObserver(Observer firstLocationObserver){
		mBestLocationListener.addObserver(firstLocationObserver);
	}
	
	public void deleteObserver(Observer firstLocationObserver){
		mBestLocationListener.deleteObserver(firstLocationObserver);
	}
	
	public boolean isGPSEnabled(){
		return mBestLocationListener.isGPSEnabled((LocationManager) this.getSystemService(Context.LOCATION_SERVICE));
	}

	//GOOGLE cloud messages
	public void registerC2DM(String registration){
		//save the registration status in the preferences
		prefsEditor.putBoolean(EventyConstants.C2DM_REGISTERED, true);
		prefsEditor.putString(EventyConstants.C2DM_REGISTRATION_ID, registration);
		sharedPreferenceSaver.savePreferences(prefsEditor);
	}

	public void unRegisterC2DM(){
		//clear the registration status in the preferences
		prefsEditor.putBoolean(EventyConstants.C2DM_REGISTERED, false);
		prefsEditor.putString(EventyConstants.C2DM_REGISTRATION_ID, "");
		sharedPreferenceSaver.savePreferences(prefsEditor);
	}
	
	public String activeUserId(){
    	// Returns "0" when no user id has been saved; callers treat that as logged out.
    	return prefs.getString(EventyConstants.PREFERENCE_USERID, "0" );
    }

	public String getNotificationMessage(){
		return getString(R.string.notification_message);
	}
	
	public String getNotificationFriendship(){
		return getString(R.string.notification_friendship);
	}
}
