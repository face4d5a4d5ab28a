/*
 * Loads the events tied to one user id on a worker thread via JSONParser.parseMyEventsList and
 * passes them to a MyEventsListResponder. myEventsListUpdating runs on the UI thread before the
 * load and myEventsListUpdated after it.
 */
package com.galbeza.apps.sicur.tasks;

import android.os.AsyncTask;

import com.galbeza.apps.sicur.data.Event;
import com.galbeza.apps.sicur.data.JSONParser;

import java.util.ArrayList;

public class ParseMyEventsListAsyncTask extends AsyncTask<String, Void, ArrayList<Event>>{
	
	JSONParser myJSONParser;
	
    private MyEventsListResponder responder;
	
	public interface MyEventsListResponder{
		public void myEventsListUpdating();
		public void myEventsListUpdated(ArrayList<Event> myevents);
	}
	
	public ParseMyEventsListAsyncTask(MyEventsListResponder responder) {
		super();
		this.responder = responder;
	}
	
	
	@Override
	protected ArrayList<Event> doInBackground(String... params) {
		       String userId= params[0];
		// The id string goes to the parser as given, with no parsing or range check here.
		return JSONParser.parseMyEventsList(userId);
	}
	
	@Override
	protected void onPostExecute(ArrayList<Event> myevents) {
		super.onPostExecute(myevents);
		responder.myEventsListUpdated(myevents);
		
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		responder.myEventsListUpdating();
	}
	
}
