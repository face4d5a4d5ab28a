/*
 * Mutable bean used both ways: JSONParser's place helper fills it from server JSON, and
 * RestJSONClient.createPlace and addEvent read it back into form fields. All fields start null or
 * 0, and the setters store values unchecked.
 */
package com.galbeza.apps.sicur.data;

/**
 * A place with its address and coordinates (decimal degrees).
 */
public class Place {
    /**
     * Null until a place is parsed from the server or created. createPlace sets it only when the
     * server returns a positive id, and addEvent sends it as place_id.
     */
    private String id;
    private String name;
    private String address;
    private String city;
    private String state;
    private String zip;
    private String phone;
    /**
     * Held as text; createPlace sends it unchanged, and the server answers -2 for a category it
     * does not know.
     */
    private String category;
    /**
     * 0 when the JSON lacks the key, and then sent as "0.0" by createPlace and addEvent.
     */
    private double latitude;
    private double longitude;

    public Place() {}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
