/*
 * Shows the events the stored user belongs to, as a pull-to-refresh list with a spinner in front
 * until the first result. onCreateView shows the spinner and starts ParseMyEventsListAsyncTask
 * with the "userId" preference. myEventsListUpdated installs a new EventsListAdapter, ends the
 * refresh indicator and, the first time, shows the list. Each row shows name, place, attendee
 * count, an official badge and an image from ImageThreadLoader. A tap opens EventDetail for
 * official events and EventAttendees otherwise. A long press opens a QuickAction with detail and
 * delete, and delete removes the row locally and runs DeleteUserFromEventAsyncTask, whose
 * callbacks show and close a progress dialog.
 */
package com.galbeza.apps.sicur.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galbeza.apps.sicur.EventyConstants;
import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.data.Event;
import com.galbeza.apps.sicur.tasks.DeleteUserFromEventAsyncTask;
import com.galbeza.apps.sicur.tasks.ParseMyEventsListAsyncTask;
import com.galbeza.apps.sicur.ui.phone.EventAttendees;
import com.galbeza.apps.sicur.ui.phone.EventDetail;
import com.galbeza.apps.sicur.ui.views.ActionItem;
import com.galbeza.apps.sicur.ui.views.QuickAction;
import com.galbeza.apps.sicur.utils.BitmapUtils;
import com.galbeza.apps.sicur.utils.ImageThreadLoader;
import com.galbeza.apps.sicur.utils.UIUtils;
import com.quatera.views.PullToRefreshListView;

import java.util.ArrayList;

/**
 * The fragment is the responder for both tasks it starts, so their progress and results come back
 * through the four callbacks below.
 */
public class MyEventsFragment extends ListFragment implements ParseMyEventsListAsyncTask.MyEventsListResponder, DeleteUserFromEventAsyncTask.UserFromEventResponder {

    /**
     * Opened in onCreate. Its "userId" entry is sent to both tasks, with "0" when it is absent.
     */
    protected SharedPreferences prefs;
    /**
     * Replaced on every non-empty result. Both delete callbacks and the delete action call
     * notifyDataSetChanged on it.
     */
    private EventsListAdapter listAdapter;
    /**
     * ArrayAdapter is built on this same list object, so removing an element here removes the row
     * the adapter shows.
     */
    private ArrayList<Event> myEvents = null;
    private ViewSwitcher switcher;
    /**
     * True until the first result switches from spinner to list. It is reset in onCreateView, so a
     * recreated view starts on the spinner again.
     */
    private boolean firstRun = true;

    /**
     * Kept between userToEventDeleting, which shows it, and userToEventDeleted, which dismisses
     * it.
     */
    ProgressDialog mProgress;

    //QuickActions
    ActionItem detailAction;
    /**
     * Both items are created once in onCreate and shared by all rows. Every long press replaces
     * their click listeners, so they act on the row pressed last.
     */
    ActionItem deleteAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // This must run before any load or delete, since refreshList and deleteUserFromEvent read
        // "userId" from these preferences.
        prefs = getActivity().getSharedPreferences(EventyConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);

        // The items are built once per fragment and only given fresh listeners on each long press.
        createQuickActions();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated without a parent, so its layout params are set here to fill the
        // container.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_list_with_spinner, null);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        switcher = (ViewSwitcher) root.findViewById(R.id.list_with_spinner_switcher);
        // Child 1 is the progress spinner and child 0 is the list, which is switched to after the
        // first result for this view.
        switcher.setDisplayedChild(1);//progress
        firstRun = true;

        // The load starts before myEvents is set. The empty list below is only a placeholder until
        // myEventsListUpdated replaces it with the task's list.
        new ParseMyEventsListAsyncTask(this).execute(prefs.getString("userId", "0"));

        myEvents = new ArrayList<>();
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // configure list view
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // The list shows nothing until the first result installs an adapter.
        setListAdapter(null);

