/*
 * A one-pane screen on top of BaseSinglePaneActivity: onCreatePane supplies a fresh
 * CreatePlaceFragment, which holds all the place-creation logic.
 */
package com.galbeza.apps.sicur.ui.phone;

import android.support.v4.app.Fragment;

import com.galbeza.apps.sicur.ui.BaseSinglePaneActivity;
import com.galbeza.apps.sicur.ui.CreatePlaceFragment;

/**
 * Hosts CreatePlaceFragment: a new place for the new event.
 */
public class CreatePlace extends BaseSinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return new CreatePlaceFragment();
    }
}
