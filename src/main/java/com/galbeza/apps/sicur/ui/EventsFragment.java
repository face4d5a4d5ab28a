/*
 * Lists events near the last known location in a pull-to-refresh list, loading them in the
 * background with ParseEventsListAsyncTask, which reports back through eventListUpdated.
 * onCreateView starts the first load behind a spinner; the first result switches to the list, and
 * later loads start from a pull gesture. Each row shows name, place, attendee count, an official
 * badge and an image fetched through ImageThreadLoader. Tapping a row needs the "online" or
 * "guest" preference; official events open EventDetail, others open EventAttendees only when the
 * user is inside, and otherwise a dialog is shown.
 */
package com.galbeza.apps.sicur.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galbeza.apps.sicur.EventyConstants;
import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.data.Event;
import com.galbeza.apps.sicur.sicurApp;
import com.galbeza.apps.sicur.tasks.ParseEventsListAsyncTask;
import com.galbeza.apps.sicur.ui.phone.EventAttendees;
import com.galbeza.apps.sicur.ui.phone.EventDetail;
import com.galbeza.apps.sicur.ui.phone.RegisterActivity;
import com.galbeza.apps.sicur.utils.BitmapUtils;
import com.galbeza.apps.sicur.utils.ImageThreadLoader;
import com.galbeza.apps.sicur.utils.UIUtils;
import com.quatera.views.PullToRefreshListView;

import java.util.ArrayList;

public class EventsFragment extends ListFragment implements ParseEventsListAsyncTask.EventListResponder {

	/**
	 * Rebuilt for each non-empty result; the list has no adapter while nothing is listed.
	 */
	private EventsListAdapter listAdapter;
    /**
     * Replaced by each non-null result; the adapter is built over this same list.
     */
    private ArrayList<Event> events = null;
    private ViewSwitcher switcher;
	/**
	 * Ensures the switch from spinner to list happens only on the first result for each view;
	 * later refreshes use the pull-to-refresh indicator.
	 */
	private boolean firstRun = true;
	/**
	 * Last known location from the application object, read again before each load and before
	 * opening the map.
	 */
	Location location;
	
