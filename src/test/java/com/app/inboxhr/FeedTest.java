/*
 * Robolectric tests that use the app's newsfeed the way a user would: they log in, tap list rows,
 * type into fields, press buttons and wait for the next started screen, while logInAs and call
 * post to the same server directly as another person on another device. tap finds a post in the
 * list that FrontEngine holds and turns its index into a list row. It then checks that the started
 * intent carries that post's id. started only peeks at the next started activity, so next can
 * still take it. takePhoto and the Gallery provider play the device's camera and media store, and
 * Gallery.pictures must be filled before the provider is built.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.inboxhr.model.Post;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The newsfeed: reading and opening posts, posting each kind, events, polls, birthdays. */
public class FeedTest extends AppTestCase {

	/**
	 * Each row of kinds holds a post's title or text, the screen a tap on it must start, and a
	 * text that screen must show. Every tap goes to the feed of the same first main screen.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void feedOpensEachKindOfPostInItsScreen() {
		MainActivity main = feedOf("anna@company.test", "secret1");
		Object[][] kinds = { { "Welcome to the new HR app", SingleMemoFeedActivity.class, "News, requests and help now live in one place." },
				{ "Team Player", SingleAwardFeedActivity.class, "Ben Carter received the \"Team Player\"" },
				{ "Our new server room.", SinglePhotoFeedActivity.class, "Our new server room." },
				{ "Summer party", EventActivity.class, "1 Strand, London" }, { "Friday lunch?", SinglePollFeedActivity.class, "Pizza" } };
		for (Object[] kind : kinds) {
			tap(feed(main), (String) kind[0]);
			Activity screen = next((Class<Activity>) kind[1]);
			waitFor(() -> texts(screen).contains(kind[2]));
		}
	}

	@Test
	public void announcementIsPostedOnTheFeedAndOnAnEventWallNotWhenAFieldIsBlank() {
		MainActivity main = feedOf("anna@company.test", "secret1");
		main.findViewById(R.id.fab1).performClick();
		PostAnnoucementActivity post = next(PostAnnoucementActivity.class);
		type(post, R.id.post_announcement_title, "Office closed Monday");
		post.findViewById(R.id.post_announcement_post).performClick();
		// Only the title is set, so the post is refused and nothing is started.
		assertNull(started());
		type(post, R.id.post_announcement_say_something, "It is a public holiday.");
		post.findViewById(R.id.post_announcement_post).performClick();
		waitFor(() -> started() != null);
		MainActivity back = next(MainActivity.class);
		waitFor(() -> feed(back).getAdapter() != null);
		// The adapter in place before the pull is kept, so the wait below ends only once the
		// refresh has set a new adapter. The row check then reads fresh data, not the cached list.
		Object cached = feed(back).getAdapter();
		pull(back);
		waitFor(() -> feed(back).getAdapter() != cached);
		assertTrue(rows(feed(back)).contains("Office closed Monday"));

		tap(feed(back), "Summer party");
		// The event screen's fab1 opens the same announcement screen. Posting there returns to the
		// event, and the post shows on its wall.
		next(EventActivity.class).findViewById(R.id.fab1).performClick();
		PostAnnoucementActivity wall = next(PostAnnoucementActivity.class);
		type(wall, R.id.post_announcement_title, "Bring a hat");
		type(wall, R.id.post_announcement_say_something, "It will be sunny.");
		wall.findViewById(R.id.post_announcement_post).performClick();
		waitFor(() -> started() != null);
		EventActivity event = next(EventActivity.class);
		waitFor(() -> rows(feed(event)).contains("Bring a hat"));
	}

	@Test
	public void pollIsCreatedAndVotedInTheFeedAndInItsScreen() {
		MainActivity main = feedOf("anna@company.test", "secret1");
		main.findViewById(R.id.fab5).performClick();
		PostPollQuestionActivity question = next(PostPollQuestionActivity.class);
		type(question, R.id.post_announcement_title, "Team outing?");
		question.findViewById(R.id.post_announcement_post).performClick();
		PollOptionsActivity options = next(PollOptionsActivity.class);
		for (String option : new String[] { "Bowling", "Karting" }) {
			// Options are added one at a time: each text goes into the field, and the add button
			// takes it.
			type(options, R.id.poll_options_field, option);
			options.findViewById(R.id.poll_options_add).performClick();
		}
		options.findViewById(R.id.poll_options_post).performClick();
		waitFor(() -> started() != null);
		MainActivity back = next(MainActivity.class);
		waitFor(() -> feed(back).getAdapter() != null);
		// The new poll is checked at list row 1. On that card the question and its options follow
		// three other texts, which are skipped.
		View card = feed(back).getChildAt(1);
		assertEquals(Arrays.asList("Team outing?", "Bowling", "Karting"), texts(card).subList(3, 6));
		click(card, "Karting");
		idle();
		// The card is looked up again at row 1 rather than reusing the earlier view, because the
		// list may have rebound its rows after the choice was made.
		click(feed(back).getChildAt(1), "Submit");
		// The vote is in once the poll, read again, ticks the choice; its results stay hidden, as the poll was made.
		waitFor(() -> ((View) find(feed(back).getChildAt(1), "Karting").getParent()).findViewById(R.id.poll_option_select_item_tick).isShown());
		List<String> voted = texts(feed(back).getChildAt(1));
		assertEquals(Arrays.asList("Team outing?", "Bowling", "Karting"), voted.subList(3, voted.size()));

		tap(feed(back), "Friday lunch?");
		SinglePollFeedActivity poll = next(SinglePollFeedActivity.class);
		click(poll.getWindow().getDecorView(), "Sushi");
		click(poll.getWindow().getDecorView(), "Submit");
		// This poll shows its results.
		waitFor(() -> texts(poll).containsAll(Arrays.asList("Pizza", "(50%)", "Sushi")));
	}

	@Test
	public void awardGoesToPickedColleaguesWithABadgeWhoAreListedFromTheCard() {
		MainActivity main = feedOf("anna@company.test", "secret1");
		main.findViewById(R.id.fab4).performClick();
		SelectTeamMembersActivity2 members = next(SelectTeamMembersActivity2.class);
		ListView people = (ListView) members.findViewById(R.id.select_team_members_listview);
		// The members list fills asynchronously, so the test waits for the last name before it
		// picks anyone.
		waitFor(() -> find(people, "David Evans") != null);
		for (String name : new String[] { "Ben Carter", "Clara Diaz", "David Evans" })
			pick(people, name);
		members.findViewById(R.id.select_team_members_post).performClick();
		SelectAwardActivity badges = next(SelectAwardActivity.class);
		waitFor(() -> find(badges.getWindow().getDecorView(), "Innovator") != null);
		click(badges.getWindow().getDecorView(), "Innovator");
		PostAwardActivity award = next(PostAwardActivity.class);
		type(award, R.id.post_award_say_something, "For the new ordering tool.");
		award.findViewById(R.id.post_award_post).performClick();
		waitFor(() -> started() != null);
		MainActivity back = next(MainActivity.class);
		waitFor(() -> feed(back).getAdapter() != null);
		// Three recipients are shown as the first name plus a count: "Ben Carter and 2 others".
		TextView title = (TextView) find(feed(back), "Ben Carter and 2 others received the \"Innovator\"");
		((Spanned) title.getText()).getSpans(0, title.length(), ClickableSpan.class)[0].onClick(title);
		assertEquals(Arrays.asList("Ben Carter", "Software Engineer", "Clara Diaz", "IT Support Lead", "David Evans", "Sales Executive"),
				texts(next(DiscussionsMembersActivity.class)).subList(0, 6));
	}

	@Test
	public void eventIsCreatedThroughItsThreeScreensAndAttended() throws Exception {
		MainActivity main = feedOf("anna@company.test", "secret1");
		main.findViewById(R.id.fab3).performClick();
		PostEventActivity what = next(PostEventActivity.class);
		type(what, R.id.post_announcement_title, "Quiz night");
		type(what, R.id.post_announcement_say_something, "Teams of four.");
		what.findViewById(R.id.post_announcement_post).performClick();
		PostEventAddressActivity where = next(PostEventAddressActivity.class);
		// The looper runs first so that the autocomplete fragment is attached before it is looked
		// up.
		idle();
		((SupportPlaceAutocompleteFragment) where.getSupportFragmentManager().findFragmentById(R.id.place_autocomplete_fragment))
				.selectPlace(new Place() {
					public LatLng getLatLng() {
						return new LatLng(51.5, -0.12);
					}

					public CharSequence getAddress() {
						return "2 Strand, London";
					}

					public CharSequence getName() {
						return "The Lamb";
					}
				});
		where.findViewById(R.id.post_announcement_post).performClick();
		PostEventDateActivity when = next(PostEventDateActivity.class);
		// Tapping the date field opens a DatePickerDialog. Once its date is confirmed, a
		// TimePickerDialog follows, and each is fetched as the latest dialog after idling.
		when.findViewById(R.id.post_announcement_title).performClick();
		idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from zero, so this is 14 March 2031, a Friday. The event later shows it as
		// "Fri 14, 2031", and 19:30 shows as "07:30 PM".
		date.updateDate(2031, 2, 14);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(19, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// On the date screen this field takes the phone number, which the event screen shows.
		type(when, R.id.post_announcement_say_something, "+44 20 7946 0111");
		when.findViewById(R.id.post_announcement_images_ll).performClick();
		takePhoto(when);
		waitFor(() -> texts(when).contains("Change event image"));
		// A second tap before the first post returns creates no second event.
		when.findViewById(R.id.post_announcement_post).performClick();
		when.findViewById(R.id.post_announcement_post).performClick();
		waitFor(() -> started() != null);
		MainActivity back = next(MainActivity.class);
		waitFor(() -> feed(back).getAdapter() != null);
		MainScreenTest.settle();
		// The posts table is counted for its title. split with limit -1 keeps trailing empty
		// pieces, so the pieces minus one equal the matches: one match gives 2 pieces, which gives
		// 1.
		assertEquals(1, MainScreenTest.table("posts").split("\"title\":\"Quiz night\"", -1).length - 1);
		tap(feed(back), "Quiz night");
		EventActivity event = next(EventActivity.class);
		assertTrue(texts(event).containsAll(Arrays.asList("Teams of four.", "Fri 14, 2031 - 07:30 PM", "2 Strand, London", "+44 20 7946 0111")));
		// Each answer is sent, shown, and the event read again from the server.
		Post before = FrontEngine.getInstance().getFeed();
		event.findViewById(R.id.event_header_going_btn).performClick();
		waitFor(() -> texts(event).contains("1 person is going and 0 others are interested") && FrontEngine.getInstance().getFeed() != before);
		Post going = FrontEngine.getInstance().getFeed();
		event.findViewById(R.id.event_header_interested_btn).performClick();
		waitFor(() -> texts(event).contains("0 people are going and 1 person is interested") && FrontEngine.getInstance().getFeed() != going);
		// Anna's last answer was "interested", so the member list opens under that heading with
		// her name.
		event.findViewById(R.id.event_header_going_interested_ll).performClick();
		assertEquals(Arrays.asList("INTERESTED", "Anna Berg"), texts(next(EventMemberListActivity.class)).subList(0, 2));
	}

	@Test
	public void photosTakenOrPickedAreUploadedAndPostedOnTheFeedAndAnEventWall() throws Exception {
		MainActivity main = feedOf("anna@company.test", "secret1");
		main.findViewById(R.id.fab2).performClick();
		// fab2 opens the upload dialog that takePhoto answers. When the camera result comes back,
		// PostPhotoActivity is started.
		takePhoto(main);
		waitFor(() -> started() != null);
		PostPhotoActivity first = next(PostPhotoActivity.class);
		first.findViewById(R.id.post_photo_addbutton).performClick();
		takePhoto(first);
		waitFor(() -> started() != null);
		// Adding a second photo starts PostPhotoActivity again, now with both images.
		PostPhotoActivity two = next(PostPhotoActivity.class);
		assertEquals(2, ((ViewGroup) two.findViewById(R.id.post_photos_images_ll)).getChildCount());
		type(two, R.id.post_photo_say_something, "Our stand at the trade fair.");
		two.findViewById(R.id.post_photos_post).performClick();
		waitFor(() -> started() != null);
		MainActivity back = next(MainActivity.class);
		waitFor(() -> rows(feed(back)).contains("Our stand at the trade fair."));
		tap(feed(back), "Our stand at the trade fair.");
		next(SinglePhotoFeedActivity.class);
		assertEquals(2, FrontEngine.getInstance().getFeed().getPhotoUrls().size());

		String dcim = Environment.getExternalStorageDirectory() + "/DCIM/";
		// pictures is static and survives between tests, so it is cleared before six JPEGs are
		// written to DCIM and listed. The provider is built for the "media" authority only after
		// the list is filled.
		Gallery.pictures.clear();
		for (String name : new String[] { "roof.jpg", "stage.jpg", "crowd.jpg", "band.jpg", "bar.jpg", "sunset.jpg" }) {
			jpeg(new File(dcim + name));
			Gallery.pictures.add(dcim + name);
		}
		Robolectric.buildContentProvider(Gallery.class).create("media");
		tap(feed(back), "Summer party");
		next(EventActivity.class).findViewById(R.id.fab2).performClick();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Select Photo");
		SelectPhotoActivity gallery = next(SelectPhotoActivity.class);
		GridView grid = (GridView) gallery.findViewById(R.id.select_photo_gridview);
		waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
		for (int i = 0; i < 6; i++) {
			// A GridView holds views only for visible cells. Each item is scrolled into view, and
			// its child index is its position minus the first visible position.
			grid.setSelection(i);
			idle();
			grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, i);
		}
		// The sixth tap is refused with an alert, and the count stays at five.
		assertEquals("You can select at most five images.", alert());
		assertTrue(texts(gallery).contains("5 photos selected"));
		gallery.findViewById(R.id.select_photo_post).performClick();
		waitFor(() -> started() != null);
		PostPhotoActivity picked = next(PostPhotoActivity.class);
		assertEquals(5, ((ViewGroup) picked.findViewById(R.id.post_photos_images_ll)).getChildCount());
		type(picked, R.id.post_photo_say_something, "Setting up the stage.");
		picked.findViewById(R.id.post_photos_post).performClick();
		waitFor(() -> started() != null);
		EventActivity wall = next(EventActivity.class);
		waitFor(() -> rows(feed(wall)).contains("Setting up the stage."));
	}

	@Test
	public void birthdaysShowOnTheFeedListAllOpenTheirDiscussionAndHide() {
		MainActivity main = feedOf("ben@company.test", "secret2");
		// Ben may post announcements, photos and events only.
		List<Boolean> offered = new ArrayList<Boolean>();
		for (int fab : new int[] { R.id.fab1, R.id.fab2, R.id.fab3, R.id.fab4, R.id.fab5 })
			offered.add(main.findViewById(fab).getVisibility() != View.GONE);
		assertEquals(Arrays.asList(true, true, true, false, false), offered);

		waitFor(() -> {
			// The list is scrolled back to the top on every try so that row 0, where the birthday
			// card sits, stays laid out.
			feed(main).setSelection(0);
			return texts(feed(main).getChildAt(0)).contains("Birthdays");
		});
		View card = feed(main).getChildAt(0);
		// The card shows two people, each with a job title, and "View 1 more" for the third
		// birthday.
		assertEquals(Arrays.asList("Birthdays", "Farah Ghani", "Sales Assistant", "George Hall", "QA Engineer", "View 1 more"), texts(card));
		click(card, "View 1 more");
		BirthdayListActivity all = next(BirthdayListActivity.class);
		assertTrue(texts(all).containsAll(Arrays.asList("Farah Ghani", "George Hall", "Hana Ito")));
		pick((ListView) all.findViewById(R.id.birthday_listview), "Hana Ito");
		waitFor(() -> started() != null);
		assertTrue(texts(next(DiscussionDetailActivity.class)).contains("Happy birthday, Hana!"));

		// The card takes a row of its own: every post of the page keeps its row below it.
		assertEquals(FrontEngine.getInstance().getFeedList().getItems().size() + 1, feed(main).getAdapter().getCount());
		feed(main).getChildAt(0).findViewById(R.id.feed_card_birthday_cross).performClick();
		idle();
		assertFalse(rows(feed(main)).contains("Farah Ghani"));
		// The flag defaults to true when unset, so false here means the cross wrote it.
		assertFalse(main.getSharedPreferences("OAUTH_PREF", 0).getBoolean("SHOW_BIRTHDAY", true));
	}

	/** A post whose text ends with a link in brackets shows on the feed. */
	@Test
	public void aPostEndingInABracketedLinkShowsOnTheFeed() throws Exception {
		// Ben posts through the server before Anna logs in, so her first feed load includes the
		// post.
		call("post/create", "{\"post_type_id\":1,\"post_parent_id\":0,\"title\":\"Canteen\",\"description\":\"Menu at (https://intranet.example/menu)\"}",
				logInAs("ben@company.test", "secret2"));
		MainActivity main = feedOf("anna@company.test", "secret1");
		assertTrue(rows(feed(main)).contains("Menu at (https://intranet.example/menu)"));
	}

