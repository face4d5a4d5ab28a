/*
 * Robolectric tests for the event screens and for the rules behind them: the near-me list, the
 * map, event detail, attendees, more options, my events, place creation and the tasks that create
 * events and find places. Events, users and places are put on the shared server through
 * RestJSONClient; the device is placed at a test's own spot by nearMe, and screens are opened with
 * AppDriver. Logins are simulated by writing userId and online to the preferences, not by going
 * through a login screen. Results are read from list rows, the adapters, started intents, dialogs,
 * the shared text and the server's records.
 */
package com.galbeza.apps.sicur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galbeza.apps.sicur.data.Event;
import com.galbeza.apps.sicur.data.EventUser;
import com.galbeza.apps.sicur.data.JSONParser;
import com.galbeza.apps.sicur.data.Place;
import com.galbeza.apps.sicur.data.PlaceCategory;
import com.galbeza.apps.sicur.data.RestJSONClient;
import com.galbeza.apps.sicur.data.User;
import com.galbeza.apps.sicur.tasks.CreateEventAsyncTask;
import com.galbeza.apps.sicur.tasks.ParsePlacesListAsyncTask;
import com.galbeza.apps.sicur.tasks.ParseSearchPlacesAsyncTask;
import com.galbeza.apps.sicur.ui.EventsMap;
import com.galbeza.apps.sicur.ui.TabDescription;
import com.galbeza.apps.sicur.ui.TabLinks;
import com.galbeza.apps.sicur.ui.maps.MapLocation;
import com.galbeza.apps.sicur.ui.maps.MapLocationViewer;
import com.galbeza.apps.sicur.ui.phone.CreatePlace;
import com.galbeza.apps.sicur.ui.phone.EventAttendees;
import com.galbeza.apps.sicur.ui.phone.EventDetail;
import com.galbeza.apps.sicur.ui.phone.EventMoreOptions;
import com.galbeza.apps.sicur.ui.phone.EventsActivity;
import com.galbeza.apps.sicur.ui.phone.MyEventsActivity;
import com.galbeza.apps.sicur.ui.phone.RegisterActivity;
import com.galbeza.apps.sicur.ui.phone.UserDetail;
import com.galbeza.apps.sicur.utils.UIUtils;
import com.quatera.views.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Events near me, map, detail, attendees, more options, my events and places; photos on their
 * rows, pull from a row, and a guest who signs up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsJobsTest {

    /**
     * Base64 text that eventDetailShowsEventAndOpensItsLinks decodes and writes to a .png file,
     * used as the event's image.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
    /**
     * Counts the spots handed out, so each spot() call gives a new latitude.
     */
    private static int spots;

    @Before
    public void setUp() throws Exception {
        AppDriver.start();
    }

    // ---- the jobs ----

    @Test
    public void eventsNearMeListsAndRefreshes() throws Exception {
        double[] p = spot();
        String me = login(user());
        // Radius 1000 around the device's own spot, and the user joined, so the first row is the
        // event the user is inside.
        Event inside = add(event("Inside", p[0], p[1], 1000, false));
        RestJSONClient.userAddToEvent(me, inside.getId());
        add(event("Official", p[0] + 0.01, p[1], 0, true));
        ListFragment f = nearMe(p);

        assertEquals(2, f.getListAdapter().getCount());
        View first = row(f, 0), second = row(f, 1);
        assertEquals(inside.getName(), text(first, R.id.event_list_item_event_name));
        assertEquals("Place of " + inside.getName(), text(first, R.id.event_list_item_event_place));
        // The list row says "people" even for one attendee; EventDetail says "person" for one (see
        // eventDetailPadsToFiveSlotsAndCountsPeople).
        assertEquals("1 people attending", text(first, R.id.event_list_item_attendees));
        assertEquals(View.GONE, first.findViewById(R.id.event_list_image_official).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.event_list_image_official).getVisibility());

        add(event("Later", p[0] + 0.02, p[1], 0, false));
        ((PullToRefreshListView) f.getListView()).onRefresh();
        AppDriver.settle();
        assertEquals(3, f.getListAdapter().getCount());
    }

    @Test
    public void eventsMapShowsNearEventsOrTheOneGiven() throws Exception {
        double[] p = spot();
        login(user());
        Event a = add(event("A", p[0], p[1], 0, false));
        add(event("B", p[0] + 0.01, p[1], 0, false));
        ListFragment f = nearMe(p);
        assertTrue(shadowOf(f.getActivity()).clickMenuItem(R.id.menu_map_event));
        // The map menu item starts EventsMap, and follow launches it from the started intent.
        MapLocationViewer map = map(AppDriver.follow(AppDriver.nextStarted()));
        List<MapLocation> marks = map.getManager().getMapLocations();
        assertEquals(2, marks.size());
        // Each mark is named "event name - place name".
        assertEquals(a.getName() + " - Place of " + a.getName(), marks.get(0).getName());
        // The map centres on the device's spot, in millionths of a degree truncated to int.
        assertEquals((int) (p[0] * 1E6), map.getMapCenter().getLatitudeE6());
        assertEquals((int) (p[1] * 1E6), map.getMapCenter().getLongitudeE6());
        assertEquals(14, map.getZoomLevel());

        // With SHOW_ALL_EVENTS false, only the event named in the extras is marked, at the given
        // point.
        map = map(AppDriver.launch(EventsMap.class, new Intent().putExtra("latitude", 1.5)
                .putExtra("longitude", 2.5).putExtra("eventName", "Solo")
                .putExtra(UIUtils.SHOW_ALL_EVENTS, false)));
        marks = map.getManager().getMapLocations();
        assertEquals(1, marks.size());
        assertEquals("Solo", marks.get(0).getName());
        // 1.5 degrees is 1,500,000 millionths.
        assertEquals(1500000, marks.get(0).getPoint().getLatitudeE6());
        assertEquals(2500000, map.getMapCenter().getLongitudeE6());
        assertEquals(14, map.getZoomLevel());
    }

    @Test
    public void eventDetailShowsEventAndOpensItsLinks() throws Exception {
        double[] p = spot();
        String me = login(user());
        Event e = event("Fair", p[0] + 0.01, p[1], 0, true);
        e.setPdf("http://fair.example/schedule.pdf");
        e.setTwitterHashtag("fair");
        File photo = File.createTempFile("event", ".png");
        photo.deleteOnExit();
        FileOutputStream out = new FileOutputStream(photo);
        out.write(Base64.decode(PNG, Base64.DEFAULT));
        out.close();
        e.setImageFile(photo);
        add(e);
        // The logged-in user and one other join, so the detail counts 2 people.
        RestJSONClient.userAddToEvent(me, e.getId());
        RestJSONClient.userAddToEvent(user(), e.getId());
        ListFragment f = nearMe(p);
        row(f, 0).performClick();
        Activity d = AppDriver.follow(AppDriver.nextStarted());

        assertTrue(d instanceof EventDetail);
        assertEquals(e.getName(), text(d, R.id.event_detail_name));
        assertEquals(e.DateIni(), text(d, R.id.event_detail_date_ini));
        assertEquals(e.DateFin(), text(d, R.id.event_detail_date_fin));
        assertEquals("About Fair", text(d, R.id.event_detail_description_text));
        assertEquals("2 people attending", text(d, R.id.event_detail_attendees));
        // The event has its own image file, so the header must not show the default event photo.
        assertNotEquals(R.drawable.ic_event_foto_default,
                shadowOf(d.findViewById(R.id.event_detail_image).getBackground()).getCreatedFromResId());
        AdapterView<?> grid = d.findViewById(R.id.event_detail_gridview);
        // The grid always has 5 slots; with 2 attendees the rest are blank entries, whose image is
        // the empty string.
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals(me, ((EventUser) grid.getAdapter().getItem(0)).getId());
        assertEquals("", ((EventUser) grid.getAdapter().getItem(4)).getImage());

        d.findViewById(R.id.event_detail_schedule).performClick();
        assertEquals("http://fair.example/schedule.pdf", AppDriver.nextStarted().getDataString());
        d.findViewById(R.id.event_detail_hashtag).performClick();
        assertEquals(UIUtils.createTwitterSearch("fair"), AppDriver.nextStarted().getDataString());
        d.findViewById(R.id.event_detail_web).performClick();
        assertEquals("This event has no web site.", dialogMessage());
        // The event lies about 0.01 degrees from the device with radius 0, so the user is not
        // inside; tapping an attendee gives the warning and starts nothing.
        grid.performItemClick(null, 0, 0);
        assertEquals("You must be at the event to see who is there.", dialogMessage());
        assertNull(AppDriver.nextStarted());

        assertTrue(shadowOf(d).clickMenuItem(R.id.events_options_menu_map_event));
        Intent map = AppDriver.nextStarted();
        assertEquals(EventsMap.class.getName(), map.getComponent().getClassName());
        assertEquals(e.getName(), map.getStringExtra("eventName"));
        assertTrue(shadowOf(d).clickMenuItem(R.id.events_options_menu_more));
        // The more menu item shares a text that contains the event's name.
        assertTrue(shared().contains(e.getName()));
    }

    @Test
    public void eventAttendeesJoinsAndShowsWhoIsThere() throws Exception {
        double[] p = spot();
        String me = login(user()), other = user();
        User pic = new User();
        pic.setId(other);
        pic.setImageFile(photo(Color.RED));
        // The other user gets a red photo, so that its loading can be seen on the grid.
        assertEquals(Integer.parseInt(other), RestJSONClient.userUpdate(pic));
        Event e = event("Party", p[0], p[1], 0, false);
        e.setTwitterHashtag("party");
        add(e);
        RestJSONClient.userAddToEvent(other, e.getId());
        RestJSONClient.addFriend(Integer.parseInt(me), other, e.getId());
        Activity a = AppDriver.launch(EventAttendees.class, new Intent().putExtra("eventId", e.getId())
                .putExtra("hashtag", "party").putExtra("eventName", e.getName()));

        // The server lists 2 attendees once the screen has opened, and the grid shows both.
        assertEquals(2, JSONParser.parseEventUsersList(me, e.getId()).size());
        AdapterView<?> grid = a.findViewById(R.id.picture_gridview);
        assertEquals(2, grid.getAdapter().getCount());
        // The photo of the first attendee, arriving once its view shows the second, is not put there.
        ImageView v = (ImageView) grid.getAdapter().getView(0, null, grid);
        // The same view is reused for position 1 before the first photo arrives; after settle it
        // must still show the default picture.
        grid.getAdapter().getView(1, v, grid);
        AppDriver.settle();
        assertEquals(R.drawable.ic_people_foto_default, shadowOf(v.getDrawable()).getCreatedFromResId());
        TextView hashtag = a.findViewById(R.id.event_attendees_hashtag);
        assertEquals("#party", hashtag.getText().toString());
        hashtag.performClick();
        assertEquals(UIUtils.createTwitterSearch("party"), AppDriver.nextStarted().getDataString());

        // Tapping the second attendee opens nothing; tapping the first opens UserDetail with that
        // user's id, friend status and event id.
        grid.performItemClick(null, 1, 1);
        assertNull(AppDriver.nextStarted());
        grid.performItemClick(null, 0, 0);
        Intent detail = AppDriver.nextStarted();
        assertEquals(UserDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(other, detail.getStringExtra(UIUtils.USER_USERID));
        assertEquals(2, detail.getIntExtra(UIUtils.USER_FRIEND_STATUS, -1));
        assertEquals(e.getId(), detail.getStringExtra(UIUtils.USER_EVENTID));

        RestJSONClient.userAddToEvent(user(), e.getId());
        // Coming back from UserDetail reloads the list, so the user who joined meanwhile makes 3.
        shadowOf(a).receiveResult(detail, Activity.RESULT_CANCELED, null);
        AppDriver.settle();
        assertEquals(3, grid.getAdapter().getCount());

        shadowOf(a).clickMenuItem(R.id.menu_event_attendees_more_options);
        assertTrue(shared().contains(e.getName()));

        // A login kept before its id is known (id 0): the user it names joins.
        String joiner = user();
        // Only the name and password are kept, with id "0"; opening the screen resolves the id
        // from the name and joins that user as the fourth attendee.
        prefs().edit().putString("userId", "0").putString("password", "pw")
                .putString("username", JSONParser.parseUserDetail(joiner).getUsername()).commit();
        AppDriver.launch(EventAttendees.class, new Intent().putExtra("eventId", e.getId()));
        assertEquals(joiner, JSONParser.parseEventUsersList(me, e.getId()).get(3).getId());
    }

    @Test
    public void eventMoreOptionsShowsTabsLinksShareAndMap() throws Exception {
        Activity o = AppDriver.launch(EventMoreOptions.class, new Intent().putExtra("eventName", "Expo")
                .putExtra("description", "All about Expo").putExtra("web", "http://expo.example/")
                .putExtra("latitude", 3.25).putExtra("longitude", 4.5));
        assertEquals("Expo", text(o, R.id.event_more_options_title));
        assertEquals("All about Expo", text(o, R.id.tab_event_description_text));
        ViewGroup links = o.findViewById(R.id.links_container);
        // Link rows sit at odd child positions, 1 for the web site and 3 for the schedule; with no
        // PDF given, the schedule link shows a dialog.
        assertEquals("Web site", text(links.getChildAt(1), R.id.link_text));
        links.getChildAt(1).performClick();
        assertEquals("http://expo.example/", AppDriver.nextStarted().getDataString());
        assertEquals("Schedule (PDF)", text(links.getChildAt(3), R.id.link_text));
        links.getChildAt(3).performClick();
        assertEquals("This event has no schedule.", dialogMessage());
        o.findViewById(R.id.event_more_options_share_button).performClick();
        assertTrue(shared().contains("Expo"));
        assertTrue(shadowOf(o).clickMenuItem(R.id.events_options_menu_map_event));
        Intent map = AppDriver.nextStarted();
        // The map intent carries the latitude from the extras, checked exactly.
        assertEquals(3.25, map.getDoubleExtra("latitude", 0), 0);
        assertEquals("Expo", map.getStringExtra("eventName"));

        // Both tab screens build their views even when launched with no extras.
        assertNotNull(AppDriver.launch(TabLinks.class, new Intent()).findViewById(R.id.links_container));
        assertNotNull(AppDriver.launch(TabDescription.class, new Intent())
                .findViewById(R.id.tab_event_description_text));
    }

    @Test
    public void myEventsListsOpensAndDeletes() throws Exception {
        double[] p = spot();
        String me = login(user());
        Event official = add(event("Mine", p[0], p[1], 0, true));
        Event plain = add(event("Also mine", p[0], p[1], 0, false));
        RestJSONClient.userAddToEvent(me, official.getId());
        RestJSONClient.userAddToEvent(me, plain.getId());
        FragmentActivity act = AppDriver.launch(MyEventsActivity.class, new Intent());
        ListFragment f = (ListFragment) act.getSupportFragmentManager().findFragmentById(R.id.root_container);

        assertEquals(2, f.getListAdapter().getCount());
        assertEquals(plain.getName(), text(row(f, 1), R.id.myevent_list_item_name));
        // A tap on the official event opens EventDetail marked as mine; a tap on the plain one
        // opens EventAttendees.
        row(f, 0).performClick();
        Intent open = AppDriver.nextStarted();
        assertEquals(EventDetail.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("myevent", false));
        row(f, 1).performClick();
        assertEquals(EventAttendees.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        // Holding the row opens the popup; the release afterwards must not also count as a tap.
        AppDriver.longPress(row(f, 1)); // the popup opens; lifting the finger opens nothing
        assertNull(AppDriver.nextStarted());

        row(f, 1).performLongClick();
        // The popup's tracks list holds Detail and then Delete.
        ViewGroup tracks = shadowOf(AppDriver.app()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
        assertEquals("Detail", text(tracks.getChildAt(0), R.id.title));
        assertEquals("Delete", text(tracks.getChildAt(1), R.id.title));
        tracks.getChildAt(1).performClick();
        ListView list = f.getListView(); // told of the removal at once, before the server answers
        // The list's count already equals its adapter's count before settle, which shows the list
        // was told of the removal at once.
        assertEquals(list.getAdapter().getCount(), list.getCount());
        AppDriver.settle();
        // After settle the server has one event left for the user, and the remaining row is the
        // official one.
        assertEquals(1, JSONParser.parseMyEventsList(me).size());
        assertEquals(1, f.getListAdapter().getCount());
        assertEquals(official.getName(), text(row(f, 0), R.id.myevent_list_item_name));
    }

    @Test
    public void eventListsShowTheirListWhenTheirViewIsRebuilt() {
        // Child 0 of the switcher is the list; it must show again after the fragment's view is
        // rebuilt.
        assertEquals(0, AppDriver.shownAfterViewRebuilt(MyEventsActivity.class, R.id.list_with_spinner_switcher));
        // nearMe places the device, so EventsActivity has a location when it is launched again.
        nearMe(spot());
        assertEquals(0, AppDriver.shownAfterViewRebuilt(EventsActivity.class, R.id.list_with_spinner_switcher));
    }

    @Test
    public void createPlaceGivesTheNewEventItsPlace() throws Exception {
        ArrayList<PlaceCategory> categories = JSONParser.parseCategoriesList(AppDriver.app());
        UIUtils.setPlacesCategories(categories);
        UIUtils.setNewEvent(new Event());
        Activity c = AppDriver.launch(CreatePlace.class, new Intent());
        c.findViewById(R.id.create_place_create).performClick();
        // An empty name gives the name dialog, and the new event gets no place.
        assertEquals("The place needs a name.", dialogMessage());
        assertNull(UIUtils.getNewEvent().getPlace());

        String name = "Hall " + System.nanoTime();
        ((EditText) c.findViewById(R.id.create_place_name)).setText(name);
        ((EditText) c.findViewById(R.id.create_place_city)).setText("Vigo");
        ((Spinner) c.findViewById(R.id.create_place_spinner)).setSelection(2);
        AppDriver.settle();
        c.findViewById(R.id.create_place_create).performClick();
        AppDriver.settle();

        Place made = UIUtils.getNewEvent().getPlace();
        assertEquals(name, made.getName());
        // The place is searched by its unique name with coordinates "0", "0", and the first hit
        // must be the place just made.
        Place stored = JSONParser.parseSearchPlaces(name, "0", "0").get(0);
        assertEquals(made.getId(), stored.getId());
        assertEquals("Vigo", stored.getCity());
        assertEquals(categories.get(2).getId(), stored.getCategory());
    }

    @Test
    public void newEventAndPlaceTasksCreateAndFind() throws Exception {
        double[] p = spot();
        Got got = new Got();
        new CreateEventAsyncTask(got).execute(event("Meetup", p[0], p[1], 0, false));
        AppDriver.settle();
        // A created event gives a positive result; a name of only a space gives -1.
        assertTrue((Integer) got.last > 0);
        Event blank = event("", p[0], p[1], 0, false);
        blank.setName(" ");
        new CreateEventAsyncTask(got).execute(blank);
        AppDriver.settle();
        assertEquals(-1, got.last);

        Place other = new Place();
        other.setName("Cafe " + System.nanoTime());
        other.setLatitude(p[0] + 0.01);
        other.setLongitude(p[1]);
        RestJSONClient.createPlace(other);
        new ParsePlacesListAsyncTask(got).execute(location(p));
        AppDriver.settle();
        // This test's spot is used by no other test, so exactly two places are near it.
        assertEquals(2, ((List<?>) got.last).size());
        // A null location gives a null list, which last's starting value "none" tells apart from
        // no call at all.
        new ParsePlacesListAsyncTask(got).execute((Location) null);
        AppDriver.settle();
        assertNull(got.last);
        // The lower-case query finds the place named "Cafe ..." and nothing else.
        new ParseSearchPlacesAsyncTask(got).execute("cafe", String.valueOf(p[0]), String.valueOf(p[1]));
        AppDriver.settle();
        assertEquals(other.getId(), ((List<Place>) got.last).get(0).getId());
        assertEquals(1, ((List<?>) got.last).size());
    }

    // ---- the rules they rest on ----

    @Test
    public void eventTapOpensByLoginOfficialAndInside() throws Exception {
        double[] p = spot();
        login(user());
        Event inside = add(event("Here", p[0], p[1], 500, false));
        // With radius 500, the device is inside "Here" only; "Big" is official and "Away" is
        // neither.
        Event official = add(event("Big", p[0] + 0.01, p[1], 500, true));
        add(event("Away", p[0] + 0.02, p[1], 500, false));
        ListFragment f = nearMe(p);

        // Inside opens attendees, official opens detail with people "0" and isofficial, and the
        // remaining one only warns.
        row(f, 0).performClick();
        Intent open = AppDriver.nextStarted();
        assertEquals(EventAttendees.class.getName(), open.getComponent().getClassName());
        assertEquals(inside.getId(), open.getStringExtra("eventId"));
        row(f, 1).performClick();
        open = AppDriver.nextStarted();
        assertEquals(EventDetail.class.getName(), open.getComponent().getClassName());
        assertEquals(official.getId(), open.getStringExtra("eventId"));
        assertEquals("0", open.getStringExtra("people"));
        assertTrue(open.getBooleanExtra("isofficial", false));
        row(f, 2).performClick();
        assertEquals("You must be at the event to see who is there.", dialogMessage());
        assertNull(AppDriver.nextStarted());

        // Offline but a guest: an inside tap still opens attendees.
        prefs().edit().putBoolean("online", false).putBoolean("guest", true).commit();
        row(f, 0).performClick();
        assertEquals(EventAttendees.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        // Offline and no longer a guest: the tap asks to log in, and yes starts RegisterActivity.
        prefs().edit().putBoolean("guest", false).commit();
        row(f, 0).performClick();
        assertNull(AppDriver.nextStarted());
        assertEquals("You are not logged in. Do you want to log in or sign up?", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertEquals(RegisterActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }

    @Test
    public void eventDetailPadsToFiveSlotsAndCountsPeople() throws Exception {
        login(user());
        Event empty = add(event("Empty", 0, 0, 0, true));
        Activity d = AppDriver.launch(EventDetail.class, detail(empty, "1", false, false));
        // With people "1" the text uses the singular; with nobody attending, the grid's first slot
        // has no id.
        assertEquals("1 person attending", text(d, R.id.event_detail_attendees));
        AdapterView<?> grid = d.findViewById(R.id.event_detail_gridview);
        assertEquals(5, grid.getAdapter().getCount());
        assertNull(((EventUser) grid.getAdapter().getItem(0)).getId());

        Event full = add(event("Full", 0, 0, 0, true));
        List<String> ids = new ArrayList<String>();
        // Seven attendees join in order; the grid shows the first five, in join order, and the
        // text says 7.
        for (int i = 0; i < 7; i++) {
            ids.add(user());
            RestJSONClient.userAddToEvent(ids.get(i), full.getId());
        }
        d = AppDriver.launch(EventDetail.class, detail(full, "7", false, false));
        assertEquals("7 people attending", text(d, R.id.event_detail_attendees));
        grid = d.findViewById(R.id.event_detail_gridview);
        assertEquals(5, grid.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(ids.get(i), ((EventUser) grid.getAdapter().getItem(i)).getId());
        }
    }

    @Test
    public void eventDetailGridOpensAttendeesWhenInsideOrMine() throws Exception {
        login(user());
        Event e = add(event("Gate", 0, 0, 0, true));
        // Inside with not mine, and mine with not inside, both open the attendees of this event.
        for (boolean inside : new boolean[] {true, false}) {
            AdapterView<?> grid = AppDriver.launch(EventDetail.class, detail(e, "0", inside, !inside))
                    .findViewById(R.id.event_detail_gridview);
            grid.performItemClick(null, 0, 0);
            Intent open = AppDriver.nextStarted();
            assertEquals(EventAttendees.class.getName(), open.getComponent().getClassName());
            assertEquals(e.getId(), open.getStringExtra("eventId"));
        }
        // A guest gets the log-in question even when inside.
        prefs().edit().putBoolean("guest", true).commit();
        AdapterView<?> grid = AppDriver.launch(EventDetail.class, detail(e, "0", true, false))
                .findViewById(R.id.event_detail_gridview);
        grid.performItemClick(null, 0, 0);
        assertNull(AppDriver.nextStarted());
        assertEquals("You are not logged in. Do you want to log in or sign up?", dialogMessage());
    }

    @Test
    public void eventsListShowsEachPhotoOnItsRowAcrossReloads() throws Exception {
        double[] p = spot();
        login(user());
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            Event e = event("Photo" + i, p[0] + 0.01 * i, p[1], 0, false);
            e.setImageFile(photo(colors[i]));
            add(e);
        }
        ListFragment f = nearMe(p);
        for (int load = 0; load < 3; load++) {
            // Waits up to 50 settles for the last row's photo before checking that each row shows
            // its own colour.
            for (int wait = 0; wait < 50 && photoColor(row(f, 2)) != colors[2]; wait++) {
                AppDriver.settle();
            }
            for (int i = 0; i < colors.length; i++) {
                assertEquals("load " + load + " row " + i, colors[i], photoColor(row(f, i)));
            }
            ((PullToRefreshListView) f.getListView()).onRefresh();
            AppDriver.settle();
        }
    }

    @Test
    public void pullFromARowReloadsTheEvents() throws Exception {
        double[] p = spot();
        login(user());
        for (int i = 0; i < 10; i++) {
            add(event("Many" + i, p[0] + 0.001 * i, p[1], 0, false));
        }
        ListFragment f = nearMe(p);
        ListView list = f.getListView();
        // Ten events make the list longer than the screen, so the pull starts from a row, not from
        // the list's empty top.
        assertTrue(list.getLastVisiblePosition() < list.getCount() - 1);
        add(event("New", p[0] + 0.02, p[1], 0, false));
        float x = list.getWidth() / 2f, y = row(f, 0).getTop() + 5;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of a twelfth of the list's height each drag the finger down 10/12 of the list
        // before it lifts.
        for (int step = 1; step <= 10; step++) {
            y += list.getHeight() / 12f;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.settle();
        // The reload picks up the event added after the first load, making 11.
        assertEquals(11, f.getListAdapter().getCount());
    }

    @Test
    public void guestWhoSignsUpIsNoLongerAGuest() throws Exception {
        // Register checks GPS, and this test class does not turn it on in setUp.
        shadowOf((LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppDriver.launch(RegisterActivity.class, new Intent()).findViewById(R.id.profile_first_login_btn_guest)
                .performClick();
        Event e = add(event("Member", 0, 0, 0, true));
        Activity d = AppDriver.launch(EventDetail.class, detail(e, "0", true, false));
        AdapterView<?> grid = d.findViewById(R.id.event_detail_gridview);
        // Discards the HomeActivity start left by the guest click, so the next start read is the
        // one the dialog causes.
        AppDriver.nextStarted();
        grid.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        Activity r = AppDriver.follow(AppDriver.nextStarted());
        String name = "member" + System.nanoTime();
        r.findViewById(R.id.profile_first_login_btn_register).performClick();
        ((EditText) r.findViewById(R.id.profile_first_register_username)).setText(name);
        ((EditText) r.findViewById(R.id.profile_first_register_email)).setText(name + "@mail.example");
        ((EditText) r.findViewById(R.id.profile_first_register_password)).setText("pw");
        ((EditText) r.findViewById(R.id.profile_first_register_password_confirm)).setText("pw");
        ((CheckBox) r.findViewById(R.id.profile_first_register_terms)).setChecked(true);
        r.findViewById(R.id.profile_first_register_btn_register).performClick();
        AppDriver.settle();
        assertTrue(prefs().getBoolean("online", false));
        // Discards the start that the sign-up made.
        AppDriver.nextStarted();

        // After signing up, the same grid tap opens attendees instead of asking to log in.
        grid.performItemClick(null, 0, 0);
        assertEquals(EventAttendees.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }

    // ---- helpers ----

    /** Records what the tasks hand back. */
    static class Got implements CreateEventAsyncTask.CreateEventResponder,
            ParsePlacesListAsyncTask.PlacesListResponder, ParseSearchPlacesAsyncTask.SearchPlacesResponder {
        /**
         * Starts as "none", so a call that hands back null can be told apart from no call.
         */
        Object last = "none";
        public void eventCreating() {}
        public void eventCreated(int result) { last = result; }
        public void placeListUpdating() {}
        public void placeListUpdated(ArrayList<Place> places) { last = places; }
        public void placesSearching() {}
        public void placesSearched(ArrayList<Place> places) { last = places; }
    }

    /** A far-off spot of its own for each test, so that no other test's events are near it. */
    private static double[] spot() {
        // Each call moves 1.5 degrees north: the first gives -65, the second -63.5, and so on.
        return new double[] {-65 + 1.5 * spots++, -137.77};
    }

    private static String user() throws Exception {
        User u = new User();
        String name = "ev" + System.nanoTime();
        u.setUsername(name);
        u.setEmail(name + "@mail.example");
        u.setPassword("pw");
        int id = RestJSONClient.userRegister(u);
        // The server must hand back a positive id for a new account.
        assertTrue(id > 0);
        return String.valueOf(id);
    }

    private static android.content.SharedPreferences prefs() {
        return AppDriver.app().getSharedPreferences(EventyConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    private static String login(String userId) {
        // Only writes the id and the online flag; nothing is sent to the server.
        prefs().edit().putString("userId", userId).putBoolean("online", true).commit();
        return userId;
    }

    private static Event event(String name, double lat, double lng, int radius, boolean official) {
        Event e = new Event();
        // The nanoTime suffix keeps names unique on the shared server; assertions read the full
        // name back from the event.
        e.setName(name + " " + System.nanoTime());
        e.setDescription("About " + name);
        e.setRadius(radius);
        e.setOfficial(official ? "1" : "0");
        e.setDateIni("2015-03-07 18:30");
        e.setDateFin("2015-03-07 23:00");
        Place place = new Place();
        place.setName("Place of " + e.getName());
        place.setLatitude(lat);
        place.setLongitude(lng);
        e.setPlace(place);
        return e;
    }

    private static Event add(Event e) throws Exception {
        // The server must answer a positive result; the tests then read the event's id from e.
        assertTrue(RestJSONClient.addEvent(e) > 0);
        return e;
    }

    /** The extras that the event lists give EventDetail. */
    private static Intent detail(Event e, String people, boolean inside, boolean mine) {
        // extras "inside" and "myevent" decide what a grid tap does; "people" is the count as
        // text.
        return new Intent().putExtra("eventId", e.getId()).putExtra("eventName", e.getName())
                .putExtra("people", people).putExtra("inside", inside).putExtra("myevent", mine);
    }

    private static Location location(double[] p) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(p[0]);
        l.setLongitude(p[1]);
        // The fix is given an accuracy and the current time, as a real GPS fix would have.
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Puts the device at p, as its GPS would, and opens the events near it. */
    private static ListFragment nearMe(double[] p) {
        // The location permissions are granted and GPS is on with the spot as its last fix, before
        // the app is asked for its first location.
        shadowOf(AppDriver.app()).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(p));
        ((sicurApp) AppDriver.app()).requestFirstLocationUpdates();
        FragmentActivity act = AppDriver.launch(EventsActivity.class, new Intent());
        return (ListFragment) act.getSupportFragmentManager().findFragmentById(R.id.root_container);
    }

    /** The list's row for item i, as shown on screen (after the pull-to-refresh header). */
    private static View row(ListFragment f, int i) {
        ListView list = f.getListView();
        // The child index skips the header and allows for scrolling: with one header, item 2 and
        // the first visible position at 0, this is child 3.
        View row = list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
        assertNotNull("row " + i, row);
        return row;
    }

    /** A PNG photo of one colour. */
    private static File photo(int color) throws Exception {
        // A 40 by 40 bitmap filled with one colour, so the middle pixel tells which photo a row
        // shows.
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File file = File.createTempFile("photo", ".png");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** The colour in the middle of an event row's picture. */
    private static int photoColor(View row) {
        Bitmap b = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.event_list_item_image)).getDrawable()).getBitmap();
        // The middle pixel is read, not a corner.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static MapLocationViewer map(Activity map) {
        // The map view is the first child of the container.
        return (MapLocationViewer) ((ViewGroup) map.findViewById(R.id.mapview_container)).getChildAt(0);
    }

    /** The text that the last share sent to the chooser. */
    private static String shared() {
        Intent chooser = AppDriver.nextStarted();
        // The share goes through a chooser; the text is in the wrapped intent's EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the latest dialog is not showing; dismissing it means each call needs a dialog
        // opened since the previous one.
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
