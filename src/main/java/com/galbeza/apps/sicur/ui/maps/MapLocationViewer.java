/*
 * Holds a map view together with a list of markers. Adding a marker through the inner manager also
 * asks the enclosing MapView to redraw, so the new marker gets a chance to appear.
 */
package com.galbeza.apps.sicur.ui.maps;

import android.content.Context;

import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

/**
 * A map view with a manager of named markers.
 */
public class MapLocationViewer extends MapView {

	private final MapLocationManager manager = new MapLocationManager();

	public MapLocationViewer(Context context, int type, String apiKey) {
		super(context, apiKey);
	}

	public MapLocationManager getManager() {
		return manager;
	}

	/** Keeps the markers shown on the map. */
	public class MapLocationManager {
		private final List<MapLocation> mapLocations = new ArrayList<MapLocation>();

		public void addMapLocation(MapLocation location) {
			mapLocations.add(location);
			// invalidate() here belongs to the enclosing MapView instance, so every add schedules
			// a redraw of that map.
			invalidate();
		}

		public List<MapLocation> getMapLocations() {
			return mapLocations;
		}
	}
}
