/*
 * Checks that the app's file caches round-trip: a model or list is turned into JSON with Gson,
 * stored with ObjectFiles.writeStringToFile, read back with readObjectFromFile as a String, and
 * parsed again. One test covers a list of string maps, as the notification cache holds; the other
 * covers a Profile built from a login answer.
 */
package com.app.inboxhr;

import com.app.inboxhr.model.Profile;
import com.app.inboxhr.reflect.TypeToken;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.serial.ObjectFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The local caches: models and lists written as JSON into serialized files and read back. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	/**
	 * Gives each test a fresh folder and removes it afterwards, so the .ser files never reach the
	 * app's own directory.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void notificationListSurvivesTheCache() throws Exception {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("id", "7");
		item.put("message", "New reply");
		list.add(item);
		File file = folder.newFile("notificationdiscussions.ser");

		ObjectFiles.writeStringToFile(new Gson().toJson(list), file);
		String stored = (String) ObjectFiles.readObjectFromFile(file);
		// The anonymous TypeToken subclass passes the full generic type to fromJson, so the result
		// is a list of string maps.
		ArrayList<HashMap<String, String>> back = new Gson().fromJson(stored,
				new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType());

		// List and map equality compare entries, so the one item with id "7" must come back with
		// the same keys and values.
		assertEquals(list, back);
	}

	@Test
	public void userFromTheLoginAnswerSurvivesTheCache() throws Exception {
		JSONObject login = new JSONObject("{\"access_token\":\"t1\",\"is_hr\":true,\"is_admin\":false,"
				+ "\"is_employee\":true,\"is_request_manager\":false,\"post_types_allowed\":[1,3],"
				+ "\"welcome_message_heading\":\"Hi\",\"welcome_message\":\"Welcome aboard\","
				+ "\"user\":{\"first_name\":\"Ben\",\"last_name\":\"Cole\",\"email\":\"ben@company.test\"},"
				+ "\"employee\":{\"id\":\"102\",\"user_id\":\"2\",\"business_id\":9,"
				+ "\"picture\":{\"2x\":\"http://media/ben.png\"},\"awards\":[]}}");
		File file = folder.newFile("user.ser");

		ObjectFiles.writeStringToFile(new Gson().toJson(new Profile(login)), file);
		Profile user = new Gson().fromJson((String) ObjectFiles.readObjectFromFile(file), Profile.class);

		// The ids come from the nested employee object: user_id "2" and id "102" stay strings,
		// while business_id 9 is read as an int.
		assertEquals("2", user.getUserId());
		assertEquals("102", user.getEmployeeId());
		assertEquals(9, user.getBusinessId());
		assertEquals("http://media/ben.png", user.getPictureUrl());
		assertTrue(user.isHr());
		assertEquals(Arrays.asList(1, 3), user.getPostTypesAllowed());
	}
}
