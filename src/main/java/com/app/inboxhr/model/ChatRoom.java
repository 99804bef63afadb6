/*
 * Builds a chat room from a JSON object: the id, owner, message count and title are required, each
 * member entry becomes an Employee, and the approval and birthday flag are read only when their
 * keys exist. A JSONException is printed and swallowed, so a bad key leaves every field read after
 * it at its default.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoom implements Serializable {

    private int id = 0;
    private boolean isBirthday = false;
    private int ownerId = 0;
    private String title = "";
    private int messageCount = 0;

    private Approval updated;
    private ArrayList<Employee> members;

    public ChatRoom(JSONObject object) {
        // Runs before the try block so members is an empty list, not null, even when parsing fails
        // at the first key.
        resetMembers();
        try {
            this.id = object.getInt("id");
            this.ownerId = object.getInt("owner_id");
            this.messageCount = object.getInt("message_count");
            this.title = object.getString("title");

            // Read before the optional keys, so a missing members array also skips updated and
            // is_birthday.
            JSONArray membersArray = object.getJSONArray("members");
            if (object.has("updated")) {
                JSONObject approvalJson = object.getJSONObject("updated");
                this.updated = new Approval(approvalJson);
            }

            if (membersArray.length() > 0) {
                for (int i = 0; i < membersArray.length(); i++) {
                    JSONObject memberObject = membersArray.getJSONObject(i);
                    this.members.add(new Employee(memberObject));
                }
            }

            if (object.has("is_birthday")) {
                this.isBirthday = object.getBoolean("is_birthday");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getTitle() {
        return title;
    }

    public Approval getUpdated() {
        return updated;
    }

    public boolean isBirthday() {
        return isBirthday;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public int getId() {
        return id;
    }

    public ArrayList<Employee> getMembers() {
        return members;
    }

    public void resetMembers() {
        members = new ArrayList<>();
    }
}
