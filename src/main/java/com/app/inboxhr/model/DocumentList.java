/*
 * Converts a JSON array into a serializable list of Roster objects, one per element that reads as
 * a JSON object.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentList implements Serializable {

    /**
     * Null until initItems runs, which the array constructor does before its loop.
     */
    ArrayList<Roster> items;

    public DocumentList() {
    }

    public DocumentList(JSONArray jsonArray) {

        this();
        initItems();

        for(int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonObject;

            try {
                jsonObject = jsonArray.getJSONObject(i);
                Roster proxy = new Roster(jsonObject);
                items.add(proxy);
            }
            catch (JSONException e) {
                // Printed and skipped, so one bad element does not stop the rest of the array from
                // being read.
                e.printStackTrace();
            }
        }
    }

    public ArrayList<Roster> getItems() {
        return items;
    }

    public void initItems() {
        items = new ArrayList<>();
    }
}
