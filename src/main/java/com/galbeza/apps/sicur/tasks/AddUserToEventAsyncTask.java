/*
 * Adds a user to an event on a worker thread and reports the event id to a UserToEventResponder.
 * Parameters are positional: event id, username, password and user id as text. A positive id is
 * sent directly, while id 0 first logs in to obtain one.
 */
package com.galbeza.apps.sicur.tasks;

import android.os.AsyncTask;

import com.galbeza.apps.sicur.data.RestJSONClient;
import com.galbeza.apps.sicur.utils.UIUtils;

import java.util.Locale;

public class AddUserToEventAsyncTask extends AsyncTask<String, Void, Integer>{

	private UserToEventResponder responder;

	public interface UserToEventResponder{
		public void userToEventAdding();
		public void userToEventAdded(int eventId);
	}

	public AddUserToEventAsyncTask(UserToEventResponder responder) {
		super();
		this.responder = responder;
	}

	@Override
	protected Integer doInBackground(String... params) {

	String eventId= params[0];
	String username = params[1];
    String password = params[2];
	String userIdStr = params[3];
	// Parsing runs outside the try blocks, so a non-numeric id such as "abc" ends the task with
	// NumberFormatException. Negative ids make no call at all.
	int userId = Integer.valueOf(userIdStr);
	if(userId > 0){
		try {
			RestJSONClient.userAddToEvent(String.valueOf(userId), eventId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	else if(userId==0){
		if(!username.equals(UIUtils.KEY_USERNAME) && !password.equals(UIUtils.KEY_PASSWORD)){
			try {
				// The stored login gives the user's id.
				userId = RestJSONClient.userLogin(username, password, Locale.getDefault().getLanguage());
				RestJSONClient.userAddToEvent(String.valueOf(userId), eventId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	
	// The parsed event id is returned, not a server result, so "42" yields 42 whether or not the
	// add worked.
	return Integer.valueOf(eventId);
		
	}

	@Override
	protected void onPostExecute(Integer eventId) {
		super.onPostExecute(eventId);
		responder.userToEventAdded(eventId);

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		responder.userToEventAdding();
	}


}
