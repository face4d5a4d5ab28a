/*
 * Removes a friend from a user's contacts on a worker thread by calling
 * RestJSONClient.updateFriend with "0" as the last argument, then reports the result to a
 * UserFromContactsResponder. Parameters are the friend id, then the user id as text.
 */
package com.galbeza.apps.sicur.tasks;

import android.os.AsyncTask;

import com.galbeza.apps.sicur.data.RestJSONClient;

public class DeleteUserFromContactsAsyncTask extends AsyncTask<String, Void, Integer>{

	private UserFromContactsResponder responder;

	public interface UserFromContactsResponder{
		public void userFromContactDeleting();
		public void userFromContactDeleted(int result);
	}

	public DeleteUserFromContactsAsyncTask(UserFromContactsResponder responder) {
		super();
		this.responder = responder;
	}

	@Override
	protected Integer doInBackground(String... params) {

		String friendId= params[0];
		String userIdStr = params[1];
		int userId = Integer.valueOf(userIdStr);
		int result = 0;
		// A user id of 0 or below skips the request and returns 0, and an exception returns -1.
		// For example, "0" yields 0 without contacting the server.
		if(userId > 0){
		try {
			
			result = RestJSONClient.updateFriend(userId, friendId, String.valueOf(0));
			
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
		responder.userFromContactDeleted(result);

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		responder.userFromContactDeleting();
	}


}
