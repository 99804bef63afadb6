/*
 * Converts a JSON array into a serializable list of Announcement objects, one per element. It also
 * holds six counters (on time, late, absent, leave, holiday, working) that start at zero and are
 * set separately through setters. Only absent, leave, holiday and working have getters.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceStats implements Serializable {

    /**
     * Null after the no-argument constructor until initItems assigns an empty list.
     */
    ArrayList<Announcement> items;
    int onTime = 0;
    int late = 0;
    int absent = 0;
    int leave = 0;
    int holiday = 0;
    int working = 0;

    public AttendanceStats() {
    }

    public AttendanceStats(JSONArray jsonArray) {

        this();
        // Runs before the loop so that items.add never meets a null list.
        initItems();

        for(int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonObject;

            try {
                jsonObject = jsonArray.getJSONObject(i);
                items.add(new Announcement(jsonObject));
            }
            catch (JSONException e) {
                // An element that cannot be read as an object is printed and skipped, and the loop
                // continues with the next index.
                e.printStackTrace();
            }
        }
    }

    public ArrayList<Announcement> getItems() {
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

    public int getAbsent() {
        return absent;
    }

    public void setAbsent(int absent) {
        this.absent = absent;
    }

    public int getLeave() {
        return leave;
    }

    public void setLeave(int leave) {
        this.leave = leave;
    }

    public int getHoliday() {
        return holiday;
    }

    public void setHoliday(int holiday) {
        this.holiday = holiday;
    }

    public int getWorking() {
        return working;
    }

    public void setWorking(int working) {
        this.working = working;
    }
}
