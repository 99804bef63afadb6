/*
 * Parses one review level: its id, name and positive and negative counts from the nested "level"
 * object, and its individual reviews from the "reviews" array. Each review is built by the Review
 * constructor.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewLevel implements Serializable {
	private int id = 0;
	private String name = "";
	private int positiveReviews = 0;
	private int negativeReviews = 0;
	ArrayList<Review> reviews;

	public ReviewLevel(JSONObject jsonObject) {
		super();

		try {
			// The list is created first, so getReviews returns an empty list, not null, even when
			// "level" is missing and parsing stops.
			reviews = new ArrayList<Review>();
			JSONObject level = jsonObject.getJSONObject("level");
			id = level.getInt("id");
			name = level.getString("name");
			// The counts are read from the JSON as given. They are not computed from the reviews
			// list, so the two can differ.
			positiveReviews = level.getInt("positive_reviews");
			negativeReviews = level.getInt("negative_reviews");

			if(jsonObject.has("reviews")) {
                JSONArray itemsArray = jsonObject.getJSONArray("reviews");
                if (itemsArray.length() > 0) {
                    for (int i = 0; i < itemsArray.length(); i++) {
                        JSONObject item = itemsArray.getJSONObject(i);
                        reviews.add(new Review(item));
                    }
                }
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return name;
	}

	public int getPositiveReviews() {
		return positiveReviews;
	}

	public int getNegativeReviews() {
		return negativeReviews;
	}

	public ArrayList<Review> getReviews() {
		return reviews;
	}
}
