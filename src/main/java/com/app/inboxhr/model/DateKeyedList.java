/*
 * Builds a serializable list of Resource objects from the values of a JSON object, using the keys
 * only to look up those values. The count, offset and limit fields are initialised to zero and
 * have no accessors.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DateKeyedList implements Serializable {

    /**
     * Null after the no-argument constructor until initItems runs.
     */
    ArrayList<Resource> items;
    int count = 0;
    int offset = 0;
    int limit = 0;

    public DateKeyedList() {
    }

    public DateKeyedList(JSONObject jsonObject) {

        this();
        initItems();

        // Items come in the order keys() yields them, not sorted by key, so callers should not
        // assume any ordering.
        Iterator<String> keys = jsonObject.keys();

        while( keys.hasNext() ) {
            String key = keys.next();
            JSONObject jsonInner;

            try {

                jsonInner = jsonObject.getJSONObject(key);

                items.add(new Resource(jsonInner));
            } catch (JSONException e) {
                // values that are not objects are skipped
            }
        }
    }

    public ArrayList<Resource> getItems() {
        return items;
    }

    public void initItems() {
        items = new ArrayList<>();
    }
}
