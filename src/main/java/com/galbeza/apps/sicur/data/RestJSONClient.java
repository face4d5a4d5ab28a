/*
 * Wraps the app's HTTP API. post sends one form-encoded POST and returns the body, and result
 * reads that body as a JSON object and returns its integer "result". Each public call maps a model
 * object or a few ids onto one endpoint's form fields, using flag and base64 to turn booleans and
 * picture files into text. A new HttpClient is made and shut down for every request, so nothing is
 * kept between calls, and the base URL is looked up per request through server().
 */
package com.galbeza.apps.sicur.data;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the app's REST/JSON server. Each method makes one HTTP POST of form fields and reads the
 * "result" number of the JSON answer. A failed request or an unreadable answer throws; the tasks
 * catch it.
 */
public class RestJSONClient {

    /** Server used when the system property {@link #SERVER_PROPERTY} is not set. */
    public static final String DEFAULT_SERVER = "http://mobile.app-host.example/";
    /** Java system property holding the server's base URL. */
    public static final String SERVER_PROPERTY = "sicur.server";

    /**
     * The server's base URL, always ending with "/": the system property sicur.server, else
     * DEFAULT_SERVER. Read on every call, so the property can be set at any time.
     */
    public static String server() {
        // Spaces at either end are cut before the check. A value that already ends in "/" is kept
        // as it is, and any other gets exactly one "/" added, so server() + endpoint never has a
        // doubled or missing slash.
        String url = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER).trim();
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Posts the form fields (name, value, name, value...) to server() + endpoint and returns the
     * body of the answer. A null value is sent as "".
     */
    static String post(String endpoint, String... fields) throws IOException {
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpPost httppost = new HttpPost(server() + endpoint);
            // Fields come as name/value pairs, so the capacity is the pair count: 6 strings give 3
            // pairs.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(fields.length / 2);
            // The i + 1 test drops a final name that has no value, so 5 strings send only the
            // first 2 pairs.
            for (int i = 0; i + 1 < fields.length; i += 2) {
                nameValuePairs.add(new BasicNameValuePair(fields[i],
                        fields[i + 1] == null ? "" : fields[i + 1]));
            }
            // Form values are encoded as UTF-8, so non-ASCII user names, messages and place names
            // arrive intact.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            // The body is read before the status check so that the error message can carry what
            // the server said.
            String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
            int code = response.getStatusLine().getStatusCode();
            // Only exactly 200 counts as success; any other code, including other 2xx codes,
            // throws an IOException that carries the endpoint and the body.
            if (code != 200) {
                throw new IOException("HTTP " + code + " from " + endpoint + ": " + body);
            }
            return body;
        } finally {
            // Runs on success and on failure alike, releasing the connections of this single-use
            // client.
            httpclient.getConnectionManager().shutdown();
        }
    }

    /** Posts and returns the answer's "result" number. */
    static int result(String endpoint, String... fields) throws IOException, JSONException {
        // Throws JSONException when the body is not a JSON object or has no result that can be
        // read as a number.
        return new JSONObject(post(endpoint, fields)).getInt("result");
    }

    /**
     * The form encodes booleans as "1" and "0"; JSONParser reads them back as "non-zero means
     * true".
     */
    private static String flag(boolean on) {
        return on ? "1" : "0";
    }

    /** The file's bytes in base64, or "" when there is no readable file. */
    private static String base64(File file) throws IOException {
        // A null file, a missing file or a directory all send an empty photo field instead of
        // throwing.
        if (file == null || !file.isFile()) {
            return "";
        }
        InputStream in = new FileInputStream(file);
        try {
            // The whole file is read into one array, sized from file.length() at the time of the
            // call.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            // A single read may return fewer bytes than asked, so the loop keeps going until the
            // array is full or read returns no more bytes.
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            // NO_WRAP keeps the base64 text free of line breaks inside the form value.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } finally {
            // Closes the stream even when a read throws.
            in.close();
        }
    }

    /** The user's id, or -1 for a wrong user name or password. */
    public static int userLogin(String username, String password, String locale)
            throws IOException, JSONException {
        return result("user_login", "username", username, "password", password, "locale", locale);
    }

    /**
     * The new user's id; -1 e-mail already used, -2 user name already used, -3 a required field
     * (user name, e-mail, password) is blank.
     */
    public static int userRegister(User user) throws IOException, JSONException {
        // Only these four fields are sent; any profile fields already set on the User are not sent
        // at registration.
        return result("user_register", "username", user.getUsername(), "email", user.getEmail(),
                "password", user.getPassword(), "locale", user.getLocale());
    }

    /**
     * Saves the profile of user.getId(), with the picture file when the user has one (sent in
     * base64). A blank password keeps the old one. The user's id once saved; -1 unknown user, -2
     * user name or -3 e-mail used by someone else, -4 birthday not "yyyy-M-d", -5 bad picture.
     */
    public static int userUpdate(User user) throws IOException, JSONException {
        // Every profile field is sent on each update, and a null field goes as "" rather than
        // being left out. Each visibility flag goes as "1" or "0", and the photo goes as "" when
        // there is no file.
        return result("user_update", "user_id", user.getId(),
                "username", user.getUsername(), "email", user.getEmail(),
                "password", user.getPassword(),
                "realname", user.getRealname(), "realname_on", flag(user.isRealnameOn()),
                "birthday", user.getBirthday(), "birthday_on", flag(user.isBirthdayOn()),
                "company", user.getCompany(), "company_on", flag(user.isCompanyOn()),
                "charge", user.getCharge(), "charge_on", flag(user.isChargeOn()),
                "photo", base64(user.getImageFile()));
    }

    /**
     * Asks friendId to be a contact of userId, met at eventId. 0 when done; -1 unknown user, -2
     * already contacts or already asked.
     */
    public static int addFriend(int userId, String friendId, String eventId)
            throws IOException, JSONException {
        // userId is an int here, unlike in sendMessage, and goes as decimal text: 42 is sent as
        // "42".
        return result("friend_add", "user_id", String.valueOf(userId), "friend_id", friendId,
                "event_id", eventId);
    }

    /**
     * Status "1" accepts friendId's request to userId, "0" declines the request or deletes the
     * contact. 0 when done, -1 when there is nothing to accept or delete.
     */
    public static int updateFriend(int userId, String friendId, String status)
            throws IOException, JSONException {
        return result("friend_update", "user_id", String.valueOf(userId), "friend_id", friendId,
                "status", status);
    }

    /** The new message's id (positive) once sent, -1 otherwise. */
    public static int sendMessage(String userId, String friendId, String text)
            throws IOException, JSONException {
        return result("message_send", "user_id", userId, "friend_id", friendId, "text", text);
    }

    /** The new place's id, also set on the place; -1 blank name, -2 unknown category. */
    public static int createPlace(Place place) throws IOException, JSONException {
        // Coordinates go as Java double text, so an unset 0 is sent as "0.0" and 40.5 as "40.5".
        int id = result("place_add", "name", place.getName(), "address", place.getAddress(),
                "city", place.getCity(), "state", place.getState(), "zip", place.getZip(),
                "phone", place.getPhone(), "category", place.getCategory(),
                "latitude", String.valueOf(place.getLatitude()),
                "longitude", String.valueOf(place.getLongitude()));
        // Only a positive result is an id. The negative error codes leave the place's current id
        // unchanged.
        if (id > 0) {
            place.setId(String.valueOf(id));
        }
        return id;
    }

    /**
     * The new event's id, also set on the event; -1 blank name, -2 no place. The event's place is
     * the one with its id, else a new place from its name and coordinates.
     */
    public static int addEvent(Event event) throws IOException, JSONException {
        // A null place is replaced by an empty one, so this call does not fail here. place_id and
        // place_name are then sent as "", and the coordinates as "0.0".
        Place place = event.getPlace() == null ? new Place() : event.getPlace();
        int id = result("event_add", "user_id", event.getUserId(), "name", event.getName(),
                "description", event.getDescription(),
                "radius", String.valueOf(event.getRadius()),
                "duration", String.valueOf(event.getDuration()),
                "web", event.getWeb(), "twitter_url", event.getTwitterURL(),
                "twitter_hashtag", event.getTwitterHashtag(), "pdf", event.getPdf(),
                "official", flag(event.isOfficial()),
                "date_ini", event.getDateIni(), "date_fin", event.getDateFin(),
                "place_id", place.getId(), "place_name", place.getName(),
                "latitude", String.valueOf(place.getLatitude()),
                "longitude", String.valueOf(place.getLongitude()),
                "photo", base64(event.getImageFile()));
        // As in createPlace, a negative code leaves the event's id as it was.
        if (id > 0) {
            event.setId(String.valueOf(id));
        }
        return id;
    }

    /** 1 when deleted, -1 for an unknown notification. */
    public static int deleteNotification(String notificationId) throws IOException, JSONException {
        return result("notification_delete", "notification_id", notificationId);
    }

    /** Puts the user in the event: the event's id, or -1 for an unknown user or event. */
    public static int userAddToEvent(String userId, String eventId)
            throws IOException, JSONException {
        // Both ids go as strings exactly as given; post sends a null id as "".
        return result("event_user_add", "user_id", userId, "event_id", eventId);
    }

    /** Takes the user out of the event: 1 when removed, 0 when not in it, -1 unknown event. */
    public static int userDelFromEvent(String userId, String eventId)
            throws IOException, JSONException {
        return result("event_user_delete", "user_id", userId, "event_id", eventId);
    }
}
