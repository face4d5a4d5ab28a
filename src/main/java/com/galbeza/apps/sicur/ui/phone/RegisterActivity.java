/*
 * Unlike the single-pane screens, this activity gets no pane from onCreatePane; it inflates its
 * whole layout directly, and that layout declares the fragment doing the work.
 */
package com.galbeza.apps.sicur.ui.phone;

import android.os.Bundle;

import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.ui.BaseActivity;

/**
 * First screen of a user who is not logged in: log in, register or enter as a guest
 * (RegisterFragment, in res/layout/activity_register.xml).
 */
public class RegisterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
    }
}
