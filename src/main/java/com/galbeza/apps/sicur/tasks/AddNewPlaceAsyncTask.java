/*
 * Posts one Place to the server off the UI thread through RestJSONClient.createPlace and hands the
 * integer reply to a CreatePlaceResponder. AsyncTask runs onPreExecute (newPlaceAdding) on the UI
 * thread, then doInBackground on a worker thread, then onPostExecute (newPlaceAdded) on the UI
 * thread with that result.
 */
package com.galbeza.apps.sicur.tasks;

import android.os.AsyncTask;

import com.galbeza.apps.sicur.data.Place;
import com.galbeza.apps.sicur.data.RestJSONClient;

public class AddNewPlaceAsyncTask extends AsyncTask<Place, Void, Integer> {

    private CreatePlaceResponder responder;

    public interface CreatePlaceResponder{
        public void newPlaceAdding();
        public void newPlaceAdded(int result);
    }

    public AddNewPlaceAsyncTask(CreatePlaceResponder responder) {
        super();
        this.responder = responder;
    }

    @Override
    protected Integer doInBackground(Place... params) {
        Place newPlace = params[0];
        // Left at 0 if createPlace throws, so the responder sees 0 instead of an error.
        int result=0;
        try {

            result = RestJSONClient.createPlace(newPlace);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        responder.newPlaceAdded(result);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        responder.newPlaceAdding();
    }


}
