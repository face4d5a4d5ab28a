/*
 * Gives BaseSinglePaneActivity its only pane: a new EventMoreOptionsFragment built by
 * onCreatePane, which alone decides what the screen shows and does.
 */
package com.galbeza.apps.sicur.ui.phone;

import android.support.v4.app.Fragment;

import com.galbeza.apps.sicur.ui.BaseSinglePaneActivity;
import com.galbeza.apps.sicur.ui.EventMoreOptionsFragment;

/**
 * Hosts EventMoreOptionsFragment: the description and links of one event.
 */
public class EventMoreOptions extends BaseSinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return new EventMoreOptionsFragment();
    }
}
