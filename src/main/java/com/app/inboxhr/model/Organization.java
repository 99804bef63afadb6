/*
 * Builds an organization profile from JSON: scalar settings, image URLs from nested objects' 2x
 * key, location names from the city, country and state objects, off-day names and a list of
 * Section cards. Parsing the theme detail also hands the resulting BrandTheme to the FrontEngine
 * singleton through setSession, so constructing an Organization has a global side effect. The
 * getters return the parsed values, with the punch-in radius scaled by 1000.
 */
package com.app.inboxhr.model;

import com.app.inboxhr.FrontEngine;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Organization implements Serializable {

    private int id;
    private String name;
    private String logoUrl;
    private String intro;
    private int theme;
    private int punchInRadius;
    private int fiscalYearStartMonth;
    private String timezone;
    private boolean locationLocked;
    private String createdAt;
    private String updatedAt;
    private String coverUrl;
    private String coordinates;
    /**
     * Boxed Double, so it is null, not 0.0, when parsing stops before it.
     */
    private Double latitude;
    private Double longitude;
    private String city;
    private String country;
    private String state;
    private ArrayList<String> offDays;
    private ArrayList<Section> sections;
    private BrandTheme themeDetail;

    /**
     * Parsing stops at the first missing or mistyped key other than logo. Fields read after it
     * keep null, 0 or false.
     */
    public Organization(JSONObject object) {
        try {
            // Both lists are created before any key is read, so sections is never null even if
            // parsing stops at the first key.
            sections = new ArrayList<>();
            offDays = new ArrayList<>();

            id = object.getInt("id");
            name = object.getString("name");
            // optJSONObject returns null when logo is absent or not an object, giving an empty
            // logoUrl; a logo object without 2x still throws.
            JSONObject logo = object.optJSONObject("logo");
            logoUrl = logo == null ? "" : logo.getString("2x");
            intro = object.getString("intro");
            theme = object.getInt("theme");
            punchInRadius = object.getInt("punch_in_radius");
            fiscalYearStartMonth = object.getInt("fiscal_year_start_month");
            timezone = object.getString("timezone");
            locationLocked = object.getBoolean("is_location_locked");
            createdAt = object.getString("created_at");
            updatedAt = object.getString("update_at");

            JSONObject coverObject = object.getJSONObject("cover");
            coverUrl = coverObject.getString("2x");

            coordinates = object.getString("coordinates");
            latitude = object.getDouble("latitude");

            longitude = object.getDouble("longitude");
            city = object.getJSONObject("city").getString("name");
            country = object.getJSONObject("country").getString("name");
            state = object.getJSONObject("state").getString("name");

            // The three containers are fetched before anything uses them, so a missing off_days or
            // cards key stops parsing before themeDetail is set or the session is updated.
            JSONArray offDaysArray = object.getJSONArray("off_days");
            JSONObject themeJson = object.getJSONObject("theme_detail");
            JSONArray sectionsArray = object.getJSONArray("cards");
            themeDetail = new BrandTheme(themeJson);
            // Runs before the sections loop, so the session is already set even if a card later
            // fails to parse.
            FrontEngine.getInstance().setSession(themeDetail);
            if (sectionsArray.length() > 0) {
                for (int i = 0; i < sectionsArray.length(); i++) {
                    JSONObject sectionObject = sectionsArray.getJSONObject(i);
                    sections.add(new Section(sectionObject));
                }
            }

            if (offDaysArray.length() > 0) {

                for (int j = 0; j < offDaysArray.length(); j++) {

                    // Each off_days entry is an object; only its name string is kept.
                    String day = offDaysArray.getJSONObject(j).getString("name");
                    offDays.add(day);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getIntro() {
        return intro;
    }

    public BrandTheme getThemeDetail() {
        return themeDetail;
    }

    public int getPunchInRadiusMillis() {
        // The stored radius times 1000, so a radius of 50 returns 50000.
        return punchInRadius * 1000;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public boolean isLocationLocked() {
        return locationLocked;
    }

    public ArrayList<Section> getSections() {
        return sections;
    }
}
