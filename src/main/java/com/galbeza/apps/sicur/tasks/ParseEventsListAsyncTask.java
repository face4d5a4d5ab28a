/*
 * Loads events near a device Location on a worker thread through JSONParser.parseEventList,
 * passing its latitude and longitude as doubles. The list is reported to an EventListResponder on
 * the UI thread after an eventListUpdating call.
 */
package com.galbeza.apps.sicur.tasks;

import android.location.Location;
import android.os.AsyncTask;

import com.galbeza.apps.sicur.data.Event;
import com.galbeza.apps.sicur.data.JSONParser;

import java.util.ArrayList;

public class ParseEventsListAsyncTask extends AsyncTask<Location, Void, ArrayList<Event>>{
	
	JSONParser myJSONParser;
	
    private EventListResponder responder;
	
	public interface EventListResponder{
		public void eventListUpdating();
		public void eventListUpdated(ArrayList<Event> events);
	}
	
	public ParseEventsListAsyncTask(EventListResponder responder) {
		super();
		this.responder = responder;
	}
	
	
	@Override
	protected ArrayList<Event> doInBackground(Location... params) {
		Location location = params[0];
		// The Location is not checked, so a null one throws here when its latitude is read.
		return JSONParser.parseEventList(location.getLatitude(), location.getLongitude());
	}
	
	@Override
	protected void onPostExecute(ArrayList<Event> events) {
		super.onPostExecute(events);
		responder.eventListUpdated(events);
		
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		responder.eventListUpdating();
	}
	
}
