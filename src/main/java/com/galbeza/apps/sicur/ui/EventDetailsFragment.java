/*
 * Shows one event's details: onCreateView reads the event's fields from the fragment arguments,
 * fills the text and image views, wires the schedule, hashtag and website buttons and the attendee
 * grid, then starts a ParseEventUsersAsyncTask for the event's users. The task reports back
 * through eventUserListUpdating and eventUserListUpdated, which trims or pads the result to five
 * entries, switches the switcher to child 0 and installs an ImageAdapter on the grid. The fields
 * set in onCreateView are reused later by the click handlers, by the map and share menu items, and
 * by onActivityResult, which reruns the same task for request code 0. prefs must be opened in
 * onCreate before onCreateView reads it.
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
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galbeza.apps.sicur.EventyConstants;
import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.data.EventUser;
import com.galbeza.apps.sicur.tasks.ParseEventUsersAsyncTask;
import com.galbeza.apps.sicur.ui.phone.EventAttendees;
import com.galbeza.apps.sicur.ui.phone.RegisterActivity;
import com.galbeza.apps.sicur.utils.BitmapUtils;
import com.galbeza.apps.sicur.utils.UIUtils;

import java.util.ArrayList;

public class EventDetailsFragment extends Fragment implements ParseEventUsersAsyncTask.EventUserListResponder{
	/**
	 * Replaced with a new adapter on each eventUserListUpdated call, always over the shared
	 * eventAttendees list.
	 */
	ImageAdapter eventAttendeesAdapter;
	/**
	 * Grid contents; cleared and refilled with exactly five entries on a successful update, so the
	 * grid's length does not follow the real attendee count.
	 */
	ArrayList<EventUser> eventAttendees = new ArrayList<EventUser>();
	GridView gridUsers;
	/**
	 * Share text built in onCreateView from eventName and sent by the share menu item.
	 */
	String message;
	/**
	 * Display width in pixels; ImageAdapter chooses its cell size from it.
	 */
	int screenWidth;
	/**
	 * Supplies the "guest" flag and the "userId" string used by this fragment.
	 */
	protected SharedPreferences prefs; 
	private String eventId;
	private String eventName;
	private boolean eventOfficial;
	private String eventDescription;
	private double eventLatitude;
	private double eventLongitude;
	/**
	 * Together with inside, decides whether tapping the grid opens the attendees screen.
	 */
	private boolean fromMyEvent;
	private String eventWeb;
	private String eventPdf;
	private String eventImage;
	private boolean inside;
	private String eventDateIni;
	private String eventDateFin;
	/**
	 * Attendee count kept as text; it is parsed only to choose singular or plural wording and is
	 * passed on unchanged otherwise.
	 */
	private String eventPeople;
	TextView tv_name;
	TextView tv_date_ini;
	TextView tv_date_fin;
	TextView tv_description;
	TextView tv_people;
	ImageView iv_image;
	ImageView image1;
	ImageView image2;
	ImageView image3;
	ImageView image4;
	ImageView image5;
	RelativeLayout imageLayout;
	/**
	 * Child 1 is shown while the user list loads, child 0 once it arrives.
	 */
	ViewSwitcher switcher;
	ProgressBar progressBar;
	Button btn_schedule;
	Button btn_hashtag;
	Button btn_website;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setHasOptionsMenu(true) is what makes the framework call onCreateOptionsMenu and
        // onOptionsItemSelected for this fragment.
        prefs = getActivity().getSharedPreferences(EventyConstants.SHARED_PREFERENCE_FILE,Context.MODE_PRIVATE);
        setHasOptionsMenu(true);        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// Inflated with a null parent, so the root view's layout params are not resolved against
    	// the container.
    	ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_event_detail_new, null);
    	switcher = (ViewSwitcher) root.findViewById(R.id.event_detail_switcher);
    	// Starts on the loading child; eventUserListUpdated switches to child 0.
    	switcher.setDisplayedChild(1);
		imageLayout = (RelativeLayout) root.findViewById(R.id.event_detail_images);
		gridUsers = (GridView) root.findViewById(R.id.event_detail_gridview);
		progressBar = (ProgressBar) root.findViewById(R.id.event_detail_progressbar);
		btn_schedule = (Button) root.findViewById(R.id.event_detail_schedule);
		btn_website = (Button) root.findViewById(R.id.event_detail_web);
		btn_hashtag = (Button) root.findViewById(R.id.event_detail_hashtag);
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		// Raw pixel width; ImageAdapter compares it against 240, 320, 380 and 480.
		screenWidth = display.getWidth();
		// Arguments are read through an Intent so the same extra keys used to launch activities
		// apply here; absent doubles read as 0 and absent booleans as false.
		Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
		eventId = intent.getStringExtra("eventId");
		final String eventHashtag = intent.getStringExtra("hashtag");
		eventOfficial = intent.getBooleanExtra("isofficial", false);
		eventName = intent.getStringExtra("eventName");
		message = "Download SICUR in your mobile (free). Go to "+ eventName +" event and you will be able to find me";
		eventLatitude = intent.getDoubleExtra("latitude",0);
		eventLongitude = intent.getDoubleExtra("longitude",0);
		eventWeb = intent.getStringExtra("web");
		eventPdf = intent.getStringExtra("schedule");
		eventImage = intent.getStringExtra("image");
		inside = intent.getBooleanExtra("inside", false);
		fromMyEvent = intent.getBooleanExtra("myevent", false);
		eventDateIni= intent.getStringExtra("dateIni");
		eventDateFin= intent.getStringExtra("dateFin");
		eventDescription= intent.getStringExtra("description");
		eventPeople = intent.getStringExtra("people");
		tv_name = (TextView) root.findViewById(R.id.event_detail_name);
    	tv_date_ini = (TextView) root.findViewById(R.id.event_detail_date_ini);
    	tv_date_fin = (TextView) root.findViewById(R.id.event_detail_date_fin);
    	tv_description = (TextView) root.findViewById(R.id.event_detail_description_text);
    	tv_people = (TextView) root.findViewById(R.id.event_detail_attendees);
    	tv_name.setText(eventName);
    	tv_date_ini.setText(eventDateIni);
    	tv_date_fin.setText(eventDateFin);
    	tv_description.setText(eventDescription);
    	// Example: "1" or "0" gives the one-person string, "3" gives "3 " followed by the
    	// more-people string; the text must parse as an integer.
    	if(Integer.valueOf(eventPeople)>1){
    		tv_people.setText(eventPeople+" "+getString(R.string.event_detail_more_people));
    	}else{
    		tv_people.setText(eventPeople+" "+getString(R.string.event_detail_one_people));
    	}
    	
		iv_image = (ImageView) root.findViewById(R.id.event_detail_image);
		//set image
    	if (eventImage!=null){
			try {
				BitmapUtils.fetchImage(getActivity(), eventImage, null, null, new BitmapUtils.OnFetchCompleteListener() {
					@Override
					public void onFetchComplete(Object cookie, Bitmap result) {
						// Only a non-null bitmap replaces the placeholder; a null result leaves
						// what onFetchUpdating set.
						if(result!=null){
							Drawable d = new BitmapDrawable(BitmapUtils.getRoundedCornerBitmap(result, EventyConstants.ROUNDED_IMAGE_PIXELS));
							iv_image.setBackgroundDrawable(d);
						}
					}

					@Override
					public void onFetchUpdating() {
						// Placeholder shown while the image is being fetched.
						iv_image.setBackgroundResource(R.drawable.ic_event_foto_default);
					}		
				});
			} catch (Exception e) {
				// If starting the fetch throws, the default picture is shown instead.
				e.printStackTrace();
				iv_image.setBackgroundResource(R.drawable.ic_event_foto_default);
			}
		}
		
		btn_schedule.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View view) {
				// TextUtils.isEmpty treats null and "" alike, so both show the unavailable dialog;
				// a URL that no activity can open makes startActivity throw and lands in the catch
				// with the same dialog.
				if(!TextUtils.isEmpty(eventPdf)){
					try {
						Intent webBrowserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(eventPdf));
						startActivity(webBrowserIntent);
					} catch (Exception e) {
						UIUtils.showInfoDialog(getString(R.string.event_options_pdf_unavalaible), getActivity());
					}
				}else{
					UIUtils.showInfoDialog(getString(R.string.event_options_pdf_unavalaible), getActivity());
				}
			}
		});
		

		btn_hashtag.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// eventHashtag is a final local captured here; a non-empty tag is turned into a
				// search URL by UIUtils and opened in a browser.
				if(!TextUtils.isEmpty(eventHashtag)){
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(UIUtils.createTwitterSearch(eventHashtag)));
					startActivity(browserIntent);
				}else{
					UIUtils.showInfoDialog(getString(R.string.event_options_twitter_unavalaible), getActivity());
				}
			}
		});
		
		btn_website.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View view) {
				// Same rule as the schedule button: empty URL or failed launch both show the
				// web-unavailable dialog.
				if(!TextUtils.isEmpty(eventWeb)){
					try {
						Intent webBrowserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(eventWeb));
						startActivity(webBrowserIntent);
					} catch (Exception e) {
						UIUtils.showInfoDialog(getString(R.string.event_options_web_unavalaible), getActivity());
					}
				}else{
					UIUtils.showInfoDialog(getString(R.string.event_options_web_unavalaible), getActivity());
				}
			}
		});
		
		
		// The tapped position is ignored; any cell leads to the same screen.
		gridUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> parent, View v,
	                int position, long id) 
	        {
	        	// Guests get the sign-up prompt; other users open the attendees screen only when
	        	// inside or fromMyEvent is set, otherwise the not-near dialog appears.
	        	if(prefs.getBoolean("guest", false)){
	    			showUserNotLogged(getActivity());
	    		}else{
	        		if (inside|| fromMyEvent){
	        	    	// Forwards every event extra under the same keys this fragment reads, so
	        	    	// EventAttendees receives the full event; "myevent" is always sent as
	        	    	// false.
	        	    	Intent placeIntent = new Intent(getActivity(), EventAttendees.class);
	        	    	placeIntent.putExtra("eventId", eventId);
	        	    	placeIntent.putExtra("hashtag",eventHashtag);
	        	    	placeIntent.putExtra("eventName",eventName);
	        	    	placeIntent.putExtra("isofficial", eventOfficial);
	        	    	placeIntent.putExtra("description", eventDescription);
	        	    	placeIntent.putExtra("latitude", eventLatitude);
	        	    	placeIntent.putExtra("longitude", eventLongitude);
	        	    	placeIntent.putExtra("web", eventWeb);
	        	    	placeIntent.putExtra("schedule", eventPdf);
	        	    	placeIntent.putExtra("image", eventImage);
	        	    	placeIntent.putExtra("inside", inside);
	        	    	placeIntent.putExtra("people", eventPeople);
	        	    	placeIntent.putExtra("myevent", false);
	        	    	placeIntent.putExtra("dateIni", eventDateIni);
	        	    	placeIntent.putExtra("dateFin", eventDateFin);
	        	    	startActivity(placeIntent);
	        		}else{
	        			 UIUtils.showInfoDialog(getString(R.string.event_not_near), getActivity());
	        		}
	        	}
	        }
	    });
		
		
		// The user id falls back to "0" when none is stored.
		new ParseEventUsersAsyncTask(this).execute(String.valueOf(eventId),prefs.getString("userId", "0"));
		return root;
    }
    
    @Override 
    public void onActivityResult (int requestCode, int resultCode, Intent intent){ 
		// Only request code 0 reloads the attendees; resultCode and the returned intent are not
		// examined.
		switch (requestCode) { 
			case 0: {
				// Rerunning the task leads again to eventUserListUpdated, which clears and
				// rebuilds the grid list.
				new ParseEventUsersAsyncTask(this).execute(String.valueOf(eventId),prefs.getString("userId", "0"));
				break;
			}
		}
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.events_options_menu_items, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Starts true so both known items report the event as consumed; other items defer to
    	// super.
    	boolean handled = true;
        switch (item.getItemId()) {
            case R.id.events_options_menu_map_event:
            	{
            	// SHOW_ALL_EVENTS false passes the map this event's coordinates and name.
            	Intent mapIntent = new Intent(getActivity().getApplicationContext(), EventsMap.class);
		    	mapIntent.putExtra("latitude", eventLatitude);
		    	mapIntent.putExtra("longitude", eventLongitude);
		    	mapIntent.putExtra(UIUtils.SHOW_ALL_EVENTS, false);
		    	mapIntent.putExtra("eventName", eventName);
		    	startActivity(mapIntent);
		    	break;
            	}
            case R.id.events_options_menu_more:
		    	// Sends the text built in onCreateView with a fixed subject.
		    	share("EventyApp", message);
		    	break;
            default:
            	handled = super.onOptionsItemSelected(item);
		}
        return handled;
    }
    
    
    /**
     * Inner, non-static class so getView can read the fragment's screenWidth and call getActivity;
     * it keeps the list it is given by reference.
     */
    public class ImageAdapter extends BaseAdapter implements ListAdapter {
        private Context context;
        private ArrayList<EventUser> eventAttendees;
        
        public ImageAdapter(Context context, ArrayList<EventUser> eventAttendees) {
        	this.context = context;
        	this.eventAttendees=eventAttendees;
        }

        public int getCount() {
            return eventAttendees.size();
        }

        public Object getItem(int position) {
            return eventAttendees.get(position);
        }

        /**
         * The id is the position itself.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final ImageView view;
            // Only a newly built view gets its size, scale type and padding; a recycled
            // convertView already has them.
            if (convertView == null) {
                view = new ImageView(this.context);
                // Example: a width of 360 fails the 240 and 320 checks but passes 380, giving 50
                // by 50 cells; 480 or more gives 75 by 75.
                if (screenWidth < 240){
                	view.setLayoutParams(new GridView.LayoutParams(30, 30));
                }else if (screenWidth < 320){
                	view.setLayoutParams(new GridView.LayoutParams(40, 40));
                }else if (screenWidth < 380){
                	view.setLayoutParams(new GridView.LayoutParams(50, 50));
                }else if (screenWidth < 480){
                	view.setLayoutParams(new GridView.LayoutParams(60, 60));
                }else {
                	view.setLayoutParams(new GridView.LayoutParams(75, 75));
                }
                view.setScaleType(ImageView.ScaleType.FIT_XY);
                view.setPadding(8, 3, 0, 0);
            }else{
            	view=(ImageView) convertView;
            }
            
        	// The blank padding users from eventUserListUpdated have image "" and land here,
        	// showing the default picture without a fetch.
        	if (TextUtils.isEmpty(eventAttendees.get(position).getImage())) {	
        		view.setImageResource(R.drawable.ic_people_foto_default);
        	} else {
        		BitmapUtils.fetchImage(getActivity(), eventAttendees.get(position).getImage(), null, null, new BitmapUtils.OnFetchCompleteListener() {
					
					@Override
					public void onFetchComplete(Object cookie, Bitmap result) {	
						if (result != null) {
							view.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(result, EventyConstants.ROUNDED_IMAGE_PIXELS));
							result.recycle();
				        } else {
				            view.setImageResource(R.drawable.ic_people_foto_default);
				        }
					}

					@Override
					public void onFetchUpdating() {
						// Clears the cell while its picture loads.
						view.setImageBitmap(null);						
					}
				});
        	}
        	return view;
        }
    }
    
    @Override
	public void eventUserListUpdating() {
    	// Marks the progress bar as indeterminate when the task begins.
    	progressBar.setIndeterminate(true);
		
	}

	@Override
	public void eventUserListUpdated(ArrayList<EventUser> eventUsers) {
		// The grid always shows five slots, padded with blank users
		try {
			// Switches from the loading child to the content child before the grid is filled.
			switcher.setDisplayedChild(0);
			eventAttendees.clear();
			// Examples: 0 users gives five blank users; 3 users gives those three plus two blanks;
			// 8 users keeps only the first five.
			if(eventUsers.size()==0){
				for (int j = 0; j < 5; j++) {
					EventUser user = new EventUser();
					user.setImage("");
					eventAttendees.add(user);
				}
			}else if(eventUsers.size()<=5){
				int size = eventUsers.size();
				for (int j = 0; j < size; j++) {
					eventAttendees.add(eventUsers.get(j));
				}
				for (int j = size; j < 5; j++) {
					EventUser user = new EventUser();
					user.setImage("");
					eventAttendees.add(user);
				}
			}else{
				for (int j = 0; j < 5; j++) {
					eventAttendees.add(eventUsers.get(j));
				}
			}
			
			// The adapter gets the application context, which it uses to build its ImageViews.
			eventAttendeesAdapter = new ImageAdapter(getActivity().getApplicationContext(), eventAttendees);
			gridUsers.setAdapter(eventAttendeesAdapter);
		} catch (Exception e) {
			for (int j = 0; j < 5; j++) {
				EventUser user = new EventUser();
				user.setImage("");
				eventAttendees.add(user);
			}
		}
	}
	
	public void share(String title, String description) {
		// Plain-text send wrapped in a chooser titled with the share string, so the user picks the
		// target app each time.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, description);
		startActivity(Intent.createChooser(intent, getString(R.string.share)));
	}
	
	public void showUserNotLogged(Activity ctx){
    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// setCancelable(false) means back does not dismiss the dialog; only the yes button, which
		// opens RegisterActivity, or the no button closes it.
		builder.setMessage(R.string.profile_not_logged).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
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
}
