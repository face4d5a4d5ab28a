/*
 * Shows the user's pending notifications in a sliding drawer, with a count header over a list. The
 * list is loaded by ParseNotificationsListAsyncTask with the "userId" preference parsed as an
 * Integer. That load happens when the view is created only if the "online" preference is true, and
 * again on every updateStatus call. Each result replaces the adapter. A row is a contact request
 * (type 0), a message (type 1) or the single placeholder (type 2) shown when the list is empty. A
 * tap removes the row locally, deletes it through DeleteNotificationAsyncTask and opens the user
 * or chat screen, and the delete callbacks close the drawer and redraw the list.
 */
package com.galbeza.apps.sicur.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.galbeza.apps.sicur.EventyConstants;
import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.data.Notification;
import com.galbeza.apps.sicur.tasks.DeleteNotificationAsyncTask;
import com.galbeza.apps.sicur.tasks.ParseNotificationsListAsyncTask;
import com.galbeza.apps.sicur.ui.phone.ChatActivity;
import com.galbeza.apps.sicur.utils.UIUtils;

import java.util.ArrayList;

/**
 * A Notifications Fragment that encapsulates a SlidingDrawer of notifications.
 */
public class NotificationsFragment extends Fragment implements DeleteNotificationAsyncTask.DeleteNotificationResponder, ParseNotificationsListAsyncTask.NotificationsListResponder {

    SlidingDrawer slider;
    TextView notificationsTxt;
    ListView notificationsListView;

    /**
     * This is the adapter's list. A non-empty result replaces it, and an empty result clears it
     * and adds a placeholder.
     */
    ArrayList<Notification> notifications = new ArrayList<Notification>();
    NotificationsListAdapter notificationsAdapter;

    /**
     * Opened in onCreate, so the lookups in onCreateView and updateStatus can rely on it.
     */
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getActivity().getSharedPreferences(EventyConstants.SHARED_PREFERENCE_FILE,
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_notifications_bar, container);

        slider = (SlidingDrawer) root.findViewById(R.id.slide);
        notificationsTxt = (TextView) root.findViewById(R.id.notifications_text);

        notificationsListView = (ListView) root.findViewById(R.id.notifications_listview);

        // When "online" is false the list stays empty until updateStatus is called.
        if (prefs.getBoolean("online", false)) {

            // The stored id is a string parsed to an Integer. A non-numeric value throws
            // NumberFormatException here.
            new ParseNotificationsListAsyncTask(this).execute(
                    Integer.valueOf(prefs.getString("userId", "0")));
        }


        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void deleteNotification(String notificationId) {

        new DeleteNotificationAsyncTask(this).execute(notificationId);
    }

    @Override
    public void NotificationDeleting() {
        // The drawer closes as soon as a deletion starts.
        slider.animateClose();
    }

