/*
 * Sends a chat message from a user to a friend on a worker thread through
 * RestJSONClient.sendMessage and reports the integer reply to a SendChatMessageResponder.
 * messageSending is called before the send and messageSended after it, on the UI thread.
 */
package com.galbeza.apps.sicur.tasks;

import android.os.AsyncTask;

import com.galbeza.apps.sicur.data.RestJSONClient;

public class SendChatMessageAsyncTask extends AsyncTask<String, Void, Integer>{
	
    private SendChatMessageResponder responder;
	
	public interface SendChatMessageResponder{
		public void messageSending();
		public void messageSended(int result);
	}
	
	public SendChatMessageAsyncTask(SendChatMessageResponder responder) {
		super();
		this.responder = responder;
	}
	
	
	@Override
	protected Integer doInBackground(String... params) {
		       // Parameters are positional: sender id, friend id, message text. A send that throws
		       // leaves the result at 0.
		       String userId = params[0];
                String friendId = params[1];
                String text = params[2];
       
		       int result=0;
				try {
					
					result = RestJSONClient.sendMessage(userId, friendId, text);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
		
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		responder.messageSended(result);
		
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		responder.messageSending();
	}
	
}