	@Test
	public void feedKeepsItsCacheForFifteenMinutesAndPagesToTheLastPage() throws Exception {
		MainActivity main = feedOf("anna@company.test", "secret1");
		String ben = logInAs("ben@company.test", "secret2");
		for (int i = 1; i <= 6; i++)
			call("post/create", "{\"post_type_id\":1,\"post_parent_id\":0,\"title\":\"Ben's note " + i + "\",\"description\":\"-\"}", ben);
		SharedPreferences prefs = main.getSharedPreferences("OAUTH_PREF", 0);
		// A load time 14 minutes old is still fresh, so the reopened feed comes from the cache and
		// lacks the notes Ben has just posted. At 16 minutes the feed is read from the server
		// again.
		prefs.edit().putLong(AppConstants.DATE_LOAD_ACTIVITY_FEED, System.currentTimeMillis() - 14 * 60000).commit();
		assertFalse(rows(feed(reopen())).contains("Ben's note 6"));
		prefs.edit().putLong(AppConstants.DATE_LOAD_ACTIVITY_FEED, System.currentTimeMillis() - 16 * 60000).commit();
		ListView list = feed(reopen());
		assertTrue(rows(list).contains("Ben's note 6"));
		// After the reload the app holds 10 posts.
		assertEquals(10, FrontEngine.getInstance().getFeedList().getItems().size());
		// Scrolling to the last row again and again loads further pages until the oldest post, the
		// welcome memo, arrives.
		waitFor(() -> {
			list.setSelection(list.getAdapter().getCount() - 1);
			return rows(list).contains("Welcome to the new HR app");
		});
		// This is the number of posts the server lists for pagination=0. The test expects the
		// app's list to match it.
		int posts = new JSONObject(call("post/list?pagination=0", null, ben)).getJSONArray("data").length();
		// A further scroll past the end, with time for any request to finish, must leave the count
		// unchanged.
		list.setSelection(list.getAdapter().getCount() - 1);
		Thread.sleep(200);
		idle();
		assertEquals(posts, FrontEngine.getInstance().getFeedList().getItems().size());
	}

