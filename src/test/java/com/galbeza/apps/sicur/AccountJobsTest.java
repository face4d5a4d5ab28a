/*
 * Robolectric tests that drive the account screens (splash, register, profile main, create, edit
 * and take photo) as a user would and check what each leaves behind. AppDriver.start in setUp
 * points the app at the shared test server, and helpers such as newUser and login talk to that
 * server directly to set up or verify accounts. Results are read from four places: the shared
 * preferences file, the next activity the app started, the latest alert dialog, and the server's
 * own records through JSONParser. Because all tests share one server, every account name gets a
 * nanoTime suffix from unique so that runs never collide.
 */
package com.galbeza.apps.sicur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.galbeza.apps.sicur.data.JSONParser;
import com.galbeza.apps.sicur.data.RestJSONClient;
import com.galbeza.apps.sicur.data.User;
import com.galbeza.apps.sicur.tasks.UserLoginAsyncTask;
import com.galbeza.apps.sicur.ui.HomeActivity;
import com.galbeza.apps.sicur.ui.phone.ProfileCreateActivity;
import com.galbeza.apps.sicur.ui.phone.ProfileEditActivity;
import com.galbeza.apps.sicur.ui.phone.ProfileMainActivity;
import com.galbeza.apps.sicur.ui.phone.ProfileTakePhoto;
import com.galbeza.apps.sicur.ui.phone.RegisterActivity;
import com.galbeza.apps.sicur.utils.UIUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;

