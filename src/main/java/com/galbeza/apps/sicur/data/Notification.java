/*
 * Mutable bean that JSONParser.parseNotificationsList fills, one per object of the notifications
 * answer. The type number decides how the notification is read: friendId and name point to the
 * other user, and text carries the message. Every setter only stores its value.
 */
package com.galbeza.apps.sicur.data;

/**
 * A notification for a user (userId): type 0 a contact request from friendId, type 1 a message
 * from friendId, whose name is name. Type 2 is the empty-list placeholder that the UI makes.
 */
public class Notification {
    private String id;
    /**
     * Set from optInt, so a missing type gives 0 and reads as a contact request. The value 2 is
     * never produced by the parser shown here.
     */
    private int type;
    private String text;
    private String name;
    private String userId;
    private String friendId;

    public Notification() {}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }
}
