/*
 * Holds a project's id and name parsed from JSON. If "id" fails to parse, name stays null.
 */
package com.app.inboxhr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectRef implements Serializable {

	private int id;
	private String name;

	public ProjectRef(JSONObject jsonObject) {
		super();

		try {
			this.id = jsonObject.getInt("id");
			this.name = jsonObject.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
