/*
 * One-pane screen: onCreatePane hands BaseSinglePaneActivity a fresh ProfileLoginFragment, which
 * holds all the login logic.
 */
package com.galbeza.apps.sicur.ui.phone;

import android.support.v4.app.Fragment;

import com.galbeza.apps.sicur.ui.BaseSinglePaneActivity;
import com.galbeza.apps.sicur.ui.ProfileLoginFragment;

/**
 * Hosts ProfileLoginFragment: the login of a user.
 */
public class ProfileMainActivity extends BaseSinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return new ProfileLoginFragment();
    }
}
