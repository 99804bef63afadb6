/*
 * Captures one attendance punch from JSON: its type, user and employee IDs, coordinates, time,
 * offline flag, and image bytes taken from the shared FrontEngine singleton.
 */
package com.app.inboxhr.model;

import com.app.inboxhr.FrontEngine;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Punch implements Serializable {
	private String type;
    /**
     * Holds the "0" default only until parsing runs. The constructor then overwrites it with
     * "is_offline" or, if an earlier key fails, leaves "0".
     */
    private String offlineFlag = "0";

	private Double latitude;
	private Double longitude;
	private long time;
	private byte[] data;

    private int userId;
    private int employeeId;

	public Punch(JSONObject jsonObject) {
		super();

		try {
			this.type = jsonObject.getString("type");
			this.userId = jsonObject.getInt("user_id");
			this.employeeId = jsonObject.getInt("employee_id");
			this.latitude = jsonObject.getDouble("lat");
			this.longitude = jsonObject.getDouble("long");
			this.time = jsonObject.getLong("time");
			this.offlineFlag = jsonObject.getString("is_offline");
			// The image bytes come from global state, not from the JSON. They are read last, so a
			// failure on any earlier key leaves data null. Whatever FrontEngine holds when the
			// punch is built is what gets attached.
			this.data = FrontEngine.getInstance().getImageData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getType() {
		return type;
	}

    public int getUserId() {
        return userId;
    }

    public int getEmployeeId() {
        return employeeId;
    }

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public long getTime() {
		return time;
	}

	public byte[] getData() {
		return data;
	}

    public String getOfflineFlag() {
        return offlineFlag;
    }
}
