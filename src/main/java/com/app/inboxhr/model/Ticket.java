/*
 * Builds a helpdesk ticket from server JSON. It reads required ids, title, status and timestamps,
 * then a required segment object giving a segment id and title, then an archived flag, then
 * optional creator and assignment people as EmployeeSummary. One catch covers every read, so the
 * first failure leaves later fields at Java defaults and is only printed.
 */
package com.app.inboxhr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Ticket implements Serializable {
    private int id;
    private int businessId;
    private int unitId;
    private int helpdeskId;
    private int helpdeskSegmentId;
    private String title;
    private String status;
    private String createdAt;
    private String updatedAt;
    private int createdBy;
    private int updatedBy;
    private int segmentId;
    private String segmentTitle;
    private boolean archived;
    private EmployeeSummary by;
    private EmployeeSummary assignedTo;
    private EmployeeSummary assignedBy;

    public Ticket(JSONObject apiResponse) {
        try {
            this.id = apiResponse.getInt("id");
            this.businessId = apiResponse.getInt("business_id");
            this.unitId = apiResponse.getInt("unit_id");
            this.helpdeskId = apiResponse.getInt("helpdesk_id");
            this.helpdeskSegmentId = apiResponse.getInt("helpdesk_segment_id");
            this.title = apiResponse.getString("title");
            this.status = apiResponse.getString("status");
            this.createdAt = apiResponse.getString("created_at");
            this.updatedAt = apiResponse.getString("updated_at");
            this.createdBy = apiResponse.getInt("created_by");
            this.updatedBy = apiResponse.getInt("updated_by");

            // segment is read before is_archived and the people objects; if it is missing or not
            // an object, archived stays false and by, assignedTo and assignedBy stay null.
            JSONObject segment = apiResponse.getJSONObject("segment");
            this.segmentId =segment.getInt("id");
            this.segmentTitle = segment.getString("title");

            this.archived = apiResponse.getBoolean("is_archived");

            if(apiResponse.has("by")) {
                JSONObject by = apiResponse.getJSONObject("by");
                this.by = new EmployeeSummary(by);
            }

            // to and by inside assigned are checked separately, so either one can be null without
            // the other; a missing assigned object leaves both null.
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

    public int getId() {
        return id;
    }

    public int getHelpdeskId() {
        return helpdeskId;
    }

    /**
     * Returns the top-level helpdesk_segment_id, not the id read from the segment object, which is
     * stored in segmentId and has no getter.
     */
    public int getHelpdeskSegmentId() {
        return helpdeskSegmentId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Comes from the nested segment object, so it is null whenever that object was missing.
     */
    public String getSegmentTitle() {
        return segmentTitle;
    }

    public String getStatus() {
        return status;
    }

    public int getCreatedBy() {
        return createdBy;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean isArchived() {
        return archived;
    }

    public EmployeeSummary getBy() {
        return by;
    }

    public EmployeeSummary getAssignedTo() {
        return assignedTo;
    }

    public EmployeeSummary getAssignedBy() {
        return assignedBy;
    }
}
