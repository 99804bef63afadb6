/*
 * Reads one block's title, subtitle, description and the 2x URL of its image object; a
 * JSONException is printed and the fields not yet read stay null.
 */
package com.app.inboxhr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionBlock implements Serializable {

    private String title;
    private String subtitle;
    private String description;
    private String image;

    public SectionBlock(JSONObject object) {
        try {
            title = object.getString("title");
            subtitle = object.getString("subtitle");
            // Read before description, so a missing image object leaves description null too.
            image = object.getJSONObject("image").getString("2x");
            description = object.getString("description");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }
}
