/*
 * A BaseSinglePaneActivity whose single pane is a new ProfileCreateFragment, built in
 * onCreatePane; the account-creation steps all live in that fragment.
 */
package com.galbeza.apps.sicur.ui.phone;

import android.support.v4.app.Fragment;

import com.galbeza.apps.sicur.ui.BaseSinglePaneActivity;
import com.galbeza.apps.sicur.ui.ProfileCreateFragment;

/**
 * Hosts ProfileCreateFragment: the creation of an account.
 */
public class ProfileCreateActivity extends BaseSinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return new ProfileCreateFragment();
    }
}
