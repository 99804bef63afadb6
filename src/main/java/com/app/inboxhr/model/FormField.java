/*
 * Describes one input of a form built from server JSON: key, type, placeholder, label, a required
 * flag and, for fields that offer choices, a list of FormOption key and text pairs. Parsing errors
 * are printed and swallowed, so unread fields keep their defaults.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormField implements Serializable {
    private String key = "";
    private String type = "";

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public String getLabel() {
        return label;
    }

    public boolean isRequired() {
        return required;
    }

    public ArrayList<FormOption> getValues() {
        return values;
    }

    private String placeholder = "";
    private String label = "";
    private boolean required = false;
    /**
     * Replaced by an empty list at the start of the constructor, so getValues returns an empty
     * list when there is no values array or when parsing fails.
     */
    private ArrayList<FormOption> values = null;

    public FormField(JSONObject apiResponse) {
        try {
            values = new ArrayList<>();

            // All five keys are required and read in this order; a missing placeholder, for
            // example, leaves label "" and required false and skips the options.
            this.key = apiResponse.getString("key");
            this.type = apiResponse.getString("type");
            this.placeholder = apiResponse.getString("placeholder");
            this.label = apiResponse.getString("label");
            this.required = apiResponse.getBoolean("required");

            if(apiResponse.has("values")) {
                JSONArray valuesArray = apiResponse.getJSONArray("values");
                // Each FormOption catches its own errors, so a bad key or text blanks only that
                // option. An entry that is not an object throws in getJSONObject, which ends the
                // loop and keeps the options already added.
                if(valuesArray.length() > 0) {
                    for(int i=0; i < valuesArray.length(); i++) {
                        values.add(new FormOption(valuesArray.getJSONObject(i)));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public class FormOption implements Serializable {
        private String key = "";
        private String text = "";

        public FormOption(JSONObject apiResponse) {
            try {
                this.key = apiResponse.getString("key");
                this.text = apiResponse.getString("text");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }
    }
}
