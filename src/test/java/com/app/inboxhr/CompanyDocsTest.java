/*
 * UI tests for three side-menu sections, Company, Documents and Knowledge Base, run against the
 * test server. menu() opens the side menu and taps a SlidingMenuItem found by a depth-first search
 * of the window. tap() clicks a list row by its text, and started() peeks at the next activity the
 * app asked to start. send() and call() log in as another user over plain HttpURLConnection, so
 * the server changes without the app knowing, and the tests can then check whether the app
 * refetches or serves its cache. Document folders are tested by following their levels and by
 * backing out of them one at a time.
 */
package com.app.inboxhr;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdflib.MuPDFActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Company profile, documents and knowledge base, each from the side menu. */
public class CompanyDocsTest extends AppTestCase {

	/** Opens the side menu with the toolbar's button and taps the item with the label. */
	static void menu(MainActivity main, String label) {
		// Idling the main looper after the tap runs the posted work, so the chosen section is on
		// screen when menu() returns.
		main.findViewById(R.id.actionbar_menu).performClick();
		menuItem(main.getWindow().getDecorView(), label).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches depth first and returns the first SlidingMenuItem whose texts include the label.
	 * Other views showing the label are passed over, and null means no menu item matched.
	 */
	private static View menuItem(View view, String label) {
		if (view instanceof com.sliding.menu.SlidingMenuItem && texts(view).contains(label))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (menuItem(((ViewGroup) view).getChildAt(i), label) != null)
				return menuItem(((ViewGroup) view).getChildAt(i), label);
		return null;
	}


	static void tap(ListView list, String row) {
		// The child index is used as the adapter position. This holds while the first row sits at
		// the top of the list.
		int position = texts(list).indexOf(row);
		list.performItemClick(list.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent started() {
		// Peeking leaves the intent in the queue, so repeated calls return the same intent until
		// something removes it.
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	/** Logs in as the user on the server and sends one call (a GET without a body), as that user's own phone does. */
	static String send(String email, String password, String route, String body) throws Exception {
		// With no token and a JSON body the login goes out as a POST, because setDoOutput(true)
		// switches HttpURLConnection from GET. The access_token from its answer signs the real
		// call.
		String login = call(null, "user/login", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}");
		return call(new JSONObject(login).getString("access_token"), route, body);
	}

	private static String call(String token, String route, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + route).openConnection();
		c.setRequestProperty("Content-Type", "application/json");
		if (token != null)
			c.setRequestProperty("Authorization", "Bearer: " + token);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws on an error status, so a refused call fails the test instead of
		// returning a body.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static int pixel(ImageView view) {
		// The pixel at (1, 1) serves as a fingerprint, to tell which bitmap a view is showing.
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
	}

	@Test
	public void companyShowsItsProfileCardsAndHeader() {
		MainActivity main = logInToMain("ben@company.test", "secret2");
		menu(main, "Company");
		ListView list = (ListView) main.findViewById(R.id.company_listview);
		// Waiting for more than one row means the profile cards have loaded, not just the first
		// row.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		assertEquals(Arrays.asList("Northwind Traders", "Northwind Traders imports and sells fine foods from around the world.",
				"Who we are", "Founded", "2015", "Started in a small London warehouse.", "Values", "Quality first",
				"We taste everything we sell.", "Our offices", "London, Leeds and Bristol.", "Life at Northwind",
				"Tastings, trips and Friday lunches."), rows(list));
		// The cover shows the company's cover image; the logo sits in its circle.
		ImageView cover = (ImageView) main.findViewById(R.id.company_cover);
		// The expected colour is read from the cover file the app downloaded into the media
		// directory. The wait ends once the view shows that same bitmap.
		int coverColour = BitmapFactory.decodeFile(new File(FrontEngine.mediaDirectory, "cover.png").getPath()).getPixel(1, 1);
		waitFor(() -> cover.getDrawable() instanceof BitmapDrawable && pixel(cover) == coverColour);
		assertTrue(((ImageView) main.findViewById(R.id.company_logo)).getDrawable() instanceof BitmapDrawable);
		// Before each frame the header tries to blur what lies behind it; RenderScript cannot start here, so it shows as it is.
		assertTrue(main.findViewById(R.id.main_bg_header).isShown());
	}

	@Test
	public void documentIsFoundDownloadedAndOpenedInTheViewer() throws Exception {
		MainActivity main = logInToMain("ben@company.test", "secret2");
		menu(main, "Documents");
		ListView list = (ListView) main.findViewById(R.id.handbook_listview);
		EditText search = (EditText) main.findViewById(R.id.select_team_members_search);
		waitFor(() -> texts(list).equals(Arrays.asList("Policies", "Code of conduct")));
		// The search looks at the level shown: the leave policy sits in a folder.
		search.setText("LEAVE");
		// Idling applies the filter, which runs on text changes.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(), texts(list));
		search.setText("cond");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Code of conduct"), texts(list));
		tap(list, "Code of conduct");
		waitFor(() -> started() != null);
		Intent intent = started();
		// The viewer is handed the local path of the downloaded file, not the server URL.
		File file = new File(intent.getData().getPath());
		assertEquals(new File(FrontEngine.mediaDirectory, "code-of-conduct.pdf"), file);
		// ISO-8859-1 maps each byte to one char, so the file's first four bytes can be compared
		// with the PDF header.
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		assertEquals("Code of conduct", intent.getStringExtra("docname"));
		assertEquals("theme-icon.png", intent.getStringExtra("companyicon"));
		assertEquals(FrontEngine.getInstance().getSession().getPrimaryColor(), intent.getIntExtra("primaryColor", 0));
		assertTrue(intent.getBooleanExtra("linkhighlight", false) && !intent.getBooleanExtra("horizontalscrolling", true));
		// Building the viewer activity from the queued intent shows that it opens and puts the
		// document name on screen.
		assertEquals(Arrays.asList("Code of conduct"), texts(next(MuPDFActivity.class)));
	}

	@Test
	public void anUnreadableDocumentsCacheShowsNothingHere() throws Exception {
		MainActivity main = logInToMain("ben@company.test", "secret2");
		menu(main, "Documents");
		waitFor(() -> texts((ListView) main.findViewById(R.id.handbook_listview)).size() == 2);
		// Writing "{" over the documents cache makes it unreadable. Switching to Team Directory
		// and back makes the section load again and read that cache.
		Files.write(new File(main.getFilesDir(), "handbooks.ser").toPath(), "{".getBytes());
		menu(main, "Team Directory");
		menu(main, "Documents");
		waitFor(() -> texts(main).contains("Nothing here."));
	}

	@Test
	public void documentFoldersFollowParentIdsAndBackGoesUpALevelFirst() {
		MainActivity main = logInToMain("ben@company.test", "secret2");
		menu(main, "Documents");
		ListView list = (ListView) main.findViewById(R.id.handbook_listview);
		TextView heading = (TextView) main.findViewById(R.id.header_heading);
		waitFor(() -> texts(list).size() == 2);
		tap(list, "Policies");
		assertEquals(Arrays.asList("Travel", "Leave policy"), texts(list));
		tap(list, "Travel");
		assertEquals(Arrays.asList("Travel expenses"), texts(list));
		assertEquals("Travel", heading.getText().toString());
		// The first back press goes up one folder and restores the parent's name in the heading.
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Travel", "Leave policy"), texts(list));
		assertEquals("Policies", heading.getText().toString());
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Policies", "Code of conduct"), texts(list));
		// At the top level the heading is hidden.
		assertFalse(heading.isShown());
		// With no folder left to leave, back goes to the activity feed, which FrontEngine records
		// by fragment name.
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ActivityFeedsFragment", FrontEngine.feedsFragmentName);
	}

	@Test
	public void knowledgeBaseArticleIsReadFromItsFolder() {
		MainActivity main = logInToMain("ben@company.test", "secret2");
		menu(main, "Knowledge Base");
		ListView list = (ListView) main.findViewById(R.id.handbook_listview);
		waitFor(() -> texts(list).containsAll(Arrays.asList("IT", "Expense claims")));
		tap(list, "IT");
		assertTrue(texts(list).contains("Connect to the office Wi-Fi"));
		tap(list, "Connect to the office Wi-Fi");
		KnowledgeBasePreviewActivity preview = next(KnowledgeBasePreviewActivity.class);
		assertEquals("Choose the network Northwind-Staff and sign in with your e-mail and password.",
				((TextView) preview.findViewById(R.id.knowledgebase_preview_content)).getText().toString());
		assertEquals("Connect to the office Wi-Fi", ((TextView) preview.findViewById(R.id.knowledgebase_preview_title)).getText().toString());
	}

	@Test
	public void articleAddedToAFolderShowsInIt() {
		MainActivity main = logInToMain("ben@company.test", "secret2");
		menu(main, "Knowledge Base");
		ListView list = (ListView) main.findViewById(R.id.handbook_listview);
		waitFor(() -> texts(list).contains("IT"));
		tap(list, "IT");
		main.findViewById(R.id.discussion_add_button).performClick();
		PostKnowledgeBaseActivity post = next(PostKnowledgeBaseActivity.class);
		// The parent field shows the folder that was open when "+" was tapped, followed by a
		// slash.
		assertEquals("IT/", ((TextView) post.findViewById(R.id.post_announcement_parent)).getText().toString());
		TextView postButton = (TextView) post.findViewById(R.id.post_announcement_post);
		((EditText) post.findViewById(R.id.post_announcement_title)).setText("Printer setup");
		postButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A blank description keeps it from posting.
		assertEquals("Post", postButton.getText().toString());
		assertNull(started());
		((EditText) post.findViewById(R.id.post_announcement_say_something)).setText("Use the printer on the second floor.");
		postButton.performClick();
		// After a successful post the app starts MainActivity again. The knowledge base is then
		// reopened from it to find the new article in IT.
		waitFor(() -> started() != null);
		MainActivity back = next(MainActivity.class);
		ListView kb = (ListView) back.findViewById(R.id.handbook_listview);
		waitFor(() -> texts(kb).contains("IT"));
		tap(kb, "IT");
		assertTrue(texts(kb).containsAll(Arrays.asList("Connect to the office Wi-Fi", "Printer setup")));
	}

	@Test
	public void knowledgeBaseIsServedFromItsCacheForAQuarterOfAnHour() throws Exception {
		MainActivity main = logInToMain("ben@company.test", "secret2");
		menu(main, "Knowledge Base");
		waitFor(() -> texts(main.findViewById(R.id.handbook_listview)).contains("IT"));
		// Anna adds a top-level article through the API, so the app on Ben's side is not told
		// about it.
		send("anna@company.test", "secret1", "knowledge-base/create",
				"{\"parent_id\":0,\"name\":\"Holiday calendar\",\"description\":\"Bank holidays.\",\"is_visible\":1,\"type\":\"content\"}");
		// Switching away and back within the cache window shows the cached list, which lacks the
		// new article.
		menu(main, "Documents");
		waitFor(() -> texts(main.findViewById(R.id.handbook_listview)).contains("Policies"));
		menu(main, "Knowledge Base");
		waitFor(() -> texts(main.findViewById(R.id.handbook_listview)).contains("IT"));
		assertFalse(texts(main.findViewById(R.id.handbook_listview)).contains("Holiday calendar"));
		// A quarter of an hour and a minute after the last fetch, the list is asked for again.
		main.getSharedPreferences("OAUTH_PREF", 0).edit()
				.putLong(AppConstants.DATE_LOAD_KNOWLEDGE_BASE, System.currentTimeMillis() - 16 * 60000).commit();
		menu(main, "Documents");
		waitFor(() -> texts(main.findViewById(R.id.handbook_listview)).contains("Policies"));
		menu(main, "Knowledge Base");
		waitFor(() -> texts(main.findViewById(R.id.handbook_listview)).contains("Holiday calendar"));
	}
}
