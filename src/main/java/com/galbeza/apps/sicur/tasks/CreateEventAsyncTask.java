/*
 * Sends one Event to the server via RestJSONClient.addEvent on a worker thread and passes the
 * integer reply to a CreateEventResponder. eventCreating fires on the UI thread before the request
 * and eventCreated after it, in that fixed order.
 */
package com.galbeza.apps.sicur.tasks;

import android.os.AsyncTask;

import com.galbeza.apps.sicur.data.Event;
import com.galbeza.apps.sicur.data.RestJSONClient;

public class CreateEventAsyncTask extends AsyncTask<Event, Void, Integer> {

    private CreateEventResponder responder;

    public interface CreateEventResponder{
        public void eventCreating();
        public void eventCreated(int result);
    }

    public CreateEventAsyncTask(CreateEventResponder responder) {
        super();
        this.responder = responder;
    }

    @Override
    protected Integer doInBackground(Event... params) {
        Event newEvent = params[0];
        // Remains 0 when addEvent throws, so a failure reaches eventCreated as 0.
        int result=0;
        try {

            result = RestJSONClient.addEvent(newEvent);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        responder.eventCreated(result);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        responder.eventCreating();
    }


}
