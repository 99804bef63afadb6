/*
 * Wraps a JSON array of profiles in a list of Profile objects, one for each element, and holds an
 * optional name.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemList2 implements Serializable {
	ArrayList<Profile> items;
	String name;

	/**
	 * The items list stays null after this constructor until resetItems is called.
	 */
	public ItemList2() {
	}

	public ItemList2(JSONArray itemsArray) {
		this();

		resetItems();
		
		// The try is inside the loop, so an element that is not an object is printed and skipped
		// while the other elements are still added.
		for(int i = 0; i < itemsArray.length(); i++) {
			try {
				JSONObject object = itemsArray.getJSONObject(i);
				this.items.add(new Profile(object));
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public ArrayList<Profile> getItems() {
		return items;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Replaces the list with a new empty one and leaves the old one untouched for anyone still
	 * holding it.
	 */
	public void resetItems() {
		items = new ArrayList<Profile>();
	}	
}
