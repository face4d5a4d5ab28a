/*
 * Receives C2DM callbacks. On registration it posts the device id with the active user id to the
 * fair server's register script, then records the outcome in sicurApp's preferences. On each
 * incoming message it shows a notification only when the message targets the user stored as
 * active. The active user id comes from sicurApp.activeUserId, where "0" means nobody is logged
 * in, so both paths do nothing while no user is saved. Errors and unregistration are only logged.
 */
package com.galbeza.apps.sicur;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Manage C2DM responses from the google cloud messaging system
 */
public class C2DMReceiver extends C2DMBaseReceiver {
	
	static String SERVER_PRODUCCION = "http://mobile.app-host.example/";
	static String SERVER_PROVA = "http://www.labs-host.example/app/";
	static String SERVER_PRODUCCION_SIMO = "http://fair.app-host.example/";
	static String SERVER_PROVA_SIMO = "http://www.labs-host.example/fair/";
	/**
	 * The fair server can be overridden with the system property "sicur.server"; without it the
	 * production fair server is used.
	 */
	static String SERVER_SIMO = System.getProperty("sicur.server", SERVER_PRODUCCION_SIMO);
	static String SERVER = SERVER_PRODUCCION;
	static String REGISTER = "device_add_sw.php?";
	/**
	 * Built once when the class loads, so later changes to SERVER_SIMO do not change the
	 * registration URL.
	 */
	static String URL_REGISTER = SERVER_SIMO+REGISTER;
	
	public C2DMReceiver() {
	    super("c2dm.sender@mail.example");
	}

	@Override
	public void onRegistered(Context context, String registration) {
		//send the registration ID to the server. 
		Log.w("C2DMReceiver-onRegistered", registration);
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(URL_REGISTER);
		
		try {
			String userID = ((sicurApp)getApplication()).activeUserId();
			// A user id of "0" is the default when no user is saved, so no request is sent and the
			// stored registration state stays unchanged.
			if (!userID.equals("0")) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        	
				nameValuePairs.add(new BasicNameValuePair("user_id", userID)); //user id
				nameValuePairs.add(new BasicNameValuePair("device", registration)); //c2dm id
				nameValuePairs.add(new BasicNameValuePair("type", "2")); //device type
				nameValuePairs.add(new BasicNameValuePair("official", EventyConstants.EVENTY_APPLICATION)); //application
	        	
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity result = response.getEntity();
				// Success needs both a response body and status 200. Any other answer clears the
				// stored registration through unRegisterC2DM, so C2DM_REGISTERED stays false and
				// SplashScreen requests registration again after the next login.
				if (result != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					Log.d("C2DM", "Successfully completed C2DM registration on the remote server");
					((sicurApp)getApplication()).registerC2DM(registration);
	        		
				} else {
					Log.w("C2DM", "Failed to complete C2DM registration on the remote server"+":"+response);
					((sicurApp)this.getApplication()).unRegisterC2DM();
				}
			} else 
				Log.w("C2DM", "Failed to complete C2DM registration, userID is null");
	        
		} catch (ClientProtocolException e) {
			// Network failures are only printed; the registration flag is left as it was.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUnregistered(Context context) {
		Log.w("C2DMReceiver-onUnregistered", "got here!");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.w("C2DMReceiver-onError", errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.w("C2DMReceiver", intent.getStringExtra("message"));        
		String user_data = intent.getStringExtra("message");
		try {
			// The message has the form type-userID, for example "1-42": type 1 (MESSAGE) for user
			// "42". A missing extra, a text without a dash or a non-numeric type throws, and the
			// catch below drops the message without a notification.
			String campos [] = user_data.split("-");
			//type-userID
			String type = campos [0];
			String userID = campos [1]; //User ID for which notification is intended
			String activeUserId = ((sicurApp)getApplication()).activeUserId();
			if (!activeUserId.equals("0") && activeUserId.equals(userID)) {
				this.showNotification(Integer.valueOf(type),userID,context);
		    } 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Type codes carried as the first field of the message text.
	 */
	public static class Incoming{
		public final static int FRIENDSHIP = 0;
		public final static int MESSAGE = 1;
	}
	
	/**
	 * A type other than FRIENDSHIP or MESSAGE keeps the generic notification_pending text. Tapping
	 * the notification opens SplashScreen, which runs the login check again.
	 */
	private void showNotification (int type, String userID, Context ctx){
        	    		    	
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(ns);
				
		int icon = R.drawable.ic_icon;      
		CharSequence tickerText = "sicurApp";
		long when = System.currentTimeMillis();        
        	
		CharSequence contentTitle = "sicurApp";  
		CharSequence contentText = getString(R.string.notification_pending);      
        	
		switch (type) {
			case Incoming.FRIENDSHIP:
				contentText = ((sicurApp)getApplication()).getNotificationFriendship();
				break;
			case Incoming.MESSAGE:
				contentText = ((sicurApp)getApplication()).getNotificationMessage();
				break;
		}
        	
		Intent notificationIntent = new Intent(ctx, SplashScreen.class);
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
        	
		Notification notification = new Notification.Builder(ctx).setSmallIcon(icon).setTicker(tickerText)
				.setWhen(when).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent)
				.setAutoCancel(true) //can be cleared by the user
				.setDefaults(Notification.DEFAULT_ALL).build();
		notification.flags |= Notification.FLAG_SHOW_LIGHTS; //light will blink
        
		// A fixed id means each new notification replaces the one still shown instead of stacking.
		int SIMPLE_NOTFICATION_ID = 1;
		mNotificationManager.notify(SIMPLE_NOTFICATION_ID, notification);                                        
			
	}  

}
