/*
 * Converts a JSON array into a serializable list of LeaveRequest objects. It also keeps year,
 * month and day fields that start at zero and are set separately; year has a setter but no getter.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonthDayList implements Serializable {

    /**
     * Null until initItems runs, which the array constructor does before its loop.
     */
    ArrayList<LeaveRequest> items;
    int year = 0;
    int month = 0;
    int day = 0;

    public MonthDayList() {
    }

    /**
     * A null array throws NullPointerException at length(); an empty array gives an empty list.
     */
    public MonthDayList(JSONArray jsonArray) {

        this();
        initItems();

        for(int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonObject;

            try {
                jsonObject = jsonArray.getJSONObject(i);
                items.add(new LeaveRequest(jsonObject));
            }
            catch (JSONException e) {
                // The element is skipped and reading continues, so the list may be shorter than
                // the array.
                e.printStackTrace();
            }
        }
    }

    public ArrayList<LeaveRequest> getItems() {
        return items;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void initItems() {
        items = new ArrayList<>();
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getMonth() {
        return month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getDay() {
        return day;
    }
}
