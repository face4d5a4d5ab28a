/*
 * A BaseSinglePaneActivity whose onCreatePane returns a newly built EventDetailsFragment;
 * everything the screen shows comes from that fragment.
 */
package com.galbeza.apps.sicur.ui.phone;

import android.support.v4.app.Fragment;

import com.galbeza.apps.sicur.ui.BaseSinglePaneActivity;
import com.galbeza.apps.sicur.ui.EventDetailsFragment;

/**
 * Hosts EventDetailsFragment: the detail of one event.
 */
public class EventDetail extends BaseSinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return new EventDetailsFragment();
    }
}