    @Override
    public void NotificationDeleted(int result) {

        try {
            // The clicked notification was already removed from the list and the list told.
            // Exceptions are only printed.
            notificationsAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * This reloads without checking "online". The home screen calls it from onResume while the
     * fragment is visible.
     */
    public void updateStatus() {
        new ParseNotificationsListAsyncTask(this).execute(
                Integer.valueOf(prefs.getString("userId", "0")));

    }

    @Override
    public void notificationsListUpdating() {
    }

    @Override
    public void notificationsListUpdated(ArrayList<Notification> _notifications) {

        try {

            // A non-empty result replaces the list, and the header shows its count: 3
            // notifications give "3 " plus the text. A null result throws inside this try and is
            // printed, leaving the previous list.
            if (_notifications.size() > 0) {
                notifications = _notifications;

                if (notifications != null) {
                    if (notifications.size() > 0) {
                        notificationsTxt.setText("" + notifications.size() + " "
                                + getString(R.string.notifications_text));
                    } else {
                        Notification empty = new Notification();
                        empty.setText(getString(R.string.list_is_empty));
                        empty.setType(2);

                        notifications.add(empty);
                        notificationsTxt.setText("0 "
                                + getString(R.string.notifications_text));
                    }
                } else {
                    Notification empty = new Notification();
                    empty.setText(getString(R.string.list_is_empty));
                    empty.setType(2);
                    notifications.clear();
                    notifications.add(empty);
                    notificationsTxt.setGravity(Gravity.CENTER);
                    notificationsTxt.setText("0 "
                            + getString(R.string.notifications_text));
                }

            } else {
                // An empty result gives one type 2 placeholder and a centered "0" header.
                Notification empty = new Notification();
                empty.setText(getString(R.string.list_is_empty));
                empty.setType(2);
                // This clears the same list the previous adapter still holds before adding the
                // placeholder.
                notifications.clear();
                notifications.add(empty);
                notificationsTxt.setGravity(Gravity.CENTER);
                notificationsTxt.setText("0 "
                        + getString(R.string.notifications_text));


            }
            // A new adapter is built for every result, on the notifications list itself.
            notificationsAdapter = new NotificationsListAdapter(getActivity(),
                    R.layout.notification_list_item, notifications);

            notificationsListView.setAdapter(notificationsAdapter);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private class NotificationsListAdapter extends ArrayAdapter<Notification> {
        /**
         * This is the same object as the fragment's notifications list, so one position indexes
         * both.
         */
        private ArrayList<Notification> items;

        public NotificationsListAdapter(Context context, int textViewResourceId,
                                        ArrayList<Notification> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.notification_list_item, null);
            }
            // Rows read from items, which is the list the click handler removes from.
            final Notification myData = items.get(position);
            if (myData != null) {
                TextView notificationText = (TextView) v
                        .findViewById(R.id.notification_list_item_txt);
                ImageView notificationImage = (ImageView) v.findViewById(R.id.notification_list_item_image);

                if (notificationText != null) {
                    notificationText.setTag(myData.getId());
                }
                if (notificationImage != null) {
                    // Type codes are 0 for a contact, 1 for a message and 2 for the placeholder.
                    // Any other code leaves the recycled row's image and text as they were.
                    switch (myData.getType()) {
                        //Contact
                        case 0:

                            notificationImage.setImageResource(R.drawable.ic_contacto_pendiente);

                            // The sender's name comes first, followed by a localized suffix.
                            notificationText.setText(myData.getName() + " " + getString(R.string.notifications_friend));
                            break;
                        //Message
                        case 1:
                            notificationImage.setImageResource(R.drawable.ic_quick_chat);
                            notificationText.setText(myData.getName() + " " + getString(R.string.notifications_message));
                            break;
                        //If there are not any notification.
                        case 2:
                            notificationImage.setVisibility(View.GONE);
                            notificationText.setText(getActivity().getResources().getString(R.string.list_is_empty));
                            break;
                    }


                }
            }

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The notification is removed locally, the list told at once, and deleted on
                    // the server before its screen opens, so it is gone when the user returns.
                    notifications.remove(position);
                    notifyDataSetChanged();
                    // myData was captured when the row was bound, so its id is still correct after
                    // the removal.
                    deleteNotification(myData.getId());

                    // The type of the captured notification picks the screen. The placeholder
                    // opens nothing.
                    switch (myData.getType()) {
                        //Contact
                        case 0:
                            Intent userIntent = new Intent(getActivity(),
                                    com.galbeza.apps.sicur.ui.phone.UserDetail.class);
                            userIntent.putExtra(UIUtils.CONTACT_USERID, myData.getFriendId());
                            userIntent.putExtra(UIUtils.CONTACT_STATUS, 2);
                            startActivity(userIntent);
                            break;
                        //Message
                        case 1:
                            Intent chatIntent = new Intent(getActivity(),
                                    ChatActivity.class);
                            // The chat screen gets both ids and the sender's name from the
                            // notification.
                            chatIntent.putExtra(UIUtils.CHAT_USERID, myData.getUserId());
                            chatIntent.putExtra(UIUtils.CHAT_FRIENDID, myData.getFriendId());
                            chatIntent.putExtra(UIUtils.CHAT_USERNAME, myData.getName());
                            startActivity(chatIntent);
                            break;
                        //If there are not any notification.
                        case 2:
                            break;
                    }

                }
            });

            return v;
        }
    }
}
