/*
 * Parses a ticket note: a required id, text, creator id and creation time, then optional by and
 * assigned people as EmployeeSummary. Failures are printed and swallowed, so later fields keep
 * their defaults.
 */
package com.app.inboxhr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketNote implements Serializable {
    private int id;
    private String text;
    private int createdBy;
    private String createdAt;
    private EmployeeSummary by;
    private EmployeeSummary assignedTo;
    private EmployeeSummary assignedBy;

    public TicketNote(JSONObject apiResponse) {
        try {
            this.id = apiResponse.getInt("id");
            this.text = apiResponse.getString("text");
            this.createdBy = apiResponse.getInt("created_by");
            this.createdAt = apiResponse.getString("created_at");

            // A by that is present but not an object throws here, which also skips the assigned
            // people.
            if(apiResponse.has("by")) {
                JSONObject by = apiResponse.getJSONObject("by");
                this.by = new EmployeeSummary(by);
            }

            // to and by are optional and parsed independently. Only the note author has a getter;
            // assignedTo and assignedBy are stored without one.
            if(apiResponse.has("assigned")) {
                JSONObject assigned = apiResponse.getJSONObject("assigned");
                if(assigned.has("to")) {
                    JSONObject to = assigned.getJSONObject("to");
                    this.assignedTo = new EmployeeSummary(to);
                }

                if(assigned.has("by")) {
                    JSONObject asBy = assigned.getJSONObject("by");
                    this.assignedBy = new EmployeeSummary(asBy);
                }
            }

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

    public EmployeeSummary getBy() {
        return by;
    }
}
