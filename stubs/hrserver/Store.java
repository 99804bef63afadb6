/*
 * Stand-in for the company's HR server: the in-memory store behind StubServer.
 * It holds the records read from seed.json (people keep their ids; posts, ideas and the like
 * refer to people by employee id) and renders them into the JSON shapes the app parses.
 * Media names are written "cdn:<name>"; StubServer turns that prefix into its media URL.
 */
package hrserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

class Store {
	static final String[] POST_TYPES = { "", "Announcement", "Award", "Photo", "Event", "Poll" };

	final JsonObject db;
	private int nextId = 1000;

	Store(JsonObject seed) {
		db = seed;
		// A seed birthday written "yyyy-MM-DD" (month and day left as letters) falls on the day the server starts.
		for (JsonObject p : all("people"))
			if (s(p, "birthday").endsWith("-MM-DD"))
				p.addProperty("birthday", s(p, "birthday").replace("MM-DD", now().substring(5, 10)));
	}

	// ---- plumbing ----

	static JsonObject o(Object... kv) {
		JsonObject r = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			r.add((String) kv[i], el(kv[i + 1]));
		return r;
	}

	static JsonElement el(Object v) {
		if (v == null)
			return JsonNull.INSTANCE;
		if (v instanceof JsonElement)
			return (JsonElement) v;
		if (v instanceof Number)
			return new JsonPrimitive((Number) v);
		if (v instanceof Boolean)
			return new JsonPrimitive((Boolean) v);
		return new JsonPrimitive(v.toString());
	}

	static JsonArray arr(List<? extends JsonElement> items) {
		JsonArray a = new JsonArray();
		for (JsonElement e : items)
			a.add(e);
		return a;
	}

	static String s(JsonObject r, String k) {
		JsonElement e = r == null ? null : r.get(k);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static int i(JsonObject r, String k) {
		try {
			return Integer.parseInt(s(r, k).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static boolean b(JsonObject r, String k) {
		String v = s(r, k);
		return v.equals("true") || v.equals("1");
	}

	static JsonArray a(JsonObject r, String k) {
		JsonElement e = r.get(k);
		if (e == null || !e.isJsonArray()) {
			e = new JsonArray();
			r.add(k, e);
		}
		return e.getAsJsonArray();
	}

	static boolean contains(JsonArray ids, int id) {
		for (JsonElement e : ids)
			if (e.isJsonPrimitive() && e.getAsString().equals(String.valueOf(id)))
				return true;
		return false;
	}

	static void toggle(JsonArray ids, int id) {
		for (int k = 0; k < ids.size(); k++)
			if (ids.get(k).getAsString().equals(String.valueOf(id))) {
				ids.remove(k);
				return;
			}
		ids.add(id);
	}

	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	static JsonObject img(String name) {
		return o("2x", name);
	}

	List<JsonObject> all(String table) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonElement e : a(db, table))
			r.add(e.getAsJsonObject());
		return r;
	}

	JsonObject find(String table, String key, int id) {
		for (JsonObject r : all(table))
			if (i(r, key) == id)
				return r;
		return null;
	}

	/** Newest first, as the app's lists show them. */
	List<JsonObject> newestFirst(List<JsonObject> rows) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonObject row : rows)
			r.add(0, row);
		return r;
	}

	synchronized int newId(String table, String key) {
		int max = nextId;
		for (JsonObject r : all(table))
			max = Math.max(max, i(r, key) + 1);
		nextId = max + 1;
		return max;
	}

	JsonObject insert(String table, JsonObject row) {
		a(db, table).add(row);
		return row;
	}

	/** Records a change in the audit log that log/list hands to the app's module sync. */
	void log(String module, int moduleId, String operation) {
		insert("log", o("id", newId("log", "id"), "module", module, "module_id", moduleId, "operation", operation, "created_at", now()));
	}

	/** Adds a notification for each of the given users (user ids), except the sender. */
	void notifyUsers(List<Integer> userIds, JsonObject from, String heading, String text, int view, int viewId) {
		for (Integer u : userIds)
			if (from == null || u != i(from, "user_id"))
				insert("notifications", o("id", newId("notifications", "id"), "user_id", u, "heading", heading, "text", text,
						"is_read", 0, "view", view, "view_id", viewId, "from", from == null ? 0 : i(from, "id"), "created_at", now()));
	}

