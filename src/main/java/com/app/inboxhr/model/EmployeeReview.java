/*
 * Turns one review-summary JSON object into a Serializable model. The constructor reads each
 * scalar key only when it is present, and keys that are absent keep their defaults: 0 for ints,
 * and "" or null for strings. Nested "projects", "reviewed", "segment" and "levels" data is passed
 * to the ProjectRef, Participants, HelpdeskRequest and ReviewLevel constructors. The class exposes
 * only some of what it parses.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeReview implements Serializable {
	private int id = 0;
	private int businessId = 0;
	private int unitId = 0;
	private String review = "";
	private String reviewedFor;
	private String reviewType;
	private int reviewedOn = 0;
	private int reviewedBy = 0;
	private String createdAt;
	private String updatedAt;
	private int observationSegmentId = 0;
	private int projectId = 0;
    private int reviewCount = 0;
    private int positiveReviews = 0;
    private int negativeReviews = 0;

    private HelpdeskRequest segment;
	private ArrayList<ProjectRef> projects;
	private Participants reviewed;
    private ArrayList<ReviewLevel> levels;

	/**
	 * All parsing sits in one try block. A JSONException, such as "id" holding a non-numeric
	 * value, is printed and ends parsing at that point, so every key handled after it keeps its
	 * default.
	 */
	public EmployeeReview(JSONObject jsonObject) {
		super();

		try {
			// Both lists are created before anything can throw, so getLevels never returns null.
			// The lists are empty when their keys are absent or parsing stops early.
			projects = new ArrayList<ProjectRef>();
            levels = new ArrayList<ReviewLevel>();

			if (jsonObject.has("id")) {
				id = jsonObject.getInt("id");
			}

			if (jsonObject.has("business_id")) {
				businessId = jsonObject.getInt("business_id");
			}

			if (jsonObject.has("unit_id")) {
				unitId = jsonObject.getInt("unit_id");
			}

			if (jsonObject.has("review")) {
				review = jsonObject.getString("review");
			}

			if (jsonObject.has("reviewed_for")) {
				reviewedFor = jsonObject.getString("reviewed_for");
			}

			if (jsonObject.has("review_type")) {
				reviewType = jsonObject.getString("review_type");
			}

			if (jsonObject.has("reviewed_on")) {
				reviewedOn = jsonObject.getInt("reviewed_on");
			}

			if (jsonObject.has("reviewed_by")) {
				reviewedBy = jsonObject.getInt("reviewed_by");
			}

			if (jsonObject.has("observation_segment_id")) {
				observationSegmentId = jsonObject
						.getInt("observation_segment_id");
			}

			if (jsonObject.has("project_id")) {
				projectId = jsonObject.getInt("project_id");
			}

			if (jsonObject.has("review_count")) {
				reviewCount = jsonObject.getInt("review_count");
			}

			if (jsonObject.has("created_at")) {
				createdAt = jsonObject.getString("created_at");
			}

			if (jsonObject.has("updated_at")) {
				updatedAt = jsonObject.getString("updated_at");
			}

			if (jsonObject.has("projects")) {
				JSONArray projectsArray = jsonObject
						.getJSONArray("projects");
				if (projectsArray.length() > 0) {
					for (int i = 0; i < projectsArray.length(); i++) {
						JSONObject item = projectsArray.getJSONObject(i);
						projects.add(new ProjectRef(item));
					}
				}
			}

			// This block must stay after the "reviewed_for" read, because that value is passed to
			// Participants. If the block ran earlier, Participants would receive null.
			if(jsonObject.has("reviewed")) {
				JSONObject reviewed = jsonObject.getJSONObject("reviewed");
				this.reviewed = new Participants(reviewed, reviewedFor);
			}

			if(jsonObject.has("segment")) {
				JSONObject segment = jsonObject.getJSONObject("segment");
				this.segment = new HelpdeskRequest(segment);
			}

            // Each array element becomes one ReviewLevel, in array order. A "levels" array of
            // length 0 leaves the list empty.
            if(jsonObject.has("levels")) {
                JSONArray levelsArray = jsonObject
                        .getJSONArray("levels");
                if (levelsArray.length() > 0) {
                    for (int i = 0; i < levelsArray.length(); i++) {
                        JSONObject item = levelsArray.getJSONObject(i);
                        levels.add(new ReviewLevel(item));
                    }
                }
            }

            // The positive and negative totals are read last. Any earlier failure leaves both at
            // 0, even when the JSON has them.
            if(jsonObject.has("positive_reviews")) {
                this.positiveReviews = jsonObject.getInt("positive_reviews");
            }

            if(jsonObject.has("negative_reviews")) {
                this.negativeReviews = jsonObject.getInt("negative_reviews");
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    public int getReviewCount() {
        return reviewCount;
    }

    public String getReviewedFor() {
        return reviewedFor;
    }

	/**
	 * Returns the reviewed_for value, so it always matches getReviewedFor.
	 */
	public String getType() {
		return reviewedFor;
	}

	public Participants getReviewed() {
		return reviewed;
	}

    public int getPositiveReviews() {
        return positiveReviews;
    }

    public int getNegativeReviews() {
        return negativeReviews;
    }

    public ArrayList<ReviewLevel> getLevels() {
        return levels;
    }
}
