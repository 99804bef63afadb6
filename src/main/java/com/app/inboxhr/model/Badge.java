/*
 * Builds a badge's id, title and image URL from a JSON object and exposes them through getters.
 */
package com.app.inboxhr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Badge implements Serializable {
    /**
     * These defaults stay in place for any field whose key is absent, because the catch below
     * swallows the exception.
     */
    private String title = "", imageUrl = "";
    private int badgeId = 0;

    public Badge(JSONObject badgeObject) {
        try {
            badgeId = badgeObject.getInt("id");
            title = badgeObject.getString("title");
            // The URL is the "2x" entry of the nested "image" object.
            imageUrl = badgeObject.getJSONObject("image").getString("2x");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getImageUrl() {
        // Returns "" rather than null.
        if (imageUrl == null) imageUrl = "";
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public int getBadgeId() {
        return badgeId;
    }
}
