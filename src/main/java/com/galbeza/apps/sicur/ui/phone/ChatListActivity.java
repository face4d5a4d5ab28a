/*
 * Supplies the single pane for BaseSinglePaneActivity: onCreatePane returns a new ChatListFragment
 * each time, and that fragment does the work.
 */
package com.galbeza.apps.sicur.ui.phone;

import android.support.v4.app.Fragment;

import com.galbeza.apps.sicur.ui.BaseSinglePaneActivity;
import com.galbeza.apps.sicur.ui.ChatListFragment;

/**
 * Hosts ChatListFragment: the people the user has chatted with.
 */
public class ChatListActivity extends BaseSinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return new ChatListFragment();
    }
}