/** The account jobs: start, log in, sign up, guest, profile edit and photo, each on its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {

    /**
     * GPS is switched on before every test because the splash and register screens check for it
     * and show the no-GPS dialog otherwise; the tests that need it off turn it off again
     * themselves.
     */
    @Before
    public void setUp() throws Exception {
        AppDriver.start();
        shadowOf((LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    // ---- the splash screen ----

    @Test
    public void splashLogsStoredUserInAndGoesHome() throws Exception {
        // The user is registered on the server first, then its name, password and id are stored as
        // a kept login, so the splash takes the path that logs a stored user in.
        String name = unique("splash");
        int id = newUser(name, "pw");
        prefs().edit().putString("username", name).putString("password", "pw")
                .putString("userId", String.valueOf(id)).commit();
        // The categories are emptied before launch, so a count of 6 afterwards shows that the
        // splash loaded them again on its way to the home screen.
        UIUtils.setPlacesCategories(new ArrayList<>());
        Activity splash = AppDriver.launch(SplashScreen.class, new Intent());
        assertStarted(HomeActivity.class);
        assertTrue(splash.isFinishing());
        assertEquals(6, UIUtils.getPlacesCategories().size());
        assertTrue(prefs().getBoolean("online", false));
    }

    /**
     * Covers three launches in turn: GPS off and "no" goes on to home, GPS off and "yes" opens
     * location settings, and no active network stops on the not-connected dialog with nothing
     * started.
     */
    @Test
    public void splashWithoutGpsOrNetwork() throws Exception {
        String name = unique("nogps");
        prefs().edit().putString("username", name).putString("password", "pw").commit();
        newUser(name, "pw"); // stored with no id: logs in through the id 0 branch
        shadowOf((LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppDriver.launch(SplashScreen.class, new Intent());
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.events_no_gps), message());
        // The negative button dismisses the GPS warning and the splash carries on to HomeActivity
        // anyway.
        gps.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.settle();
        assertStarted(HomeActivity.class);
        AppDriver.launch(SplashScreen.class, new Intent());
        assertOpensLocationSettings();

        // The dialogs from the earlier launches are cleared so that message() reads only the one
        // this launch shows.
        ShadowAlertDialog.reset();
        shadowOf((ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        AppDriver.launch(SplashScreen.class, new Intent());
        assertEquals(text(R.string.not_connected), message());
        // Nothing was started, which proves the splash stops at the not-connected dialog.
        assertEquals(null, AppDriver.nextStarted());
    }

    // ---- the login results ----

    @Test
    public void loginTaskResults() throws Exception {
        // Traces the results the task hands back. The right password with an id gives that id, and
        // with id "0" it still gives the id. A wrong password gives -1, an empty name or password
        // with id "0" gives 0, and an id of "-1" gives -1 even with the right password.
        String name = unique("task");
        int id = newUser(name, "pw");
        assertEquals(id, login(name, "pw", String.valueOf(id)));
        assertEquals(id, login(name, "pw", "0"));
        assertEquals(-1, login(name, "bad", String.valueOf(id)));
        assertEquals(0, login(name, "", "0"));
        assertEquals(0, login("", "pw", "0"));
        assertEquals(-1, login(name, "pw", "-1"));
    }

    // ---- RegisterActivity ----

    @Test
    public void registerScreenLogsIn() throws Exception {
        String name = unique("reg");
        int id = newUser(name, "pw");
        Activity a = AppDriver.launch(RegisterActivity.class, new Intent());
        // Before the right password is typed, the login checks leave userId "0" and nothing
        // started.
        loginChecks(a, R.id.profile_first_login_username, R.id.profile_first_login_password,
                R.id.profile_first_login_btn_login, name);
        type(a, R.id.profile_first_login_password, "pw");
        click(a, R.id.profile_first_login_btn_login);
        assertStarted(HomeActivity.class);
        // After a good login the preferences hold the server's id, the name and the online flag.
        assertEquals(String.valueOf(id), prefs().getString("userId", ""));
        assertEquals(name, prefs().getString("username", ""));
        assertTrue(prefs().getBoolean("online", false));
    }

    /**
     * Here the credentials are correct, yet with GPS off the login stops at the GPS dialog, whose
     * positive button goes to the system settings.
     */
    @Test
    public void registerScreenWithoutGpsOpensLocationSettings() throws Exception {
        String name = unique("regnogps");
        newUser(name, "pw");
        shadowOf((LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity a = AppDriver.launch(RegisterActivity.class, new Intent());
        type(a, R.id.profile_first_login_username, name);
        type(a, R.id.profile_first_login_password, "pw");
        click(a, R.id.profile_first_login_btn_login);
        assertEquals(text(R.string.events_no_gps), message());
        assertOpensLocationSettings();
    }

    @Test
    public void registerScreenSignsUp() throws Exception {
        Activity a = AppDriver.launch(RegisterActivity.class, new Intent());
        // The flipper shows child 0 for login and child 1 for sign-up; the register button flips
        // to 1 and cancel flips back to 0.
        ViewFlipper flipper = a.findViewById(R.id.fragment_first_profile_switcher);
        click(a, R.id.profile_first_login_btn_register);
        assertEquals(1, flipper.getDisplayedChild());
        String name = signUpChecks(a, new int[] {R.id.profile_first_register_username,
                R.id.profile_first_register_email, R.id.profile_first_register_password,
                R.id.profile_first_register_password_confirm, R.id.profile_first_register_terms,
                R.id.profile_first_register_btn_register});
        assertStarted(HomeActivity.class);
        assertEquals(name, prefs().getString("username", ""));
        // The stored userId must match what the server now returns for a login by name with id
        // "0".
        assertEquals(login(name, "pw", "0"), Integer.parseInt(prefs().getString("userId", "")));
        click(a, R.id.profile_first_register_btn_cancelar);
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void registerScreenSignUpWithServerDownFails() throws Exception {
        Activity a = AppDriver.launch(RegisterActivity.class, new Intent());
        type(a, R.id.profile_first_register_username, "down");
        type(a, R.id.profile_first_register_email, "down@mail.example");
        type(a, R.id.profile_first_register_password, "pw");
        type(a, R.id.profile_first_register_password_confirm, "pw");
        ((CheckBox) a.findViewById(R.id.profile_first_register_terms)).setChecked(true);
        // With the server out of reach, a sign-up that passes every field check ends on the
        // create-error dialog; nothing is started and online stays false.
        AppDriver.offline(() -> assertEquals(text(R.string.profile_create_error),
                clickSays(a, R.id.profile_first_register_btn_register)));
        assertEquals(null, AppDriver.nextStarted());
        assertFalse(prefs().getBoolean("online", false));
    }

    @Test
    public void registerScreenGuestAboutAndTerms() throws Exception {
        Activity a = AppDriver.launch(RegisterActivity.class, new Intent());
        // The about button and the terms text each open a dialog with their own string resource.
        assertEquals(text(R.string.dialog_about_us), clickSays(a, R.id.profile_first_login_btn_about));
        assertEquals(text(R.string.dialog_info), clickSays(a, R.id.profile_first_register_txt_terms));
        // The guest button sets the guest preference, starts HomeActivity and finishes the
        // register screen.
        click(a, R.id.profile_first_login_btn_guest);
        assertTrue(prefs().getBoolean(EventyConstants.PREFERENCE_GUEST, false));
        assertStarted(HomeActivity.class);
        assertTrue(a.isFinishing());
    }

    // ---- ProfileMainActivity ----

    @Test
    public void profileLoginLogsInWithResult8() throws Exception {
        // Also checks that the register button on this screen opens ProfileCreateActivity, before
        // the login checks run.
        String name = unique("main");
        int id = newUser(name, "pw");
        Activity a = AppDriver.launch(ProfileMainActivity.class, new Intent());
        click(a, R.id.profile_login_btn_register);
        assertStarted(ProfileCreateActivity.class);
        loginChecks(a, R.id.profile_login_user, R.id.profile_login_password,
                R.id.profile_login_btn_connect, name);
        type(a, R.id.profile_login_password, "pw");
        click(a, R.id.profile_login_btn_connect);
        // A good login here hands result code 8 back to the caller and finishes, rather than
        // starting an activity.
        assertEquals(8, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertEquals(String.valueOf(id), prefs().getString("userId", ""));
    }

    // ---- ProfileCreateActivity ----

    @Test
    public void profileCreateMakesAccount() throws Exception {
        Activity a = AppDriver.launch(ProfileCreateActivity.class, new Intent());
        // clickMenuItem returns true only if the menu has that item, so this also proves the info
        // item exists.
        assertTrue(shadowOf(a).clickMenuItem(R.id.create_profile_menu_info));
        assertEquals(text(R.string.dialog_info), message());
        String name = signUpChecks(a, new int[] {R.id.profile_create_username,
                R.id.profile_create_email, R.id.profile_create_password,
                R.id.profile_create_password_confirm, R.id.profile_create_terms,
                R.id.profile_create_btn_register});
        // A good sign-up here shows a success dialog, and the screen finishes only once its
        // positive button is pressed.
        assertEquals(text(R.string.profile_create_successful), message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertTrue(a.isFinishing());
        assertEquals(name, prefs().getString("username", ""));
        // Sign-up also logs the new user in: the stored name is the new name, and the id matches
        // the server's.
        assertEquals(login(name, "pw", "0"), Integer.parseInt(prefs().getString("userId", "")));
    }

    // ---- ProfileEditActivity ----

    @Test
    public void profileEditLoadsAndSaves() throws Exception {
        String name = unique("edit");
        int id = editableUser(name);
        Activity a = AppDriver.launch(ProfileEditActivity.class, new Intent());
        // Once the server's profile has loaded, the switcher shows its second child, holding the
        // form.
        assertEquals(1, ((ViewSwitcher) a.findViewById(R.id.profile_edit_Switcher)).getDisplayedChild());
        assertEquals(name, field(a, R.id.profile_edit_username));
        assertEquals(name + "@mail.example", field(a, R.id.profile_edit_email));
        assertEquals("Ann", field(a, R.id.profile_edit_realname));
        // The birthday was stored as "1990-5-17" by editableUser and comes back zero-padded as
        // "1990-05-17".
        assertEquals("1990-05-17", field(a, R.id.profile_edit_birthday));
        assertTrue(((CompoundButton) a.findViewById(R.id.profile_edit_toggle_realname)).isChecked());
        assertFalse(((CompoundButton) a.findViewById(R.id.profile_edit_toggle_company_school)).isChecked());

        // Points external storage at a path that does not exist, so the update below runs without
        // a usable external storage directory.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/no-storage"));
        type(a, R.id.profile_edit_realname, "Bo");
        type(a, R.id.profile_edit_company_school, "Acme");
        assertEquals(text(R.string.profile_update_succesful), clickSays(a, R.id.profile_edit_btn_update));
        // The server's record, read back by id, shows the new real name and company, and the
        // birthday the form already held.
        User saved = JSONParser.parseUserDetail(String.valueOf(id));
        assertEquals("Bo", saved.getRealname());
        assertEquals("Acme", saved.getCompany());
        assertEquals("1990-05-17", saved.getBirthday());

        // A password that differs from its confirmation gives the password error; the login with
        // "pw" afterwards shows the stored password is unchanged.
        type(a, R.id.profile_edit_password, "new");
        type(a, R.id.profile_edit_password_confirm, "other");
        assertEquals(text(R.string.profile_create_error_password),
                clickSays(a, R.id.profile_edit_btn_update));
        assertEquals(id, login(name, "pw", "0"));
    }

    @Test
    public void profileEditBirthdayPhotoAndLogout() throws Exception {
        String name = unique("edit2");
        int id = editableUser(name);
        // Built through a controller, not AppDriver.launch, because the screen is recreated later
        // on.
        ActivityController<ProfileEditActivity> screen =
                Robolectric.buildActivity(ProfileEditActivity.class, new Intent()).setup();
        AppDriver.settle();
        Activity a = screen.get();

        EditText birthday = a.findViewById(R.id.profile_edit_birthday);
        long now = SystemClock.uptimeMillis();
        // A touch-down on the birthday field opens the date picker; no click is needed.
        birthday.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppDriver.settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(1990, picker.getDatePicker().getYear());
        // The picker takes its date from the field, with months counted from 0, so May gives 4.
        assertEquals(4, picker.getDatePicker().getMonth());
        assertEquals(17, picker.getDatePicker().getDayOfMonth());
        // Picking 2 January 2001 (month 0) writes "2001-1-2" into the field, with the month
        // counted from 1 and nothing padded; the server later returns "2001-01-02".
        picker.updateDate(2001, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertEquals("2001-1-2", birthday.getText().toString());

        click(a, R.id.profile_edit_photo);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ProfileTakePhoto.class.getName(), started.intent.getComponent().getClassName());
        File png = png("edit");
        // The result carries the same photoURI and photoFile extras that ProfileTakePhoto hands
        // back in the tests below.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("photoURI", Uri.fromFile(png).toString()).putExtra("photoFile", png.getPath()));
        AppDriver.settle();
        ImageView photo = a.findViewById(R.id.profile_edit_photo);
        // The picked file is 40 by 30 but is shown 260 wide, so the screen scales the photo it
        // shows.
        assertEquals(260, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        // The shared default-photo resource must keep a usable bitmap after the picked photo has
        // replaced it in the view.
        assertFalse(((BitmapDrawable) a.getResources().getDrawable(R.drawable.ic_people_foto_default)).getBitmap().isRecycled());
        click(a, R.id.profile_edit_btn_update);
        User saved = JSONParser.parseUserDetail(String.valueOf(id));
        assertEquals("2001-01-02", saved.getBirthday());
        assertFalse(saved.getImage().isEmpty());
        // After recreation the image is loaded from the server again and shows at the file's own
        // 40-pixel width, not the 260 of the local preview.
        a = screen.recreate().get(); // the server's photo shows again
        AppDriver.settle();
        photo = a.findViewById(R.id.profile_edit_photo);
        assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // Logging out hands back result 9, finishes, resets userId to "0" and clears the online
        // flag.
        assertTrue(shadowOf(a).clickMenuItem(R.id.edit_user_logout));
        assertEquals(9, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertEquals("0", prefs().getString("userId", ""));
        assertFalse(prefs().getBoolean("online", true));
    }

    // ---- ProfileTakePhoto ----

    @Test
    public void takePhotoFromGalleryHandsItBack() throws Exception {
        Activity a = AppDriver.launch(ProfileTakePhoto.class, new Intent());
        click(a, R.id.make_picture_grab_from_gallery);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        File png = png("gallery");
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        AppDriver.settle();
        assertTrue(a.findViewById(R.id.make_picture_image).getBackground() instanceof BitmapDrawable);
        click(a, R.id.make_picture_cancel);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(Uri.fromFile(png).toString(), shadowOf(a).getResultIntent().getStringExtra("photoURI"));
        assertEquals(png.getPath(), shadowOf(a).getResultIntent().getStringExtra("photoFile"));
        assertTrue(a.isFinishing());

        // a new screen starts with no photo; backing out of the gallery keeps it so
        a = AppDriver.launch(ProfileTakePhoto.class, new Intent());
        click(a, R.id.make_picture_grab_from_gallery);
        // A cancelled gallery pick comes back with no data, and the screen then hands back
        // RESULT_CANCELED.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        click(a, R.id.make_picture_cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void takePhotoWithCameraHandsItBack() throws Exception {
        File png = png("camera");
        // Registers Media under the "media" authority so the camera flow's insert and query reach
        // it.
        Robolectric.buildContentProvider(Media.class).create("media");
        Media.path = png.getPath();
        Activity a = AppDriver.launch(ProfileTakePhoto.class, new Intent());
        click(a, R.id.make_picture_take_photo);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // The camera intent's output is the URI that Media.insert returned, so the photo file is
        // looked up through that URI.
        assertEquals(Media.inserted, started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        AppDriver.settle();
        click(a, R.id.make_picture_cancel);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Both extras come from Media: photoURI is the inserted URI, and photoFile is the path its
        // query reports.
        assertEquals(Media.inserted.toString(), shadowOf(a).getResultIntent().getStringExtra("photoURI"));
        assertEquals(png.getPath(), shadowOf(a).getResultIntent().getStringExtra("photoFile"));

        // recreated while the camera is open, then the camera is cancelled: no photo
        ActivityController<ProfileTakePhoto> screen =
                Robolectric.buildActivity(ProfileTakePhoto.class, new Intent()).setup();
        click(screen.get(), R.id.make_picture_take_photo);
        started = shadowOf(screen.get()).getNextStartedActivityForResult();
        // The screen is recreated between starting the camera and its result, so the result
        // reaches a new instance; a cancel then still gives RESULT_CANCELED.
        a = screen.recreate().get();
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        click(a, R.id.make_picture_cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    /** The media store as the camera leaves it: one new image whose file is at path. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric builds the provider instance; the test sets path and reads
         * inserted across the whole camera flow.
         */
        static String path;
        static Uri inserted;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Records each inserted URI as the given URI plus "/1", so only the last insert is
            // remembered.
            return inserted = Uri.withAppendedPath(uri, "1");
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection,
                String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            // The query has one row, holding path, only for the URI last inserted; any other URI
            // gives an empty cursor.
            if (uri.equals(inserted)) cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // ---- helpers ----

    /** Empty fields show the empty-data error; a wrong password the wrong-data error and no login. */
    private void loginChecks(Activity a, int user, int pass, int button, String name) {
        // Clicked with both fields empty, the button must show the empty-data error first.
        assertEquals(text(R.string.profile_empty_data), clickSays(a, button));
        type(a, user, name);
        type(a, pass, "wrong");
        assertEquals(text(R.string.profile_wrong_data), clickSays(a, button));
        assertEquals("0", prefs().getString("userId", ""));
        // The default "x" is never returned, so this proves the password key is present and set to
        // the empty string after a failed login.
        assertEquals("", prefs().getString("password", "x"));
        assertEquals(null, AppDriver.nextStarted());
    }

    /**
     * ids: user, e-mail, password, confirm, terms, button. Walks the sign-up checks and the
     * server's answers for a taken e-mail and a taken name, then signs up; returns the new name.
     */
    private String signUpChecks(Activity a, int[] ids) throws Exception {
        // A taken account is registered first, so the server's duplicate e-mail and duplicate name
        // answers can be triggered.
        String taken = unique("taken");
        newUser(taken, "pw");
        // The checks run in a fixed order: terms first, then blank fields, mismatched passwords, a
        // malformed e-mail, a taken e-mail and a taken name. Each step sets the fields so that
        // only the next check fails.
        assertEquals(text(R.string.profile_create_must_accept_terms), clickSays(a, ids[5]));
        ((CheckBox) a.findViewById(ids[4])).setChecked(true);
        assertEquals(text(R.string.profile_create_error_blank), clickSays(a, ids[5]));
        String name = unique("new");
        type(a, ids[0], name);
        type(a, ids[1], name + "@mail.example");
        type(a, ids[2], "pw");
        type(a, ids[3], "pw2");
        assertEquals(text(R.string.profile_create_error_password), clickSays(a, ids[5]));
        type(a, ids[3], "pw");
        type(a, ids[1], "not-a-mail");
        assertEquals(text(R.string.profile_create_error_mail_not_valid), clickSays(a, ids[5]));
        type(a, ids[1], taken + "@mail.example");
        assertEquals(text(R.string.profile_create_error_mail), clickSays(a, ids[5]));
        type(a, ids[0], taken);
        type(a, ids[1], name + "@mail.example");
        assertEquals(text(R.string.profile_create_error_username), clickSays(a, ids[5]));
        // A -1 login for the new name proves the rejected attempts created no account.
        assertEquals(-1, login(name, "pw", "0"));
        type(a, ids[0], name);
        // The final click with all fields valid signs up; the caller checks where that leads.
        click(a, ids[5]);
        return name;
    }

    /** A user with a real name shown, a birthday and the password stored as logged in. */
    private int editableUser(String name) throws Exception {
        // Adds a real name shown, and a birthday given without zero padding, through a server
        // update; the empty password leaves "pw" in place, as later logins with "pw" show.
        int id = newUser(name, "pw");
        User u = new User();
        u.setId(String.valueOf(id));
        u.setUsername(name);
        u.setEmail(name + "@mail.example");
        u.setPassword("");
        u.setRealname("Ann");
        u.setRealnameOn(true);
        u.setBirthday("1990-5-17");
        assertEquals(id, RestJSONClient.userUpdate(u));
        // Stores the id and password as a kept login, so ProfileEditActivity loads this user.
        prefs().edit().putString("userId", String.valueOf(id)).putString("password", "pw").commit();
        return id;
    }

    private static int login(String name, String password, String userId) {
        // Starts at Integer.MIN_VALUE, so a responder that was never called is told apart from
        // every real result.
        final int[] result = {Integer.MIN_VALUE};
        new UserLoginAsyncTask(new UserLoginAsyncTask.UserLoginResponder() {
            public void userLoginChecking() { }
            public void userLoginChecked(int r) { result[0] = r; }
        }).execute(name, password, userId, "en");
        AppDriver.settle();
        return result[0];
    }

    private static int newUser(String name, String password) throws Exception {
        User u = new User();
        u.setUsername(name);
        u.setEmail(name + "@mail.example");
        u.setPassword(password);
        u.setLocale("en");
        // Returns the server's answer to the registration, which the tests use as the new user's
        // id.
        return RestJSONClient.userRegister(u);
    }

    private static File png(String name) throws Exception {
        File f = File.createTempFile(name, ".png");
        // A 40 by 30 bitmap; those sizes are what the photo width checks in the edit test rest on.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(f);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    private static String unique(String prefix) {
        // The nanoTime suffix keeps names unique on the server that every test shares.
        return prefix + System.nanoTime();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; this is the same file the app reads.
        return AppDriver.app().getSharedPreferences(EventyConstants.SHARED_PREFERENCE_FILE, 0);
    }

    private static String text(int id) {
        return AppDriver.app().getString(id);
    }

    private static String field(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        // Settles after each click, so dialogs and the tasks the click starts have finished before
        // any check runs.
        a.findViewById(id).performClick();
        AppDriver.settle();
    }

    /** Clicks and returns the message of the dialog that the click opened, or null. */
    private static String clickSays(Activity a, int id) {
        // The reset makes sure a dialog from an earlier click is not mistaken for one this click
        // opened.
        ShadowAlertDialog.reset();
        click(a, id);
        return message();
    }

    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog has been shown since the last reset.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Yes on the no-GPS dialog opens the system's location settings. */
    private static void assertOpensLocationSettings() {
        // The positive button of the latest dialog must lead to the location settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        Intent settings = AppDriver.nextStarted();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // The settings intent is implicit, with no component, and is not a launcher intent.
        assertNull(settings.getComponent());
        assertFalse(settings.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    private static void assertStarted(Class<?> activity) {
        Intent next = AppDriver.nextStarted();
        // A missing start is compared as null, so the assertion fails with both values shown
        // instead of throwing.
        assertEquals(activity.getName(), next == null ? null : next.getComponent().getClassName());
    }
}
