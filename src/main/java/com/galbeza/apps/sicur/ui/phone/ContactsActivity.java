/*
 * Plugs into BaseSinglePaneActivity as a one-pane screen, where onCreatePane hands back a newly
 * built ContactsFragment that runs the screen.
 */
package com.galbeza.apps.sicur.ui.phone;

import android.support.v4.app.Fragment;

import com.galbeza.apps.sicur.ui.BaseSinglePaneActivity;
import com.galbeza.apps.sicur.ui.ContactsFragment;

/**
 * Hosts ContactsFragment: the user's contacts.
 */
public class ContactsActivity extends BaseSinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return new ContactsFragment();
    }
}
