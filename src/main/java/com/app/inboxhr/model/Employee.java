/*
 * Flattens an employee JSON object into one model. The object holds a required "user" part (the
 * names and an optional picture) and a required "employee" part. Each key of the employee part is
 * optional and read only when has() finds it. Education, department and shift become small inner
 * objects, and a punch sub-object sets the in and out flags. Any JSONException is printed and
 * stops further parsing, so fields read before the failure keep their values.
 */
package com.app.inboxhr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Employee implements Serializable {

  private String firstName;
  private String lastName;
  private String designation;
  private String pictureUrl;
  private String userId;
  private String phoneNumber;
  private String createdAt;
  private String hiredOn;
  private Boolean isTracked;
  private Boolean isArchived;
  private String id;
  private String externalId;
  private String externalCode;
  private String externalGrade;
  private String supervisorCode;
  private String supervisorName;
  private String supervisorEmail;
  private String exitDate;
  private String birthday;
  private String maritalStatus;
  private String gender;
  private Education education;
  private Department department;
  private Shift shift;
  private String punchAt;
  private boolean punchedIn;
  private boolean punchedOut;

  /**
   * Only these fields get a "" default. The other strings, such as designation, phoneNumber and
   * userId, stay null when their key is absent, and isTracked and isArchived stay null Booleans.
   */
  public Employee(JSONObject employeeObject) {
    pictureUrl = "";
    externalId = "";
    externalCode = "";
    externalGrade = "";
    supervisorCode = "";
    supervisorName = "";
    supervisorEmail = "";
    exitDate = "";
    try {
      // Both parts are required. If either is missing, the catch runs at once and the names stay
      // null.
      JSONObject user = employeeObject.getJSONObject("user");
      JSONObject employee = employeeObject.getJSONObject("employee");
      firstName = user.getString("first_name");
      lastName = user.getString("last_name");
      // set for other fields if they are present
      if (employee.has("id")) {
        id = employee.getString("id");
      }
      if (employee.has("external_id")) {
        externalId = employee.getString("external_id");
      }
      if (employee.has("external_code")) {
        externalCode = employee.getString("external_code");
      }
      if (employee.has("external_grade")) {
        externalGrade = employee.getString("external_grade");
      }
      if (employee.has("supervisor_code")) {
        supervisorCode = employee.getString("supervisor_code");
      }
      if (employee.has("supervisor_name")) {
        supervisorName = employee.getString("supervisor_name");
      }
      if (employee.has("supervisor_email")) {
        supervisorEmail = employee.getString("supervisor_email");
      }
      if (employee.has("designation")) {
        designation = employee.getString("designation");
      }
      if (employee.has("created_at")) {
        createdAt = employee.getString("created_at");
      }
      if (employee.has("birthday")) {
        birthday = employee.getString("birthday");
      }
      if (employee.has("marital_status")) {
        maritalStatus = employee.getString("marital_status");
      }
      if (employee.has("gender")) {
        gender = employee.getString("gender");
      }
      if (employee.has("education")) {
        // The inner constructors catch their own exceptions, so a bad nested object leaves that
        // object half filled without stopping the Employee parse. A value here that is not a JSON
        // object still throws and ends the parse.
        education = new Education(employee.getJSONObject("education"));
      }
      if (employee.has("department")) {
        department = new Department(employee.getJSONObject("department"));
      }
      if (employee.has("shift")) {
        shift = new Shift(employee.getJSONObject("shift"));
      }
      if (employee.has("punch")) {
        // When "punch" exists it must hold "in", "out" and "at". A missing one stops the whole
        // parse, so phone_number, user_id, is_tracked, hired_on, is_archived, picture and
        // exit_date are then skipped.
        JSONObject punch = employee.getJSONObject("punch");
        punchedIn = punch.getBoolean("in");
        punchedOut = punch.getBoolean("out");
        punchAt = punch.getString("at");
      }
      if (employee.has("phone_number")) {
        phoneNumber = employee.getString("phone_number");
      }
      if (employee.has("user_id")) {
        userId = employee.getString("user_id");
      }
      if (employee.has("is_tracked")) {
        isTracked = employee.getBoolean("is_tracked");
      }
      if (employee.has("hired_on")) {
        hiredOn = employee.getString("hired_on");
      }
      if (employee.has("is_archived")) {
        isArchived = employee.getBoolean("is_archived");
      }
      // The user picture is read first and the employee picture second, so when both have a "2x"
      // URL, the employee one wins.
      if (user.has("picture")) {
        if (user.getJSONObject("picture").has("2x")) {
          pictureUrl = user.getJSONObject("picture").getString("2x");
        }
      }
      if (employee.has("picture")) {
        if (employee.getJSONObject("picture").has("2x")) {
          pictureUrl = employee.getJSONObject("picture").getString("2x");
        }
      }
      if (employee.has("exit_date")) {
        exitDate = employee.getString("exit_date");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public String getSupervisorCode() {
    return supervisorCode;
  }

  public String getUserId() {
    return userId;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public String getDesignation() {
    return designation;
  }

  public String getId() {
    return id;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getPictureUrl() {
    if (pictureUrl == null) pictureUrl = "";
    return pictureUrl;
  }

  public String getExitDate() {
    // Maps null and the literal text "null" to "", and stores the result. For example, an
    // exit_date of "null" is returned as "".
    if (exitDate == null || exitDate.equals("null")) exitDate = "";
    return exitDate;
  }

  /**
   * Stores id and name; id is read first, so a missing name leaves id set. It has no getters, so
   * callers cannot read these values.
   */
  public class Shift implements Serializable {

    private String name;
    private String id;

    public Shift(JSONObject shiftObject) {
      try {
        id = shiftObject.getString("id");
        name = shiftObject.getString("name");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public class Department implements Serializable {

    private String name;
    private String id;

    public Department(JSONObject departmentObject) {
      try {
        id = departmentObject.getString("id");
        name = departmentObject.getString("name");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Reads concentration before institute; a missing institute leaves concentration set and
   * institute null.
   */
  public class Education implements Serializable {

    private String concentration;
    private String institute;

    public Education(JSONObject educationObject) {
      try {
        concentration = educationObject.getString("concentration");
        institute = educationObject.getString("institute");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

}
