/*
 * Loads the contacts of one user on a worker thread through JSONParser.parseContactsList and
 * delivers them to a ContactsListResponder on the UI thread. contactListUpdating is called before
 * the load and contactListUpdated after it.
 */
package com.galbeza.apps.sicur.tasks;

import android.os.AsyncTask;

import com.galbeza.apps.sicur.data.Contact;
import com.galbeza.apps.sicur.data.JSONParser;

import java.util.ArrayList;

public class ParseContactsListAsyncTask extends AsyncTask<String, Void, ArrayList<Contact>>{
	
	JSONParser myJSONParser;
	
    private ContactsListResponder responder;
	
	public interface ContactsListResponder{
		public void contactListUpdating();
		public void contactListUpdated(ArrayList<Contact> contacts);
	}
	
	public ParseContactsListAsyncTask(ContactsListResponder responder) {
		super();
		this.responder = responder;
	}
	
	
	@Override
	protected ArrayList<Contact> doInBackground(String... params) {
		       String userid= params[0];
		// The parser's result reaches contactListUpdated as is, since nothing here checks or wraps
		// it.
		return JSONParser.parseContactsList(userid);
	}
	
	@Override
	protected void onPostExecute(ArrayList<Contact> contacts) {
		super.onPostExecute(contacts);
		responder.contactListUpdated(contacts);
		
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		responder.contactListUpdating();
	}
	
}
