/*
 * Supplies BaseSinglePaneActivity with a new MyEventsFragment from onCreatePane; the activity adds
 * nothing else, so all behaviour lives in the fragment.
 */
package com.galbeza.apps.sicur.ui.phone;

import android.support.v4.app.Fragment;

import com.galbeza.apps.sicur.ui.BaseSinglePaneActivity;
import com.galbeza.apps.sicur.ui.MyEventsFragment;

/**
 * Hosts MyEventsFragment: the events the user is in.
 */
public class MyEventsActivity extends BaseSinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return new MyEventsFragment();
    }
}
