/*
 * Runs the home screen and restarts the application's location updates once a first usable fix
 * arrives. onCreate registers FirstLocationObserver with the application object. On the first
 * update accurate enough for BestLocationListener, or on any update while GPS is off, the observer
 * sets mRequestedFirstSearch, removes and re-requests updates, and unregisters itself. The two
 * flags tie the lifecycle to that observer. onPause removes updates when the activity is finishing
 * and sets mNeedRestart, and onResume requests updates again when either flag is set. onResume
 * also refreshes the notifications bar if it is visible.
 */
package com.galbeza.apps.sicur.ui;

import android.location.Location;
import android.os.Bundle;

import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.sicurApp;
import com.galbeza.apps.sicur.utils.BestLocationListener;

import java.util.Observable;
import java.util.Observer;

/**
 * Fragment-based home screen.
 */
public class HomeActivity extends BaseActivity {
    /**
     * Set by the observer once the first fix is handled. From then on every onResume requests
     * location updates again.
     */
    private boolean mRequestedFirstSearch = false;
    /**
     * Set only in onPause after removing updates, and cleared by the next onResume, which requests
     * them again.
     */
    private boolean mNeedRestart = false;
    private FirstLocationObserver mFirstLocationObserver = new FirstLocationObserver();
    NotificationsFragment notificationsFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        getActivityHelper().setupActionBar(null, 0);

        // The fragment is declared in the layout, so it can be found only after setContentView.
        // onResume calls updateStatus on it.
        notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_notifications_bar);

        ((sicurApp) getApplication()).addNewObserver(mFirstLocationObserver);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        getActivityHelper().setupHomeActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();


        if (notificationsFragment.isVisible()) {
            notificationsFragment.updateStatus();
        }

        if (mNeedRestart) {
            mNeedRestart = false;
            ((sicurApp) getApplication()).requestLocationUpdates();
        }

        if (mRequestedFirstSearch) {
            // restart location listeners once the first fix has been handled
            ((sicurApp) getApplication()).requestLocationUpdates();
        }

    }

    @Override
    protected void onPause() {
        // Clean-up if we are exiting
        if (isFinishing()) {
            // Stop receiving location updates when the activity is finishing
            mNeedRestart = true;
            ((sicurApp) getApplication()).removeLocationUpdates();
        }
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        ((sicurApp) getApplication()).deleteObserver(mFirstLocationObserver);
        super.onDestroy();
    }


    private class FirstLocationObserver implements Observer {

        @Override
        public void update(Observable observable, Object data) {
            // The observable must publish Location objects and be a BestLocationListener, since
            // both are cast without checks.
            Location location = (Location) data;
            if (((sicurApp) getApplication()).isGPSEnabled()) {
                // The flag keeps a later update from repeating the restart. An inaccurate fix with
                // GPS on does nothing, and the observer stays registered.
                if (!mRequestedFirstSearch && ((BestLocationListener) observable).isAccurateEnough(location)) {
                    mRequestedFirstSearch = true;
                    // Accurate fix obtained: restart location listeners and stop observing
                    ((sicurApp) getApplication()).removeLocationUpdates();
                    ((sicurApp) getApplication()).requestLocationUpdates();

                    ((sicurApp) getApplication()).deleteObserver(this);
                }
            } else {
                // GPS is disabled: restart location listeners without waiting for an accurate fix
                mRequestedFirstSearch = true;
                ((sicurApp) getApplication()).removeLocationUpdates();
                ((sicurApp) getApplication()).requestLocationUpdates();

                ((sicurApp) getApplication()).deleteObserver(this);
            }


        }
    }
}
