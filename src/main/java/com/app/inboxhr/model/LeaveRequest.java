/*
 * Parses one leave request from JSON. Scalars, the requester, the leave type, the optional form
 * "fields", the note, the HR note and the time window are each read when their key is present.
 * String fields default to "", so getters return "" rather than null for missing text. Status and
 * the HR note message can be overwritten afterwards through their setters.
 */
package com.app.inboxhr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaveRequest implements Serializable {
	private String id = "";
	private String createdAt = "";
	private String status = "";
	private String hrNoteMessage = "";
	private String hrNoteCreatedAt = "";
	private String impact = "";
	private String timeFrom = "";
	private String timeTo = "";
	private String noteMessage = "";
	private String noteCreatedAt = "";

	private boolean enabled = false;
	private int businessId = 0;
	/**
	 * This field stays null unless the response has a non-empty "fields" object. For example,
	 * {"fields":{}} leaves it null.
	 */
	JSONObject fields = null;

	private Employee requestedBy;
	private LeaveType leaveType;

	/**
	 * Parsing stops at the first JSONException. For example, a "note" object without "message"
	 * also skips the "hr_note" and "time" blocks that follow.
	 */
	public LeaveRequest(JSONObject jsonObject) {
		super();

		try {
			if (jsonObject.has("id")) {
				this.id = jsonObject.getString("id");
			}

			if (jsonObject.has("business_id")) {
				this.businessId = jsonObject.getInt("business_id");
			}

			if (jsonObject.has("status")) {
				this.status = jsonObject.getString("status");
			}

			if (jsonObject.has("created_at")) {
				this.createdAt = jsonObject.getString("created_at");
			}

			if (jsonObject.has("impact")) {
				this.impact = jsonObject.getString("impact");
			}

			if (jsonObject.has("is_enabled")) {
				this.enabled = jsonObject.getBoolean("is_enabled");
			}

			// The requester and the leave type are built by the Employee and LeaveType
			// constructors.
			if (jsonObject.has("by")) {
				JSONObject by = jsonObject.getJSONObject("by");
				this.requestedBy = new Employee(by);
			}

			if (jsonObject.has("type")) {
				JSONObject type = jsonObject.getJSONObject("type");
				this.leaveType = new LeaveType(type);
			}

			if (jsonObject.has("fields")) {
				if (jsonObject.getJSONObject("fields").length() > 0) {
					this.fields = jsonObject.getJSONObject("fields");
				}
			}

			// Both "message" and "created_at" are required inside a note. If "message" is missing,
			// both note fields keep "".
			if(jsonObject.has("note")) {
				JSONObject note = jsonObject.getJSONObject("note");
				this.noteMessage = note.getString("message");
				this.noteCreatedAt = note.getString("created_at");
			}

			if(jsonObject.has("hr_note")) {
				JSONObject note = jsonObject.getJSONObject("hr_note");
				this.hrNoteMessage = note.getString("message");
				this.hrNoteCreatedAt = note.getString("created_at");
			}

			// "from" and "to" are optional one by one. A time object with only "from" leaves
			// timeTo as "".
			if(jsonObject.has("time")) {
				JSONObject time = jsonObject.getJSONObject("time");
				if(time.has("from")) {
					this.timeFrom = time.getString("from");
				}
				if(time.has("to")) {
					this.timeTo = time.getString("to");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public void setHrNoteMessage(String hrNoteMessage) {
		this.hrNoteMessage = hrNoteMessage;
	}

	public String getImpact() {
		return impact;
	}

	public String getNoteMessage() {
		return noteMessage;
	}

	public String getHrNoteMessage() {
		return hrNoteMessage;
	}

	public String getTimeFrom() {
		return timeFrom;
	}

	public String getTimeTo() {
		return timeTo;
	}

	public LeaveType getLeaveType() {
		return leaveType;
	}

	public Employee getRequestedBy() {
		return requestedBy;
	}

	public JSONObject getFields() {
		return fields;
	}

	public String getCreatedAt() {
		return createdAt;
	}
}
