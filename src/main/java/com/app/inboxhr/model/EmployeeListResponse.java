/*
 * Serializable holder for a message string and a list of EmployeeInfo, filled only through
 * setters.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

public class EmployeeListResponse implements Serializable {

    String message;
    /**
     * Null until setEmployees is called; the list passed in is stored as given.
     */
    ArrayList<EmployeeInfo> employees;

    public EmployeeListResponse() {
    }

    public ArrayList<EmployeeInfo> getEmployees() {
        return employees;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setEmployees(ArrayList<EmployeeInfo> employees) {
        this.employees = employees;
    }

    public String getMessage() {
        return message;
    }
}
