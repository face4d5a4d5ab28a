/*
 * Searches places by name around a position on a worker thread via JSONParser.parseSearchPlaces
 * and reports the matches to a SearchPlacesResponder. placesSearching is called on the UI thread
 * before the search and placesSearched after it.
 */
package com.galbeza.apps.sicur.tasks;

import android.os.AsyncTask;

import com.galbeza.apps.sicur.data.JSONParser;
import com.galbeza.apps.sicur.data.Place;

import java.util.ArrayList;

public class ParseSearchPlacesAsyncTask extends AsyncTask<String, Void, ArrayList<Place>>{
	
	JSONParser myJSONParser;
	
    private SearchPlacesResponder responder;
	
	public interface SearchPlacesResponder{
		public void placesSearching();
		public void placesSearched(ArrayList<Place> places);
	}
	
	public ParseSearchPlacesAsyncTask(SearchPlacesResponder responder) {
		super();
		this.responder = responder;
	}
	
	
	@Override
	protected ArrayList<Place> doInBackground(String... params) {
		       // Parameters are positional: name, latitude, longitude, all strings passed on
		       // unconverted. Fewer than three throws ArrayIndexOutOfBoundsException.
		       String name= params[0];
		        String latitude = params[1];
		        String longitude = params[2];
		return JSONParser.parseSearchPlaces(name, latitude, longitude);
	}
	
	@Override
	protected void onPostExecute(ArrayList<Place> places) {
		super.onPostExecute(places);
		responder.placesSearched(places);
		
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		responder.placesSearching();
	}
	
}
