/*
 * Removes a user from an event on a worker thread through RestJSONClient.userDelFromEvent and
 * reports the integer result to a UserFromEventResponder. Parameters are the event id, then the
 * user id as text.
 */
package com.galbeza.apps.sicur.tasks;

import android.os.AsyncTask;

import com.galbeza.apps.sicur.data.RestJSONClient;

public class DeleteUserFromEventAsyncTask extends AsyncTask<String, Void, Integer>{

	private UserFromEventResponder responder;

	public interface UserFromEventResponder{
		public void userToEventDeleting();
		public void userToEventDeleted(int result);
	}

	public DeleteUserFromEventAsyncTask(UserFromEventResponder responder) {
		super();
		this.responder = responder;
	}

	@Override
	protected Integer doInBackground(String... params) {

		String eventId= params[0];
		String userIdStr = params[1];
		int userId = Integer.valueOf(userIdStr);
		int result = 0;
		// Ids of 0 or below make no call and yield 0, while a thrown exception yields -1, so
		// callers can tell the two cases apart.
		if(userId > 0){
		try {
			
			result = RestJSONClient.userDelFromEvent(String.valueOf(userId), eventId);
			
		} catch (Exception e) {
			result = -1;
			e.printStackTrace();
		}
	   }	
		return result;
		
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		responder.userToEventDeleted(result);

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		responder.userToEventDeleting();
	}


}
