/*
 * Builds an announcement from one JSON object returned by the server. The constructor reads scalar
 * fields first, then optional author and reviewer objects, then three arrays of people, and turns
 * each nested person object into an EmployeeInfo. A JSONException at any step is printed and
 * swallowed. The object is still created, with the fields assigned before the failure and defaults
 * for the rest. After construction, callers read it through getters and may replace the like and
 * interested lists and counts through setters, while incrementMessageCount changes the message
 * count in memory.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Announcement implements Serializable {

    /**
     * Returns the field itself, so changes the caller makes to the list are seen by this object.
     */
    public ArrayList<EmployeeInfo> getLikes() {
        return likes;
    }

    /**
     * The count is stored apart from the list and nothing here recomputes one from the other, so a
     * caller who uses setLikes must keep both in step.
     */
    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public void setLikes(ArrayList<EmployeeInfo> likes) {
        this.likes = likes;
    }

    /**
     * Null only until the constructor runs, which replaces it with an empty list before any
     * parsing, so even a failed parse leaves an empty, non-null list.
     */
    ArrayList<EmployeeInfo> likes = null;

    public ArrayList<EmployeeInfo> getInterested() {
        return interested;
    }

    public void setInterestedCount(int interestedCount) {
        this.interestedCount = interestedCount;
    }

    public void setInterested(ArrayList<EmployeeInfo> interested) {
        this.interested = interested;
    }

    ArrayList<EmployeeInfo> interested = null;

    public ArrayList<EmployeeInfo> getSharedWith() {
        return sharedWith;
    }

    ArrayList<EmployeeInfo> sharedWith = null;
    private int id = 0;
    private int businessId = 0;
    private int unitId = 0;
    private int likesCount = 0;
    private int interestedCount = 0;
    private int sharedWithCount = 0;
    private String title = "";
    private String visibility = "";
    private String status = "";

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getVisibility() {
        return visibility;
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

    public String getText() {
        return text;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public int getInterestedCount() {
        return interestedCount;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public EmployeeInfo getBy() {
        return by;
    }

    public EmployeeInfo getApproved() {
        return approved;
    }

    public EmployeeInfo getUpdated() {
        return updated;
    }

    public EmployeeInfo getRejected() {
        return rejected;
    }

    private int createdBy = 0;
    private int updatedBy = 0;
    private int approvedBy = 0;
    private int rejectedBy = 0;
    private String createdAt = "";
    private String approvedAt = "";
    private String updatedAt = "";
    private String rejectedAt = "";
    private String text = "";
    private int messageCount = 0;
    private EmployeeInfo by = null;
    private EmployeeInfo approved = null;
    private EmployeeInfo updated = null;
    private EmployeeInfo rejected = null;


    /**
     * Expects a non-null object; a null argument fails at the first call with a
     * NullPointerException, which the catch below does not handle.
     */
    public Announcement(JSONObject apiResponse) {

        try {
            likes = new ArrayList<>();
            interested = new ArrayList<>();
            sharedWith = new ArrayList<>();

            // The three arrays are fetched before any scalar, so if likes, interested or
            // shared_with is missing or not an array, parsing stops with every field at its
            // initial value: id 0, empty strings and empty lists.
            JSONArray likesArray = apiResponse.getJSONArray("likes");
            JSONArray interestedArray = apiResponse.getJSONArray("interested");
            JSONArray sharedWithArray = apiResponse.getJSONArray("shared_with");

            // Every scalar here is required except the approval and rejection fields. The first
            // missing or non-numeric required one stops parsing, which leaves the author objects
            // null and the lists empty.
            this.id = apiResponse.getInt("id");
            this.businessId = apiResponse.getInt("business_id");
            this.unitId = apiResponse.getInt("unit_id");
            this.title = apiResponse.getString("title");
            this.text = apiResponse.getString("text");
            this.visibility = apiResponse.getString("visibility");
            this.status = apiResponse.getString("status");
            this.createdBy = apiResponse.getInt("created_by");
            this.updatedBy = apiResponse.getInt("updated_by");
            this.approvedBy = apiResponse.optInt("approved_by");
            this.rejectedBy = apiResponse.optInt("rejected_by");
            this.createdAt = apiResponse.getString("created_at");
            this.updatedAt = apiResponse.getString("updated_at");
            this.approvedAt = apiResponse.optString("approved_at");
            this.rejectedAt = apiResponse.optString("rejected_at");
            this.messageCount = apiResponse.getInt("message_count");

            // by and updated use getJSONObject, so a key that is present but not an object, such
            // as JSON null, throws and skips the three lists; an empty object {} only leaves the
            // field null.
            if (apiResponse.has("by")) {
                JSONObject by = apiResponse.getJSONObject("by");
                if (by.length() > 0)
                    this.by = new EmployeeInfo(by);
            }
            if (apiResponse.has("approved")) {
                // approved and rejected use optJSONObject, which returns null for a missing or
                // non-object value, so a null reviewer is tolerated and parsing continues.
                JSONObject approved = apiResponse.optJSONObject("approved");
                if (approved != null && approved.length() > 0)
                    this.approved = new EmployeeInfo(approved);
            }
            if (apiResponse.has("updated")) {
                JSONObject updated = apiResponse.getJSONObject("updated");
                if (updated.length() > 0)
                    this.updated = new EmployeeInfo(updated);
            }
            if (apiResponse.has("rejected")) {
                JSONObject rejected = apiResponse.optJSONObject("rejected");
                if (rejected != null && rejected.length() > 0)
                    this.rejected = new EmployeeInfo(rejected);
            }


            // likesCount is written only here, so an empty array leaves it at its initial 0.
            // Example: three entries give likesCount 3 and three EmployeeInfo items. If the second
            // entry is not an object, the count is already 3 but the list holds one item, and the
            // interested and shared_with arrays are not read.
            if (likesArray.length() > 0) {
                likesCount = likesArray.length();
                for (int j = 0; j < likesArray.length(); j++) {
                    JSONObject like = likesArray.getJSONObject(j);
                    likes.add(new EmployeeInfo(like));
                }
            }
            if (interestedArray.length() > 0) {
                interestedCount = interestedArray.length();
                for (int j = 0; j < interestedArray.length(); j++) {
                    JSONObject interested = interestedArray.getJSONObject(j);
                    this.interested.add(new EmployeeInfo(interested));
                }
            } else {
                interestedCount = 0;
            }
            if (sharedWithArray.length() > 0) {
                sharedWithCount = sharedWithArray.length();
                for (int j = 0; j < sharedWithArray.length(); j++) {
                    JSONObject sharedWith = sharedWithArray.getJSONObject(j);
                    this.sharedWith.add(new EmployeeInfo(sharedWith));
                }
            } else {
                sharedWithCount = 0;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the in-memory value, so 4 becomes 5; an object built later from a server
     * response carries the server's count instead.
     */
    public void incrementMessageCount() {
        this.messageCount ++;
    }



}