	// ---- people ----

	JsonObject byEmployee(int employeeId) {
		return find("people", "id", employeeId);
	}

	JsonObject byUser(int userId) {
		return find("people", "user_id", userId);
	}

	JsonObject byEmail(String email) {
		for (JsonObject p : all("people"))
			if (s(p, "email").equalsIgnoreCase(email.trim()))
				return p;
		return null;
	}

	List<Integer> userIds(List<JsonObject> people) {
		List<Integer> r = new ArrayList<Integer>();
		for (JsonObject p : people)
			r.add(i(p, "user_id"));
		return r;
	}

	List<JsonObject> active() {
		List<JsonObject> r = new ArrayList<JsonObject>();
		String today = now();
		for (JsonObject p : all("people"))
			if (s(p, "exit_date").isEmpty() || s(p, "exit_date").compareTo(today) > 0)
				r.add(p);
		return r;
	}

	String fullName(JsonObject p) {
		return s(p, "first_name") + " " + s(p, "last_name");
	}

	/** A person in every shape the app reads (UE, Employee): user and employee halves. */
	JsonObject person(JsonObject p) {
		JsonObject picture = img(s(p, "picture"));
		JsonObject dep = o("id", s(p, "department"), "name", s(db.getAsJsonObject("departments"), s(p, "department")));
		JsonObject user = o("id", i(p, "user_id"), "first_name", s(p, "first_name"), "last_name", s(p, "last_name"),
				"email", s(p, "email"), "designation", s(p, "designation"), "picture", picture);
		JsonObject emp = o("id", i(p, "id"), "user_id", i(p, "user_id"), "business_id", i(db.getAsJsonObject("business"), "id"),
				"designation", s(p, "designation"), "department", dep, "department_id", i(p, "department"),
				"phone_number", s(p, "phone_number"), "birthday", s(p, "birthday"), "gender", s(p, "gender"),
				"marital_status", s(p, "marital_status"), "hired_on", s(p, "hired_on"), "created_at", s(p, "hired_on") + " 09:00:00",
				"bio", s(p, "bio"), "external_id", "E" + i(p, "id"), "external_code", "NW" + i(p, "id"), "external_grade", "",
				"is_tracked", true, "is_archived", false, "picture", picture);
		if (p.has("shift"))
			emp.add("shift", o("id", s(p, "shift"), "name", s(db.getAsJsonObject("shifts"), s(p, "shift"))));
		if (p.has("shift"))
			emp.addProperty("shift_id", i(p, "shift"));
		// The profile screens read the education of everyone; none held is sent empty.
		emp.add("education", p.has("education") ? p.get("education") : o("concentration", "", "institute", ""));
		if (p.has("exit_date"))
			emp.add("exit_date", p.get("exit_date"));
		JsonObject sup = byEmployee(i(p, "supervisor"));
		if (sup != null) {
			emp.addProperty("supervisor_code", "NW" + i(sup, "id"));
			emp.addProperty("supervisor_name", fullName(sup));
			emp.addProperty("supervisor_email", s(sup, "email"));
		}
		JsonObject punch = punchState(p, now().substring(0, 10));
		if (punch != null)
			emp.add("punch", punch);
		return o("user", user, "employee", emp);
	}

	JsonObject person(int employeeId) {
		JsonObject p = byEmployee(employeeId);
		return p == null ? new JsonObject() : person(p);
	}

	JsonArray people(JsonArray employeeIds) {
		JsonArray r = new JsonArray();
		for (JsonElement e : employeeIds) {
			JsonObject p = byEmployee(e.getAsInt());
			if (p != null)
				r.add(person(p));
		}
		return r;
	}

