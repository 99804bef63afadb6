/*
 * Parses a profile JSON object into one model. The user name and email are required. It also reads
 * an optional welcome text, an optional employee block with many optional keys and a required
 * awards array, then role flags and allowed post type ids at the top level. Every field is given a
 * default first. Any JSONException is printed and stops parsing, so the order of the reads decides
 * which fields survive a bad input.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Profile implements Serializable {

  private String userId;
  private String firstName;
  private String lastName;
  private String welcomeHeading;
  private String welcomeMessage;
  private String email;
  private String employeeId;
  private String pictureUrl;
  private String createdAt;
  private Boolean isTracked;
  private Boolean isArchived;
  private String hiredOn;
  private String designation;
  private String birthday;
  private String bio;
  private String maritalStatus;
  private String gender;
  private String externalId;
  private String externalCode;
  private String externalGrade;
  private String supervisorCode;
  private String supervisorName;
  private String supervisorEmail;
  private Education education;
  private Department department;
  private Shift shift;
  private boolean isHr;
  private boolean isAdmin;
  private boolean isEmployee;
  private boolean isRequestManager;
  private int shiftId;
  private int departmentId;
  private int businessId;
  ArrayList<Recognition> awards;
  // list of post type ids user is allowed to create
  ArrayList<Integer> postTypesAllowed;

  /**
   * Defaults are set before the try so that every string is non-null even when parsing fails at
   * the first key. The role flags default to false.
   */
  public Profile(JSONObject profileObject) {
    awards = null;
    postTypesAllowed = null;
    userId = "";
    firstName = "";
    lastName = "";
    welcomeHeading = "";
    welcomeMessage = "";
    email = "";
    employeeId = "";
    pictureUrl = "";
    createdAt = "";
    isTracked = false;
    isArchived = false;
    hiredOn = "";
    designation = "";
    birthday = "";
    bio = "";
    maritalStatus = "";
    gender = "";
    externalId = "";
    externalCode = "";
    externalGrade = "";
    supervisorCode = "";
    supervisorName = "";
    supervisorEmail = "";
    education = null;
    department = null;
    shift = null;
    shiftId = 0;
    departmentId = 0;
    businessId = 0;
    isHr = false;
    isAdmin = false;
    isEmployee = false;
    isRequestManager = false;
    try {
      // The lists are created before any JSON read, so after construction awards and
      // postTypesAllowed are always non-null, though possibly empty.
      awards = new ArrayList<>();
      postTypesAllowed = new ArrayList<>();
      // A missing first_name, last_name or email stops everything that follows, leaving the rest
      // of the profile at its defaults.
      JSONObject userObject = profileObject.getJSONObject("user");
      firstName = userObject.getString("first_name");
      lastName = userObject.getString("last_name");
      email = userObject.getString("email");
      // Only the heading key is checked; if it exists without "welcome_message", the heading is
      // kept but the rest of the profile is skipped.
      if (profileObject.has("welcome_message_heading")) {
        welcomeHeading = profileObject.getString("welcome_message_heading");
        welcomeMessage = profileObject.getString("welcome_message");
      }
      if (profileObject.has("employee")) {
        JSONObject employeeObject = profileObject.getJSONObject("employee");
        if (employeeObject.has("id")) {
          employeeId = employeeObject.getString("id");
        }
        if (employeeObject.has("external_id")) {
          externalId = employeeObject.getString("external_id");
        }
        if (employeeObject.has("external_code")) {
          externalCode = employeeObject.getString("external_code");
        }
        if (employeeObject.has("external_grade")) {
          externalGrade = employeeObject.getString("external_grade");
        }
        if (employeeObject.has("supervisor_code")) {
          supervisorCode = employeeObject.getString("supervisor_code");
        }
        if (employeeObject.has("supervisor_name")) {
          supervisorName = employeeObject.getString("supervisor_name");
        }
        if (employeeObject.has("supervisor_email")) {
          supervisorEmail = employeeObject.getString("supervisor_email");
        }
        // userId comes from the employee block, not the user object, so it stays "" when the
        // profile has no "employee".
        if (employeeObject.has("user_id")) {
          userId = employeeObject.getString("user_id");
        }
        if (employeeObject.has("created_at")) {
          createdAt = employeeObject.getString("created_at");
        }
        if (employeeObject.has("is_tracked")) {
          isTracked = employeeObject.getBoolean("is_tracked");
        }
        if (employeeObject.has("is_archived")) {
          isArchived = employeeObject.getBoolean("is_archived");
        }
        if (employeeObject.has("hired_on")) {
          hiredOn = employeeObject.getString("hired_on");
        }
        if (employeeObject.has("bio")) {
          bio = employeeObject.getString("bio");
        }
        if (employeeObject.has("designation")) {
          designation = employeeObject.getString("designation");
        }
        if (employeeObject.has("birthday")) {
          birthday = employeeObject.getString("birthday");
        }
        if (employeeObject.has("marital_status")) {
          maritalStatus = employeeObject.getString("marital_status");
        }
        if (employeeObject.has("gender")) {
          gender = employeeObject.getString("gender");
        }
        if (employeeObject.has("education")) {
          education = new Education(employeeObject.getJSONObject("education"));
        }
        if (employeeObject.has("department")) {
          department = new Department(employeeObject.getJSONObject("department"));
        }
        if (employeeObject.has("shift")) {
          shift = new Shift(employeeObject.getJSONObject("shift"));
        }
        if (employeeObject.has("shift_id")) {
          shiftId = employeeObject.getInt("shift_id");
        }
        if (employeeObject.has("department_id")) {
          departmentId = employeeObject.getInt("department_id");
        }
        if (employeeObject.has("business_id")) {
          businessId = employeeObject.getInt("business_id");
        }
        // Only the employee picture is used; a picture on the user object is ignored.
        if (employeeObject.has("picture")) {
          if (employeeObject.getJSONObject("picture").has("2x")) {
            pictureUrl = employeeObject.getJSONObject("picture").getString("2x");
          }
        }
        // Read outside the inner try: an employee block without "awards" stops the outer parse, so
        // the role flags and post types keep their defaults.
        JSONArray awardsArray = employeeObject.getJSONArray("awards");
        // This inner try holds element errors within the awards list. A bad award keeps the ones
        // already added, and parsing continues with the role flags.
        try {
          if (awardsArray.length() > 0) {
            for (int i = 0; i < awardsArray.length(); ++i) {
              JSONObject awardObject = awardsArray.getJSONObject(i);
              awards.add(new Recognition(awardObject));
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      // These flags are read only after the employee block, so any failure there leaves all four
      // false.
      if (profileObject.has("is_hr")) {
        isHr = profileObject.getBoolean("is_hr");
      }
      if (profileObject.has("is_admin")) {
        isAdmin = profileObject.getBoolean("is_admin");
      }
      if (profileObject.has("is_employee")) {
        isEmployee = profileObject.getBoolean("is_employee");
      }
      if (profileObject.has("is_request_manager")) {
        isRequestManager = profileObject.getBoolean("is_request_manager");
      }
      if (profileObject.has("post_types_allowed")) {
        // Each element must be an int; for example, [3, 5] gives [3, 5]. A non-numeric element
        // stops the loop, keeps the earlier ids and skips nothing else, because this is the last
        // step.
        JSONArray postTypesArray = profileObject.getJSONArray("post_types_allowed");
        if (postTypesArray.length() > 0) {
          for (int i = 0; i < postTypesArray.length(); ++i) {
            Integer postTypeId = postTypesArray.getInt(i);
            postTypesAllowed.add(postTypeId);
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public boolean isRequestManager() {
    return isRequestManager;
  }

  public String getExternalCode() {
    return externalCode;
  }

  public String getUserId() {
    return userId;
  }

  public String getEmail() {
    return email;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public Education getEducation() {
    return education;
  }

  public Department getDepartment() {
    return department;
  }

  public String getHiredOn() {
    return hiredOn;
  }

  public String getBio() {
    return bio;
  }

  public String getWelcomeMessage() {
    return welcomeMessage;
  }

  public String getWelcomeHeading() {
    return welcomeHeading;
  }

  public String getDesignation() {
    return designation;
  }

  public String getBirthday() {
    return birthday;
  }

  public String getMaritalStatus() {
    return maritalStatus;
  }

  public String getEmployeeId() {
    return employeeId;
  }

  public String getPictureUrl() {
    if (pictureUrl == null) pictureUrl = "";
    return pictureUrl;
  }

  public int getBusinessId() {
    return businessId;
  }

  public boolean isHr() {
    return isHr;
  }

  public boolean isAdmin() {
    return isAdmin;
  }

  public ArrayList<Recognition> getAwards() {
    // Returns the live list, so changes made by a caller show up in this profile.
    return awards;
  }

  public ArrayList<Integer> getPostTypesAllowed() {
    return postTypesAllowed;
  }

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

    /**
     * Returns null if the department lacked "name", since the constructor only logs that failure.
     */
    public String getName() {
      return name;
    }

  }

  public class Education implements Serializable {

    private String institute;
    private String concentration;

    /**
     * Reads concentration before institute, so a missing institute leaves concentration set and
     * institute null.
     */
    public Education(JSONObject educationObject) {
      try {
        concentration = educationObject.getString("concentration");
        institute = educationObject.getString("institute");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    public String getConcentration() {
      return concentration;
    }

    public String getInstitute() {
      return institute;
    }

  }

}
