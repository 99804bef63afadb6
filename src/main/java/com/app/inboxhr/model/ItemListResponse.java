/*
 * Serializable holder for a message and a list of Profile objects, both filled only through
 * setters.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemListResponse implements Serializable {

    String message;
    /**
     * Null until setItems is called; stores the caller's list itself.
     */
    ArrayList<Profile> items;

    public ItemListResponse() { }

    public ArrayList<Profile> getItems() {
        return items;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setItems(ArrayList<Profile> items) {
        this.items = items;
    }

    public String getMessage() {
        return message;
    }

}
