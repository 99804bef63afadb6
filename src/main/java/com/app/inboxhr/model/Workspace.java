/*
 * Parses a workspace's id, name, optional image URL and list of project references from a JSON
 * object. Defaults are set first, so a parse failure leaves a workspace with id 0 and empty
 * strings instead of throwing.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Workspace implements Serializable {
    private String name;
    private int id;
    private String imageUrl;
    private ArrayList<ProjectRef> projects;

    public Workspace(JSONObject workspaceJSONObject) {
        id = 0;
        name = "";
        imageUrl = "";
        try {
            // The projects array is read before id and name. If it is absent, the throw skips
            // everything else and the defaults remain.
            JSONArray projectsJSonArray = workspaceJSONObject.getJSONArray("projects");
            id = workspaceJSONObject.getInt("id");
            name = workspaceJSONObject.getString("name");

            // The image and its "2x" entry are optional. Both are checked with has, so a missing
            // one leaves imageUrl as "" instead of aborting the parse.
            if (workspaceJSONObject.has("image")) {
                JSONObject imageJSONObject = workspaceJSONObject.getJSONObject("image");
                if (imageJSONObject.has("2x"))
                    imageUrl = imageJSONObject.getString("2x");
            }

            // For an empty array the list is never created, so getProjects returns null rather
            // than an empty list. If an element fails mid-loop, the projects added before it are
            // kept.
            if (projectsJSonArray.length() > 0) {
                projects = new ArrayList<ProjectRef>();
                for (int i = 0; i < projectsJSonArray.length(); i++) {
                    JSONObject projectJSonObject = projectsJSonArray.getJSONObject(i);
                    projects.add(new ProjectRef(projectJSonObject));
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
        return projects;
    }
}
