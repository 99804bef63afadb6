/*
 * Parses a feed post from server JSON. Most ids and text fields are read only if present. The
 * event object and the tagged, options and photos arrays are required, followed by an optional
 * badge and a required business id. Tagged entries are parsed twice, into TaggedUser and into
 * Employee. Options fill two lists aligned by index: RatingOption objects and each option's
 * user_selected_option integer. Photo entries likewise fill two aligned URL lists. A JSONException
 * is printed and swallowed, so fields read after the failure keep their defaults.
 */
package com.app.inboxhr.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post implements Serializable {
    private int id = 0;
    private int unitId = 0;
    private int postParentId = 0;
    private int postTypeId = 0;
    private int createdBy = 0;
    private String createdAt = "";
    private String description = "";
    private String title = "";
    private String postType = "";
    private boolean isResultVisible = false;
    private Badge badge;
    private PostAuthor by;
    private ArrayList<TaggedUser> tagged;
    private ArrayList<Employee> taggedPeople;
    private int businessId = 0;

    public ArrayList<RatingOption> getOptions() {
        return options;
    }

    private ArrayList<RatingOption> options;
    private Event event;
    private ArrayList<String> photoUrls;
    private ArrayList<String> photoSdUrls;
    /**
     * Holds at index i the user_selected_option value of options.get(i); both lists are filled in
     * the same loop.
     */
    ArrayList<Integer> userSelectedOptions;


    public Post(JSONObject apiResponse) {
        try {
            photoUrls = new ArrayList<>();
            photoSdUrls = new ArrayList<>();
            tagged = new ArrayList<>();
            options = new ArrayList<>();
            userSelectedOptions = new ArrayList<>();
            taggedPeople = new ArrayList<>();

            // post_id is the only required scalar. The guarded keys below fall back to their
            // initializers when absent, but a key that is present with a value of the wrong type,
            // such as JSON null for unit_id, still throws and ends parsing.
            this.id = apiResponse.getInt("post_id");
            if (apiResponse.has("unit_id"))
                this.unitId = apiResponse.getInt("unit_id");

            if (apiResponse.has("post_parent_id"))
                this.postParentId = apiResponse.getInt("post_parent_id");

            if (apiResponse.has("post_type_id"))
                this.postTypeId = apiResponse.getInt("post_type_id");

            if (apiResponse.has("created_by"))
                this.createdBy = apiResponse.getInt("created_by");

            if (apiResponse.has("created_at"))
                this.createdAt = apiResponse.getString("created_at");

            if (apiResponse.has("description"))
            this.description = apiResponse.getString("description");

            if (apiResponse.has("title"))
            this.title = apiResponse.getString("title");

            if (apiResponse.has("post_type"))
            this.postType = apiResponse.getString("post_type");

            if (apiResponse.has("is_result_visible"))
            this.isResultVisible = apiResponse.getBoolean("is_result_visible");

            if (apiResponse.has("by")) {
                JSONObject postAuthor = apiResponse.getJSONObject("by");
                this.by = new PostAuthor(postAuthor);
            }

            // event must be present and an object; an empty {} leaves event null, so getEvent can
            // return null.
            JSONObject event = apiResponse.getJSONObject("event");
            if (event.length() > 0)
                this.event = new Event(event);

            int i;
            // Each entry builds a TaggedUser and an Employee from the same JSON, so getTagged and
            // getTaggedPeople line up index by index.
            JSONArray tagged = apiResponse.getJSONArray("tagged");
            if (tagged.length() > 0) {
                for (i = 0; i < tagged.length(); i++) {
                    JSONObject taggedResponse = tagged.getJSONObject(i);
                    this.tagged.add(new TaggedUser(taggedResponse));
                    this.taggedPeople.add(new Employee(taggedResponse));
                }
            }
            JSONArray options = apiResponse.getJSONArray("options");
            if (options.length() > 0) {
                for (i = 0; i < options.length(); i++) {
                    JSONObject option = options.getJSONObject(i);
                    // Read before either list is added to, so a missing user_selected_option
                    // throws before the RatingOption is stored and the two lists stay the same
                    // length.
                    int userSelectedOption = option.getInt("user_selected_option");
                    this.options.add(new RatingOption(option));
                    this.userSelectedOptions.add(userSelectedOption);
                }
            }
            JSONArray photos = apiResponse.getJSONArray("photos");
            if (photos.length() > 0) {
                for (i = 0; i < photos.length(); i++) {
                    // Both sizes must be present. Both are read before either is added, so
                    // photoUrls.get(i) and photoSdUrls.get(i) describe the same photo and the
                    // lists keep equal length.
                    String photoUrl = photos.getJSONObject(i).getString("2x");
                    String photoSdUrl = photos.getJSONObject(i).getString("sd");
                    this.photoUrls.add(photoUrl);
                    this.photoSdUrls.add(photoSdUrl);
                }
            }


            // get Badge, if any
            try {
                // Badge errors are caught in this nested try, including a missing badge key, and
                // are only logged, so business_id below is still read.
                if (!apiResponse.getJSONObject("badge").equals("")) {

                    JSONObject badge = apiResponse.getJSONObject("badge");
                    if (badge.length() > 0) {
                        this.badge = new Badge(badge);
                    }
                }
            }
            catch (Exception e) {
                Log.d("Exception", e.getMessage());
            }

            // Required but read last, so any earlier failure leaves businessId 0 even when the key
            // is present.
            this.businessId = apiResponse.getInt("business_id");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public ArrayList<TaggedUser> getTagged() {
        return tagged;
    }

    public ArrayList<String> getPhotoUrls() {
        return photoUrls;
    }

    public ArrayList<String> getPhotoSdUrls() {
        return photoSdUrls;
    }

    public ArrayList<Employee> getTaggedPeople() {
        return taggedPeople;
    }

    public Badge getBadge() {
        return badge;
    }

    public Event getEvent() {
        return event;
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public String getPostType() {
        return postType;
    }

    public boolean isResultVisible() {
        return isResultVisible;
    }

    public PostAuthor getBy() {
        return by;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public ArrayList<Integer> getUserSelectedOptions() {
        return userSelectedOptions;
    }

    public class PostAuthor implements Serializable {
        private int id = 0;
        private int employeeId = 0;
        private String firstName = "";
        private String lastName = "";
        private String pictureUrl = "";
        private String designation = "";
        private String employeeDesignation = "";

        public PostAuthor(JSONObject apiResponse) {
            try {
                // Both user and employee are fetched before any field is set, so if either is
                // missing every author field keeps its initial value. The picture is optional and
                // needs its 2x key.
                JSONObject user = apiResponse.getJSONObject("user");
                JSONObject employee = apiResponse.getJSONObject("employee");

                this.id = user.getInt("id");
                this.firstName = user.getString("first_name");
                this.lastName = user.getString("last_name");
                this.designation = user.getString("designation");
                this.employeeId = employee.getInt("id");
                this.employeeDesignation = employee.getString("designation");

                // set picture url
                if (user.has("picture") && user.getJSONObject("picture").has("2x"))
                    pictureUrl = user.getJSONObject("picture").getString("2x");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getDesignation() {
            return designation;
        }

        /**
         * Turns null into an empty string so callers can use the result without a null check.
         */
        public String getPictureUrl() {
            if (pictureUrl == null)
                pictureUrl = "";

            return pictureUrl;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }
    }

    /**
     * Unlike PostAuthor, this class requires the picture and its 2x key. They are read last, so a
     * missing picture only leaves pictureUrl "" after the name fields are set.
     */
    public class TaggedUser implements Serializable {
        private int id = 0;
        private int employeeId = 0;
        private String firstName = "";
        private String lastName = "";
        private String pictureUrl = "";
        private String designation = "";
        private String employeeDesignation = "";

        public TaggedUser(JSONObject apiResponse) {
            try {
                JSONObject user = apiResponse.getJSONObject("user");
                JSONObject employee = apiResponse.getJSONObject("employee");

                this.id = user.getInt("id");
                this.firstName = user.getString("first_name");
                this.lastName = user.getString("last_name");
                this.designation = user.getString("designation");
                this.employeeId = employee.getInt("id");
                this.employeeDesignation = employee.getString("designation");

                // set picture url
                pictureUrl = user.getJSONObject("picture").getString("2x");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getPictureUrl() {
            if (pictureUrl == null)
                pictureUrl = "";
            return this.pictureUrl;
        }

    }


}
