/*
 * Converts a JSON array into a serializable list of ChatRoom objects, with page, pageSize and
 * total fields kept beside it. Those three start at zero and are never taken from the array; they
 * must be set through setters after construction. Page has a setter but no getter.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagedAttendanceList implements Serializable {

    /**
     * Null until initItems runs, which the array constructor does first.
     */
    ArrayList<ChatRoom> items;
    int page = 0;
    int pageSize = 0;
    int total = 0;


    public PagedAttendanceList() {
    }

    public PagedAttendanceList(JSONArray jsonArray) {

        this();
        initItems();

        // An empty array leaves an empty list; a null array throws NullPointerException here.
        for(int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonObject;

            try {
                jsonObject = jsonArray.getJSONObject(i);
                items.add(new ChatRoom(jsonObject));
            }
            catch (JSONException e) {
                // The element is dropped and the loop goes on, so getItems().size() can be less
                // than the array length.
                e.printStackTrace();
            }
        }
    }

    public ArrayList<ChatRoom> getItems() {
        return items;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void initItems() {
        items = new ArrayList<>();
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }
}
