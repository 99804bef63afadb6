/*
 * Models one review entry and, when a "by" object is present, its author. The author comes from
 * separate "user" and "employee" objects. ReviewAuthor is a non-static inner class, so each author
 * keeps a reference to its Review.
 */
package com.app.inboxhr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Review implements Serializable {
	private int id = 0;
	private String text = "";
	private String reviewType;
	private String createdAt;
	private String updatedAt;

	private ReviewAuthor author;

	/**
	 * "id", "review", "review_type", "created_at" and "updated_at" are required in that order. If
	 * any is missing, the author is never parsed and getAuthor returns null.
	 */
	public Review(JSONObject jsonObject) {
		super();
		try {
			id = jsonObject.getInt("id");
			text = jsonObject.getString("review");
			reviewType = jsonObject.getString("review_type");
			createdAt = jsonObject.getString("created_at");
			updatedAt = jsonObject.getString("updated_at");
			if (jsonObject.has("by")) {
				JSONObject acknowledge = jsonObject.getJSONObject("by");
				this.author = new ReviewAuthor(acknowledge);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getReviewType() {
		return reviewType;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getText() {
		return text;
	}

	public ReviewAuthor getAuthor() {
		return author;
	}

	public class ReviewAuthor implements Serializable {
		private int userId = 0;
		private int employeeId = 0;
		private String firstName = "";
		private String lastName = "";
		private String pictureUrl = "";
		private String designation = "";
		private String employeeDesignation = "";
		private String department = "";

		/**
		 * Both "user" and "employee" must be present before any field is set. The picture is the
		 * only optional part.
		 */
		public ReviewAuthor(JSONObject jsonObject) {
			super();
			try {
				JSONObject user = jsonObject.getJSONObject("user");
				JSONObject employee = jsonObject.getJSONObject("employee");
				this.userId = user.getInt("id");
				this.employeeId = employee.getInt("id");
				this.firstName = user.getString("first_name");
				this.lastName = user.getString("last_name");
				this.designation = user.getString("designation");
				this.employeeDesignation = employee.getString("designation");
				// The department name comes from employee.department.name. If it is missing, the
				// exception is printed, and the picture URL is never read and stays "".
				this.department = employee.getJSONObject("department").getString("name");

				if (user.has("picture")) {
					JSONObject pictureObj = user.getJSONObject("picture");
					if (pictureObj.has("2x")) {
						this.pictureUrl = pictureObj.getString("2x");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		public String getFirstName() {
			return firstName;
		}

		public String getLastName() {
			return lastName;
		}

		public String getEmployeeDesignation() {
			return employeeDesignation;
		}

		public String getDepartment() {
			return department;
		}

		public String getPictureUrl() {
			// This guard makes the getter return "" instead of null.
			if (pictureUrl == null) {
				pictureUrl = "";
			}
			return pictureUrl;
		}
	}
}
