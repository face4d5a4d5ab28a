/*
 * Shows a Google map with event markers, either every near event that EventsFragment stored in
 * UIUtils or a single event passed in the launch extras, then centers on a position at a fixed
 * zoom. onCreate reads the extras, builds the map view through initMap and only then adds markers,
 * because both show methods use mMapView and mMapController.
 */
package com.galbeza.apps.sicur.ui;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.data.Event;
import com.galbeza.apps.sicur.ui.maps.MapLocation;
import com.galbeza.apps.sicur.ui.maps.MapLocationViewer;
import com.galbeza.apps.sicur.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class EventsMap extends MapActivity {
	/**
	 * Zoom level set after centering, in both modes.
	 */
	private static final int DEFAULT_ZOOM_VALUE = 14;

	MapLocationViewer mMapView;

	MapController mMapController;

	List<Overlay> listOfOverlays;


	@Override
	protected boolean isRouteDisplayed() {

		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.fragment_map);
		
        Bundle extras = getIntent().getExtras();
		Double userLatitude = extras.getDouble("latitude");
		Double userLongitude = extras.getDouble("longitude");
		Boolean allEvents = extras.getBoolean(UIUtils.SHOW_ALL_EVENTS);
		
        // GeoPoint takes microdegrees, so degrees are multiplied by 1E6 and truncated toward zero;
        // for example 40.4168 becomes 40416800.
        GeoPoint userPosition = new GeoPoint((int)(userLatitude * 1E6), (int)(userLongitude*1E6));
		
        initMap();

		if (allEvents)
		{
			showAllEvents(userPosition);
		}
		else
		{
			// These read the same "latitude" and "longitude" extras as the user position, so the
			// marker and the map center are the same point.
			Double eventLatitude = extras.getDouble("latitude");
			Double eventLongitude = extras.getDouble("longitude");
			String eventName = extras.getString("eventName");
			
			
			
			showEvent(eventName, eventLatitude, eventLongitude, userPosition);
		}
	}

	private void initMap() {
		
		LinearLayout mapLayoutContainer = (LinearLayout) findViewById(R.id.mapview_container);

		// The map view is built in code and added to the container, so the layout itself holds no
		// map.
		mMapView = new MapLocationViewer(this,0, UIUtils.KEY_GOOGLE_MAPS);
		mMapView.setBuiltInZoomControls(true);

		mapLayoutContainer.addView(mMapView);

		mMapController = mMapView.getController();
	}

	private void showAllEvents(GeoPoint userPosition) {

		int type = 1;

		ArrayList<Event> eventPosition = UIUtils.getNearEventsPosition();

		// With no stored list, or an empty one, no markers are added and the center and zoom are
		// left unchanged.
		if ((eventPosition != null) && (eventPosition.size()>0))
		{

			for(Event e : eventPosition) { 
				GeoPoint posicionEvento = new GeoPoint((int)(e.getPlace().getLatitude() * 1E6), (int)(e.getPlace().getLongitude() * 1E6));

				mMapView.getManager().addMapLocation(new MapLocation(mMapView, e.getName() + " - "+ e.getPlace().getName(), posicionEvento, type));


			}
			// Anyway, we animate the change of center.
			mMapController.animateTo(userPosition);
			mMapController.setZoom(DEFAULT_ZOOM_VALUE);
		}
	}
	
	private void showEvent(String eventName, double eventLatitude,
			double eventLongitude, GeoPoint userPosition) {

		int type = 1;
		
		GeoPoint posicionEvento = new GeoPoint((int)(eventLatitude * 1E6), (int)(eventLongitude * 1E6));

		mMapView.getManager().addMapLocation(new MapLocation(mMapView, eventName, posicionEvento, type));
				// Anyway, we animate the change of center.
			mMapController.animateTo(userPosition);
			mMapController.setZoom(DEFAULT_ZOOM_VALUE);
		
	}

}