	/** A Profile: the person with awards and roles (login, team/member/view, birthdays, event guests). */
	JsonObject profile(JsonObject p) {
		JsonObject r = person(p);
		JsonArray awards = new JsonArray();
		for (JsonObject post : newestFirst(all("posts")))
			if (i(post, "post_type_id") == 2 && contains(a(post, "tagged"), i(p, "id"))) {
				JsonObject badge = find("badges", "id", i(post, "badge_id"));
				awards.add(o("description", s(post, "description"), "created_at", s(post, "created_at"),
						"by", person(i(post, "author")), "badge", badge == null ? new JsonObject() : badge(badge)));
			}
		r.getAsJsonObject("employee").add("awards", awards);
		for (String role : new String[] { "is_hr", "is_admin", "is_employee", "is_request_manager" })
			r.addProperty(role, b(p, role));
		r.add("post_types_allowed", p.has("post_types_allowed") ? p.get("post_types_allowed") : new JsonArray());
		return r;
	}

	JsonArray profiles(JsonArray employeeIds) {
		JsonArray r = new JsonArray();
		for (JsonElement e : employeeIds) {
			JsonObject p = byEmployee(e.getAsInt());
			if (p != null)
				r.add(profile(p));
		}
		return r;
	}

	// ---- company lists ----

	JsonObject badge(JsonObject r) {
		return o("id", i(r, "id"), "title", s(r, "title"), "image", img(s(r, "image")));
	}

	JsonObject segment(JsonObject seg, int helpdeskId) {
		JsonObject r = o("id", i(seg, "id"), "business_id", i(db.getAsJsonObject("business"), "id"), "unit_id", 1,
				"created_at", "2023-01-10 09:00:00", "updated_at", "2023-01-10 09:00:00", "title", s(seg, "title"),
				"created_by", 1, "updated_by", 1);
		if (helpdeskId > 0)
			r.addProperty("helpdesk_id", helpdeskId);
		return r;
	}

	JsonObject helpdesk(JsonObject h) {
		JsonArray segs = new JsonArray();
		for (JsonElement e : a(h, "segments"))
			segs.add(segment(e.getAsJsonObject(), i(h, "id")));
		return o("id", i(h, "id"), "business_id", i(db.getAsJsonObject("business"), "id"), "title", s(h, "title"),
				"short_title", s(h, "short_title"), "created_at", s(h, "created_at"), "updated_at", s(h, "created_at"),
				"created_by", i(h, "created_by"), "unit_id", 1, "image", img(s(h, "image")), "team", people(a(h, "team")),
				"segments", segs, "helpdesk_admin", person(i(h, "admin")));
	}

	JsonObject requestType(JsonObject t) {
		JsonObject r = t.deepCopy();
		r.remove("allowance");
		r.addProperty("business_id", s(db.getAsJsonObject("business"), "id"));
		r.add("image", o("3x", s(t, "image")));
		r.add("managed", o("by", person(i(t, "managed_by"))));
		r.add("employees", new JsonArray());
		return r;
	}

	JsonObject client(JsonObject c) {
		return o("id", i(c, "id"), "name", s(c, "name"), "image", img(s(c, "image")), "projects", a(c, "projects"));
	}

	JsonObject handbook(JsonObject h) {
		JsonObject parent = find("handbooks", "id", i(h, "parent_id"));
		return o("id", i(h, "id"), "parent_id", i(h, "parent_id"), "unit_id", 1, "parent_name", s(parent, "name"),
				"name", s(h, "name"), "description", s(h, "description"), "type", s(h, "type"),
				"path", h.has("file") ? "cdn:" + s(h, "file") : "", "is_visible", true);
	}

	JsonObject kbItem(JsonObject k) {
		JsonObject parent = find("knowledge_base", "id", i(k, "parent_id"));
		return o("id", i(k, "id"), "parent_id", i(k, "parent_id"), "name", s(k, "name"), "path", "", "type", s(k, "type"),
				"is_visible", !k.has("is_visible") || b(k, "is_visible"), "is_request", i(k, "is_request"),
				"requested_by", i(k, "created_by"), "request_status", k.has("request_status") ? s(k, "request_status") : "Approved",
				"is_approved", k.has("is_approved") ? i(k, "is_approved") : 1, "approved_by", i(k, "approved_by"),
				"content", s(k, "content"), "parent_name", s(parent, "name"), "unit_id", 1,
				"business_id", i(db.getAsJsonObject("business"), "id"));
	}

	// ---- posts ----

