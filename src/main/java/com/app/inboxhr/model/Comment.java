/*
 * Builds a comment from JSON: text, timestamp and id come from the top level, and the nested
 * by.user object fills a CommentAuthor. The author's constructor also writes the enclosing
 * comment's designation, so CommentAuthor is an inner class and can only be created for an
 * existing Comment. Each constructor catches and prints its own JSONException, leaving fields it
 * did not reach at their defaults.
 */
package com.app.inboxhr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Serializable {
    private String text;
    private String createdAt;
    private String designation;
    private int id;

    private CommentAuthor author;

    public Comment(JSONObject object) {
        try {
            text = object.getString("text");
            createdAt = object.getString("created_at");
            id = object.getInt("id");
            // If by is missing, author and designation both stay null.
            JSONObject by = object.getJSONObject("by");
            author = new CommentAuthor(by);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getText() {
        return text;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDesignation() {
        return designation;
    }

    public CommentAuthor getAuthor() {
        return author;
    }

    public class CommentAuthor implements Serializable {
        private String userId = "";
        private String firstName = "";
        private String lastName = "";
        private String picture = "";


        public CommentAuthor(JSONObject byObject) {
            try {
                JSONObject userObject = byObject.getJSONObject("user");
                userId = userObject.getString("id");
                firstName = userObject.getString("first_name");
                lastName = userObject.getString("last_name");
                // Writes the enclosing Comment's field; this is the only place designation is set.
                designation = userObject.getString("designation");
                picture = userObject.getJSONObject("picture").getString("2x");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getPicture() {
            // Turns a null picture into an empty string so the returned value is never null.
            if (picture == null) {
                picture = "";
            }
            return picture;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }
    }
}
