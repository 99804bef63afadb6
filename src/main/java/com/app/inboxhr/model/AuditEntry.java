/*
 * Parses one audit record from a JSON object into string fields. Only the module is exposed.
 */
package com.app.inboxhr.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AuditEntry implements Serializable {
    private String id, businessId, module, moduleId, operation, createdDate;

    /**
     * A missing key makes getString throw. The catch only logs it, so fields read before the
     * failing key keep their values and the rest stay null.
     */
    public AuditEntry(JSONObject auditEntryObject) {
        try {
            id = auditEntryObject.getString("id");
            businessId = auditEntryObject.getString("business_id");
            module = auditEntryObject.getString("module");
            moduleId = auditEntryObject.getString("module_id");
            operation = auditEntryObject.getString("operation");
            // The creation date comes from the "date" key inside the nested "created_at" object,
            // not from a top-level string.
            createdDate = auditEntryObject.getJSONObject("created_at").getString("date");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getModule() {
        return module;
    }
}