	/**
	 * Private preference file, read on each row tap for the "online" and "guest" flags.
	 */
	protected SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		prefs = getActivity().getSharedPreferences(
				EventyConstants.SHARED_PREFERENCE_FILE, Activity.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated with no parent, so MATCH_PARENT params are set explicitly to fill the
		// container.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_list_with_spinner, null);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        switcher = (ViewSwitcher) root.findViewById(R.id.list_with_spinner_switcher);
        // Child 1 is shown while loading, and child 0 once the first result for this view arrives.
        switcher.setDisplayedChild(1);
        firstRun = true;
        
		// Passed to the task exactly as the application holds it.
		location = ((sicurApp) getActivity().getApplication()).getLastKnownLocation();
	    
		// If starting the task throws, the trace is printed, UIUtils is given this activity and
		// the task is started once more; an exception from that second start is not caught here.
		try{
	        new ParseEventsListAsyncTask(this).execute(location);
		}catch(Exception e)
		{
			e.printStackTrace();
			
			UIUtils.setActivity(this.getActivity());
			new ParseEventsListAsyncTask(this).execute(location);
		}
		
		// Set to an empty list after the load starts; the callback replaces it with the result.
		events = new ArrayList<Event>();
		
       		return root;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.events_menu_items, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Single choice keeps at most one row checked.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// No adapter until the first result arrives, so the list starts empty behind the spinner.
		setListAdapter(null);

        // The layout's list must be a PullToRefreshListView, or this cast throws when the activity
        // is created.
        PullToRefreshListView prp = (PullToRefreshListView) getListView();

        // Set a listener to be invoked when the list should be refreshed.

        prp.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_map_event:
				// Read again so the map centers on the latest position; SHOW_ALL_EVENTS true makes
				// EventsMap plot the list stored by setNearEvents.
				location = ((sicurApp) getActivity().getApplication()).getLastKnownLocation();
				Intent mapIntent = new Intent(getActivity().getApplicationContext(),EventsMap.class);
				mapIntent.putExtra("latitude", location.getLatitude());
				mapIntent.putExtra("longitude", location.getLongitude());
				mapIntent.putExtra(UIUtils.SHOW_ALL_EVENTS, true);
				startActivity(mapIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
    
	private void refreshList()
	{		
		// Each pull starts a new task with a fresh location; eventListUpdated then ends the
		// refresh indicator.
		location = ((sicurApp) getActivity().getApplication()).getLastKnownLocation();

        new ParseEventsListAsyncTask(this).execute(location);		
	}
	

	/**
	 * Called as loading starts; nothing beyond the spinner or the refresh indicator is shown.
	 */
	@Override
	public void eventListUpdating() {

	}



	@Override
	public void eventListUpdated(ArrayList<Event> _events) {
		
		try
		{
            // Null and empty results both clear the adapter; only a non-empty list is stored for
            // the map through setNearEvents and bound to a new adapter.
            if (_events == null) {
            	setListAdapter(null);
            }
            else
            {
            	events = _events;
				if (events.size()>0)
				{ 
					UIUtils.setNearEvents(events);
					listAdapter = new EventsListAdapter(
							getActivity(), R.layout.event_list_item, events);
					setListAdapter(listAdapter);
				}
				else
				{
					setListAdapter(null);
				}
            }
            

            ((PullToRefreshListView) getListView()).onRefreshComplete();
		

            // Reached after null, empty and full results alike, so the first completion always
            // swaps the spinner for the list unless an earlier step throws.
            if (firstRun) {
                switcher.setDisplayedChild(0);
                firstRun = false;
            }
            
		}
		catch (Exception e)
		{
			// Any exception here is printed and swallowed, which leaves the switcher and the
			// refresh indicator as they were.
			e.printStackTrace();
		}

	}
	
	/**
	 * The dialog cannot be dismissed with back; "yes" opens RegisterActivity and "no" only cancels
	 * it.
	 */
	public void showUserNotLogged(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				activity);
		builder.setMessage(R.string.profile_not_logged)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
									if (UIUtils.isHoneycombTablet()) {
										Intent intent = new Intent(getActivity(),
												RegisterActivity.class);
										startActivity(intent);
									}
									else
									{
										Intent intent = new Intent(getActivity(),
												RegisterActivity.class);
										startActivity(intent);
									}
									
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.show();

	}

	private class EventsListAdapter extends ArrayAdapter<Event> {

		/**
		 * On-disk image loader taken from the context when the adapter is created.
		 */
		private final ImageThreadLoader imageLoader;
        
		public EventsListAdapter(Context context, int textViewResourceId,
				ArrayList<Event> items) {
			super(context, textViewResourceId, items);
			this.imageLoader = ImageThreadLoader.getOnDiskInstance(context);
        }
		
		@Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
			// Reuses the recycled row when one is given; otherwise inflates a new row with no
			// parent.
			View v = convertView;
            final Event _event = getItem(position);
            
            if (v == null) {
                LayoutInflater vi = getActivity().getLayoutInflater();
                v = vi.inflate(R.layout.event_list_item, null);
            }
            
            ImageView eventView = (ImageView) v.findViewById(R.id.event_list_item_image);
            
            ImageView eventOfficialView = (ImageView) v.findViewById(R.id.event_list_image_official);
            
            TextView eventName = (TextView) v.findViewById(R.id.event_list_item_event_name);
            
            TextView eventPlace = (TextView) v.findViewById(R.id.event_list_item_event_place);
            
            TextView eventAttendees = (TextView) v.findViewById(R.id.event_list_item_attendees);
            
            eventName.setText(_event.getName());
            // Each event must have a non-null place, since its name is read here and its
            // coordinates on tap.
            eventPlace.setText(_event.getPlace().getName());
            // Example: 12 participants gives "12 " followed by the localized attended text.
            eventAttendees.setText(new StringBuilder().append(_event.getNumParticipants()).append(" ").append(EventsFragment.this.getResources().getString(R.string.event_list_people_attended)).toString());
            eventOfficialView.setVisibility(_event.isOfficial() ? View.VISIBLE : View.GONE);
            

            // With no image URL the default photo is shown; otherwise the loader either returns a
            // cached drawable now or calls imageLoaded later.
            if (_event.getImage() == null)
            {
            	eventView.setImageResource(R.drawable.ic_event_foto_default);
            }
            else
            {
                String url = _event.getImage().toString();
                // The callback may arrive after scrolling. The row is looked up by its offset,
                // after the list's header views, from the first visible position; if none is
                // found, it logs and skips.
                Drawable cachedImage = this.imageLoader.loadImage(url,new ImageThreadLoader.ImageLoadedListener() {
                    @Override
                    public void imageLoaded(Drawable imageBitmap) {
                        ListView listView = (ListView) parent;
                        // Example: position 5 with one header and first visible position 3 gives
                        // child index 5 + 1 - 3 = 3.
                        View v = listView.getChildAt(position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());

                        if (v == null) {
                            Log.w("Eventy","Could not find list item at position " + position);
                            return;
                        }
                        
                        ImageView img = (ImageView) v.findViewById(R.id.event_list_item_image);
                        if (img == null) {
                            Log.w("Eventy","Could not find image for list item at position " + position);
                        } else {
                        	// The cast requires a BitmapDrawable; its bitmap is rounded by
                        	// ROUNDED_IMAGE_PIXELS before display.
                        	img.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(((BitmapDrawable)imageBitmap).getBitmap(), EventyConstants.ROUNDED_IMAGE_PIXELS));
                            
                        }
                    }
                });
                
                // Null means the image is not cached yet, so the default photo shows until the
                // callback replaces it.
                if (cachedImage == null) {
                	eventView.setImageResource(R.drawable.ic_event_foto_default);
                } else {
                    Bitmap bitmap = ((BitmapDrawable)cachedImage).getBitmap();
                    eventView.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(bitmap, EventyConstants.ROUNDED_IMAGE_PIXELS));
                    bitmap.recycle();
                }
                
            }
            
    
            
