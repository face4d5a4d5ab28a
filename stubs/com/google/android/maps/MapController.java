/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves. Only the
 * members the app calls; it draws no map. It moves the map view's centre and zoom level.
 */
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    public int setZoom(int zoomLevel) {
        mapView.zoomLevel = Math.max(1, Math.min(21, zoomLevel));
        mapView.invalidate();
        return mapView.zoomLevel;
    }
}