	/** A post as the app reads it. The feed's cards call an announcement a "Memo"; "Announcement" is one on an event's wall. */
	JsonObject post(JsonObject r, JsonObject me) {
		int type = i(r, "post_type_id");
		JsonObject author = byEmployee(i(r, "author"));
		JsonObject event = new JsonObject();
		if (r.has("event")) {
			JsonObject e = r.getAsJsonObject("event");
			event = o("location", o("lat", e.get("lat"), "lng", e.get("lng"), "city", s(e, "place"),
					"country", s(db.getAsJsonObject("business").getAsJsonObject("country"), "name"),
					"address", s(e, "address"), "phone", s(e, "phone")),
					"going_users_list", profiles(a(e, "going")), "interested_users_list", profiles(a(e, "interested")),
					"event_held_at", s(e, "held_at"), "event_held_on", s(e, "held_on"),
					"going_count", a(e, "going").size(), "interested_count", a(e, "interested").size());
		}
		JsonArray options = new JsonArray();
		int votes = 0;
		for (JsonElement e : a(r, "options"))
			votes += a(e.getAsJsonObject(), "votes").size();
		for (JsonElement e : a(r, "options")) {
			JsonObject opt = e.getAsJsonObject();
			int n = a(opt, "votes").size();
			options.add(o("id", i(opt, "id"), "value", s(opt, "value"), "rating", votes == 0 ? 0 : Math.round(100f * n / votes),
					"user_selected_option", contains(a(opt, "votes"), i(me, "id")) ? 1 : 0));
		}
		JsonArray photos = new JsonArray();
		for (JsonElement e : a(r, "photos"))
			photos.add(o("2x", "cdn:" + e.getAsString(), "sd", "cdn:" + e.getAsString()));
		JsonObject badge = find("badges", "id", i(r, "badge_id"));
		return o("post_id", i(r, "post_id"), "unit_id", 1, "post_parent_id", i(r, "post_parent_id"), "post_type_id", type,
				"created_by", i(author, "user_id"), "created_at", s(r, "created_at"), "description", s(r, "description"),
				"title", s(r, "title"), "post_type", type == 1 && i(r, "post_parent_id") == 0 ? "Memo" : POST_TYPES[type], "is_result_visible", b(r, "is_result_visible"),
				"by", author == null ? new JsonObject() : person(author), "event", event, "tagged", people(a(r, "tagged")),
				"options", options, "photos", photos, "badge", badge == null ? new JsonObject() : badge(badge),
				"business_id", i(db.getAsJsonObject("business"), "id"));
	}

	// ---- discussions ----

	JsonObject discussion(JsonObject d) {
		List<JsonObject> replies = replies(i(d, "id"));
		JsonObject r = o("id", i(d, "id"), "owner_id", i(d, "owner"), "message_count", replies.size(), "title", s(d, "title"),
				"members", people(a(d, "members")), "is_birthday", b(d, "is_birthday"));
		JsonObject last = replies.isEmpty() ? null : replies.get(replies.size() - 1);
		JsonObject by = last != null ? byEmployee(i(last, "employee_id")) : byUser(i(d, "owner"));
		if (by != null)
			r.add("updated", o("at", last != null ? s(last, "created_at") : s(d, "created_at"), "by", person(by)));
		return r;
	}