            // A new listener is set on every bind, so a reused row always acts on the event at its
            // current position.
            v.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View view) {
    				
    				
    				// Either flag being true counts as signed in; a flag that was never stored
    				// reads as false.
    				if((prefs.getBoolean("online", false)) ||
    						(prefs.getBoolean("guest", false)))
    					
    				{
    	    					if (_event.isOfficial())
    	    					{
    	    						// The extras carry the whole event, using the same
    	    						// "description", "latitude", "longitude", "web", "schedule"
    	    						// and "eventName" keys that EventMoreOptionsFragment reads
    	    						// from its arguments.
    	    						Intent placeIntent = new Intent(getActivity(),EventDetail.class);
    	                            placeIntent.putExtra("eventId", _event.getId());
    	                            placeIntent.putExtra("hashtag", _event.getTwitterHashtag());
    	                            placeIntent.putExtra("eventName",_event.getName());
    	                            placeIntent.putExtra("isofficial", _event.isOfficial());
    	                            placeIntent.putExtra("description", _event.getDescription());
    	                            placeIntent.putExtra("latitude", _event.getPlace().getLatitude());
    	                            placeIntent.putExtra("longitude", _event.getPlace().getLongitude());
    	                            placeIntent.putExtra("web", _event.getWeb());
    	                            placeIntent.putExtra("schedule", _event.getPdf());
    	                            placeIntent.putExtra("image", _event.getImage() != null ? _event.getImage().toString() : null);
    	                            placeIntent.putExtra("inside", _event.getInside());
    	                            placeIntent.putExtra("people", _event.getNumParticipants());
    	                            placeIntent.putExtra("myevent", false);
    	                            placeIntent.putExtra("dateIni", _event.DateIni());
    	                            placeIntent.putExtra("dateFin", _event.DateFin());
    	                            startActivity(placeIntent);	                           
    	    					}
    	    					else
    	    					{
    	    						// A non-official event opens the attendees screen with the
    	    						// same extras only when getInside() is true; otherwise a "not
    	    						// near" dialog is shown.
    	    						boolean inside = _event.getInside();
    	    						if (inside)
    	    						{
    		                            	Intent placeIntent = new Intent(getActivity(),EventAttendees.class);
    		    	                        placeIntent.putExtra("eventId", _event.getId());
    		    	                        placeIntent.putExtra("hashtag", _event.getTwitterHashtag());
    		    	                        placeIntent.putExtra("eventName",_event.getName());
    		    	                        placeIntent.putExtra("isofficial", _event.isOfficial());
    		    	                        placeIntent.putExtra("description", _event.getDescription());
    		    	                        placeIntent.putExtra("latitude", _event.getPlace().getLatitude());
    		    	                        placeIntent.putExtra("longitude", _event.getPlace().getLongitude());
    		    	                        placeIntent.putExtra("web", _event.getWeb());
    		    	                        placeIntent.putExtra("schedule", _event.getPdf());
    		    	                        placeIntent.putExtra("image", _event.getImage() != null ? _event.getImage().toString() : null);
    		    	                        placeIntent.putExtra("inside", _event.getInside());
    		    	                        placeIntent.putExtra("people", _event.getNumParticipants());
    		    	                        placeIntent.putExtra("myevent", false);
    		    	                        placeIntent.putExtra("dateIni", _event.DateIni());
    		    	                        placeIntent.putExtra("dateFin", _event.DateFin());
    		    	                        startActivity(placeIntent);
    	    						}
    	    						else
    	    						{
    	    						UIUtils.showInfoDialog(getString(R.string.event_not_near), getActivity());
    	    						}
    	    					}
    				}
    				else
    				{
    					// Not signed in, so registration is offered instead of opening the event.
    					showUserNotLogged(getActivity());
    				}
    	            
    			}
    			});
            
			return v;
		}
	}	    
}
