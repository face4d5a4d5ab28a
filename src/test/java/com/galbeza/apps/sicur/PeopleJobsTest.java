/*
 * Drives the contact list, user detail, chat list and chat screens under Robolectric, seeding data
 * through RestJSONClient and then checking both the rows each screen shows and what JSONParser
 * reads back from the server. setUp registers a fresh user for every test and stores its id as the
 * current user before any screen is launched, so all screens act as that user. Every name carries
 * a nanoTime tag so records from earlier runs never match a lookup. Helpers find list rows by
 * their visible text, open a row's long-press popup, and read the latest alert dialog. Tests call
 * AppDriver.settle after an action and before checking its later effects on the screen or the
 * server.
 */
package com.galbeza.apps.sicur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galbeza.apps.sicur.data.Contact;
import com.galbeza.apps.sicur.data.Event;
import com.galbeza.apps.sicur.data.JSONParser;
import com.galbeza.apps.sicur.data.Place;
import com.galbeza.apps.sicur.data.RestJSONClient;
import com.galbeza.apps.sicur.data.User;
import com.galbeza.apps.sicur.ui.phone.ChatActivity;
import com.galbeza.apps.sicur.ui.phone.ChatListActivity;
import com.galbeza.apps.sicur.ui.phone.ContactsActivity;
import com.galbeza.apps.sicur.ui.phone.UserDetail;
import com.galbeza.apps.sicur.utils.UIUtils;
import com.quatera.views.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The people jobs: contacts, a user's profile, the chat list and a chat, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

    /**
     * View id of the name text in a contact row; shown and row use it to read and find contact
     * rows by name.
     */
    private static final int NAME = R.id.contact_list_item_name;

    /**
     * Id of the user registered in setUp, as a decimal string; the event helper also makes this
     * user the owner of each event it creates.
     */
    private String me;
    /**
     * Suffix from System.nanoTime that is appended to every name, so a row or contact found by
     * name belongs to this test only.
     */
    private String tag;

    @Before
    public void setUp() throws Exception {
        AppDriver.start();
        tag = String.valueOf(System.nanoTime());
        me = register("Me " + tag);
        // The id is stored only after register returns it, so screens launched later read it as
        // the current user; commit writes synchronously, so the value is in place before the first
        // launch.
        AppDriver.app().getSharedPreferences(EventyConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE)
                .edit().putString("userId", me).commit();
    }

    // ---- jobs ----

    @Test
    public void contactsListTapLongPressDeleteAndRefresh() throws Exception {
        String expo = event("Expo " + tag);
        String ana = register("Ana Maria " + tag), bob = register("Bob " + tag);
        // Ana asks this user at Expo and this user accepts with "1", which makes Ana an accepted
        // contact; this user then asks Bob, who stays pending.
        assertEquals(0, RestJSONClient.addFriend(Integer.parseInt(ana), me, expo));
        assertEquals(0, RestJSONClient.updateFriend(Integer.parseInt(me), ana, "1"));
        assertEquals(0, RestJSONClient.addFriend(Integer.parseInt(me), bob, expo));

        Activity contacts = AppDriver.launch(ContactsActivity.class, new Intent());
        ListView list = contacts.findViewById(android.R.id.list);
        View anaRow = row(list, NAME, "Ana Maria " + tag), bobRow = row(list, NAME, "Bob " + tag);
        assertEquals("Met at Expo " + tag, text(anaRow, R.id.contact_list_item_description));
        // The status image is hidden for accepted Ana and visible for pending Bob.
        assertEquals(View.GONE, anaRow.findViewById(R.id.contact_list_item_image_status).getVisibility());
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.contact_list_item_image_status).getVisibility());

        anaRow.performClick();
        Intent detail = AppDriver.nextStarted();
        assertEquals(UserDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(ana, detail.getStringExtra(UIUtils.CONTACT_USERID));
        // The detail intent carries Ana's id and her status 1; the -1 default would show up if the
        // extra were missing.
        assertEquals(1, detail.getIntExtra(UIUtils.CONTACT_STATUS, -1));
        AppDriver.longPress(anaRow); // the popup opens; lifting the finger opens no detail
        assertTrue(shadowOf(AppDriver.app()).getLatestPopupWindow().isShowing());
        // A null here means the long press started no activity.
        assertNull(AppDriver.nextStarted());

        quickAction(anaRow, 1).performClick(); // chat with an accepted contact
        Intent chat = AppDriver.nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(me, chat.getStringExtra(UIUtils.CHAT_USERID));
        assertEquals(ana, chat.getStringExtra(UIUtils.CHAT_FRIENDID));
        assertEquals("Ana Maria " + tag, chat.getStringExtra(UIUtils.CHAT_USERNAME));

        quickAction(bobRow, 1).performClick(); // chat with a pending contact
        AppDriver.settle();
        // A pending contact gets a dialog instead of a chat, and no activity is started.
        assertEquals("This person has not accepted you as a contact yet.", dialogMessage());
        assertNull(AppDriver.nextStarted());

        quickAction(bobRow, 2).performClick(); // delete
        assertEquals(list.getAdapter().getCount(), list.getCount()); // told at once
        AppDriver.settle();
        // After settle, both the server's list and the screen hold Ana only.
        assertEquals(List.of("Ana Maria " + tag), names(JSONParser.parseContactsList(me)));
        assertEquals(List.of("Ana Maria " + tag), shown(list, NAME));

        String carl = register("Carl " + tag);
        assertEquals(0, RestJSONClient.addFriend(Integer.parseInt(carl), me, expo));
        ((PullToRefreshListView) list).onRefresh();
        AppDriver.settle();
        assertEquals(List.of("Ana Maria " + tag, "Carl " + tag), shown(list, NAME));

        // A delete that cannot reach the server: the contact comes back.
        AppDriver.offline(() -> quickAction(row(list, NAME, "Carl " + tag), 2).performClick());
        AppDriver.settle();
        assertEquals(List.of("Ana Maria " + tag, "Carl " + tag), shown(list, NAME));
    }

    @Test
    public void userDetailShowsProfileAndSendsContactRequest() throws Exception {
        String expo = event("Expo " + tag);
        String ana = register("Ana " + tag);
        User profile = new User();
        profile.setId(ana);
        profile.setUsername("Ana " + tag);
        profile.setEmail("ana" + tag + "@mail.example");
        profile.setBirthday("1990-01-01");
        profile.setBirthdayOn(true);
        profile.setCompany("Acme");
        profile.setCompanyOn(true);
        profile.setCharge("Boss");
        profile.setChargeOn(false);
        java.io.File png = new java.io.File(AppDriver.app().getCacheDir(), "ana.png");
        // A 7 by 5 PNG written to the cache, so the width checked later can only come from this
        // upload.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(7, 5, 1), "png", png);
        profile.setImageFile(png);
        // userUpdate is expected to return the updated user's id.
        assertEquals(Integer.parseInt(ana), RestJSONClient.userUpdate(profile));

        Activity detail = AppDriver.launch(UserDetail.class, new Intent()
                .putExtra(UIUtils.KEY_USERID, ana).putExtra(UIUtils.USER_EVENTID, expo)
                .putExtra(UIUtils.USER_FRIEND_STATUS, 0));
        assertEquals("Ana " + tag, text(detail, R.id.user_detail_name));
        // With a birthday on January 1st, the age is the current year minus 1990 on any day of the
        // year; a year 35 after 1990 gives "35 years old".
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 1990) + " years old",
                text(detail, R.id.user_detail_age));
        assertEquals("Acme", text(detail, R.id.user_detail_empresa));
        // setChargeOn(false) hides the position view, while company, shown as "Acme", stays
        // visible.
        assertEquals(View.GONE, detail.findViewById(R.id.user_detail_puesto).getVisibility());
        // Width 7 is the uploaded image's width, so the background is that image.
        assertEquals(7, ((BitmapDrawable) detail.findViewById(R.id.user_detail_image).getBackground())
                .getBitmap().getWidth());
        Button add = detail.findViewById(R.id.user_detail_button);
        assertEquals("Add to contacts", add.getText().toString());

        // The first click fails with the server unreachable and the screen stays open; the second
        // click below reaches the server and finishes the screen.
        AppDriver.offline(() -> { add.performClick(); AppDriver.settle(); }); // no server
        assertEquals("The request could not be sent. Try again.", dialogMessage());
        assertFalse(detail.isFinishing());
        add.performClick();
        AppDriver.settle();
        assertTrue(detail.isFinishing());
        // Ana now holds one contact: this user, with status 2, tied to the Expo event by name.
        List<Contact> theirs = JSONParser.parseContactsList(ana);
        assertEquals(me, theirs.get(0).getId());
        assertEquals(2, theirs.get(0).getStatus());
        assertEquals("Expo " + tag, theirs.get(0).getEvent());
    }

    @Test
    public void chatListOpensTheChatOfEachPartner() throws Exception {
        String ana = register("Ana " + tag), bob = register("Bob " + tag);
        RestJSONClient.sendMessage(ana, me, "hi");
        RestJSONClient.sendMessage(me, bob, "hello");

        Activity chats = AppDriver.launch(ChatListActivity.class, new Intent());
        ListView list = chats.findViewById(android.R.id.list);
        // Bob, whose message was sent second, is listed above Ana.
        assertEquals(List.of("Bob " + tag, "Ana " + tag), shown(list, R.id.chat_list_item_name));

        // Tapping a chat row opens the chat with that partner, for either direction of the last
        // message.
        row(list, R.id.chat_list_item_name, "Ana " + tag).performClick();
        Intent chat = AppDriver.nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(me, chat.getStringExtra(UIUtils.CHAT_USERID));
        assertEquals(ana, chat.getStringExtra(UIUtils.CHAT_FRIENDID));
        assertEquals("Ana " + tag, chat.getStringExtra(UIUtils.CHAT_USERNAME));
    }

    @Test
    public void chatShowsSendsAndRefreshes() throws Exception {
        String ana = register("Ana " + tag);
        RestJSONClient.sendMessage(ana, me, "hi there");

        Activity chat = AppDriver.launch(ChatActivity.class, new Intent()
                .putExtra(UIUtils.CHAT_USERID, me).putExtra(UIUtils.CHAT_FRIENDID, ana)
                .putExtra(UIUtils.CHAT_USERNAME, "Ana " + tag));
        ListView list = chat.findViewById(android.R.id.list);
        View first = row(list, R.id.chatmessage_name, "Ana " + tag);
        assertEquals("hi there", text(first, R.id.chatmessage_message));
        // The date text must look like yyyy-MM-dd HH:mm, for example 2000-01-31 09:05.
        assertTrue(text(first, R.id.chatmessage_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        EditText box = chat.findViewById(R.id.fragment_list_with_chatbox_text);
        box.setText("hello Ana");
        chat.findViewById(R.id.fragment_list_with_chatbox_send).performClick();
        AppDriver.settle();
        // The sent message is added under the first one, and the text box is cleared.
        assertEquals(List.of("hi there", "hello Ana"), shown(list, R.id.chatmessage_message));
        assertEquals("", box.getText().toString());
        // On the server the sent message is the second of the conversation, at index 1.
        assertEquals("hello Ana", JSONParser.parseChatDetail(ana, me).get(1).getMessage());

        RestJSONClient.sendMessage(ana, me, "bye");
        ((PullToRefreshListView) list).onRefresh();
        AppDriver.settle();
        assertEquals(List.of("hi there", "hello Ana", "bye"), shown(list, R.id.chatmessage_message));
    }

    // ---- rules ----

    @Test
    public void contactFilterMatchesTheStartOfTheNameOrOfAnyWordInIt() throws Exception {
        for (String name : new String[] {"Ana Maria " + tag, "Mario Luz " + tag, "Bob Amar " + tag}) {
            // Each contact is added with an empty event name.
            assertEquals(0, RestJSONClient.addFriend(Integer.parseInt(register(name)), me, ""));
        }
        Activity contacts = AppDriver.launch(ContactsActivity.class, new Intent());
        ListView list = contacts.findViewById(android.R.id.list);
        EditText search = contacts.findViewById(R.id.fragment_list_with_spinner_searchbox_text);

        // "mar" matches Ana Maria at a word start and Mario at the name start, but not Bob Amar,
        // where it sits inside a word.
        search.setText("mar"); // the start of the name or of a word, not the middle of one
        AppDriver.settle();
        assertEquals(List.of("Ana Maria " + tag, "Mario Luz " + tag), shown(list, NAME));
        // Upper-case "LUZ" still finds Luz, so the match ignores case.
        search.setText("LUZ");
        AppDriver.settle();
        assertEquals(List.of("Mario Luz " + tag), shown(list, NAME));
        search.setText("xyz");
        AppDriver.settle();
        assertEquals(List.of(), shown(list, NAME));
        search.setText("");
        // Position 1 is the first contact because position 0 holds the list header; the expected
        // id comes from the same position.
        list.performItemClick(null, 1, 0); // a key press, not a touch, on the first row
        assertEquals(((Contact) list.getItemAtPosition(1)).getId(),
                AppDriver.nextStarted().getStringExtra(UIUtils.CONTACT_USERID));
        AppDriver.settle();
        // Clearing the filter brings all three contacts back.
        assertEquals(3, shown(list, NAME).size());

        search.setText("bob"); // a contact deleted while filtered stays deleted
        AppDriver.settle();
        quickAction(row(list, NAME, "Bob Amar " + tag), 2).performClick();
        search.setText("");
        AppDriver.settle();
        // Bob is still gone after the filter is cleared, so the delete reached the full list and
        // not just the filtered rows.
        assertEquals(List.of("Ana Maria " + tag, "Mario Luz " + tag), shown(list, NAME));
    }

    @Test
    public void listScreensShowTheirListWhenTheirViewIsRebuilt() {
        // Each screen is checked through its own switcher id, and each call must return 0.
        assertEquals(0, AppDriver.shownAfterViewRebuilt(ContactsActivity.class, R.id.list_with_searchbox_switcher));
        assertEquals(0, AppDriver.shownAfterViewRebuilt(ChatListActivity.class, R.id.list_with_spinner_switcher));
        assertEquals(0, AppDriver.shownAfterViewRebuilt(ChatActivity.class, R.id.list_with_chatbox_switcher));
    }

    @Test
    public void userDetailButtonFollowsTheStatus() throws Exception {
        String expo = event("Expo " + tag);
        String ana = register("Ana " + tag), bob = register("Bob " + tag);
        // This user asks Bob, so Bob has a pending request from this user before the screens open.
        assertEquals(0, RestJSONClient.addFriend(Integer.parseInt(me), bob, expo));

        // 1, an accepted contact: the button opens the chat.
        Activity detail = AppDriver.launch(UserDetail.class, new Intent()
                .putExtra(UIUtils.CONTACT_USERID, ana).putExtra(UIUtils.CONTACT_STATUS, 1));
        Button button = detail.findViewById(R.id.user_detail_button);
        // For an accepted contact the button carries no text, yet a click opens the chat.
        assertEquals("", button.getText().toString());
        button.performClick();
        Intent chat = AppDriver.nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ana, chat.getStringExtra(UIUtils.CHAT_FRIENDID));
        assertEquals("Ana " + tag, chat.getStringExtra(UIUtils.CHAT_USERNAME));

        // 2 from an event: the request is pending, the button does nothing.
        detail = AppDriver.launch(UserDetail.class, new Intent().putExtra(UIUtils.KEY_USERID, bob)
                .putExtra(UIUtils.USER_EVENTID, expo).putExtra(UIUtils.USER_FRIEND_STATUS, 2));
        button = detail.findViewById(R.id.user_detail_button);
        assertEquals("Request sent", button.getText().toString());
        // A pending button is not clickable, and a click starts nothing and keeps the screen open.
        assertFalse(button.isClickable());
        button.performClick();
        AppDriver.settle();
        assertNull(AppDriver.nextStarted());
        assertFalse(detail.isFinishing());

        // 0 while a request is already there: the server refuses, the error shows, the screen stays.
        detail = AppDriver.launch(UserDetail.class, new Intent().putExtra(UIUtils.KEY_USERID, bob)
                .putExtra(UIUtils.USER_EVENTID, expo).putExtra(UIUtils.USER_FRIEND_STATUS, 0));
        // Bob already has this user's request from above, so a second request is refused, and the
        // refusal shows as the same error.
        detail.findViewById(R.id.user_detail_button).performClick();
        AppDriver.settle();
        assertEquals("The request could not be sent. Try again.", dialogMessage());
        assertFalse(detail.isFinishing());
    }

    @Test
    public void pendingRequestIsAcceptedOrDeclinedOnTheServer() throws Exception {
        String ana = register("Ana " + tag), bob = register("Bob " + tag);
        assertEquals(0, RestJSONClient.addFriend(Integer.parseInt(ana), me, ""));
        assertEquals(0, RestJSONClient.addFriend(Integer.parseInt(bob), me, ""));

        Activity detail = AppDriver.launch(UserDetail.class, new Intent()
                .putExtra(UIUtils.CONTACT_USERID, ana).putExtra(UIUtils.CONTACT_STATUS, 2));
        // Status 2 opened with CONTACT_USERID shows the accept and decline buttons.
        assertTrue(detail.findViewById(R.id.user_detail_accept_invitation).isShown());
        detail.findViewById(R.id.user_detail_accept_invitation).performClick();
        AppDriver.settle();
        assertTrue(detail.isFinishing());
        // After accepting, the first contact of this user, Ana, has status 1.
        assertEquals(1, JSONParser.parseContactsList(me).get(0).getStatus());

        detail = AppDriver.launch(UserDetail.class, new Intent()
                .putExtra(UIUtils.CONTACT_USERID, bob).putExtra(UIUtils.CONTACT_STATUS, 2));
        detail.findViewById(R.id.user_detail_decline_invitation).performClick();
        AppDriver.settle();
        assertTrue(detail.isFinishing());
        // Declining removes Bob from this user's list on the server, and Ana remains.
        assertEquals(List.of("Ana " + tag), names(JSONParser.parseContactsList(me)));

        // A request that cannot be accepted (this user asked it): the error shows, the screen stays.
        String carl = register("Carl " + tag);
        // This user asked Carl, so this user cannot accept the request; the screen keeps its
        // buttons.
        assertEquals(0, RestJSONClient.addFriend(Integer.parseInt(me), carl, ""));
        detail = AppDriver.launch(UserDetail.class, new Intent()
                .putExtra(UIUtils.CONTACT_USERID, carl).putExtra(UIUtils.CONTACT_STATUS, 2));
        detail.findViewById(R.id.user_detail_accept_invitation).performClick();
        AppDriver.settle();
        assertEquals("The request could not be sent. Try again.", dialogMessage());
        assertFalse(detail.isFinishing());
        assertTrue(detail.findViewById(R.id.user_detail_decline_invitation).isShown());

        // Neither answer reaches a server that is down: the error shows, the screen stays.
        String dave = register("Dave " + tag);
        assertEquals(0, RestJSONClient.addFriend(Integer.parseInt(dave), me, ""));
        for (int answer : new int[] {R.id.user_detail_accept_invitation, R.id.user_detail_decline_invitation}) {
            // The earlier dialog is dismissed first; dialogMessage requires the latest dialog to
            // be showing, so the check passes only if this answer shows a new one.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            Activity asked = AppDriver.launch(UserDetail.class, new Intent()
                    .putExtra(UIUtils.CONTACT_USERID, dave).putExtra(UIUtils.CONTACT_STATUS, 2));
            // Each answer is clicked with the server unreachable and settled inside the same
            // block.
            AppDriver.offline(() -> { asked.findViewById(answer).performClick(); AppDriver.settle(); });
            assertEquals("The request could not be sent. Try again.", dialogMessage());
            assertFalse(asked.isFinishing());
        }
    }

    @Test
    public void emptyMessageShowsTheErrorAndSendsNothing() throws Exception {
        String ana = register("Ana " + tag);
        RestJSONClient.sendMessage(ana, me, "hi there");
        Activity chat = AppDriver.launch(ChatActivity.class, new Intent()
                .putExtra(UIUtils.CHAT_USERID, me).putExtra(UIUtils.CHAT_FRIENDID, ana));
        // Sending with an empty box shows a local error, and the server still holds only the one
        // message.
        chat.findViewById(R.id.fragment_list_with_chatbox_send).performClick();
        AppDriver.settle();
        assertEquals("Write a message first.", dialogMessage());
        assertEquals(1, JSONParser.parseChatDetail(me, ana).size());
        ListView list = chat.findViewById(android.R.id.list);
        assertEquals(List.of("hi there"), shown(list, R.id.chatmessage_message));

        // A blank message, which the server refuses: the conversation stays and the error shows.
        ((EditText) chat.findViewById(R.id.fragment_list_with_chatbox_text)).setText(" ");
        chat.findViewById(R.id.fragment_list_with_chatbox_send).performClick();
        AppDriver.settle();
        assertEquals("The request could not be sent. Try again.", dialogMessage());
        assertEquals(List.of("hi there"), shown(list, R.id.chatmessage_message));
    }

    // ---- helpers ----

    private String register(String name) throws Exception {
        // Registers a user and returns its id as a string; it fails the test unless the server
        // returns a positive id.
        User u = new User();
        u.setUsername(name);
        u.setEmail(name.replace(' ', '.') + "@mail.example");
        u.setPassword("secret");
        u.setLocale("en");
        int id = RestJSONClient.userRegister(u);
        assertTrue(id > 0);
        return String.valueOf(id);
    }

    /**
     * Creates an event owned by this user, with a place named from the tag, and returns the id
     * from addEvent as a string; it must run after setUp has set me.
     */
    private String event(String name) throws Exception {
        Event e = new Event();
        e.setName(name);
        e.setUserId(me);
        Place p = new Place();
        p.setName("Hall " + tag);
        e.setPlace(p);
        return String.valueOf(RestJSONClient.addEvent(e));
    }

    /**
     * Looks the view up in an Activity or in a View; any other argument throws ClassCastException,
     * and the view must be a TextView.
     */
    private static String text(Object in, int id) {
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** The texts of the given view in each row the list shows, the header left out. */
    private static List<String> shown(ListView list, int id) {
        List<String> texts = new ArrayList<String>();
        // Only the children the ListView has laid out are read, so rows scrolled out of view are
        // not counted; rows without the id, such as the header, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null) texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    /** The row of the list whose view id shows the text. */
    private static View row(ListView list, int id, String text) {
        // Returns the first laid-out row whose view with this id shows exactly this text, and
        // fails the test when none does.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null && text.equals(((TextView) v).getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /** Long-presses the row and returns the action (0 detail, 1 chat, 2 delete) of its popup. */
    private static View quickAction(View row, int index) {
        // Settling after the long press lets the popup show before its content is read.
        row.performLongClick();
        AppDriver.settle();
        ViewGroup tracks = shadowOf(AppDriver.app()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
        // The popup must hold exactly three actions, or the index would pick the wrong one.
        assertEquals(3, tracks.getChildCount());
        return tracks.getChildAt(index);
    }

    private static String dialogMessage() {
        // Reads the newest alert dialog, failing the test if there is none or it is not showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private static List<String> names(List<Contact> contacts) {
        // Keeps the order of the contacts, so the lists compared against it are in server order.
        List<String> names = new ArrayList<String>();
        for (Contact c : contacts) names.add(c.getUsername());
        return names;
    }
}
