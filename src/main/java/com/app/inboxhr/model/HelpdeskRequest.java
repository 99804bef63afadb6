/*
 * Reads a helpdesk request JSON object into ids, a title and timestamps. Six keys are required and
 * the four remaining ids are optional. Each field starts at 0 or "", and a JSONException is
 * printed, leaving the fields not yet read at their defaults.
 */
package com.app.inboxhr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpdeskRequest implements Serializable {

  private int id;
  private int businessId;
  private int unitId;
  private int employeeId;
  private int updatedBy;
  private int createdBy;
  private int helpdeskId;
  private String title;
  private String createdAt;
  private String updatedAt;

  public HelpdeskRequest(JSONObject requestObject) {
    id = 0;
    businessId = 0;
    unitId = 0;
    updatedBy = 0;
    createdBy = 0;
    helpdeskId = 0;
    employeeId = 0;
    title = "";
    createdAt = "";
    updatedAt = "";
    try {
      // The required keys are read in this order; for example, a missing "unit_id" leaves id and
      // businessId set while unitId, the timestamps, the title and all optional ids keep their
      // defaults.
      id = requestObject.getInt("id");
      businessId = requestObject.getInt("business_id");
      unitId = requestObject.getInt("unit_id");
      createdAt = requestObject.getString("created_at");
      updatedAt = requestObject.getString("updated_at");
      title = requestObject.getString("title");
      // Optional ids are read only when has() finds them, so they stay 0 when absent.
      if (requestObject.has("employee_id")) {
        employeeId = requestObject.getInt("employee_id");
      }
      if (requestObject.has("helpdesk_id")) {
        helpdeskId = requestObject.getInt("helpdesk_id");
      }
      if (requestObject.has("created_by")) {
        createdBy = requestObject.getInt("created_by");
      }
      if (requestObject.has("updated_by")) {
        updatedBy = requestObject.getInt("updated_by");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public int getId() {
    return id;
  }

  public int getHelpdeskId() {
    return helpdeskId;
  }

  public String getTitle() {
    return title;
  }

}
