/*
 * Parses a recognition record: its description and timestamp, plus a nested sender and badge built
 * from the "by" and "badge" objects. Each constructor catches and logs its own JSON errors, so a
 * partly filled object is returned instead of an exception.
 */
package com.app.inboxhr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Recognition implements Serializable {
    private String description;
    private Sender sender;
    private Badge badge;
    private String createdAt;

    /**
     * Both nested objects are looked up before either is built. If "badge" is missing, sender
     * stays null as well, while description and createdAt are already set.
     */
    public Recognition(JSONObject recognitionObject) {
        try {
            description = recognitionObject.getString("description");
            createdAt = recognitionObject.getString("created_at");
            JSONObject senderJSonObject = recognitionObject.getJSONObject("by");
            JSONObject badgeJSonObject = recognitionObject.getJSONObject("badge");
            sender = new Sender(senderJSonObject);
            badge = new Badge(badgeJSonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getDescription() {
        return description;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Sender getSender() {
        return sender;
    }

    public Badge getBadge() {
        return badge;
    }

    /**
     * Because this is a non-static inner class, each Sender holds a reference to its enclosing
     * Recognition. Serializing a Sender therefore also serializes that Recognition.
     */
    public class Sender implements Serializable {
        private int userId;
        private String firstName;
        private String lastName;
        private String pictureUrl;
        private int employeeId;
        private String employeeDesignation;
        private String designation;

        /**
         * Takes the "by" object and expects both a "user" and an "employee" object inside it. Both
         * are fetched before any field is read, so if either is missing every field keeps its
         * default of 0 or null.
         */
        public Sender(JSONObject recognitionObject) {
            try {
                JSONObject userObject = recognitionObject.getJSONObject("user");
                JSONObject employeeObject = recognitionObject.getJSONObject("employee");
                userId = userObject.getInt("id");
                employeeId = employeeObject.getInt("id");
                firstName = userObject.getString("first_name");
                lastName = userObject.getString("last_name");
                pictureUrl = userObject.getJSONObject("picture").getString("2x");
                // Two designations are kept: one from the user object and one from the employee
                // object.
                designation = userObject.getString("designation");
                employeeDesignation = employeeObject.getString("designation");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

    }
}
