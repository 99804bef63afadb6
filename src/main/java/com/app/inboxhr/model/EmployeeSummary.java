/*
 * Turns a paired "user" and "employee" JSON object into a short summary of ids, names,
 * designations and picture URL. Each field starts at 0 or "", and parsing stops quietly at the
 * first missing required key.
 */
package com.app.inboxhr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeSummary implements Serializable {

  private String firstName;
  private String lastName;
  private String pictureUrl;
  private String designation;
  private String employeeDesignation;
  private int userId;
  private int employeeId;

  public EmployeeSummary(JSONObject allowedEmployeeObject) {
    userId = 0;
    employeeId = 0;
    firstName = "";
    lastName = "";
    pictureUrl = "";
    designation = "";
    employeeDesignation = "";
    try {
      // Keys are read in this order, so a missing key leaves every later field at its default. For
      // example, without "designation" in the user part, both designations stay "" while the ids
      // and names are set.
      JSONObject userObject = allowedEmployeeObject.getJSONObject("user");
      JSONObject employeeObject = allowedEmployeeObject.getJSONObject("employee");
      userId = userObject.getInt("id");
      employeeId = employeeObject.getInt("id");
      firstName = userObject.getString("first_name");
      lastName = userObject.getString("last_name");
      designation = userObject.getString("designation");
      employeeDesignation = employeeObject.getString("designation");
      // The picture and its "2x" entry are optional; checking with has() avoids an exception, so
      // pictureUrl just stays "".
      if (userObject.has("picture")) {
        JSONObject pictureObject = userObject.getJSONObject("picture");
        if (pictureObject.has("2x")) {
          pictureUrl = pictureObject.getString("2x");
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public int getUserId() {
    return userId;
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

  public String getPictureUrl() {
    if (pictureUrl == null) pictureUrl = "";
    return pictureUrl;
  }

}
