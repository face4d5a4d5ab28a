/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves. Only the
 * members the app calls; it draws no map, only a plain background.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

public class MapView extends ViewGroup {
    GeoPoint center = new GeoPoint(0, 0);
    int zoomLevel = 1;
    private final MapController controller = new MapController(this);

    public MapView(Context context, String apiKey) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
    }

    public MapController getController() {
        return controller;
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
