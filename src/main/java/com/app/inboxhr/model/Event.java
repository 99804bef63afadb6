/*
 * Builds an event from JSON: the date fields and counts come from the top level, the place and
 * contact details come from the nested location object, and each entry of the going and interested
 * user arrays becomes a Profile. Parsing runs inside one try block, so the first missing or
 * mistyped key stops it and everything after keeps its default. The setters let callers replace
 * the counts and user lists separately, so a count need not match its list's size.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event implements Serializable {

    private String eventHeldAt = "";
    private String eventHeldOn = "";
    private double latitude = 0.0;
    private double longitude = 0.0;
    private String city = "";
    private String country = "";
    private String phone = "";
    private String address = "";
    private int goingCount = 0;
    private int interestedCount = 0;

    /**
     * Stay null when the matching JSON array is empty or parsing stops before it, so callers must
     * check for null rather than an empty list.
     */
    ArrayList<Profile> goingUsers;
    ArrayList<Profile> interestedUsers;

    public Event(JSONObject object) {
        try {
            // All three containers are fetched first, so if any one is missing no field is set and
            // all keep their empty or zero defaults.
            JSONObject locationObject = object.getJSONObject("location");
            JSONArray goingUsersArray = object.getJSONArray("going_users_list");
            JSONArray interestedUsersArray = object.getJSONArray("interested_users_list");

            eventHeldAt = object.getString("event_held_at");
            eventHeldOn = object.getString("event_held_on");

            latitude = locationObject.getDouble("lat");
            longitude = locationObject.getDouble("lng");
            city = locationObject.getString("city");
            country = locationObject.getString("country");
            address = locationObject.getString("address");
            phone = locationObject.getString("phone");
            goingCount = object.getInt("going_count");
            interestedCount = object.getInt("interested_count");

            if (goingUsersArray.length() > 0) {
                // The list is made only here, after a non-empty array is seen; if the third going
                // entry fails, the list keeps the first two Profiles and interestedUsers stays
                // null.
                goingUsers = new ArrayList<>();
                for (int i = 0; i < goingUsersArray.length(); i++) {
                    JSONObject userObject = goingUsersArray.getJSONObject(i);
                    goingUsers.add(new Profile(userObject));
                }
            }

            if (interestedUsersArray.length() > 0) {
                interestedUsers = new ArrayList<>();
                for (int i = 0; i < interestedUsersArray.length(); i++) {
                    JSONObject userObject = interestedUsersArray.getJSONObject(i);
                    interestedUsers.add(new Profile(userObject));
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getEventHeldAt() {
        return eventHeldAt;
    }

    public void setGoingCount(int goingCount) {
        this.goingCount = goingCount;
    }

    public void setGoingUsers(ArrayList<Profile> goingUsers) {
        this.goingUsers = goingUsers;
    }

    public String getEventHeldOn() {
        return eventHeldOn;
    }

    public void setInterestedCount(int interestedCount) {
        this.interestedCount = interestedCount;
    }

    public void setInterestedUsers(ArrayList<Profile> interestedUsers) {
        this.interestedUsers = interestedUsers;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public int getGoingCount() {
        return goingCount;
    }

    public int getInterestedCount() {
        return interestedCount;
    }

    public ArrayList<Profile> getGoingUsers() {
        return goingUsers;
    }

    public ArrayList<Profile> getInterestedUsers() {
        return interestedUsers;
    }
}
