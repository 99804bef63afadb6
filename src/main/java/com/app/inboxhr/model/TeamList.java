/*
 * Converts a JSON array into a list of Employee objects and, in the same pass, a list of integer
 * user ids taken from each element's employee.user_id. The two lists are filled in step, so index
 * i in each refers to the same element.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamList implements Serializable {

    private ArrayList<Employee> items;
    private ArrayList<Integer> userIds;

    public TeamList() {

    }

    public TeamList(JSONArray jsonArray) {

        this();
        initItems();
        initUserIds();

        // One try block wraps the whole loop, so the first JSONException stops it. With three
        // elements where the second lacks "employee", both lists end with one entry and the third
        // is never read.
        try {

            if (jsonArray.length() > 0) {

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Read before anything is added, so an element missing user_id adds to neither
                    // list and the two stay aligned.
                    String userId = jsonObject.getJSONObject("employee").getString("user_id");
                    items.add(new Employee(jsonObject));
                    // Integer.valueOf throws NumberFormatException for a non-numeric string such
                    // as "abc". That is not a JSONException, so it leaves the constructor
                    // uncaught.
                    userIds.add(Integer.valueOf(userId));
                }
            }
        }
        catch (JSONException e) {

            e.printStackTrace();
        }
    }

    public ArrayList<Employee> getItems() {
        return items;
    }

    public void initItems() {
        items = new ArrayList<>();
    }

    public ArrayList<Integer> getUserIds() {
        return userIds;
    }

    public void initUserIds() {
        userIds = new ArrayList<>();
    }
}
