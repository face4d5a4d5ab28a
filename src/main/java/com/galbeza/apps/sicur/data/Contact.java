/*
 * Mutable bean that JSONParser.parseContactsList fills, one per object of the contacts answer.
 * Every setter only stores its value and checks nothing, so any status number the server sends is
 * kept as it is.
 */
package com.galbeza.apps.sicur.data;

/**
 * A contact of the signed-in user: who, the event where they met, and the status (1 accepted, 2
 * pending).
 */
public class Contact {
    private String id;
    private String username;
    private String event;
    /**
     * Read with optInt, so a missing or non-numeric status becomes 0, which is neither of the two
     * values the class comment lists.
     */
    private int status;
    private String image;

    public Contact() {}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
