/*
 * Loads one user's details by id on a worker thread via JSONParser.parseUserDetail and passes the
 * resulting User to a UserDetailResponder. userDetailUpdating is called before the load and
 * userDetailUpdated after it, on the UI thread.
 */
package com.galbeza.apps.sicur.tasks;

import android.os.AsyncTask;

import com.galbeza.apps.sicur.data.JSONParser;
import com.galbeza.apps.sicur.data.User;

public class ParseUserDetailAsyncTask extends AsyncTask<String, Void, User>{
	
	JSONParser myJSONParser;
	
    private UserDetailResponder responder;
	
	public interface UserDetailResponder{
		public void userDetailUpdating();
		public void userDetailUpdated(User user);
	}
	
	public ParseUserDetailAsyncTask(UserDetailResponder responder) {
		super();
		this.responder = responder;
	}
	
	
	@Override
	protected User doInBackground(String... params) {
		       String userId = params[0];
		       return JSONParser.parseUserDetail(userId);
		
	}
	
	@Override
	protected void onPostExecute(User myUser) {
		super.onPostExecute(myUser);
		responder.userDetailUpdated(myUser);
		
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		responder.userDetailUpdating();
	}
	
}
