/*
 * Wraps a JSON array as a serializable list of Comment2 objects, built one element at a time in
 * the array constructor, next to on-time, late and absent counters that start at zero and change
 * through setters.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApprovalList implements Serializable {

    /**
     * Stays null after the no-argument constructor until initItems runs, so getItems can return
     * null.
     */
    ArrayList<Comment2> items;
    int onTime = 0;
    int late = 0;
    int absent = 0;

    public ApprovalList() {
    }

    public ApprovalList(JSONArray jsonArray) {

        this();
        // Must run before the loop: items.add on a still-null list would throw
        // NullPointerException.
        initItems();

        for(int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonObject;

            try {
                jsonObject = jsonArray.getJSONObject(i);
                items.add(new Comment2(jsonObject));
            }
            catch (JSONException e) {
                // The element is dropped and the loop goes on, so the list can end up shorter than
                // the array.
                e.printStackTrace();
            }
        }
    }

    public ArrayList<Comment2> getItems() {
        return items;
    }

    public void setOnTime(int onTime) {
        this.onTime = onTime;
    }

    public void initItems() {
        items = new ArrayList<>();
    }

    public void setLate(int late) {
        this.late = late;
    }

    public int getLate() {
        return late;
    }

    public void setAbsent(int absent) {
        this.absent = absent;
    }

    public int getAbsent() {
        return absent;
    }
}