	List<JsonObject> replies(int discussionId) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonObject c : all("replies"))
			if (i(c, "discussion_id") == discussionId)
				r.add(c);
		return r;
	}

	boolean canSee(JsonObject d, JsonObject me) {
		return b(d, "is_birthday") || i(d, "owner") == i(me, "user_id") || contains(a(d, "members"), i(me, "id"));
	}

	// ---- helpdesk ----

	JsonObject issue(JsonObject t) {
		JsonObject h = find("helpdesks", "id", i(t, "helpdesk_id"));
		String segTitle = "";
		for (JsonElement e : a(h, "segments"))
			if (i(e.getAsJsonObject(), "id") == i(t, "helpdesk_segment_id"))
				segTitle = s(e.getAsJsonObject(), "title");
		JsonObject author = byEmployee(i(t, "author"));
		JsonObject updater = byEmployee(i(t, "updater"));
		JsonObject r = o("id", i(t, "id"), "business_id", i(db.getAsJsonObject("business"), "id"), "unit_id", 1,
				"helpdesk_id", i(t, "helpdesk_id"), "helpdesk_segment_id", i(t, "helpdesk_segment_id"), "title", s(t, "title"),
				"status", s(t, "status"), "created_at", s(t, "created_at"), "updated_at", s(t, "updated_at"),
				"created_by", i(author, "user_id"), "updated_by", updater == null ? i(author, "user_id") : i(updater, "user_id"),
				"segment", o("id", i(t, "helpdesk_segment_id"), "title", segTitle), "is_archived", s(t, "status").equals("fixed"),
				"by", person(i(t, "author")));
		if (t.has("assigned_to"))
			r.add("assigned", o("to", person(i(t, "assigned_to")), "by", person(i(t, "assigned_by"))));
		return r;
	}

	JsonObject issueReply(JsonObject n) {
		JsonObject by = byEmployee(i(n, "employee_id"));
		JsonObject r = o("id", i(n, "id"), "text", s(n, "text"), "created_by", i(by, "user_id"), "created_at", s(n, "created_at"),
				"by", person(by));
		if (n.has("assigned_to"))
			r.add("assigned", o("to", person(i(n, "assigned_to")), "by", person(i(n, "employee_id"))));
		return r;
	}

	/** The helpdesk's team and admin, and company admins, see every issue; others see their own. */
	boolean canSeeIssue(JsonObject t, JsonObject me) {
		JsonObject h = find("helpdesks", "id", i(t, "helpdesk_id"));
		return i(t, "author") == i(me, "id") || b(me, "is_admin") || b(me, "is_hr")
				|| (h != null && (i(h, "admin") == i(me, "id") || contains(a(h, "team"), i(me, "id"))));
	}

	// ---- requests ----

	JsonObject request(JsonObject q) {
		JsonObject type = find("request_types", "id", i(q, "type_id"));
		JsonObject r = o("id", s(q, "id"), "business_id", i(db.getAsJsonObject("business"), "id"), "status", s(q, "status"),
				"created_at", s(q, "created_at"), "impact", s(type, "impact"), "is_enabled", true,
				"by", person(i(q, "employee_id")), "type", type == null ? new JsonObject() : requestType(type),
				"fields", q.has("fields") ? q.get("fields") : new JsonObject());
		for (String k : new String[] { "note", "hr_note", "time", "fraction" })
			if (q.has(k))
				r.add(k, q.get(k));
		return r;
	}

	// ---- ideas ----

	JsonObject idea(JsonObject d) {
		JsonObject author = byEmployee(i(d, "author"));
		JsonObject approver = byEmployee(i(d, "approver"));
		int opinions = 0;
		for (JsonObject c : all("opinions"))
			if (i(c, "idea_id") == i(d, "id"))
				opinions++;
		return o("likes", people(a(d, "likes")), "interested", people(a(d, "interested")), "shared_with", people(a(d, "shared_with")),
				"id", i(d, "id"), "business_id", i(db.getAsJsonObject("business"), "id"), "unit_id", 1, "title", s(d, "title"),
				"text", s(d, "text"), "visibility", s(d, "visibility"), "status", s(d, "status"),
				"created_by", i(author, "user_id"), "updated_by", i(author, "user_id"), "approved_by", i(approver, "user_id"),
				"rejected_by", 0, "created_at", s(d, "created_at"), "updated_at", s(d, "created_at"),
				"approved_at", s(d, "approved_at"), "rejected_at", "", "message_count", opinions,
				"by", author == null ? new JsonObject() : person(author), "approved", approver == null ? new JsonObject() : person(approver),
				"updated", new JsonObject(), "rejected", new JsonObject());
	}

	/** The author and management (HR, admins: they approve) see an idea; others once approved, by its visibility. */
	boolean canSeeIdea(JsonObject d, JsonObject me) {
		String v = s(d, "visibility");
		boolean approved = s(d, "status").equals("Approved");
		return i(d, "author") == i(me, "id") || ((b(me, "is_hr") || b(me, "is_admin")) && (v.equals("management") || !approved))
				|| (approved && (v.equals("unit") || (v.equals("custom") && contains(a(d, "shared_with"), i(me, "id")))));
	}

	JsonObject opinion(JsonObject c) {
		return o("id", i(c, "id"), "text", s(c, "text"), "created_at", s(c, "created_at"), "by", person(i(c, "employee_id")));
	}

	// ---- observations ----

	JsonObject review(JsonObject v) {
		JsonObject by = byUser(i(v, "reviewed_by"));
		return o("id", i(v, "id"), "review", s(v, "review"), "review_type", s(v, "review_type"), "created_at", s(v, "created_at"),
				"updated_at", s(v, "created_at"), "by", by == null ? new JsonObject() : person(by));
	}

	/** Summary (list) or detail (levels with reviews) of what was observed on one employee (user id) or client. */
	JsonObject observation(String type, int target, JsonObject me, boolean detail) {
		boolean client = type.equals("Client");
		JsonObject to = client ? find("clients", "id", target) : byUser(target);
		if (to == null)
			return null;
		List<JsonObject> reviews = new ArrayList<JsonObject>();
		for (JsonObject v : all("observations"))
			if (s(v, "reviewed_for").equals(type) && i(v, "reviewed_on") == target)
				reviews.add(v);
		JsonArray levels = new JsonArray();
		List<JsonObject> groups = client ? all(to, "projects") : all("observation_segments");
		String key = client ? "project_id" : "observation_segment_id";
		int pos = 0, neg = 0;
		for (JsonObject g : groups) {
			JsonArray items = new JsonArray();
			int gp = 0, gn = 0;
			for (JsonObject v : newestFirst(reviews))
				if (i(v, key) == i(g, "id")) {
					items.add(review(v));
					if (s(v, "review_type").equals("Positive"))
						gp++;
					else
						gn++;
				}
			pos += gp;
			neg += gn;
			JsonObject level = o("level", o("id", i(g, "id"), "name", client ? s(g, "name") : s(g, "title"),
					"positive_reviews", gp, "negative_reviews", gn));
			if (detail)
				level.add("reviews", items);
			levels.add(level);
		}
		JsonObject last = reviews.isEmpty() ? null : reviews.get(reviews.size() - 1);
		JsonObject by = last == null ? me : byUser(i(last, "reviewed_by"));
		JsonObject r = o("id", target, "business_id", i(db.getAsJsonObject("business"), "id"), "unit_id", 1,
				"review", s(last, "review"), "reviewed_for", type, "review_type", s(last, "review_type"), "reviewed_on", target,
				"reviewed_by", i(by, "user_id"), "review_count", reviews.size(), "created_at", s(last, "created_at"),
				"updated_at", s(last, "created_at"), "reviewed", o("to", client ? client(to) : person(to), "by", person(by)),
				"levels", levels, "positive_reviews", pos, "negative_reviews", neg);
		if (client)
			r.add("projects", a(to, "projects"));
		if (last != null && last.has("observation_segment_id")) {
			r.addProperty("observation_segment_id", i(last, "observation_segment_id"));
			JsonObject seg = find("observation_segments", "id", i(last, "observation_segment_id"));
			if (seg != null)
				r.add("segment", segment(seg, 0));
		}
		if (last != null && last.has("project_id"))
			r.addProperty("project_id", i(last, "project_id"));
		return r;
	}

	List<JsonObject> all(JsonObject r, String key) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonElement e : a(r, key))
			l.add(e.getAsJsonObject());
		return l;
	}

	// ---- attendance ----

	List<JsonObject> punches(int employeeId, String day) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonObject p : all("punches"))
			if (i(p, "employee_id") == employeeId && s(p, "at").startsWith(day))
				r.add(p);
		return r;
	}

	/** Today's punch state of a person, or null when not punched in. */
	JsonObject punchState(JsonObject p, String day) {
		String in = null, out = null;
		for (JsonObject x : punches(i(p, "id"), day))
			if (s(x, "type").equals("punch_in"))
				in = s(x, "at");
			else
				out = s(x, "at");
		return in == null ? null : o("in", true, "out", out != null, "at", out != null ? out : in);
	}
}
