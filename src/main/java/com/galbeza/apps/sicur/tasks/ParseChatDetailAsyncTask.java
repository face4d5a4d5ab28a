/*
 * Fetches the messages between a user and a friend on a worker thread via
 * JSONParser.parseChatDetail and hands the list to a ChatDetailResponder on the UI thread.
 * Parameters are the user id, then the friend id, and chatDetailUpdating is called before the
 * fetch starts.
 */
package com.galbeza.apps.sicur.tasks;

import android.os.AsyncTask;

import com.galbeza.apps.sicur.data.ChatMessage;
import com.galbeza.apps.sicur.data.JSONParser;

import java.util.ArrayList;

public class ParseChatDetailAsyncTask extends AsyncTask<String, Void, ArrayList<ChatMessage>>{
	
	JSONParser myJSONParser;
	
    private ChatDetailResponder responder;
	
	public interface ChatDetailResponder{
		public void chatDetailUpdating();
		public void chatDetailUpdated(ArrayList<ChatMessage> chats);
	}
	
	public ParseChatDetailAsyncTask(ChatDetailResponder responder) {
		super();
		this.responder = responder;
	}
	
	
	@Override
	protected ArrayList<ChatMessage> doInBackground(String... params) {
		       String userId= params[0];
		       String friendId = params[1];
		// Whatever parseChatDetail returns is passed unchanged to chatDetailUpdated, since nothing
		// here catches or checks it.
		return JSONParser.parseChatDetail(userId, friendId);
	}
	
	@Override
	protected void onPostExecute(ArrayList<ChatMessage> chats) {
		super.onPostExecute(chats);
		responder.chatDetailUpdated(chats);
		
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		responder.chatDetailUpdating();
	}
	
}
