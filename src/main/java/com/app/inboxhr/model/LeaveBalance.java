/*
 * Models a leave-balance response. Totals come from the "total" object, and the "summary" and
 * "details" arrays become lists of the inner item classes. The four totals are kept as the strings
 * the server sends. The inner classes are non-static, so each item holds a reference to its
 * LeaveBalance, and serializing an item also serializes that parent.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveBalance implements Serializable {

	/**
	 * Both lists are created when the object is built, so the getters return empty lists rather
	 * than null when parsing fails.
	 */
	private ArrayList<LeaveSummaryItem> summaries = new ArrayList<LeaveSummaryItem>();
    private ArrayList<LeaveDetail> details = new ArrayList<LeaveDetail>();
	
	private String amount;
	private String availed;
	private String available;
	private String unpaidLeaves;

	public class LeaveSummaryItem implements Serializable {
        String name;
		String amount;
		String availed;		
		/**
		 * All three keys are required. A missing key ends parsing, and that key and every key
		 * after it stay null.
		 */
		public LeaveSummaryItem(JSONObject jsonObject) {
			super();
			try {
                this.name = jsonObject.getString("name");
				this.amount = jsonObject.getString("amount");
				this.availed = jsonObject.getString("availed");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		public String getAmount() {
			return amount;
		}
		public String getAvailed() {
			return availed;
		}
	}

    public class LeaveDetail implements Serializable {
        String name;
        String imageUrl;
        String from;
        String to;
        public LeaveDetail(JSONObject jsonObject) {
            super();
            try {
                this.name = jsonObject.getString("name");
                this.from = jsonObject.getString("from");
                // This inner try catches any Exception, so a missing or bad "to" leaves to as null
                // and parsing goes on to "request".
                try {
                    this.to = jsonObject.getString("to");
                }catch (Exception e){
                    // "to" is optional
                }
                JSONObject request = jsonObject.getJSONObject("request");
                // The image URL is taken from request.type.image["2x"]. If any level is missing,
                // the exception leaves imageUrl null, while name and from stay set.
                this.imageUrl = request.getJSONObject("type").getJSONObject("image").getString("2x");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        public String getName() {
            return name;
        }
        public String getFrom() {
            return from;
        }
        public String getTo() {
            return to;
        }
        public String getImageUrl() {
            return imageUrl;
        }
    }
	public LeaveBalance(JSONObject jsonObject) {
		super();
		try {
			// "total" and its four keys are required. If any is missing, the summary and details
			// lists both stay empty.
			JSONObject total = jsonObject.getJSONObject("total");
			this.amount = total.getString("amount");
			this.availed = total.getString("availed");
			this.available = total.getString("available");
			this.unpaidLeaves = total.getString("unpaid_leaves");
			
			// Both arrays are fetched before either loop runs. A response with "summary" but no
			// "details" therefore throws before any summary item is added.
			JSONArray summary = jsonObject.getJSONArray("summary");
            JSONArray details = jsonObject.getJSONArray("details");
			if(summary.length()>0)
			{
				for (int i = 0; i < summary.length(); i++) {
					JSONObject item = summary.getJSONObject(i);
					this.summaries.add(new LeaveSummaryItem(item));
				}
			}
            if(details.length()>0)
            {
                for (int i = 0; i < details.length(); i++) {
                    JSONObject item = details.getJSONObject(i);
                    this.details.add(new LeaveDetail(item));
                }
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public ArrayList<LeaveSummaryItem> getSummaries() {
		return summaries;
	}
    public ArrayList<LeaveDetail> getDetails() {
        return details;
    }

	public String getAmount() {
		return amount;
	}
	public String getAvailed() {
		return availed;
	}
	public String getAvailable() {
		return available;
	}
	public String getUnpaidLeaves() {
		return unpaidLeaves;
	}
}
