/*
 * One-pane screen whose content is a fresh EventsFragment, returned from onCreatePane for
 * BaseSinglePaneActivity to place; the fragment does the work.
 */
package com.galbeza.apps.sicur.ui.phone;

import android.support.v4.app.Fragment;

import com.galbeza.apps.sicur.ui.BaseSinglePaneActivity;
import com.galbeza.apps.sicur.ui.EventsFragment;

/**
 * Hosts EventsFragment: the events near the last known location.
 */
public class EventsActivity extends BaseSinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return new EventsFragment();
    }
}
