/*
 * Groups employees under a heading, built either empty from a heading or from JSON. The JSON path
 * fills members and memberIds together, so index i in both lists refers to the same member. The
 * heading-only path and addMember touch members only.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Roster implements Serializable {

  private String heading;
  private ArrayList<Employee> members;
  private ArrayList<Integer> memberIds;

  /**
   * Only members is created here, so getMemberIds returns null for a roster built this way.
   */
  public Roster(String heading) {
    initMembers();
    this.heading = heading;
  }

  public Roster(JSONObject rosterObject) {
    initMembers();
    initMemberIds();
    try {
      heading = rosterObject.getString("heading");
      JSONArray membersArray = rosterObject.getJSONArray("members");
      if (membersArray.length() > 0) {
        for (int i = 0; i < membersArray.length(); ++i) {
          JSONObject memberObject = membersArray.getJSONObject(i);
          // user_id is read before the Employee is built and must be numeric text. Integer.valueOf
          // throws NumberFormatException otherwise, and that exception is not caught.
          String userId = memberObject.getJSONObject("employee").getString("user_id");
          Employee member = new Employee(memberObject);
          members.add(member);
          memberIds.add(Integer.valueOf(userId));
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public ArrayList<Employee> getMembers() {
    return members;
  }

  public void addMember(Employee employee) {
    // Does not update memberIds, so after this call the two lists no longer line up by index.
    members.add(employee);
  }

  public void initMembers() {
    // Replaces the list; calling it later drops current members while memberIds keeps its entries.
    members = new ArrayList<>();
  }

  public String getHeading() {
    return heading;
  }

  public ArrayList<Integer> getMemberIds() {
    return memberIds;
  }

  public void initMemberIds() {
    memberIds = new ArrayList<>();
  }

}
