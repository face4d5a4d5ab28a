/*
 * Template for one-fragment screens. A subclass only supplies the fragment through onCreatePane,
 * and onCreate places it in the root container of an empty layout, passing the intent's extras as
 * its arguments.
 */
package com.galbeza.apps.sicur.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.galbeza.apps.sicur.R;

/**
 * An activity that shows one fragment, made by onCreatePane, with the intent's extras as its
 * arguments.
 */
public abstract class BaseSinglePaneActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singlepane_empty);

        // On recreation the fragment manager restores the fragment itself; adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = onCreatePane();
            // The arguments are set before the transaction, so the fragment already has its extras
            // when it is created.
            fragment.setArguments(intentToFragmentArguments(getIntent()));
            getSupportFragmentManager().beginTransaction().add(R.id.root_container, fragment).commit();
        }
    }

    protected abstract Fragment onCreatePane();
}
