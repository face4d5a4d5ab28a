/*
 * Loads the notifications of one user on a worker thread via JSONParser.parseNotificationsList and
 * passes them to a NotificationsListResponder. notificationsListUpdating is called first and
 * notificationsListUpdated with the list afterwards, both on the UI thread.
 */
package com.galbeza.apps.sicur.tasks;

import android.os.AsyncTask;

import com.galbeza.apps.sicur.data.JSONParser;
import com.galbeza.apps.sicur.data.Notification;

import java.util.ArrayList;

public class ParseNotificationsListAsyncTask extends AsyncTask<Integer, Void, ArrayList<Notification>>{
	
	JSONParser myJSONParser;
	
    private NotificationsListResponder responder;
	
	public interface NotificationsListResponder{
		public void notificationsListUpdating();
		public void notificationsListUpdated(ArrayList<Notification> notifications);
	}
	
	public ParseNotificationsListAsyncTask(NotificationsListResponder responder) {
		super();
		this.responder = responder;
	}
	
	
	@Override
	protected ArrayList<Notification> doInBackground(Integer... params) {
		       Integer userid= params[0];
		       // An id of 0 short-circuits to an empty list without calling the parser, so the
		       // responder gets an empty list. The Integer is unboxed for this comparison, so a
		       // null id throws here.
		       if(userid==0){
		    	   return new ArrayList<Notification>();
		       }
		// Any other id, such as 7, reaches the parser as the string "7".
		return JSONParser.parseNotificationsList(String.valueOf(userid));
	}
	
	@Override
	protected void onPostExecute(ArrayList<Notification> notifications) {
		super.onPostExecute(notifications);
		responder.notificationsListUpdated(notifications);
		
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		responder.notificationsListUpdating();
	}
	
}
