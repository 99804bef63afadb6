/*
 * Turns a comment JSON object into its text, creation time and an optional author. The inner
 * CommentAuthor reads separate user and employee objects nested inside by. Both constructors print
 * and swallow JSONException, so a malformed author leaves only the author's fields at their
 * defaults and does not discard the comment text.
 */
package com.app.inboxhr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment2 implements Serializable {
    /**
     * These fields have no initializers, so text and createdAt stay null if parsing stops early,
     * unlike the author strings, which default to "".
     */
    private int id;
    private String text;
    private String createdAt;
    private CommentAuthor by;

    public Comment2(JSONObject apiResponse) {
        try {
            this.id = apiResponse.getInt("id");
            this.text = apiResponse.getString("text");
            this.createdAt = apiResponse.getString("created_at");

            // A missing by leaves the field null, so callers of getBy must check for null. A by
            // that is present but not an object throws here after the text has been read.
            if(apiResponse.has("by")) {
                JSONObject by = apiResponse.getJSONObject("by");
                this.by = new CommentAuthor(by);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getText() {
        return text;
    }

    public CommentAuthor getBy() {
        return by;
    }


    /**
     * An inner, non-static class, so each instance holds a reference to its enclosing Comment2,
     * which is serialized along with it.
     */
    public class CommentAuthor implements Serializable {
        private int id = 0;
        private int employeeId = 0;
        private String firstName = "";
        private String lastName = "";
        private String pictureUrl = "";
        private String designation = "";
        private String employeeDesignation = "";
        private String departmentName = "";

        public CommentAuthor(JSONObject apiResponse) {
            try {
                // Both user and employee must be objects before any field is set. The picture is
                // read last, so a missing department name leaves pictureUrl "" even when a picture
                // exists.
                JSONObject user = apiResponse.getJSONObject("user");
                JSONObject employee = apiResponse.getJSONObject("employee");

                this.id = user.getInt("id");
                this.employeeId = employee.getInt("id");
                this.firstName = user.getString("first_name");
                this.lastName = user.getString("last_name");
                this.designation = user.getString("designation");
                this.employeeDesignation = employee.getString("designation");
                this.departmentName = employee.getJSONObject("department").getString("name");

                // set picture url
                if(user.has("picture")) {
                    JSONObject picture = user.getJSONObject("picture");
                    // Only the 2x size is used; a picture object without it keeps pictureUrl "".
                    if(picture.has("2x"))
                        pictureUrl = picture.getString("2x");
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

        public String getDesignation() {
            return designation;
        }

        public String getDepartmentName() {
            return departmentName;
        }

        public String getPictureUrl() {
            // Turns null into an empty string so callers can use the result without a null check.
            if (pictureUrl == null)
                pictureUrl = "";

            return pictureUrl;
        }
    }

}
