/*
 * Builds a serializable list of Request objects from the values of a JSON object, and alongside it
 * a list of their ids. The count, offset and limit fields start at zero and have no accessors.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MapKeyedList implements Serializable {

    ArrayList<Request> items;
    /**
     * Filled in step with items: each Request is added there and then its id here, so index i
     * holds the id of items.get(i).
     */
    ArrayList<Integer> ids;
    int count = 0;
    int offset = 0;
    int limit = 0;

    public MapKeyedList() {
    }

    public MapKeyedList(JSONObject jsonObject) {

        this();
        initItems();
        // Both lists must exist before the loop, since each iteration appends to both.
        initIds();

        Iterator<String> keys = jsonObject.keys();

        while( keys.hasNext() ) {

            String key = keys.next();
            JSONObject jsonInner;

            try {
                jsonInner = jsonObject.getJSONObject(key);
                Request request = new Request(jsonInner);
                items.add(request);
                ids.add(request.getId());
            } catch (JSONException e) {
                // A value that is not an object adds to neither list, which keeps the two lists
                // aligned.
                e.printStackTrace();
            }
        }
    }

    public ArrayList<Request> getItems() {
        return items;
    }

    public void initItems() {
        items = new ArrayList<>();
    }

    public void initIds() {
        ids = new ArrayList<>();
    }
}
