/*
 * Shows an event's title and description in one tab and web and schedule links in another, with a
 * share button and a menu action that opens the map on the event. onCreate copies every value from
 * the fragment arguments into fields before any view exists, so onCreateView, the click handlers
 * and the menu only read those fields. onCreateView builds the two tabs, fills the text, trims the
 * links container to its first child, then appends a web row and a schedule row, each followed by
 * a divider.
 */
package com.galbeza.apps.sicur.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galbeza.apps.sicur.R;
import com.galbeza.apps.sicur.utils.UIUtils;

public class EventMoreOptionsFragment extends Fragment {

	private String eventDescription;
	private double eventLatitude;
	private double eventLongitude;
	private String eventWeb;
	private String eventPdf;
	private TextView mDescription;
	private ViewGroup mRootView;
	private TabHost mTabHost;
	private String eventName;
	private TextView mTitle;
	private Button mShare;
	String message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are turned into an Intent so the extra keys the caller set can be read
		// directly; a missing latitude or longitude falls back to 0.
		Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());

		eventDescription = intent.getStringExtra("description");
		eventLatitude = intent.getDoubleExtra("latitude", 0);
		eventLongitude = intent.getDoubleExtra("longitude", 0);
		eventWeb = intent.getStringExtra("web");
		eventPdf = intent.getStringExtra("schedule");
		eventName = intent.getStringExtra("eventName");
		
		// Without this call onCreateOptionsMenu is never invoked, so the map entry would not
		// appear.
		setHasOptionsMenu(true);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.events_options_menu_items, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.events_options_menu_map_event:
			Intent mapIntent = new Intent(getActivity().getApplicationContext(),
					EventsMap.class);
			mapIntent.putExtra("latitude", eventLatitude);
			mapIntent.putExtra("longitude", eventLongitude);
			// False tells EventsMap to place the one marker named by eventName instead of plotting
			// the stored list of near events.
			mapIntent.putExtra(UIUtils.SHOW_ALL_EVENTS, false);
			mapIntent.putExtra("eventName", eventName);
			startActivity(mapIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_event_detail,
				null);

		mTabHost = (TabHost) mRootView.findViewById(R.id.tabhost);
		// setup() must run before addTab, because this TabHost is looked up by id rather than
		// being hosted by a TabActivity.
		mTabHost.setup();

		mTabHost.addTab(mTabHost
				.newTabSpec(getString(R.string.event_options_tab_description))
				.setIndicator(
						buildIndicator(R.string.event_options_tab_description))
				.setContent(R.id.tabevent_description));

		mTabHost.addTab(mTabHost
				.newTabSpec(getString(R.string.event_options_tab_links))
				.setIndicator(
						buildIndicator(R.string.event_options_tab_links))
				.setContent(R.id.tabevent_links));

		mTitle = (TextView) mRootView.findViewById(R.id.event_more_options_title);
		mTitle.setText(eventName);
		mTitle.setVisibility(View.VISIBLE);
		
		// Built once per view from eventName; the share click reads this field, so the text stays
		// as it was when the view was created.
		message = "Download @EventyApp in your mobile (free). Go to " + eventName + " event and you will be able to find me";
		mDescription = (TextView) mRootView
				.findViewById(R.id.tab_event_description_text);
		mDescription.setText(eventDescription);
		
		
		mShare =  (Button) mRootView
				.findViewById(R.id.event_more_options_share_button);
		mShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				share("EventyApp", message);
			}
		});
		
	
		final ViewGroup linksContainer = (ViewGroup) mRootView
				.findViewById(R.id.links_container);

		// Keeps only the layout's first child, so the rows appended below are the only link rows
		// present.
		int childCount = linksContainer.getChildCount();
		if (childCount > 1) {
			linksContainer.removeViews(1, childCount - 1);
		}

				// Call order sets screen order: web row, divider, schedule row, divider.
				addWebLinkContainer(linksContainer, inflater);
				addPdfLinkContainer(linksContainer, inflater);
		

		return mRootView;
	}

	private void addWebLinkContainer(final ViewGroup linksContainer,
			LayoutInflater inflater) {
		final ViewGroup webLinkContainer = (ViewGroup) inflater.inflate(
				R.layout.list_item_event_link, linksContainer, false);
		((TextView) webLinkContainer.findViewById(R.id.link_text))
				.setText(R.string.event_options_web_link);

		webLinkContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A null or empty URL, or any exception from parsing the URL or starting the view
				// Intent, shows the same unavailable dialog.
				if (!TextUtils.isEmpty(eventWeb)) {
				try
				{
					Intent webBrowserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(eventWeb));
					startActivity(webBrowserIntent);
				}
				catch (Exception e){
					  UIUtils.showInfoDialog(getString(R.string.event_options_web_unavalaible), getActivity());
				}
				}
				else
				{
				  UIUtils.showInfoDialog(getString(R.string.event_options_web_unavalaible), getActivity());
				}
			}
		});
		linksContainer.addView(webLinkContainer);

		// The divider is a plain ImageView as wide as the container, with the platform's bright
		// horizontal divider as its background.
		View separatorView = new ImageView(getActivity());
		separatorView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		separatorView.setBackgroundResource(android.R.drawable.divider_horizontal_bright);
		linksContainer.addView(separatorView);
	}
	
	private void addPdfLinkContainer(final ViewGroup linksContainer,
			LayoutInflater inflater) {
		final ViewGroup pdfLinkContainer = (ViewGroup) inflater.inflate(
				R.layout.list_item_event_link, linksContainer, false);
		((TextView) pdfLinkContainer.findViewById(R.id.link_text))
				.setText(R.string.event_options_pdf_link);

		pdfLinkContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same flow as the web row, using the value read from the "schedule" extra and its
				// own unavailable message.
				if (!TextUtils.isEmpty(eventPdf)) {
				try
				{
					Intent webBrowserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(eventPdf));
					startActivity(webBrowserIntent);
				}
				catch (Exception e){
					  UIUtils.showInfoDialog(getString(R.string.event_options_pdf_unavalaible), getActivity());
				}
				}
				else
				{
				  UIUtils.showInfoDialog(getString(R.string.event_options_pdf_unavalaible), getActivity());
				}
			}
		});
		linksContainer.addView(pdfLinkContainer);

		View separatorView = new ImageView(getActivity());
		separatorView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		separatorView.setBackgroundResource(android.R.drawable.divider_horizontal_bright);
		linksContainer.addView(separatorView);
	}

	private View buildIndicator(int textRes) {
		// Inflated against the tabs widget so its layout params fit, but not attached; addTab
		// attaches it. mRootView must already be set.
		final TextView indicatorView = (TextView) getActivity().getLayoutInflater().inflate(
				R.layout.tab_indicator,
				(ViewGroup) mRootView.findViewById(android.R.id.tabs), false);
		indicatorView.setText(textRes);
		return indicatorView;
	}

	
	/**
	 * Wraps a plain-text send with subject and body in a chooser titled by R.string.share.
	 */
	public void share(String subject, String message) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(Intent.createChooser(sendIntent,getString(R.string.share)));

	}

}
