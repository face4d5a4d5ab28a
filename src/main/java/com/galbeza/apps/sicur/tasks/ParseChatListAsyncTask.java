/*
 * Loads the chat list for one user id on a worker thread via JSONParser.parseChatList and passes
 * the resulting users to a ChatListResponder. chatListUpdating is called on the UI thread first
 * and chatListUpdated with the list afterwards.
 */
package com.galbeza.apps.sicur.tasks;

import android.os.AsyncTask;

import com.galbeza.apps.sicur.data.JSONParser;
import com.galbeza.apps.sicur.data.User;

import java.util.ArrayList;

public class ParseChatListAsyncTask extends AsyncTask<String, Void, ArrayList<User>>{
	
	JSONParser myJSONParser;
	
    private ChatListResponder responder;
	
	public interface ChatListResponder{
		public void chatListUpdating();
		public void chatListUpdated(ArrayList<User> users);
	}
	
	public ParseChatListAsyncTask(ChatListResponder responder) {
		super();
		this.responder = responder;
	}
	
	
	@Override
	protected ArrayList<User> doInBackground(String... params) {
		       // Only the first parameter is read. Extra parameters are ignored, and passing none
		       // throws ArrayIndexOutOfBoundsException.
		       String userid= params[0];
		return JSONParser.parseChatList(userid);
	}
	
	@Override
	protected void onPostExecute(ArrayList<User> users) {
		super.onPostExecute(users);
		responder.chatListUpdated(users);
		
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		responder.chatListUpdating();
	}
	
}
