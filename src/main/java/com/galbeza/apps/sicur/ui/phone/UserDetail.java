/*
 * Gives BaseSinglePaneActivity a new UserDetailFragment from onCreatePane; the fragment alone
 * decides what the profile screen shows.
 */
package com.galbeza.apps.sicur.ui.phone;

import android.support.v4.app.Fragment;

import com.galbeza.apps.sicur.ui.BaseSinglePaneActivity;
import com.galbeza.apps.sicur.ui.UserDetailFragment;

/**
 * Hosts UserDetailFragment: the profile of one person.
 */
public class UserDetail extends BaseSinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return new UserDetailFragment();
    }
}