	// ---- a user's hands on the screens ----

	static MainActivity feedOf(String email, String password) {
		MainActivity main = logInToMain(email, password);
		waitFor(() -> feed(main).getAdapter() != null);
		return main;
	}

	/** The newsfeed comes up again in a new main screen. */
	static MainActivity reopen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> feed(main).getAdapter() != null);
		return main;
	}

	static ListView feed(Activity screen) {
		return (ListView) screen.findViewById(R.id.activityfeeds_listview);
	}

	static void idle() {
		// Runs every task queued on the main looper, including work posted by clicks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The looper is idled first so that a click's posted work can start its activity. A peek does
	 * not consume the intent, so next can still take it.
	 */
	static Intent started() {
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Scrolls the feed down until the post with this title or text has come, and taps its row (a shown birthday card is row 0). */
	static void tap(ListView list, String title) {
		waitFor(() -> {
			// The list shows the posts the app holds (not a page still being read), else wait.
			boolean shown = list.getAdapter().getItem(0) == FrontEngine.getInstance().getFeedList().getItems().get(0);
			if (shown && indexOf(title) < 0)
				list.setSelection(list.getAdapter().getCount() - 1);
			return shown && indexOf(title) >= 0;
		});
		// The rows ahead of the posts are the adapter count minus footers minus posts. With 12
		// rows, 1 footer and 10 posts there is 1 such row, so post index 3 is at row 4.
		int row = indexOf(title) + list.getAdapter().getCount() - list.getFooterViewsCount() - FrontEngine.getInstance().getFeedList().getItems().size();
		int id = FrontEngine.getInstance().getFeedList().getItems().get(indexOf(title)).getId();
		// The row's position and the list's sizes go into the failure message.
		String state = row + " of " + list.getAdapter().getCount() + " (" + list.getFooterViewsCount() + " footers), "
				+ FrontEngine.getInstance().getFeedList().getItems().size() + " posts";
		list.performItemClick(null, row, row);
		// The started intent must carry this post's id as post_parent_id. A missing extra reads as
		// -1.
		assertEquals(title + " at row " + state, id, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getIntExtra("post_parent_id", -1));
	}

	static int indexOf(String title) {
		// A post matches when its title or its description equals the text exactly. The first
		// match wins, and -1 means none.
		List<Post> posts = FrontEngine.getInstance().getFeedList().getItems();
		for (int i = 0; i < posts.size(); i++)
			if (posts.get(i).getTitle().equals(title) || posts.get(i).getDescription().equals(title))
				return i;
		return -1;
	}

	/** Taps the list row that shows this text. */
	static void pick(ListView list, String text) {
		View row = find(list, text);
		// The search climbs from the matching text view up to the row that is the list's direct
		// child, then taps that row at its position.
		while (row.getParent() != list)
			row = (View) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Clicks the shown text, or the nearest view around it that takes clicks. */
	static void click(View root, String text) {
		View view = find(root, text);
		// If the text is missing, the error lists every text the root shows.
		if (view == null)
			throw new AssertionError("no " + text + " in " + texts(root));
		// The click goes to the nearest view, the text view itself or an ancestor, that has click
		// listeners.
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
	}




	/** Pulls the list down: the refresh layout calls its listener, as it does at the end of the gesture. */
	static void pull(Activity screen) {
		try {
			// The private mListener field of the support SwipeRefreshLayout is read by reflection.
			// If the field is absent, the test fails with an AssertionError.
			java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
			listener.setAccessible(true);
			((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.swipeContainer))).onRefresh();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// ---- the host and other people ----

	/** The upload dialog's "Take Photo", then the host's camera: the photo goes where the app asked, and the result comes back. */
	static void takePhoto(Activity screen) throws Exception {
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Take Photo");
		// get, unlike peek, takes the camera intent off the queue, so started then sees what the
		// app starts next.
		Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The photo is written where EXTRA_OUTPUT points, and the result carries no data. The app
		// must therefore read the file at the URI it handed out.
		jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
	}

	static void jpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		// Writes a 40 by 30 RGB image, all black, as a JPEG. Missing parent folders are created
		// first.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}

	/** The device's media store: a thumbnail row and an image row for each picture (the thumbnail is the picture). */
	public static class Gallery extends android.content.ContentProvider {
		/**
		 * Each picture's row gets index plus one as both its image_id and its _id.
		 */
		static List<String> pictures = new ArrayList<String>();

		@Override
		public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
			MatrixCursor rows = new MatrixCursor(new String[] { "_data", "image_id", "_id" });
			for (int i = 0; i < pictures.size(); i++) {
				Object[] row = { pictures.get(i), i + 1, i + 1 };
				// The app asks "<column> = ?" with the whole value, or "<column> LIKE ?" with "%<end of the value>".
				String value = String.valueOf(row[where == null || where.startsWith("_data") ? 0 : 2]);
				// For "_id = ?" with "3", only the third picture matches. For a LIKE with
				// "%band.jpg", the leading % is dropped and paths ending in band.jpg match. A null
				// selection returns every row.
				if (where == null || (where.endsWith(" = ?") ? value.equals(args[0]) : value.endsWith(args[0].substring(1))))
					rows.addRow(row);
			}
			return rows;
		}

		public boolean onCreate() {
			// Returning true marks the provider as loaded and ready for queries.
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public int update(Uri uri, android.content.ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	/** Someone else, on another device: a plain client of the server. Returns the token. */
	static String logInAs(String email, String password) throws Exception {
		// The credentials are joined into the JSON by hand, and the access_token of the reply is
		// returned.
		return new JSONObject(call("user/login", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}", null)).getString("access_token");
	}

	static String call(String path, String body, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		c.setRequestProperty("Content-Type", "application/json");
		if (token != null)
			c.setRequestProperty("Authorization", "Bearer: " + token);
		// setDoOutput makes HttpURLConnection send a POST when there is a body. Without one, the
		// request is a GET.
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// The \A delimiter makes Scanner read the whole reply as one token. HttpURLConnection
		// throws an IOException from getInputStream on an error status.
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}
}
