/*
 * Places the profile edit pane and owns its date picker. The chosen date lives in static fields
 * shared with the fragment, and every pick is pushed back to that fragment.
 */
package com.galbeza.apps.sicur.ui.phone;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;

import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.ui.BaseSinglePaneActivity;
import com.galbeza.apps.sicur.ui.ProfileEditFragment;

/**
 * Hosts ProfileEditFragment, and the birthday date dialog it opens with showDialog(0). The
 * fragment sets the dialog's date from the user's birthday; month is 1-based there.
 */
public class ProfileEditActivity extends BaseSinglePaneActivity {

    static final int DATE_DIALOG_ID = 0;
    /**
     * Static so the fragment can seed them before it opens the dialog; mMonth runs from 1 to 12.
     */
    public static int mYear = 1980;
    public static int mMonth = 1;
    public static int mDay = 1;

    @Override
    protected Fragment onCreatePane() {
        return new ProfileEditFragment();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != DATE_DIALOG_ID) {
            return super.onCreateDialog(id);
        }
        return new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mYear = year;
                // DatePicker months run 0 to 11, so March arrives as 2 and is stored as 3; the
                // fragment still gets the raw 0-based value.
                mMonth = monthOfYear + 1;
                mDay = dayOfMonth;
                ((ProfileEditFragment) getSupportFragmentManager().findFragmentById(R.id.root_container))
                        .updateDisplayDate(year, monthOfYear, dayOfMonth);
            }
        }, mYear, mMonth - 1, mDay);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The framework creates the dialog once per id and reuses it, so it is reset here from the
        // fields before each showing.
        if (id == DATE_DIALOG_ID) {
            ((DatePickerDialog) dialog).updateDate(mYear, mMonth - 1, mDay);
        }
    }
}
