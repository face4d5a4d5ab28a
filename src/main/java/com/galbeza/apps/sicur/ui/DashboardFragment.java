/*
 * Home screen with five buttons, each of which opens another screen depending on stored state. The
 * preferences loaded in onCreate are read inside each click handler, so every tap sees the current
 * stored values. The profile button and onActivityResult pass the user back and forth between
 * RegisterActivity (request 0) and ProfileEditActivity (request 1), depending on the result codes.
 * The my-events, chats and contacts buttons need the "online" flag; without it they show a dialog
 * that offers RegisterActivity instead.
 */
package com.galbeza.apps.sicur.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galbeza.apps.sicur.EventyConstants;
import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.sicurApp;
import com.galbeza.apps.sicur.ui.phone.ChatListActivity;
import com.galbeza.apps.sicur.ui.phone.ContactsActivity;
import com.galbeza.apps.sicur.ui.phone.EventsActivity;
import com.galbeza.apps.sicur.ui.phone.MyEventsActivity;
import com.galbeza.apps.sicur.ui.phone.ProfileEditActivity;
import com.galbeza.apps.sicur.ui.phone.ProfileMainActivity;
import com.galbeza.apps.sicur.ui.phone.RegisterActivity;
import com.galbeza.apps.sicur.utils.UIUtils;

public class DashboardFragment extends Fragment {

    /**
     * Opened once in onCreate and read lazily by the click handlers, not cached as values, so
     * later preference changes are seen at click time.
     */
    protected SharedPreferences prefs;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs in onCreate, before onCreateView attaches the listeners that read prefs, so
        // prefs is set before any click can happen.
        this.prefs = this.getActivity().getSharedPreferences(EventyConstants.SHARED_PREFERENCE_FILE,
                Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dashboard, container);

        View homeBtnEvents = root.findViewById(R.id.home_btn_events);
        homeBtnEvents.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Events open only once the application holds a last known location; otherwise the
                // still_no_location message is shown in an info dialog.
                if (((sicurApp) getActivity().getApplication()).getLastKnownLocation() != null) {
                    if (UIUtils.isHoneycombTablet()) {
                        startActivity(new Intent(getActivity(), EventsActivity.class));
                    } else {
                        startActivity(new Intent(getActivity(), EventsActivity.class));
                    }
                } else {
                    UIUtils.showInfoDialog(getString(R.string.still_no_location), getActivity());
                }

            }
        });


        View homeBtnProfile = root.findViewById(R.id.home_btn_profile);
        homeBtnProfile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // user in "tablet landscape" layout, so just launch profile
                if (UIUtils.isHoneycombTablet()) {
                    startActivity(new Intent(getActivity(), ProfileMainActivity.class));
                } else {
                    // The user id is stored as a string and defaults to "0" when absent; a stored
                    // value that is not an integer makes Integer.valueOf throw
                    // NumberFormatException.
                    int userId = Integer.valueOf(prefs.getString("userId", "0"));
                    // Ids -1 and 0 both mean no registered user and open RegisterActivity with
                    // request 0; any other id, e.g. "42", opens ProfileEditActivity with request
                    // 1, and both codes are handled in onActivityResult.
                    switch (userId) {
                        case -1:
                            startActivityForResult(new Intent(getActivity(), RegisterActivity.class), 0);
                            break;
                        case 0:
                            startActivityForResult(new Intent(getActivity(), RegisterActivity.class), 0);
                            break;
                        default:
                            startActivityForResult(new Intent(getActivity(), ProfileEditActivity.class), 1);
                            break;
                    }
                }

            }
        });

        View homeBtnMyEvents = root.findViewById(R.id.home_btn_my_events);
        homeBtnMyEvents.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag defaults to false, so with nothing stored the not-logged dialog appears
                // instead of the screen.
                if (!prefs.getBoolean("online", false)) {
                    showUserNotLogged(getActivity());
                } else {
                    if (UIUtils.isHoneycombTablet()) {
                        startActivity(new Intent(getActivity(), MyEventsActivity.class));
                    } else {
                        startActivity(new Intent(getActivity(), MyEventsActivity.class));
                    }
                }

            }
        });

        View homeBtnChats = root.findViewById(R.id.home_btn_chats);
        homeBtnChats.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!prefs.getBoolean("online", false)) {
                    showUserNotLogged(getActivity());
                } else {
                    if (UIUtils.isHoneycombTablet()) {
                        startActivity(new Intent(getActivity(), ChatListActivity.class));
                    } else {
                        startActivity(new Intent(getActivity(), ChatListActivity.class));
                    }
                }

            }
        });

        View homeBtnContacts = root.findViewById(R.id.home_btn_contacts);
        homeBtnContacts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!prefs.getBoolean("online", false)) {
                    showUserNotLogged(getActivity());
                } else {
                    if (UIUtils.isHoneycombTablet()) {
                        startActivity(new Intent(getActivity(), ContactsActivity.class));
                    } else {
                        startActivity(new Intent(getActivity(), ContactsActivity.class));
                    }
                }

            }
        });
        return root;
    }

    /**
     * The Yes button starts RegisterActivity with plain startActivity, not for a result, so this
     * path never reaches onActivityResult; No just cancels the dialog.
     */
    public void showUserNotLogged(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Because the dialog is not cancelable, the back key cannot dismiss it, and the user must
        // choose Yes or No.
        builder.setMessage(R.string.profile_not_logged).setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (UIUtils.isHoneycombTablet()) {
                            startActivity(new Intent(getActivity(), RegisterActivity.class));
                        } else {
                            startActivity(new Intent(getActivity(), RegisterActivity.class));
                        }

                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request codes are the ones set by the profile button. Result 8 from registration
        // (request 0) opens ProfileEditActivity as request 1, and result 9 from editing (request
        // 1) reopens RegisterActivity as request 0. Any other result code ends the chain.
        switch (requestCode) {
            case 0:
                if (8 == resultCode) {
                    startActivityForResult(new Intent(getActivity(), ProfileEditActivity.class), 1);
                }
                break;
            case 1:
                if (9 == resultCode) {
                    startActivityForResult(new Intent(getActivity(), RegisterActivity.class), 0);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
