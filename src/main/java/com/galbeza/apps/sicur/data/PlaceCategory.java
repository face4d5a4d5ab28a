/*
 * Mutable pair of id and name that JSONParser.parseCategoriesList builds for each object of the
 * categories answer.
 */
package com.galbeza.apps.sicur.data;

/**
 * A category of places, as the server lists them.
 */
public class PlaceCategory {
    private String id;
    private String name;

    public PlaceCategory() {}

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
}
