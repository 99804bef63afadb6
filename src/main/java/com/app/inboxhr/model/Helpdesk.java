/*
 * Builds a helpdesk from server JSON: ids, titles and timestamps, an image URL, a team of
 * EmployeeSummary, segments parsed as HelpdeskRequest, and an optional admin. One catch covers the
 * whole constructor. Everything after the first failed read is skipped, and the error is only
 * printed.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helpdesk implements Serializable {
    private int id = 0;
    private String title;
    private String shortTitle;
    private EmployeeSummary helpdeskAdmin;
    private String createdAt;
    private String updatedAt;
    private int createdBy ;
    private int businessId = 0;
    private int unitId = 0;
    private String imageUrl;
    private ArrayList<EmployeeSummary> team;
    private ArrayList<HelpdeskRequest> segments;

    public Helpdesk(JSONObject apiResponse) {
        // Set before the try so getTitle returns "" rather than null even when parsing fails at
        // id. shortTitle, imageUrl and the timestamps have no such default and can stay null.
        this.title = "";
        try {
            // Created before any read so getTeam and getSegments return empty lists, not null,
            // when parsing fails.
            this.team = new ArrayList<>();
            this.segments = new ArrayList<>();

            this.id = apiResponse.getInt("id");
            this.businessId = apiResponse.getInt("business_id");
            this.title = apiResponse.getString("title");
            this.shortTitle = apiResponse.getString("short_title");
            this.createdAt = apiResponse.getString("created_at");
            this.updatedAt = apiResponse.getString("updated_at");
            this.createdBy = apiResponse.getInt("created_by");
            this.unitId = apiResponse.getInt("unit_id");

            // The image object and its 2x key are required; if either is missing, team, segments
            // and admin are not read even when present.
            this.imageUrl = apiResponse.getJSONObject("image").getString("2x");

            if(apiResponse.has("team")) {
                JSONArray team = apiResponse.getJSONArray("team");
                if(team.length() > 0) {
                    for(int i=0; i < team.length(); i++) {
                        JSONObject teamResponse = team.getJSONObject(i);
                        this.team.add(new EmployeeSummary(teamResponse));
                    }
                }
            }

            if(apiResponse.has("segments")) {
                JSONArray segments = apiResponse.getJSONArray("segments");
                if(segments.length() > 0) {
                    for(int i=0; i < segments.length(); i++) {
                        JSONObject segmentResponse = segments.getJSONObject(i);
                        this.segments.add(new HelpdeskRequest(segmentResponse));
                    }
                }
            }

            // Read last, so an earlier failure also leaves helpdeskAdmin null. Since the key is
            // optional anyway, callers of getHelpdeskAdmin need a null check.
            if(apiResponse.has("helpdesk_admin")) {
                JSONObject admin = apiResponse.getJSONObject("helpdesk_admin");
                this.helpdeskAdmin = new EmployeeSummary(admin);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public ArrayList<EmployeeSummary> getTeam() {
        return team;
    }

    public ArrayList<HelpdeskRequest> getSegments() {
        return segments;
    }

    public EmployeeSummary getHelpdeskAdmin() {
        return helpdeskAdmin;
    }
}
