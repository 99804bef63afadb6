/*
 * Turns an approval JSON object into a timestamp plus an Approver built from its "by" object. The
 * Approver reads a paired "user" and "employee" object. Both constructors catch and print any
 * JSONException instead of throwing it, so a malformed input yields a partly filled object.
 */
package com.app.inboxhr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Approval implements Serializable {

  private String timestamp;
  private Approver approver;

  /**
   * Reads "at" before "by". If "at" is missing, the catch is hit before the Approver is built, so
   * both timestamp and approver stay null. If only "by" is bad, approver alone stays null.
   */
  public Approval(JSONObject approvalObject) {
    try {
      timestamp = approvalObject.getString("at");
      JSONObject byObject = approvalObject.getJSONObject("by");
      approver = new Approver(byObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public Approver getApprover() {
    return approver;
  }

  public String getTimestamp() {
    return timestamp;
  }

  /**
   * A non-static inner class, so each Approver holds a reference to its enclosing Approval, and
   * serializing one serializes that Approval as well.
   */
  public class Approver implements Serializable {

    private String pictureUrl;
    private int userId;
    private int employeeId;
    private String firstName;
    private String lastName;
    private String designation;
    private String employeeDesignation;

    /**
     * Every field is given a default of 0 or "" first, because reading stops at the first missing
     * key. Fields read after that key keep their defaults; for example, a missing "picture" still
     * leaves the names and ids filled in.
     */
    public Approver(JSONObject byObject) {
      userId = 0;
      employeeId = 0;
      firstName = "";
      lastName = "";
      pictureUrl = "";
      designation = "";
      employeeDesignation = "";
      try {
        JSONObject userObject = byObject.getJSONObject("user");
        JSONObject employeeObject = byObject.getJSONObject("employee");
        userId = userObject.getInt("id");
        employeeId = employeeObject.getInt("id");
        firstName = userObject.getString("first_name");
        lastName = userObject.getString("last_name");
        designation = userObject.getString("designation");
        employeeDesignation = employeeObject.getString("designation");
        pictureUrl = userObject.getJSONObject("picture").getString("2x");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    public String getPictureUrl() {
      // Replaces a null with "" before returning, so callers always receive a non-null string.
      if (pictureUrl == null) pictureUrl = "";
      return pictureUrl;
    }

  }

}
