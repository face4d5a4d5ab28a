/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves. Only the
 * members the app calls; it draws no map.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
