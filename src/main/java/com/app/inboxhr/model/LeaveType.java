/*
 * Describes a leave type as configured for a business, parsed from JSON. It holds flags for notes,
 * ranges, time-based entry and past dates, impact details, the managing employee, eligible
 * employees, the image URL, and the form definition. Form fields become FormField objects, and the
 * keys of fields marked required are also collected into a separate list, so the two lists stay in
 * step. The constructor reads each key only when present, and one try block means a JSONException
 * stops all later parsing.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveType implements Serializable {
	private String id = "";
	private String businessId = "";
	private String name = "";
	private String imageUrl = "";
	private boolean enabled = false;
	/**
	 * Unlike the other flags, this one has no initializer, but a Java boolean field defaults to
	 * false anyway.
	 */
	private boolean allowPreviousDate;
	private boolean range = false;
	private boolean timeBased = false;
	private boolean note = false;
	private String addDays = "";
	private String impact = "";
	private String impactId = "";
    private String impactName = "";
	private String impactType = "";
	private String fractions = "";

	private EmployeeInfo manager = null;
	private int managedBy = 0;
	private int leaveId = 0;
	String visibility = "";
	String visibilityValue = "";

	private ArrayList<EmployeeInfo> employees = null;
	private ArrayList<String> showFields = null;
	private ArrayList<FormField> fields = null;
	private ArrayList<String> requiredFields = null;

	public LeaveType(JSONObject jsonObject) {
		super();
		try {
			// The four lists replace their null initializers before any call that can throw, so
			// after construction they are never null, only possibly empty.
			employees = new ArrayList<EmployeeInfo>();
			showFields = new ArrayList<String>();
			fields = new ArrayList<FormField>();
			requiredFields = new ArrayList<String>();

			if (jsonObject.has("id")) {
				this.id = jsonObject.getString("id");
			}

			if(jsonObject.has("managed_by")) {
				this.managedBy = jsonObject.getInt("managed_by");
			}

			if(jsonObject.has("leave_id")) {
				this.leaveId = jsonObject.getInt("leave_id");
			}


			if(jsonObject.has("visibility")) {
				this.visibility = jsonObject.getString("visibility");
			}

			if(jsonObject.has("visibility_value")) {
				this.visibilityValue = jsonObject.getString("visibility_value");
			}

			if (jsonObject.has("business_id")) {
				this.businessId = jsonObject.getString("business_id");
			}

			if (jsonObject.has("name")) {
				this.name = jsonObject.getString("name");
			}

			if (jsonObject.has("is_enabled")) {
				this.enabled = jsonObject.getBoolean("is_enabled");
			}

			if(jsonObject.has("is_note")) {
				this.note = jsonObject.getBoolean("is_note");
			}

			if (jsonObject.has("is_range")) {
				this.range = jsonObject.getBoolean("is_range");
			}

			if (jsonObject.has("is_time_based")) {
				this.timeBased = jsonObject.getBoolean("is_time_based");
			}

            if (jsonObject.has("allow_previous_date")) {
                this.allowPreviousDate = jsonObject.getBoolean("allow_previous_date");
            }


			if (jsonObject.has("add_days")) {
				this.addDays = jsonObject.getString("add_days");
			}

			if (jsonObject.has("impact")) {
				this.impact = jsonObject.getString("impact");
			}

			// The manager is set only when "managed" contains "by". Otherwise getManager returns
			// null.
			if (jsonObject.has("managed")) {
				JSONObject managed = jsonObject.getJSONObject("managed");
				if (managed.has("by")) {
					this.manager = new EmployeeInfo(managed.getJSONObject("by"));
				}
			}

			if(jsonObject.has("employees")) {
				JSONArray employees = jsonObject.getJSONArray("employees");
				if(employees.length() >0) {
					for (int i = 0; i < employees.length(); i++) {
						JSONObject item = employees.getJSONObject(i);
						this.employees.add(new EmployeeInfo(item));
					}
				}
			}

			// The four impact keys are independent. Any that are missing keep "".
			if (jsonObject.has("impact_detail")) {
				JSONObject impact = jsonObject.getJSONObject("impact_detail");
				if (impact.has("id")) {
					this.impactId = impact.getString("id");
				}
				if (impact.has("name")) {
					this.impactName = impact.getString("name");
				}
				if (impact.has("type")) {
					this.impactType = impact.getString("type");
				}
				if (impact.has("fractions")) {
					this.fractions = impact.getString("fractions");
				}
			}

			// Only the "3x" image size is used here, while other models read "2x".
			if (jsonObject.has("image")) {
				JSONObject image = jsonObject.getJSONObject("image");
				if (image.has("3x")) {
					this.imageUrl = image.getString("3x");
				}
			}

			if (jsonObject.has("show_fields")) {
				JSONArray showFieldsArray = jsonObject
						.getJSONArray("show_fields");
				if (showFieldsArray.length() > 0) {
					for (int i = 0; i < showFieldsArray.length(); i++) {
						this.showFields.add(showFieldsArray.getString(i));
					}
				}
			}

			// Each element becomes a FormField. Its "required" and "key" must both exist, or the
			// exception stops the loop. For example, with three fields where the second lacks
			// "required", the list ends up with two FormFields and only the first field's key can
			// be in requiredFields.
			if (jsonObject.has("fields")) {
				JSONArray fieldsArray = jsonObject.getJSONArray("fields");
				if (fieldsArray.length() > 0) {
					for (int i = 0; i < fieldsArray.length(); i++) {
						JSONObject item = fieldsArray.getJSONObject(i);
						this.fields.add(new FormField(item));
						if (item.getBoolean("required") == true) {
							this.requiredFields.add(item.getString("key"));
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isNote() {
		return note;
	}

	public String getId() {
		return id;
	}

	public String getBusinessId() {
		return businessId;
	}

	public String getName() {
		return name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public boolean isRange() {
		return range;
	}

	public boolean isTimeBased() {
		return timeBased;
	}

	public String getAddDays() {
		return addDays;
	}

	public boolean isAllowPreviousDate() {
		return allowPreviousDate;
	}

	public String getImpactType() {
		return impactType;
	}

	public String getFractions() {
		return fractions;
	}

	public EmployeeInfo getManager() {
		return manager;
	}

	public ArrayList<String> getShowFields() {
		return showFields;
	}

	public ArrayList<FormField> getFields() {
		return fields;
	}

	public ArrayList<String> getRequiredFields() {
		return requiredFields;
	}
}
