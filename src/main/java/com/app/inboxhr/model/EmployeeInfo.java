/*
 * Flattens a JSON object with "user" and "employee" sub-objects into two ids, first and last name,
 * two separate designations, a department name and a picture URL. Setters let a caller build or
 * adjust one by hand. Optional keys are checked with has before reading, so a missing key leaves
 * its default: 0 for ids and an empty string for text.
 */
package com.app.inboxhr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeInfo implements Serializable{

    private int userId = 0;
    private int employeeId = 0;
    private String firstName = "";
    private String lastName = "";
    private String pictureUrl = "";
    private String designation = "";
    private String employeeDesignation = "";
    private String departmentName = "";

    public EmployeeInfo() {
    }

    /**
     * Both "user" and "employee" are required. If either is missing, getJSONObject throws before
     * any field is set and every default remains. A key that is present but has an unusable type,
     * such as "id": "abc", throws too and stops the reads after it, so later fields keep their
     * defaults while earlier ones stay set.
     */
    public EmployeeInfo(JSONObject jsonObject) {

        try {

            JSONObject userJson = jsonObject.getJSONObject("user");
            JSONObject employeeJson = jsonObject.getJSONObject("employee");

            if(userJson.has("id"))
                userId = userJson.getInt("id");

            if(employeeJson.has("id"))
                employeeId = employeeJson.getInt("id");

            if(userJson.has("first_name"))
                firstName = userJson.getString("first_name");

            if(userJson.has("last_name"))
                lastName = userJson.getString("last_name");

            if(userJson.has("designation"))
                designation = userJson.getString("designation");

            // Kept apart from the user-level designation read above; each has its own getter.
            if(employeeJson.has("designation"))
                employeeDesignation = employeeJson.getString("designation");

            // Needs both a "department" object and its "name". If "department" is present but not
            // an object, getJSONObject throws and ends parsing.
            if(employeeJson.has("department") && employeeJson.getJSONObject("department").has("name"))
                departmentName = employeeJson.getJSONObject("department").getString("name");

            if(userJson.has("picture")) {

                JSONObject pictureJson = userJson.getJSONObject("picture");

                // Only the "2x" entry of the picture object is used; a picture without it leaves
                // pictureUrl empty.
                if (pictureJson.has("2x")) {
                    pictureUrl = pictureJson.getString("2x");
                }
            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(int employeeId) {
        this.employeeId = employeeId;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getLastName() {
        return lastName;
    }

    public void setEmployeeDesignation(String employeeDesignation) {
        this.employeeDesignation = employeeDesignation;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getEmployeeDesignation() {
        return employeeDesignation;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    /**
     * A null stored through setPictureUrl is replaced by an empty string, written back to the
     * field, so this getter never returns null. Other getters can.
     */
    public String getPictureUrl() {
        if(pictureUrl == null) {
            pictureUrl = "";
        }
        return pictureUrl;
    }
}
