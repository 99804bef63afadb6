/*
 * Parses the "to" and "by" sides of an item. toType decides whether the "to" object becomes a
 * Person or a Team, so at most one of toEmployee and toTeam is non-null. Person and Team are
 * non-static inner classes that each catch their own JSON errors.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Participants implements Serializable {

  private Person toEmployee;
  private Team toTeam;
  private Person byPerson;

  /**
   * toType is checked only when "to" exists, and must then be non-null; any value other than
   * exactly "Employee" builds a Team. A missing "to" leaves both targets null, and "by" is still
   * read.
   */
  public Participants(JSONObject participantsObject, String toType) {
    try {
      if (participantsObject.has("to")) {
        JSONObject toObject = participantsObject.getJSONObject("to");
        if (toType.equals("Employee")) {
          toEmployee = new Person(toObject);
        } else {
          toTeam = new Team(toObject);
        }
      }
      if (participantsObject.has("by")) {
        JSONObject byObject = participantsObject.getJSONObject("by");
        byPerson = new Person(byObject);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public Person getToEmployee() {
    return toEmployee;
  }

  public Team getToTeam() {
    return toTeam;
  }

  public class Person implements Serializable {

    private String firstName;
    private String lastName;
    private String pictureUrl;
    private int userId;
    private int employeeId;
    private String designation;
    private String employeeDesignation;
    private String departmentName;

    /**
     * Each field starts at 0 or "", and the keys are read in order. employee.department.name is
     * required and read before the picture, so a Person without a department also ends with an
     * empty pictureUrl.
     */
    public Person(JSONObject personObject) {
      userId = 0;
      employeeId = 0;
      firstName = "";
      lastName = "";
      pictureUrl = "";
      designation = "";
      employeeDesignation = "";
      departmentName = "";
      try {
        JSONObject userObject = personObject.getJSONObject("user");
        JSONObject employeeObject = personObject.getJSONObject("employee");
        userId = userObject.getInt("id");
        employeeId = employeeObject.getInt("id");
        firstName = userObject.getString("first_name");
        lastName = userObject.getString("last_name");
        designation = userObject.getString("designation");
        employeeDesignation = employeeObject.getString("designation");
        departmentName = employeeObject.getJSONObject("department").getString("name");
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

    /**
     * Returns the user id, not the employee id.
     */
    public int getId() {
      return userId;
    }

    public String getFirstName() {
      return firstName;
    }

    public String getLastName() {
      return lastName;
    }

    public String getName() {
      // Joins the names with one space; for example, "A" and "B" give "A B", and a Person that
      // failed to parse gives " ".
      return firstName + " " + lastName;
    }

    public String getEmployeeDesignation() {
      return employeeDesignation;
    }

    public String getDepartmentName() {
      return departmentName;
    }

    public String getPictureUrl() {
      if (pictureUrl == null) pictureUrl = "";
      return pictureUrl;
    }

  }

  public class Team implements Serializable {

    private String name;
    private int id;
    private String imageUrl;
    private ArrayList<ProjectRef> projects;

    /**
     * The "projects" array is read before anything else. If it is missing, projects stays null and
     * id, name and imageUrl keep their defaults of 0 and "".
     */
    public Team(JSONObject teamObject) {
      id = 0;
      name = "";
      imageUrl = "";
      try {
        JSONArray projectsArray = teamObject.getJSONArray("projects");
        projects = new ArrayList<>();
        id = teamObject.getInt("id");
        name = teamObject.getString("name");
        if (teamObject.has("image")) {
          JSONObject pictureObject = teamObject.getJSONObject("image");
          if (pictureObject.has("2x")) {
            imageUrl = pictureObject.getString("2x");
          }
        }
        if (projectsArray.length() > 0) {
          // Each element goes to the ProjectRef constructor in order. A non-object element stops
          // the loop, keeping the entries already added.
          for (int i = 0; i < projectsArray.length(); ++i) {
            JSONObject projectObject = projectsArray.getJSONObject(i);
            projects.add(new ProjectRef(projectObject));
          }
        }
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

    public String getImageUrl() {
      if (imageUrl == null) imageUrl = "";
      return imageUrl;
    }

    public ArrayList<ProjectRef> getProjects() {
      // Returns the list itself, not a copy, and it may be null as described above.
      return projects;
    }

  }

}
