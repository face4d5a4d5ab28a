/*
 * Common parent of the app's fragment activities. It owns one ActivityHelper, closes the activity
 * when the home/up item is chosen, and offers static helpers that copy extras between an Intent
 * and a fragment argument Bundle in both directions.
 */
package com.galbeza.apps.sicur.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.galbeza.apps.sicur.utils.ActivityHelper;

/**
 * Base of the app's activities: the action bar helper, and the hand-over of intent extras to
 * fragment arguments and back.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Created together with the activity and kept for its lifetime; subclasses reach it through
     * getActivityHelper.
     */
    private final ActivityHelper mActivityHelper = new ActivityHelper(this);

    public ActivityHelper getActivityHelper() {
        return mActivityHelper;
    }

    /** The up button of a sub activity closes it, back to the screen below. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static Bundle intentToFragmentArguments(Intent intent) {
        Bundle arguments = new Bundle();
        // An intent without extras gives an empty Bundle rather than null, so a fragment can
        // always read its arguments.
        if (intent.getExtras() != null) {
            arguments.putAll(intent.getExtras());
        }
        return arguments;
    }

    public static Intent fragmentArgumentsToIntent(Bundle arguments) {
        Intent intent = new Intent();
        // Null arguments give an Intent with no extras.
        if (arguments != null) {
            intent.putExtras(arguments);
        }
        return intent;
    }
}
