/*
 * Reads a resource entry from JSON, and every key is required. The first missing or mistyped key
 * stops parsing and leaves later fields at Java defaults; a missing parent_name, for example,
 * leaves name, description, path and type null and visible false. Getters expose type, name, path,
 * id, parent id and parent name.
 */
package com.app.inboxhr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Resource implements Serializable {
    private int id;
    private int parentId;
    private int unitId;
    private String parentName;
    private String name;
    private String description;
    private String path;
    private String type;
    private boolean visible;

    public Resource(JSONObject apiResponse) {
        try {
            this.id = apiResponse.getInt("id");
            this.parentId = apiResponse.getInt("parent_id");
            this.unitId = apiResponse.getInt("unit_id");
            this.parentName = apiResponse.getString("parent_name");
            this.name = apiResponse.getString("name");
            this.description = apiResponse.getString("description");
            this.path = apiResponse.getString("path");
            this.type = apiResponse.getString("type");
            this.visible = apiResponse.getBoolean("is_visible");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getId() {
        return id;
    }



    public int getParentId() {
        return parentId;
    }

    public String getParentName() {
        return parentName;
    }
}
