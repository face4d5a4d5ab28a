/*
 * Shows the attendees of one event as a grid of photos. onCreateView reads the event details from
 * the fragment arguments and the stored credentials, then starts AddUserToEventAsyncTask. Its
 * userToEventAdded callback stores the returned event id and starts ParseEventUsersAsyncTask,
 * whose eventUserListUpdated callback puts an ImageAdapter over the list and hides the progress
 * bar. Tapping another attendee opens UserDetail for a result, and returning from it reloads the
 * list. The cell size is chosen from screenWidth, which is measured in onCreateView before any
 * adapter exists.
 */
package com.galbeza.apps.sicur.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.galbeza.apps.sicur.EventyConstants;
import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.data.EventUser;
import com.galbeza.apps.sicur.tasks.AddUserToEventAsyncTask;
import com.galbeza.apps.sicur.tasks.ParseEventUsersAsyncTask;
import com.galbeza.apps.sicur.utils.ActivityHelper;
import com.galbeza.apps.sicur.utils.BitmapUtils;
import com.galbeza.apps.sicur.utils.UIUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class EventAttendeesFragment extends Fragment implements ParseEventUsersAsyncTask.EventUserListResponder,
        AddUserToEventAsyncTask.UserToEventResponder {

    /**
     * Stored user id, compared with each attendee id so that the user's own cell does nothing when
     * tapped.
     */
    String userId;
    private String eventId;
    String password;
    String username;
    String message;
    /**
     * Null until the first list arrives and replaced as a whole on each reload; the grid click
     * handler indexes into it.
     */
    ArrayList<EventUser> eventAttendees;
    private String eventName, eventDescription, eventPdf, eventWeb;
    Handler handler = new Handler();
    private boolean eventIsOfficial;
    private double eventLatitude, eventLongitude;
    WindowManager.LayoutParams windowAttributes;
    GridView gridUsers;
    /**
     * Display width in pixels, read in onCreateView; it sets the cell size in
     * ImageAdapter.getView.
     */
    int screenWidth;
    ProgressDialog mProgress;
    ImageAdapter eventAttendeesAdapter;
    protected SharedPreferences prefs;
    ProgressBar progressBar;
    Button hashtag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // This must come before onCreateView, which reads the username, password and userId from
        // these preferences.
        prefs = getActivity().getSharedPreferences(EventyConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, so it gets no layout params from one, which is
        // why they are set explicitly below.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_picture_grid_view, null);

        Display display = ((WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // Display.getWidth is deprecated, hence the SuppressWarnings on this method; it returns
        // the width in pixels.
        screenWidth = display.getWidth();

        // The arguments are turned back into an Intent so the extras can be read with the same
        // keys an activity intent would use.
        Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        eventId = intent.getStringExtra("eventId");
        final String eventHashtag = intent.getStringExtra("hashtag");
        eventName = intent.getStringExtra("eventName");
        // The share text is built once here; if the eventName extra is missing, the concatenation
        // inserts the literal text "null".
        message = "Download @EventyApp in your mobile (free). Go to " + eventName
                + " event and you will be able to find me";
        eventIsOfficial = intent.getBooleanExtra("isofficial", false);
        eventDescription = intent.getStringExtra("description");
        // Missing coordinates default to 0.
        eventLatitude = intent.getDoubleExtra("latitude", 0);
        eventLongitude = intent.getDoubleExtra("longitude", 0);
        eventWeb = intent.getStringExtra("web");
        eventPdf = intent.getStringExtra("schedule");

        final ActivityHelper activityHelper = ((BaseActivity) getActivity()).getActivityHelper();
        activityHelper.setActionBarTitle(eventName);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        progressBar = (ProgressBar) root.findViewById(R.id.event_attendees_progressBar);

        hashtag = (Button) root.findViewById(R.id.event_attendees_hashtag);
        // TextUtils.isEmpty covers both null and "", and in either case the hashtag button is
        // hidden.
        if (!TextUtils.isEmpty(eventHashtag)) {
            hashtag.setText("#" + eventHashtag);
            hashtag.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // The search URL built by UIUtils.createTwitterSearch is opened with
                    // ACTION_VIEW, so whichever app handles that URL opens it.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UIUtils
                            .createTwitterSearch(eventHashtag)));
                    startActivity(browserIntent);
                }
            });
        } else {
            hashtag.setVisibility(View.GONE);
        }

        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        // The default "0" matches the one DashboardFragment treats as no registered user.
        userId = prefs.getString("userId", "0");

        windowAttributes = getActivity().getWindow().getAttributes();

        gridUsers = (GridView) root.findViewById(R.id.picture_gridview);

        gridUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Ids are compared as strings; tapping one's own photo is ignored.
                if (!eventAttendees.get(position).getId().equals(userId)) {

                    // Open the selected attendee's details
                    Intent userIntent = new Intent(getActivity(), com.galbeza.apps.sicur.ui.phone.UserDetail.class);
                    userIntent.putExtra(UIUtils.USER_USERID, eventAttendees.get(position).getId());
                    userIntent.putExtra(UIUtils.USER_FRIEND_STATUS, eventAttendees.get(position)
                            .getFriendStatus());
                    userIntent.putExtra(UIUtils.USER_EVENTID, eventId);
                    // This request code is what onActivityResult reacts to when this screen returns.
                    startActivityForResult(userIntent, EventyConstants.USER_DETAIL_FROM_ATTENDEES);
                }

            }
        });

        // Arguments go in the order eventId, username, password, userId; the task runs every time
        // the view is created.
        new AddUserToEventAsyncTask(this).execute(eventId, username, password, userId);
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.events_attendees_menu_items, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_event_attendees_more_options:
                // The prebuilt message is shared with a fixed subject through the chooser in
                // share().
                share("EventyApp", message);
                break;

        }
        // The superclass result is returned even when the item was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only the request code from grid clicks is handled; resultCode is ignored, so the
            // list reloads however UserDetail ended.
            case EventyConstants.USER_DETAIL_FROM_ATTENDEES:
                // return from UserDetail: reload the attendee list
                new ParseEventUsersAsyncTask(this).execute(String.valueOf(eventId),
                        prefs.getString("userId", "0"));
                break;
        }

    }

    @Override
    public void eventUserListUpdating() {
    }

    @Override
    public void userToEventAdding() {
        // The bar stays indeterminate until eventUserListUpdated hides it.
        this.progressBar.setIndeterminate(true);
    }

    @Override
    public void userToEventAdded(int _eventId) {
        try {
            // eventId is replaced by the id the task reports, e.g. 17 becomes "17", so later
            // reloads use this value.
            this.eventId = String.valueOf(_eventId);
            new ParseEventUsersAsyncTask(this).execute(String.valueOf(eventId),
                    prefs.getString("userId", "0"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void eventUserListUpdated(ArrayList<EventUser> eventUsers) {
        try {

            eventAttendees = eventUsers;
            // A new adapter is built for each list update, using the application context for the
            // cell views.
            eventAttendeesAdapter = new ImageAdapter(getActivity().getApplicationContext(), eventAttendees);
            gridUsers.setAdapter(eventAttendeesAdapter);
            // Close ProgressBar
            progressBar.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends plain text through ACTION_SEND wrapped in a chooser, so the user picks the app that
     * receives it.
     */
    public void share(String subject, String text) {
        final Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    // Custom adapter for grid view
    public class ImageAdapter extends BaseAdapter implements ListAdapter {

        private Context context;
        /**
         * This field shadows the outer field of the same name and keeps the list given to the
         * constructor.
         */
        private ArrayList<EventUser> eventAttendees;

        public ImageAdapter(Context c, ArrayList<EventUser> _eventAttendees) {
            context = c;
            eventAttendees = _eventAttendees;
        }

        public int getCount() {
            return eventAttendees.size();
        }

        public Object getItem(int position) {
            return eventAttendees.get(position);
        }

        public long getItemId(int position) {
            // Positions double as ids, so ids are stable only while the list is not changed.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            final ImageView view;
            if (convertView == null) {
                view = new ImageView(context);

                // Cell sizes are in pixels and picked by width band: e.g. a width of 360 fails
                // <240 and <320 but passes <380, giving 60x60; widths of 480 and above get
                // 110x110.
                if (screenWidth < 240) {
                    view.setLayoutParams(new GridView.LayoutParams(30, 30));
                } else if (screenWidth < 320) {
                    view.setLayoutParams(new GridView.LayoutParams(40, 40));
                } else if (screenWidth < 380) {
                    view.setLayoutParams(new GridView.LayoutParams(60, 60));
                } else if (screenWidth < 480) {
                    view.setLayoutParams(new GridView.LayoutParams(80, 80));
                } else {
                    view.setLayoutParams(new GridView.LayoutParams(110, 110));
                }

                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setPadding(3, 3, 3, 3);
            } else {
                // A recycled view keeps the size and padding set when it was created.
                view = (ImageView) convertView;
            }

            // The view is tagged with its attendee's photo URL, which each fetch gets back.
            view.setTag(eventAttendees.get(position).getImage());
            if (!TextUtils.isEmpty(eventAttendees.get(position).getImage())) {
                // The tag is passed as the cookie, so the callback can check whether the view
                // still belongs to this attendee.
                BitmapUtils.fetchImage(getActivity(), eventAttendees.get(position).getImage(), null, view.getTag(),
                        new BitmapUtils.OnFetchCompleteListener() {
                            public void onFetchComplete(Object cookie, Bitmap bitmap) {
                                if (!cookie.equals(view.getTag())) {
                                    // The view was recycled for another attendee meanwhile.
                                    return;
                                }
                                if (bitmap != null) {
                                    // The rounded version is shown, and the fetched bitmap is
                                    // recycled right after.
                                    view.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(bitmap, EventyConstants.ROUNDED_IMAGE_PIXELS));
                                    bitmap.recycle();
                                } else {
                                    // A null bitmap falls back to the default person drawable.
                                    view.setImageResource(R.drawable.ic_people_foto_default);
                                }
                            }

                            public void onFetchUpdating() {
                                // Clears the image while loading, so a recycled view does not
                                // briefly show the previous attendee's photo.
                                view.setImageBitmap(null);
                            }
                        });
            } else {
                view.setImageResource(R.drawable.ic_people_foto_default);
            }

            return view;

        }
    }

    /**
     * Reads the whole stream line by line with the platform default charset. Each line gets "\n"
     * appended, so "a\r\nb" becomes "a\nb\n". On an IOException the text read so far is returned,
     * and the stream is closed in finally either way.
     */
    public static String convertStreamToString(InputStream is) {
        /*
         * To convert the InputStream to String we use the
         * BufferedReader.readLine() method. We iterate until the BufferedReader
         * return null which means there's no more data to read. Each line will
         * appended to a StringBuilder and returned as String.
         */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

}
