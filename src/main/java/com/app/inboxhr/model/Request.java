/*
 * Maps a request item from server JSON onto private fields; getters exist only for id, parent id
 * and name, name, content and type. Required keys are read in order, and the first missing or
 * mistyped one ends parsing, with later fields at Java defaults (0, false, null).
 */
package com.app.inboxhr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Request implements Serializable {
    private int id ;
    private int parentId ;
    private String name ;
    private String path ;
    private String type ;
    private boolean visible ;
    private int isRequest ;
    private int requestedBy ;
    private String requestStatus ;
    private int isApproved ;
    private int approvedBy ;
    private String content;
    private String parentName ;
    private int unitId ;
    private int businessId ;


    public Request(JSONObject apiResponse) {
        try {
            this.id = apiResponse.getInt("id");
            this.parentId = apiResponse.getInt("parent_id");
            this.name = apiResponse.getString("name");
            this.path = apiResponse.getString("path");
            this.type = apiResponse.getString("type");
            this.visible = apiResponse.getBoolean("is_visible");
            this.isRequest = apiResponse.getInt("is_request");
            this.requestedBy = apiResponse.getInt("requested_by");
            this.requestStatus = apiResponse.getString("request_status");
            this.isApproved = apiResponse.getInt("is_approved");
            // optInt yields 0 when approved_by is absent or not a number, so 0 covers both a
            // missing value and a zero value.
            this.approvedBy = apiResponse.optInt("approved_by");
            this.content = apiResponse.getString("content");
            this.parentName = apiResponse.getString("parent_name");

            // unit_id and business_id are optional, but they are reached only if every key above
            // parsed. A present key that is not an integer still throws.
            if (apiResponse.has("unit_id"))
            this.unitId = apiResponse.getInt("unit_id");

            if (apiResponse.has("business_id"))
            this.businessId = apiResponse.getInt("business_id");

        } catch (JSONException e) {
            e.printStackTrace();
        }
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

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getType() {
        return type;
    }
}
