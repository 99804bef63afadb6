/*
 * Holds one rating choice parsed from JSON: its id, display value, rating and the user's selected
 * option.
 */
package com.app.inboxhr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingOption implements Serializable {
	private int id = 0;
	private String value = "";
	private int rating = 0;
	private int userSelectedOption = 0;

	/**
	 * The keys are read in order. The first missing key leaves it and every later field at its
	 * default of 0 or "".
	 */
	public RatingOption(JSONObject jsonObject) {
		super();

		try {
			this.id = jsonObject.getInt("id");
			this.value = jsonObject.getString("value");
			this.rating = jsonObject.getInt("rating");
			this.userSelectedOption = jsonObject.getInt("user_selected_option");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	public int getRating() {
		return rating;
	}

	public int getUserSelectedOption() {
		return userSelectedOption;
	}
}
