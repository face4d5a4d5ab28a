/*
 * Turns the server's JSON answers into the app's data objects. Each public method sends one POST
 * through RestJSONClient.post, through array or directly for the user detail. It then walks the
 * answer and maps each JSON object through a shared builder: user, events, places or place. Items
 * that are not objects are skipped, and missing keys fall back to the optString/optInt defaults,
 * so one bad item never aborts a list. The only state is the static places list: parsePlaceList
 * replaces it and getPlacesList reads it, so they must be called in that order.
 */
package com.galbeza.apps.sicur.data;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads lists and details from the app's server (one request each, through RestJSONClient). None
 * of these throws: a failed request gives an empty list, or an empty User.
 */
public class JSONParser {

    /** The places that the last parsePlaceList found. */
    private static ArrayList<Place> places = new ArrayList<Place>();

    /** Posts and returns the answer as a JSON array, or an empty array on any failure. */
    private static JSONArray array(String endpoint, String... fields) {
        // A network error, a non-200 status thrown by post, or a body that is not a JSON array (an
        // error object, say) all end in the catch. Callers therefore always get an array, possibly
        // empty, and never an exception.
        try {
            return new JSONArray(RestJSONClient.post(endpoint, fields));
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /** Events near the position (the server's rule), nearest first. */
    public static ArrayList<Event> parseEventList(double latitude, double longitude) {
        // String.valueOf turns the doubles into decimal text, so 40.4 is sent as "40.4". The list
        // keeps the order of the server's answer.
        return events(array("events_near", "latitude", String.valueOf(latitude),
                "longitude", String.valueOf(longitude)));
    }

    /** The events the user is in. */
    public static ArrayList<Event> parseMyEventsList(String userId) {
        return events(array("events_user", "user_id", userId));
    }

    /** The users in the event, each with its friendship status towards userId. */
    public static ArrayList<EventUser> parseEventUsersList(String userId, String eventId) {
        ArrayList<EventUser> list = new ArrayList<EventUser>();
        JSONArray a = array("event_users", "user_id", userId, "event_id", eventId);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // optJSONObject gives null for an item that is not an object (a number, a string or
            // JSON null). Such items are dropped rather than becoming an empty EventUser.
            if (o == null) continue;
            EventUser user = new EventUser();
            user.setId(o.optString("id"));
            user.setImage(o.optString("image"));
            user.setFriendStatus(o.optInt("friend_status"));
            list.add(user);
        }
        return list;
    }

    /**
     * Contacts of userId in the server's order, one Contact per object. Every status the server
     * sends is kept, with no filtering here.
     */
    public static ArrayList<Contact> parseContactsList(String userId) {
        ArrayList<Contact> list = new ArrayList<Contact>();
        JSONArray a = array("contacts", "user_id", userId);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Contact contact = new Contact();
            contact.setId(o.optString("id"));
            contact.setUsername(o.optString("username"));
            contact.setEvent(o.optString("event"));
            contact.setStatus(o.optInt("status"));
            contact.setImage(o.optString("image"));
            list.add(contact);
        }
        return list;
    }

