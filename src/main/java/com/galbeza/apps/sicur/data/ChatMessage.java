/*
 * Plain holder for one chat message: JSONParser.parseChatDetail makes one instance for each JSON
 * object in the answer and fills it through the setters, and every field starts null except
 * userImage.
 */
package com.galbeza.apps.sicur.data;

/**
 * One message of a chat: the sender's name and picture URL ("" when none), the text and the date
 * "yyyy-MM-dd HH:mm".
 */
public class ChatMessage {
    private String username;
    private String message;
    private String date;
    /**
     * Starts as "" so that a message never given a picture still returns a non-null value.
     * parseChatDetail always overwrites it with optString, which also gives "" when the key is
     * missing.
     */
    private String userImage = "";

    public ChatMessage() {}

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }
}
