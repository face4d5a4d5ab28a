/*
 * Holds one event's data in mutable fields that callers fill through setters after the empty
 * constructor, so every field starts null, zero or false until set. The inside and official flags
 * are stored as ints and read back as booleans, where any nonzero value means true. Start and end
 * dates are kept as raw text. DateIni and DateFin parse that text with the pattern "yyyy-MM-dd
 * HH:mm" and render it in the device's locale, returning the raw text unchanged when parsing
 * fails.
 */
package com.galbeza.apps.sicur.data;

import android.net.Uri;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Event {
    private String id;
    private String userId;
    private String name;

    private File imageFile;
    private Uri image;

    private Place place;
    private String participants;
    private String description;

    private int radius;
    private int duration;
    private String web;
    private String twitter_url;
    private String twitter_hashtag;
    private String pdf;
    private int official;

    /**
     * Stored as an int so it can be set straight from a numeric value; getInside reports true for
     * any nonzero value, including 2 or -1.
     */
    private int inside;
    private double distance;

    private String date_ini;
    private String date_fin;

    public Event() {}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public File getImageFile(){
        return this.imageFile;
    }

    public void setImageFile(File imageFile){
        this.imageFile = imageFile;
    }

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public Uri getImage() {
        return image;
    }

    public void setImage(Uri image) {
        this.image = image;
    }

    public boolean getInside() {
        return this.inside != 0;

    }

    public void setInside(int inside) {
        this.inside = inside;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * The participant count is kept and returned as text, exactly as it was set, without any
     * numeric check.
     */
    public String getNumParticipants() {
        return participants;
    }

    public void setNumParticipants(String participants) {
        this.participants = participants;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public String getTwitterURL() {
        return twitter_url;
    }

    public void setTwitterURL(String twitter_url) {
        this.twitter_url = twitter_url;
    }

    public String getTwitterHashtag() {
        return twitter_hashtag;
    }

    public void setTwitterHashtag(String twitter_hashtag) {
        this.twitter_hashtag = twitter_hashtag;
    }

    public String getPdf() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public boolean isOfficial() {
        return this.official != 0;
    }

    /**
     * Only the exact string "0" clears the flag; "1", "" and "false" all set it to 1. The argument
     * must not be null, because equals is called on it.
     */
    public void setOfficial(String official) {
        if(official.equals("0"))
            this.official = 0;
        else
            this.official = 1;
    }

    public String getDateIni() { return date_ini; }

    public void setDateIni(String date_ini) { this.date_ini = date_ini; }

    public String getDateFin() { return date_fin; }

    public void setDateFin(String date_fin) { this.date_fin = date_fin; }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId= userId;
    }



    public String DateIni(){
        String showDate;
        try {
            // The pattern is read in the default time zone, and parse(String) stops after the
            // minutes, so any trailing text such as seconds is ignored rather than rejected.
            DateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date date = inFormat.parse(date_ini);
            showDate = date.toLocaleString();
        } catch (ParseException e) {
            showDate = date_ini;
            e.printStackTrace();
        }
        return showDate;
    }

    /**
     * Applies the same parse-and-format steps as DateIni, but to date_fin.
     */
    public String DateFin(){
        String showDate;
        try {
            DateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date date = inFormat.parse(date_fin);
            showDate = date.toLocaleString();
        } catch (ParseException e) {
            showDate = date_fin;
            e.printStackTrace();
        }
        return showDate;
    }
}
