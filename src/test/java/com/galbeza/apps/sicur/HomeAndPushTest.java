/*
 * Robolectric tests that drive the app's home dashboard, location tracking, notifications drawer
 * and C2DM push handling through AppDriver. AppDriver starts the app, launches activities, runs
 * queued work on settle and hands back started intents one at a time. Each test sets login state
 * in the app's shared preferences before launching a screen, then checks dialogs, started intents
 * or preferences. Server-backed tests create fresh users through RestJSONClient. Shared static
 * state is either reset before use, as with ShadowAlertDialog, or restored in a finally block, as
 * with C2DMReceiver.URL_REGISTER.
 */
package com.galbeza.apps.sicur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.galbeza.apps.sicur.data.JSONParser;
import com.galbeza.apps.sicur.data.RestJSONClient;
import com.galbeza.apps.sicur.data.User;
import com.galbeza.apps.sicur.ui.HomeActivity;
import com.galbeza.apps.sicur.ui.phone.ChatActivity;
import com.galbeza.apps.sicur.ui.phone.ChatListActivity;
import com.galbeza.apps.sicur.ui.phone.ContactsActivity;
import com.galbeza.apps.sicur.ui.phone.EventsActivity;
import com.galbeza.apps.sicur.ui.phone.MyEventsActivity;
import com.galbeza.apps.sicur.ui.phone.ProfileEditActivity;
import com.galbeza.apps.sicur.ui.phone.RegisterActivity;
import com.galbeza.apps.sicur.ui.phone.UserDetail;
import com.galbeza.apps.sicur.utils.BestLocationListener;
import com.galbeza.apps.sicur.utils.UIUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Home (dashboard, location, notifications bar) and C2DM push, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndPushTest {

    /**
     * The app's own preference file: tests write login keys here and read push registration
     * results back from it.
     */
    private SharedPreferences prefs;
    private LocationManager lm;
    /**
     * Lets tests enable providers, inject fixes and inspect the update requests the app has made.
     */
    private ShadowLocationManager shadowLm;

    @Before
    public void setUp() throws Exception {
        // Must run first, because every line below obtains its context and system services from
        // AppDriver.app().
        AppDriver.start();
        prefs = AppDriver.app().getSharedPreferences(EventyConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        // Both location permissions are granted before any test asks the app for location updates.
        shadowOf(AppDriver.app()).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
        lm = (LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE);
        shadowLm = shadowOf(lm);
    }

    private static String unique(String tag) {
        // The nanoTime suffix gives each call a fresh name, so "me" becomes something like
        // "me81234567", and users from earlier runs are not reused.
        return tag + System.nanoTime();
    }

    /** A new user on the server; returns its id. */
    private static int newUser(String name) throws Exception {
        User user = new User();
        user.setUsername(name);
        user.setEmail(name + "@mail.example");
        user.setPassword("pw");
        user.setLocale("en");
        // userRegister returns the new user's id, and any value of zero or below counts as a
        // failed registration.
        int id = RestJSONClient.userRegister(user);
        assertTrue(id > 0);
        return id;
    }

    private void logIn(String userId, boolean online) {
        // commit writes synchronously, so the next activity launched reads these values.
        prefs.edit().putString("userId", userId).putBoolean("online", online).commit();
    }

    private sicurApp app() {
        // The cast assumes the running application object is a sicurApp, which the location
        // methods below rely on.
        return (sicurApp) AppDriver.app();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Settling after the click runs whatever the handler posted, such as dialogs or activity
        // starts, before the caller asserts.
        AppDriver.settle();
    }

    /**
     * Coordinates are fixed, so fixes differ only in provider, accuracy in metres (smaller is
     * better) and timestamp.
     */
    private static Location fix(String provider, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(40.4168);
        location.setLongitude(-3.7038);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    private static void assertStarted(Class<?> expected) {
        // nextStarted consumes the intent, so successive calls check starts in the order they
        // happened, and null means nothing was started.
        Intent next = AppDriver.nextStarted();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }

    private static String dialogMessage() {
        // Yields null when no dialog has been shown, so callers can compare with an expected
        // message or with null.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    // ---- dashboard ----

    @Test
    public void dashboardOpensEachScreenForOnlineUserWithLocation() {
        // An online user with id 42 and a 20 m GPS fix satisfies both the login and the location
        // checks, so every button should start its screen without a dialog.
        logIn("42", true);
        shadowLm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app().requestFirstLocationUpdates();
        HomeActivity home = AppDriver.launch(HomeActivity.class, new Intent());
        shadowLm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 20, System.currentTimeMillis()));
        AppDriver.settle();

        click(home, R.id.home_btn_events);
        assertStarted(EventsActivity.class);
        click(home, R.id.home_btn_my_events);
        assertStarted(MyEventsActivity.class);
        click(home, R.id.home_btn_chats);
        assertStarted(ChatListActivity.class);
        click(home, R.id.home_btn_contacts);
        assertStarted(ContactsActivity.class);
        click(home, R.id.home_btn_profile);
        // The profile intent is taken by hand because it is needed to feed a result back to the
        // home activity.
        Intent edit = AppDriver.nextStarted();
        assertEquals(ProfileEditActivity.class.getName(), edit.getComponent().getClassName());
        // Profile editing answering 9 hands off to registration, which answering 8 hands back.
        shadowOf(home).receiveResult(edit, 9, null);
        Intent register = AppDriver.nextStarted();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        // Feeding a result back to home starts the next screen synchronously; settling is not
        // needed before nextStarted.
        shadowOf(home).receiveResult(register, 8, null);
        assertStarted(ProfileEditActivity.class);
        // Confirms that no step of the sequence fell back to a warning dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void dashboardWithoutLocationOrLoginShowsDialogsAndRegistration() {
        // Id "-1" with online false is the logged-out state, and no location has been simulated.
        logIn("-1", false);
        HomeActivity home = AppDriver.launch(HomeActivity.class, new Intent());

        click(home, R.id.home_btn_events);
        // Events are gated on location, so this message appears instead of an activity start.
        assertEquals(home.getString(R.string.still_no_location), dialogMessage());
        assertNull(AppDriver.nextStarted());

        for (int button : new int[] {R.id.home_btn_my_events, R.id.home_btn_chats, R.id.home_btn_contacts}) {
            // The latest dialog is cleared so each iteration asserts on the dialog raised by its
            // own click.
            ShadowAlertDialog.reset();
            click(home, button);
            assertNull(AppDriver.nextStarted());
            assertEquals(home.getString(R.string.profile_not_logged), dialogMessage());
        }
        // The positive button of the last not-logged-in dialog leads to registration.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertStarted(RegisterActivity.class);

        // Ids -1 and 0 (none stored) both go to registration; other results end the hand-off.
        for (String userId : new String[] {"-1", "0"}) {
            // Only the stored id changes; home reads it at click time, so the activity is not
            // relaunched.
            prefs.edit().putString("userId", userId).commit();
            click(home, R.id.home_btn_profile);
            Intent register = AppDriver.nextStarted();
            assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
            // RESULT_OK is -1, neither of the hand-off codes, so nothing further starts.
            shadowOf(home).receiveResult(register, Activity.RESULT_OK, null);
            assertNull(AppDriver.nextStarted());
        }
    }

    // ---- location ----

    @Test
    public void firstAccurateFixRestartsLocationUpdates() {
        shadowLm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app().requestFirstLocationUpdates();
        AppDriver.launch(HomeActivity.class, new Intent());
        long now = System.currentTimeMillis();

        // A 500 m GPS fix becomes the last known location but leaves the request at interval 0,
        // the first-fix mode.
        Location rough = fix(LocationManager.GPS_PROVIDER, 500, now);
        shadowLm.simulateLocation(rough);
        AppDriver.settle();
        assertEquals(rough.getAccuracy(), app().getLastKnownLocation().getAccuracy(), 0);
        // get(0) reads the provider's current single request, which the restart replaces.
        assertEquals(0, shadowLm.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        Location good = fix(LocationManager.GPS_PROVIDER, 20, now + 1000);
        shadowLm.simulateLocation(good);
        AppDriver.settle();
        // The 20 m fix passes the accuracy check, so updates are re-requested at a 60 000 ms
        // interval.
        assertEquals(good.getAccuracy(), app().getLastKnownLocation().getAccuracy(), 0);
        assertEquals(60 * 1000, shadowLm.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void gpsOffRestartsAtOnceAndOnlyBetterFixesAreKept() {
        // With GPS off and only the network provider on, the first fix is expected to end the
        // first-fix phase.
        shadowLm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowLm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        app().requestFirstLocationUpdates();
        AppDriver.launch(HomeActivity.class, new Intent());
        long now = System.currentTimeMillis();

        shadowLm.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 800, now));
        AppDriver.settle();
        // Even an 800 m network fix moves the request to the 60 s interval, unlike the 500 m GPS
        // fix in the previous test.
        assertEquals(60 * 1000, shadowLm.getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());

        // The listener itself: a newer but less accurate fix is dropped, unless minutes newer.
        BestLocationListener best = new BestLocationListener();
        // Trace: 50 m is kept over the later 200 m.
        best.updateLocation(fix("gps", 50, now));
        best.updateLocation(fix("gps", 200, now + 1000));
        assertEquals(50, best.getLastKnownLocation().getAccuracy(), 0);
        // A fix 1 s older but at 10 m replaces 50 m, because better accuracy wins at a small age
        // gap.
        best.updateLocation(fix("gps", 10, now - 1000));
        assertEquals(10, best.getLastKnownLocation().getAccuracy(), 0);
        // A fix ten minutes old is dropped even though no accuracy rule would pick it; the
        // ten-minutes-newer 900 m fix below replaces 10 m.
        best.updateLocation(fix("gps", 900, now - 10 * 60 * 1000));
        assertEquals(10, best.getLastKnownLocation().getAccuracy(), 0);
        best.updateLocation(fix("gps", 900, now + 10 * 60 * 1000));
        assertEquals(900, best.getLastKnownLocation().getAccuracy(), 0);
        // The 900 m fix that was kept still fails isAccurateEnough.
        assertFalse(best.isAccurateEnough(best.getLastKnownLocation()));
    }

    // ---- notifications bar ----

    @Test
    public void notificationsBarListsServerNotificationsAndOpensThem() throws Exception {
        // The asker sends me a friend request and the writer sends me a message, so the server
        // holds two notifications for me.
        String askerName = unique("asker"), writerName = unique("writer");
        int me = newUser(unique("me")), asker = newUser(askerName), writer = newUser(writerName);
        RestJSONClient.addFriend(asker, String.valueOf(me), "");
        RestJSONClient.sendMessage(String.valueOf(writer), String.valueOf(me), "hello");
        logIn(String.valueOf(me), true);

        HomeActivity home = AppDriver.launch(HomeActivity.class, new Intent());
        TextView count = home.findViewById(R.id.notifications_text);
        ListView list = home.findViewById(R.id.notifications_listview);
        // The counter reads as the number, a space and the label, here "2 " plus the label.
        assertEquals("2 " + home.getString(R.string.notifications_text), count.getText().toString());
        ((SlidingDrawer) home.findViewById(R.id.slide)).open();
        AppDriver.settle();
        // Rows are counted only after the drawer is opened and settled.
        assertEquals(2, list.getChildCount());
        TextView first = list.getChildAt(0).findViewById(R.id.notification_list_item_txt);
        // The friend request is listed first; each row shows the other user's name followed by a
        // text chosen by notification type.
        assertEquals(askerName + " " + home.getString(R.string.notifications_friend), first.getText().toString());

        list.getChildAt(0).performClick();
        assertEquals(list.getAdapter().getCount(), list.getCount()); // told of the removal at once
        AppDriver.settle();
        Intent user = AppDriver.nextStarted();
        assertEquals(UserDetail.class.getName(), user.getComponent().getClassName());
        assertEquals(String.valueOf(asker), user.getStringExtra(UIUtils.CONTACT_USERID));
        // The default of -1 makes a missing extra fail rather than pass.
        assertEquals(2, user.getIntExtra(UIUtils.CONTACT_STATUS, -1));
        // Opening a notification also removes it on the server, leaving only the message.
        assertEquals(1, JSONParser.parseNotificationsList(String.valueOf(me)).size());

        // With the friend request gone, the message has moved up to row 0.
        TextView message = list.getChildAt(0).findViewById(R.id.notification_list_item_txt);
        assertEquals(writerName + " " + home.getString(R.string.notifications_message), message.getText().toString());
        list.getChildAt(0).performClick();
        AppDriver.settle();
        Intent chat = AppDriver.nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(String.valueOf(writer), chat.getStringExtra(UIUtils.CHAT_FRIENDID));
        assertEquals(writerName, chat.getStringExtra(UIUtils.CHAT_USERNAME));
        // Opening the message removes the last notification.
        assertEquals(0, JSONParser.parseNotificationsList(String.valueOf(me)).size());
    }

    @Test
    public void notificationsBarWithNoneShowsEmptyRowAndZero() throws Exception {
        // A newly registered user has no notifications.
        logIn(String.valueOf(newUser(unique("lonely"))), true);
        HomeActivity home = AppDriver.launch(HomeActivity.class, new Intent());
        assertEquals("0 " + home.getString(R.string.notifications_text),
                ((TextView) home.findViewById(R.id.notifications_text)).getText().toString());
        ListView list = home.findViewById(R.id.notifications_listview);
        // The adapter holds one placeholder row even though the header counts zero.
        assertEquals(1, list.getAdapter().getCount());
        // Asking the adapter for the view directly, with no recycled view, checks the placeholder
        // text without depending on layout.
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.notification_list_item_txt);
        assertEquals(home.getString(R.string.list_is_empty), row.getText().toString());
    }

    // ---- push registration ----

    @Test
    public void loginRegistersForPushAndStoresTheRegistration() throws Exception {
        String name = unique("pusher");
        int id = newUser(name);
        // The login screen doubles as registration; the user already exists, so the button logs
        // in.
        Activity register = AppDriver.launch(RegisterActivity.class, new Intent());
        ((TextView) register.findViewById(R.id.profile_first_login_username)).setText(name);
        ((TextView) register.findViewById(R.id.profile_first_login_password)).setText("pw");
        click(register, R.id.profile_first_login_btn_login);
        // A successful login stores the user id returned by the server.
        assertEquals(String.valueOf(id), prefs.getString(EventyConstants.PREFERENCE_USERID, ""));
        // Login asks the C2DM service to register this device.
        Intent request = shadowOf(AppDriver.app()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());

        // URL_REGISTER is a mutable static field, so its default is checked before it is changed
        // below.
        assertEquals(RestJSONClient.server() + "device_add_sw.php?", C2DMReceiver.URL_REGISTER);
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-" + id));
        // A successful registration sets the registered flag and stores the id that was delivered.
        assertTrue(prefs.getBoolean(EventyConstants.C2DM_REGISTERED, false));
        assertEquals("reg-" + id, prefs.getString(EventyConstants.C2DM_REGISTRATION_ID, ""));

        // the server refuses the registration with an error status and a body
        C2DMReceiver.URL_REGISTER = RestJSONClient.server() + "device_gone.php?";
        // The finally block restores the static URL so a failed delivery cannot affect later
        // tests.
        try {
            deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-2"));
        } finally {
            C2DMReceiver.URL_REGISTER = RestJSONClient.server() + "device_add_sw.php?";
        }
        // The default of true means this passes only if the flag was actually written as false
        // after the refusal.
        assertFalse(prefs.getBoolean(EventyConstants.C2DM_REGISTERED, true));
    }

    @Test
    public void registrationIsSkippedWhenRegisteredAndNotStoredWithoutUser() throws Exception {
        // Id "0" means nobody is logged in, so the delivered registration is not sent or recorded.
        prefs.edit().putString("userId", "0").commit();
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-none"));
        assertFalse(prefs.getBoolean(EventyConstants.C2DM_REGISTERED, false));

        String name = unique("again");
        newUser(name);
        // The device is already marked as registered, so logging in should not request
        // registration again.
        prefs.edit().putBoolean(EventyConstants.C2DM_REGISTERED, true).commit();
        Activity register = AppDriver.launch(RegisterActivity.class, new Intent());
        ((TextView) register.findViewById(R.id.profile_first_login_username)).setText(name);
        ((TextView) register.findViewById(R.id.profile_first_login_password)).setText("pw");
        click(register, R.id.profile_first_login_btn_login);
        // Confirms the login succeeded, so a missing service start is due to the flag and not to a
        // failed login.
        assertTrue(prefs.getBoolean("online", false));
        assertNull(shadowOf(AppDriver.app()).getNextStartedService());
    }

    /** Sends a C2DM broadcast as Google's service would, then runs the service it starts. */
    private void deliver(Intent broadcast) {
        // The broadcast reaches the app's receiver, which is expected to forward it as a start of
        // C2DMReceiver.
        AppDriver.app().sendBroadcast(broadcast);
        AppDriver.settle();
        Intent toService = shadowOf(AppDriver.app()).getNextStartedService();
        assertEquals(C2DMReceiver.class.getName(), toService.getComponent().getClassName());
        // Robolectric records service starts without running them, so the service is built and
        // onHandleIntent is called directly.
        Robolectric.buildIntentService(C2DMReceiver.class, toService).create().get().onHandleIntent(toService);
        AppDriver.settle();
    }

    // ---- push message ----

    @Test
    public void pushMessageForLoggedUserShowsNotificationOpeningSplash() {
        logIn("77", true);
        // The payload is a type, a dash and a user id; type 0 with the logged-in id 77 shows the
        // friendship text.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "0-77"));
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(app().getString(R.string.notification_friendship), shadowOf(shown).getContentText().toString());
        assertEquals(SplashScreen.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushMessageTextByTypeAndOnlyForTheLoggedUser() {
        logIn("77", true);
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "1-77"));
        assertEquals(app().getString(R.string.notification_message),
                shadowOf(shadowOf(notifications()).getAllNotifications().get(0)).getContentText().toString());
        // Clearing here makes the final count reflect only the deliveries that follow.
        notifications().cancelAll();

        for (String message : new String[] {"1-78", "garbage"}) {
            // A payload for another user (78) and one with no dash pattern must both be ignored.
            deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
        }
        // When logged out with id "0", even a payload naming user 0 shows nothing.
        logIn("0", false);
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "0-0"));
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    private NotificationManager notifications() {
        // Robolectric's shadow of this manager records every notification posted, which the
        // assertions read back.
        return (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
