/*
 * Loads the users of one event on a worker thread via JSONParser.parseEventUsersList and hands
 * them to an EventUserListResponder. eventUserListUpdating is called before the load and
 * eventUserListUpdated after it, both on the UI thread.
 */
package com.galbeza.apps.sicur.tasks;

import android.os.AsyncTask;

import com.galbeza.apps.sicur.data.EventUser;
import com.galbeza.apps.sicur.data.JSONParser;

import java.util.ArrayList;

public class ParseEventUsersAsyncTask extends
		AsyncTask<String, Void, ArrayList<EventUser>> {
	
	JSONParser myJSONParser;

	private EventUserListResponder responder;

	public interface EventUserListResponder {
		public void eventUserListUpdating();

		public void eventUserListUpdated(ArrayList<EventUser> eventUsers);
	}

	public ParseEventUsersAsyncTask(EventUserListResponder responder) {
		super();
		this.responder = responder;
	}

	@Override
	protected ArrayList<EventUser> doInBackground(String... params) {
		String eventId = params[0];
		String userIdStr = params[1];
		// The task takes the event id first and the user id second, but the parser receives them
		// in the opposite order: user id, then event id.
		return JSONParser.parseEventUsersList(userIdStr, eventId);
				
	}

	@Override
	protected void onPostExecute(ArrayList<EventUser> eventUsers) {
		super.onPostExecute(eventUsers);
		responder.eventUserListUpdated(eventUsers);

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		responder.eventUserListUpdating();
	}

}
