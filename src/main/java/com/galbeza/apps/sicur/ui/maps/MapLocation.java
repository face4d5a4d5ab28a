/*
 * Immutable value for one map marker: a name, a GeoPoint position and a type number, all fixed at
 * construction and only read afterwards.
 */
package com.galbeza.apps.sicur.ui.maps;

import com.google.android.maps.GeoPoint;

/**
 * A named marker on a MapLocationViewer.
 */
public class MapLocation {

	private final String name;
	private final GeoPoint point;
	private final int type;

	public MapLocation(MapLocationViewer mapView, String name, GeoPoint point, int type) {
		this.name = name;
		this.point = point;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public int getType() {
		return type;
	}
}