    /** The users that userId has messages with, latest conversation first. */
    public static ArrayList<User> parseChatList(String userId) {
        ArrayList<User> list = new ArrayList<User>();
        JSONArray a = array("chats", "user_id", userId);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // Chat partners are built by the same user helper as parseUserDetail, so the
            // visibility flags and the birthday default follow the same rules.
            if (o != null) list.add(user(o));
        }
        return list;
    }

    /** The messages between the two users, oldest first. */
    public static ArrayList<ChatMessage> parseChatDetail(String userId, String friendId) {
        ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
        JSONArray a = array("chat", "user_id", userId, "friend_id", friendId);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            ChatMessage message = new ChatMessage();
            message.setUsername(o.optString("username"));
            message.setMessage(o.optString("message"));
            message.setDate(o.optString("date"));
            // The sender's picture is read from the key "image". When the key is missing it
            // becomes "", the same as ChatMessage's default.
            message.setUserImage(o.optString("image"));
            list.add(message);
        }
        return list;
    }

    /**
     * Notifications of userId in the server's order. The type is read with optInt, so an item
     * without a type reads as 0.
     */
    public static ArrayList<Notification> parseNotificationsList(String userId) {
        ArrayList<Notification> list = new ArrayList<Notification>();
        JSONArray a = array("notifications", "user_id", userId);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Notification notification = new Notification();
            notification.setId(o.optString("id"));
            notification.setType(o.optInt("type"));
            notification.setName(o.optString("name"));
            notification.setUserId(o.optString("user_id"));
            notification.setFriendId(o.optString("friend_id"));
            notification.setText(o.optString("text"));
            list.add(notification);
        }
        return list;
    }

    /**
     * The user's profile, birthday "yyyy-MM-dd" or "0000-00-00". An unknown user or a failed
     * request gives a User with no fields set.
     */
    public static User parseUserDetail(String userId) {
        try {
            // This answer is a single JSON object, not an array, so it cannot go through array and
            // needs its own try block.
            JSONObject o = new JSONObject(RestJSONClient.post("user_detail", "user_id", userId));
            // An object without "id", such as an error answer, is handled like an unknown user and
            // falls through to the empty User.
            if (o.has("id")) {
                return user(o);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The empty User has a null id and null username and other text fields, and "" for image
        // and imageThumb. getAge gives 0 on it because the birthday is null.
        return new User();
    }

    /** The place categories; the context is not needed by this server. */
    public static ArrayList<PlaceCategory> parseCategoriesList(Context ctx) {
        ArrayList<PlaceCategory> list = new ArrayList<PlaceCategory>();
        // The categories call takes no form fields, so post sends an empty form.
        JSONArray a = array("categories");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            PlaceCategory category = new PlaceCategory();
            category.setId(o.optString("id"));
            category.setName(o.optString("name"));
            list.add(category);
        }
        return list;
    }

    /** Loads the places near the position, nearest first; getPlacesList() then returns them. */
    public static void parsePlaceList(String latitude, String longitude) {
        // Assigns a new list rather than adding to the old one. A failed request therefore leaves
        // an empty list and drops the places of the previous load. Before any load, getPlacesList
        // returns the initial empty list, not null.
        places = places(array("places_near", "latitude", latitude, "longitude", longitude));
    }

    /**
     * Returns the shared list itself, not a copy, so a caller that changes it changes what later
     * callers see until the next parsePlaceList.
     */
    public static ArrayList<Place> getPlacesList() {
        return places;
    }

    /** Places near the position whose name contains the given text, nearest first. */
    public static ArrayList<Place> parseSearchPlaces(String name, String latitude,
            String longitude) {
        // The name is sent exactly as given, with no trimming. post sends a null name as "".
        return places(array("places_search", "name", name, "latitude", latitude,
                "longitude", longitude));
    }

    /**
     * Maps one JSON object to a User. Each *_on number becomes true for any non-zero value, so
     * both 1 and 2 mean visible, and a missing key means hidden. A missing birthday becomes
     * "0000-00-00", which getAge turns into 0. The password and locale are never set here.
     */
    private static User user(JSONObject o) {
        User user = new User();
        user.setId(o.optString("id"));
        user.setUsername(o.optString("username"));
        user.setEmail(o.optString("email"));
        user.setRealname(o.optString("realname"));
        user.setRealnameOn(o.optInt("realname_on") != 0);
        user.setBirthday(o.optString("birthday", "0000-00-00"));
        user.setBirthdayOn(o.optInt("birthday_on") != 0);
        user.setCompany(o.optString("company"));
        user.setCompanyOn(o.optInt("company_on") != 0);
        user.setCharge(o.optString("charge"));
        user.setChargeOn(o.optInt("charge_on") != 0);
        user.setImage(o.optString("image"));
        user.setImageThumb(o.optString("image_thumb"));
        return user;
    }

    /**
     * Shared by parseEventList and parseMyEventsList. Text fields default to "" and numbers to 0.
     * official and participants are read as strings with "0" as their fallback.
     */
    private static ArrayList<Event> events(JSONArray a) {
        ArrayList<Event> list = new ArrayList<Event>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Event event = new Event();
            event.setId(o.optString("id"));
            event.setUserId(o.optString("user_id"));
            event.setName(o.optString("name"));
            event.setDescription(o.optString("description"));
            event.setRadius(o.optInt("radius"));
            event.setDuration(o.optInt("duration"));
            event.setWeb(o.optString("web"));
            event.setTwitterURL(o.optString("twitter_url"));
            event.setTwitterHashtag(o.optString("twitter_hashtag"));
            event.setPdf(o.optString("pdf"));
            event.setOfficial(o.optString("official", "0"));
            event.setInside(o.optInt("inside"));
            event.setDistance(o.optDouble("distance", 0));
            event.setNumParticipants(o.optString("participants", "0"));
            event.setDateIni(o.optString("date_ini"));
            event.setDateFin(o.optString("date_fin"));
            String image = o.optString("image");
            // An empty image string becomes a null Uri rather than Uri.parse(""), so callers test
            // for null to know that an event has no picture.
            event.setImage(image.length() > 0 ? Uri.parse(image) : null);
            JSONObject place = o.optJSONObject("place");
            // An event without a nested place object still gets a Place, with null fields and 0,0
            // coordinates, so getPlace on a parsed event is never null.
            event.setPlace(place != null ? place(place) : new Place());
            list.add(event);
        }
        return list;
    }

    private static ArrayList<Place> places(JSONArray a) {
        ArrayList<Place> list = new ArrayList<Place>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) list.add(place(o));
        }
        return list;
    }

    /**
     * Used both for list items and for an event's nested place. Missing text fields become "", and
     * missing coordinates become 0.
     */
    private static Place place(JSONObject o) {
        Place place = new Place();
        place.setId(o.optString("id"));
        place.setName(o.optString("name"));
        place.setAddress(o.optString("address"));
        place.setCity(o.optString("city"));
        place.setState(o.optString("state"));
        place.setZip(o.optString("zip"));
        place.setPhone(o.optString("phone"));
        place.setCategory(o.optString("category"));
        place.setLatitude(o.optDouble("latitude", 0));
        place.setLongitude(o.optDouble("longitude", 0));
        return place;
    }
}
