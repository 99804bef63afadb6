/*
 * Builds a content card from JSON: type, heading and description strings, a list of SectionBlock
 * objects from the block array and a list of image URLs taken from each images entry's 2x key. A
 * JSONException is printed and ends parsing, leaving later fields unset.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Section implements Serializable {
    private String type;
    private String head;
    private String description;
    ArrayList<SectionBlock> blocks;
    ArrayList<String> images;

    public Section(JSONObject object) {
        try {
            // Lists are made first, so getBlocks and getImages never return null.
            blocks = new ArrayList<>();
            images = new ArrayList<>();
            type = object.getString("type");
            head = object.getString("head");
            description = object.getString("description");
            JSONArray imagesArray = object.getJSONArray("images");
            // Both arrays are fetched before either loop, so a missing images or block key leaves
            // both lists empty.
            JSONArray blocksArray = object.getJSONArray("block");
            if (blocksArray.length() > 0) {
                for (int i = 0; i < blocksArray.length(); i++) {
                    JSONObject sectionObject = blocksArray.getJSONObject(i);
                    blocks.add(new SectionBlock(sectionObject));
                }
            }
            if (imagesArray.length() > 0) {
                for (int i = 0; i < imagesArray.length(); i++) {
                    // If one entry lacks 2x, the URLs before it are kept and the rest are dropped.
                    JSONObject sectionObject = imagesArray.getJSONObject(i);
                    String url = sectionObject.getString("2x");
                    images.add(url);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public ArrayList<SectionBlock> getBlocks() {
        return blocks;
    }

    public String getType() {
        return type;
    }

    public String getHead() {
        return head;
    }

    public String getDescription() {
        return description;
    }
}
