/*
 * Loads places around a Location on a worker thread and passes them to a PlacesListResponder on
 * the UI thread. The work is two steps on JSONParser: parsePlaceList is called with the
 * coordinates as strings, then getPlacesList reads the list that call produced.
 */
package com.galbeza.apps.sicur.tasks;

import android.location.Location;
import android.os.AsyncTask;

import com.galbeza.apps.sicur.data.JSONParser;
import com.galbeza.apps.sicur.data.Place;

import java.util.ArrayList;

public class ParsePlacesListAsyncTask extends AsyncTask<Location, Void, ArrayList<Place>>{
	
	JSONParser myJSONParser;
	
	/**
	 * Holds the list read in doInBackground, which is also the value handed to onPostExecute.
	 */
	ArrayList<Place> _places;
	
    private PlacesListResponder responder;
	
	public interface PlacesListResponder{
		public void placeListUpdating();
		public void placeListUpdated(ArrayList<Place> places);
	}
	
	public ParsePlacesListAsyncTask(PlacesListResponder responder) {
		super();
		this.responder = responder;
	}
	
	
	@Override
	protected ArrayList<Place> doInBackground(Location... params) {
		       Location location = params[0];
		       // A null Location skips both parser calls and sends null to placeListUpdated.
		       if(location!=null){
		   JSONParser.parsePlaceList(String.valueOf(location.getLatitude()),
		    			String.valueOf(location.getLongitude()));
		    _places =JSONParser.getPlacesList();
		       
		       return _places;
		       
		       }
		       return null;
		
	}
	
	@Override
	protected void onPostExecute(ArrayList<Place> places ) {
		super.onPostExecute(places);
		responder.placeListUpdated(places);
		
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		responder.placeListUpdating();
	}
	
}
