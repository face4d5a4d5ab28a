/*
 * Fills the single pane of BaseSinglePaneActivity with a new EventAttendeesFragment, built in
 * onCreatePane; the fragment does all the listing work.
 */
package com.galbeza.apps.sicur.ui.phone;

import android.support.v4.app.Fragment;

import com.galbeza.apps.sicur.ui.BaseSinglePaneActivity;
import com.galbeza.apps.sicur.ui.EventAttendeesFragment;

/**
 * Hosts EventAttendeesFragment: the people in one event.
 */
public class EventAttendees extends BaseSinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return new EventAttendeesFragment();
    }
}
