/*
 * Mutable bean that JSONParser.parseEventUsersList builds for each object of the event_users
 * answer; it holds no logic of its own.
 */
package com.galbeza.apps.sicur.data;

/**
 * A user who is in an event: id, picture URL and the friendship status with the viewer (0 none, 1
 * accepted, 2 pending).
 */
public class EventUser {
    private String id;
    private String image;
    /**
     * Filled with optInt, so an answer without friend_status gives 0, the "none" status.
     */
    private int friendStatus;

    public EventUser() {}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getFriendStatus() {
        return friendStatus;
    }

    public void setFriendStatus(int friendStatus) {
        this.friendStatus = friendStatus;
    }
}