        ((PullToRefreshListView) getListView()).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });
    }

    /**
     * Starts the same task as the first load. Its result arrives in myEventsListUpdated, which
     * also ends the pull indicator.
     */
    private void refreshList() {
        new ParseMyEventsListAsyncTask(this).execute(prefs.getString("userId", "0"));
    }

    @Override
    public void myEventsListUpdating() {
    }

    @Override
    public void myEventsListUpdated(ArrayList<Event> _myevents) {

        try {

            // On a null result the list is emptied, but myEvents keeps its previous contents.
            if (_myevents == null) {
                setListAdapter(null);
            } else {
                // The received list itself becomes myEvents and, below, the adapter's list. A
                // delete by position therefore changes both.
                myEvents = _myevents;
                if (myEvents.size() > 0) {

                    listAdapter = new EventsListAdapter(getActivity(), R.layout.myevent_list_item, myEvents);
                    setListAdapter(listAdapter);

                } else {
                    // An empty result shows an empty list with no adapter.
                    setListAdapter(null);
                }

            }
            ((PullToRefreshListView) getListView()).onRefreshComplete();
            // Only the first result flips the switcher. Later refreshes leave the list shown.
            if (firstRun) {
                switcher.setDisplayedChild(0);
                firstRun = false;
            }

        } catch (Exception e) {
            // Any exception while updating the view is printed and dropped, leaving the view as it
            // was.
            e.printStackTrace();
        }
    }

    @Override
    public void userToEventDeleting() {
        // The dialog is stored in the field so userToEventDeleted can dismiss it.
        mProgress = UIUtils.showProgressDialog(this.getActivity(), getString(R.string.myevents_deleting_user_from_event));
        mProgress.show();
    }

    @Override
    public void userToEventDeleted(int result) {
        // The row was already removed from myEvents when the delete was clicked. A failed delete (a
        // negative result) reloads the list, which brings the event back.
        if (result < 0) {
            // The reload runs in the background. The redraw and dismissal below happen at once, in
            // every outcome.
            refreshList();
        }
        listAdapter.notifyDataSetChanged();
        mProgress.dismiss();
    }

    private class EventsListAdapter extends ArrayAdapter<Event> {
        /**
         * A disk-backed loader is obtained from the adapter's context each time an adapter is
         * built.
         */
        private final ImageThreadLoader imageLoader;

        public EventsListAdapter(Context context, int textViewResourceId, ArrayList<Event> items) {
            super(context, textViewResourceId, items);
            imageLoader = ImageThreadLoader.getOnDiskInstance(context);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // getItem reads from myEvents, because that is the list the adapter was built on.
            final Event _event = getItem(position);

            View v = convertView;
            // A recycled row is reused when given. Its views are looked up on every call, and
            // every field below is set again so no stale data remains from an earlier row.
            if (v == null) {
                v = getActivity().getLayoutInflater().inflate(R.layout.myevent_list_item, null);
            }

            ImageView eventView = (ImageView) v.findViewById(R.id.myevent_list_item_image);
            ImageView eventOfficialView = (ImageView) v.findViewById(R.id.myevent_list_image_official);
            TextView eventName = (TextView) v.findViewById(R.id.myevent_list_item_name);
            TextView eventPlace = (TextView) v.findViewById(R.id.myevent_list_item_event_place);
            TextView eventAttendees = (TextView) v.findViewById(R.id.myevent_list_item_attendees);

            eventName.setText(_event.getName());
            eventPlace.setText(_event.getPlace().getName());

            // The count is followed by a localized word. For example, 12 participants gives "12 "
            // plus that string.
            eventAttendees.setText(_event.getNumParticipants() + " " + getResources().getString(R.string.event_list_people_attended));

            if (_event.isOfficial()) {
                eventOfficialView.setVisibility(View.VISIBLE);
            } else {
                eventOfficialView.setVisibility(View.GONE);
            }
            // An event without an image gets the default picture. Otherwise the loader may return
            // a cached drawable at once, call back later, or both.
            if (_event.getImage() == null) {
                eventView.setImageResource(R.drawable.ic_event_foto_default);
            } else {
                String url = _event.getImage().toString();
                Drawable cachedImage = imageLoader.loadImage(url,
                        new ImageThreadLoader.ImageLoadedListener() {
                            @Override
                            public void imageLoaded(Drawable imageBitmap) {
                                // The child index counts the list's header views and is relative
                                // to the first visible row. For example, position 12 with one
                                // header and first visible position 10 gives child 3. It is null
                                // when the row has scrolled away.
                                View itemView = parent.getChildAt(position + ((ListView) parent).getHeaderViewsCount() - ((ListView) parent).getFirstVisiblePosition());
                                // A row that has scrolled away is logged and skipped, so its image
                                // is just not drawn.
                                if (itemView == null) {
                                    Log.w("Eventy", "Could not find list item at position " + position);
                                } else {
                                    ImageView img = (ImageView) itemView.findViewById(R.id.myevent_list_item_image);
                                    if (img == null) {
                                        Log.w("Eventy", "Could not find image for list item at position " + position);
                                    } else {
                                        // The drawable must be a BitmapDrawable. It is rounded
                                        // with the shared pixel radius before being shown.
                                        img.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(((BitmapDrawable) imageBitmap).getBitmap(), EventyConstants.ROUNDED_IMAGE_PIXELS));
                                    }
                                }
                            }
                        });

                // If nothing is cached yet, the default picture shows until the callback paints
                // the row.
                if (cachedImage == null) {
                    eventView.setImageResource(R.drawable.ic_event_foto_default);
                } else {
                    Bitmap bitmap = ((BitmapDrawable) cachedImage).getBitmap();
                    eventView.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(bitmap, EventyConstants.ROUNDED_IMAGE_PIXELS));
                    bitmap.recycle();
                }
            }

            // A tap sends the same extras to either screen, with "inside" and "myevent" fixed to
            // true. Only isOfficial chooses the target.
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (_event.isOfficial()) {
                        Intent placeIntent = new Intent(getActivity(), EventDetail.class);
                        placeIntent.putExtra("eventId", _event.getId());
                        placeIntent.putExtra("hashtag", _event.getTwitterHashtag());
                        placeIntent.putExtra("eventName", _event.getName());
                        placeIntent.putExtra("isofficial", _event.isOfficial());
                        placeIntent.putExtra("description", _event.getDescription());
                        placeIntent.putExtra("latitude", _event.getPlace().getLatitude());
                        placeIntent.putExtra("longitude", _event.getPlace().getLongitude());
                        placeIntent.putExtra("web", _event.getWeb());
                        placeIntent.putExtra("schedule", _event.getPdf());
                        // The image extra is the URL string, or null when the event has none.
                        placeIntent.putExtra("image", _event.getImage() == null ? null : _event.getImage().toString());
                        placeIntent.putExtra("inside", true);
                        placeIntent.putExtra("people", _event.getNumParticipants());
                        placeIntent.putExtra("myevent", true);
                        placeIntent.putExtra("dateIni", _event.DateIni());
                        placeIntent.putExtra("dateFin", _event.DateFin());

                        startActivity(placeIntent);
                    } else {
                        Intent placeIntent = new Intent(getActivity(), EventAttendees.class);
                        placeIntent.putExtra("eventId", _event.getId());
                        placeIntent.putExtra("hashtag", _event.getTwitterHashtag());
                        placeIntent.putExtra("eventName", _event.getName());
                        placeIntent.putExtra("isofficial", _event.isOfficial());
                        placeIntent.putExtra("description", _event.getDescription());
                        placeIntent.putExtra("latitude", _event.getPlace().getLatitude());
                        placeIntent.putExtra("longitude", _event.getPlace().getLongitude());
                        placeIntent.putExtra("web", _event.getWeb());
                        placeIntent.putExtra("schedule", _event.getPdf());
                        placeIntent.putExtra("image", _event.getImage() == null ? null : _event.getImage().toString());
                        placeIntent.putExtra("inside", true);
                        placeIntent.putExtra("people", _event.getNumParticipants());
                        placeIntent.putExtra("myevent", true);
                        placeIntent.putExtra("dateIni", _event.DateIni());
                        placeIntent.putExtra("dateFin", _event.DateFin());

                        startActivity(placeIntent);
                    }
                }
            });

            v.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View anchorView) {
                    // The popup is anchored to the long-pressed row.
                    final QuickAction mQuickAction = new QuickAction(anchorView);
                    // QuickAction Actions
                    detailAction.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Unlike a plain tap, detail passes the event's own "inside" value and
                            // sets "myevent" to false.
                            if (_event.isOfficial()) {
                                Intent placeIntent = new Intent(getActivity(), EventDetail.class);
                                placeIntent.putExtra("eventId", _event.getId());
                                placeIntent.putExtra("hashtag", _event.getTwitterHashtag());
                                placeIntent.putExtra("eventName", _event.getName());
                                placeIntent.putExtra("isofficial", _event.isOfficial());
                                placeIntent.putExtra("description", _event.getDescription());
                                placeIntent.putExtra("latitude", _event.getPlace().getLatitude());
                                placeIntent.putExtra("longitude", _event.getPlace().getLongitude());
                                placeIntent.putExtra("web", _event.getWeb());
                                placeIntent.putExtra("schedule", _event.getPdf());
                                placeIntent.putExtra("image", _event.getImage() == null ? null : _event.getImage().toString());
                                placeIntent.putExtra("inside", _event.getInside());
                                placeIntent.putExtra("people", _event.getNumParticipants());
                                placeIntent.putExtra("myevent", false);
                                placeIntent.putExtra("dateIni", _event.DateIni());
                                placeIntent.putExtra("dateFin", _event.DateFin());

                                startActivity(placeIntent);
                            } else {
                                Intent placeIntent = new Intent(getActivity(), EventAttendees.class);
                                placeIntent.putExtra("eventId", _event.getId());
                                placeIntent.putExtra("hashtag", _event.getTwitterHashtag());
                                placeIntent.putExtra("eventName", _event.getName());
                                placeIntent.putExtra("isofficial", _event.isOfficial());
                                placeIntent.putExtra("description", _event.getDescription());
                                placeIntent.putExtra("latitude", _event.getPlace().getLatitude());
                                placeIntent.putExtra("longitude", _event.getPlace().getLongitude());
                                placeIntent.putExtra("web", _event.getWeb());
                                placeIntent.putExtra("schedule", _event.getPdf());
                                placeIntent.putExtra("image", _event.getImage() == null ? null : _event.getImage().toString());
                                placeIntent.putExtra("inside", _event.getInside());
                                placeIntent.putExtra("people", _event.getNumParticipants());
                                placeIntent.putExtra("myevent", false);
                                placeIntent.putExtra("dateIni", _event.DateIni());
                                placeIntent.putExtra("dateFin", _event.DateFin());

                                startActivity(placeIntent);
                            }

                            // The popup closes after the screen is started.
                            mQuickAction.dismiss();
                        }
                    });

                    deleteAction.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The id is read before the removal, and the list redraws at once. The
                            // task deletes the user from the event on the server.
                            deleteUserFromEvent(myEvents.get(position).getId());
                            myEvents.remove(position);
                            listAdapter.notifyDataSetChanged();
                            mQuickAction.dismiss();
                        }
                    });

                    // A new QuickAction is built on each press, and the shared items are added to
                    // it every time.
                    mQuickAction.addActionItem(detailAction);
                    mQuickAction.addActionItem(deleteAction);

                    mQuickAction.setAnimStyle(3);
                    mQuickAction.show();

                    // Consumed, so no row click follows when the finger lifts.
                    return true;
                }
            });

            // The same row view is returned whether it was recycled or newly inflated.
            return v;
        }
    }

    /**
     * Create QuickActions
     */
    private void createQuickActions() {
        // The icons come from resources, so the fragment must be attached, as it is in onCreate.
        detailAction = new ActionItem();
        detailAction.setTitle(getString(R.string.quick_action_detail));
        detailAction.setIcon(getResources().getDrawable(R.drawable.ic_quick_detalle));

        deleteAction = new ActionItem();
        deleteAction.setTitle(getString(R.string.quick_action_delete));
        deleteAction.setIcon(getResources().getDrawable(R.drawable.ic_quick_borrar));
    }

    private void deleteUserFromEvent(String eventId) {
        // The arguments are sent in order: event id first, then the stored user id.
        new DeleteUserFromEventAsyncTask(this).execute(eventId, prefs.getString("userId", "0"));
    }
}
