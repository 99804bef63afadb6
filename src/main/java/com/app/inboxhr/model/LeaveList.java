/*
 * Converts a JSON array into a serializable list of Workspace objects, one per element that reads
 * as a JSON object.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveList implements Serializable {

    /**
     * Null after the no-argument constructor until initItems runs.
     */
    ArrayList<Workspace> items;

    public LeaveList() {
    }

    public LeaveList(JSONArray jsonArray) {

        this();
        initItems();

        for(int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonObject;

            try {
                jsonObject = jsonArray.getJSONObject(i);
                items.add(new Workspace(jsonObject));
            }
            catch (JSONException e) {
                // The failing element is printed and skipped, and the loop moves on to the next
                // index.
                e.printStackTrace();
            }
        }
    }

    public ArrayList<Workspace> getItems() {
        return items;
    }

    public void initItems() {
        items = new ArrayList<>();
    }
}
