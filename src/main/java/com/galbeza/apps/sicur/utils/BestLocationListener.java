/*
 * Registers itself with every enabled provider. Before registering each provider, it seeds itself
 * from that provider's cached fix. Every fix, cached or live, goes through the same comparison,
 * and only a winner is stored and passed to the observers as the notify argument. Callers register
 * for fast first updates, then unregister and register again with throttled updates; both
 * registrations share one listener, so a single unregister removes all of them.
 */
package com.galbeza.apps.sicur.utils;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Observable;

/**
 * Listens to every enabled location provider and keeps the best location heard so far. Each
 * better location is handed to the observers.
 */
public class BestLocationListener extends Observable implements LocationListener {

	/** A fix at least this accurate, in meters, is good enough to stop waiting for a better one. */
	public static final float ACCURATE_ENOUGH_METERS = 100;
	/** A fix this much newer than the kept one replaces it whatever its accuracy. */
	private static final long SIGNIFICANTLY_NEWER_MILLIS = 2 * 60 * 1000;
	/** Updates after the first fix: at most one a minute, and only after moving 50 meters. */
	private static final long UPDATE_MIN_TIME_MILLIS = 60 * 1000;
	private static final float UPDATE_MIN_DISTANCE_METERS = 50;

	private Location mLastLocation;

	/** Asks every enabled provider for updates as fast as they come, to get a first fix. */
	public void registerFirstUpdate(LocationManager locationManager) {
		register(locationManager, 0, 0);
	}

	public void register(LocationManager locationManager) {
		register(locationManager, UPDATE_MIN_TIME_MILLIS, UPDATE_MIN_DISTANCE_METERS);
	}

	private void register(LocationManager locationManager, long minTime, float minDistance) {
		for (String provider : locationManager.getProviders(true)) {
			// Seeding from the cached fix gives observers a location before any live update
			// arrives, and the comparison keeps only the best of the cached fixes.
			updateLocation(locationManager.getLastKnownLocation(provider));
			locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
		}
	}

	public void unregister(LocationManager locationManager) {
		locationManager.removeUpdates(this);
	}

	public synchronized Location getLastKnownLocation() {
		return mLastLocation;
	}

	public synchronized void clearLastKnownLocation() {
		mLastLocation = null;
	}

	public boolean isGPSEnabled(LocationManager locationManager) {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isAccurateEnough(Location location) {
		return location != null && location.hasAccuracy() && location.getAccuracy() <= ACCURATE_ENOUGH_METERS;
	}

	/** Keeps the location when it is better than the one kept, and tells the observers. */
	public void updateLocation(Location location) {
		synchronized (this) {
			if (!isBetter(location)) {
				return;
			}
			mLastLocation = location;
			// Observable's notifyObservers does nothing unless setChanged was called first.
			setChanged();
		}
		// Observers are called outside the lock, so they can call getLastKnownLocation without
		// blocking on this object.
		notifyObservers(location);
	}

	private boolean isBetter(Location location) {
		if (location == null) {
			return false;
		}
		if (mLastLocation == null) {
			return true;
		}
		// Example: the kept fix is at time 0 with 30 m accuracy. A fix at 3 minutes (age 180000 >
		// 120000) wins even at 500 m, and one at -3 minutes loses. Within two minutes either way,
		// accuracy decides.
		long age = location.getTime() - mLastLocation.getTime();
		if (age > SIGNIFICANTLY_NEWER_MILLIS) {
			return true;
		}
		if (age < -SIGNIFICANTLY_NEWER_MILLIS) {
			return false;
		}
		if (!location.hasAccuracy()) {
			// A fix with no accuracy wins only when the kept one has none either and the new one
			// is newer.
			return !mLastLocation.hasAccuracy() && age > 0;
		}
		// Example: the kept fix has 40 m accuracy. A new 60 m fix loses; a new 30 m fix wins even
		// if older; a 40 m fix wins only if it is newer, so ties go to the later fix.
		return !mLastLocation.hasAccuracy() || location.getAccuracy() < mLastLocation.getAccuracy()
				|| (age > 0 && location.getAccuracy() <= mLastLocation.getAccuracy());
	}

	@Override
	public void onLocationChanged(Location location) {
		updateLocation(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
