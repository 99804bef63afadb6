/*
 * Holds Badge objects parsed from a JSON array.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemList implements Serializable {
    ArrayList<Badge> items;

    /**
     * Each index has its own try block, so a bad entry is printed and skipped and later entries
     * are still added.
     */
    public ItemList(JSONArray array) {
        this();
        reset();

        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                items.add(new Badge(object));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves items null until reset is called.
     */
    public ItemList() {

    }

    public ArrayList<Badge> getItems() {
        return items;
    }

    public void reset() {
        items = new ArrayList<>();
    }
}
