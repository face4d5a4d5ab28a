/*
 * Gives BaseSinglePaneActivity its one pane: each call to onCreatePane builds a fresh
 * ChatFragment, which does all of this screen's work.
 */
package com.galbeza.apps.sicur.ui.phone;

import android.support.v4.app.Fragment;

import com.galbeza.apps.sicur.ui.BaseSinglePaneActivity;
import com.galbeza.apps.sicur.ui.ChatFragment;

/**
 * Hosts ChatFragment: the conversation with one person.
 */
public class ChatActivity extends BaseSinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return new ChatFragment();
    }
}
