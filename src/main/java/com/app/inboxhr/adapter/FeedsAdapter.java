/*
 * Turns a list of feed posts into card rows, with an optional birthday card that the user can
 * dismiss shown in the first row. getView picks a layout for each post type through
 * getItemViewType, fills the widgets for that type, then styles the shared header and calls
 * bindHeader. Widget references live in adapter fields that each bind overwrites. A poll choice is
 * kept in adapter fields until submit. PollSubmitTask then posts the vote, and on success
 * FeedRefreshTask fetches the post, patches the cached feed file and swaps in the refreshed list.
 * Tapping a listed birthday runs BirthdayDiscussionTask, which caches the fetched discussion and
 * opens it.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.BirthdayListActivity;
import com.app.inboxhr.DiscussionDetailActivity;
import com.app.inboxhr.DiscussionsMembersActivity;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.HtmlTextView;
import com.app.inboxhr.R;
import com.google.gson.Gson;
import com.app.inboxhr.model.ChatRoom;
import com.app.inboxhr.model.Employee;
import com.app.inboxhr.model.PagedAttendanceList;
import com.app.inboxhr.model.PagedOvertimeList;
import com.app.inboxhr.model.Post;
import com.app.inboxhr.model.Profile;
import com.app.inboxhr.model.RatingOption;
import app.serial.ObjectFiles;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * There are no per-row holders here. Every getView call inflates a fresh layout and rebinds the
 * shared widget fields, so convertView is never reused.
 */
public class FeedsAdapter extends BaseAdapter {

    Activity activity;
    /**
     * These point at the widgets of the row bound most recently. Listeners attached in getView
     * find their post through a view id or tag instead of these fields. The one exception is the
     * poll option listener, which reads currentView when it is clicked.
     */
    private TextView nameView, designationView, timeView, titleView, descView, dateView, mapView, phoneView;
    private ImageView circleView, phoneIcon, dateIcon, mapIcon, avatarView, awardView;
    private View sidebar, footerBar;
    /**
     * -1 means none. selectedPollPosition is the index in items of the poll whose option was
     * tapped last, and selectedOptionId is that option's id. Together they decide which poll shows
     * its submit button and tinted radio. selectedPostId is filled from the clicked row's tag.
     * lastViewType records the type chosen on the last post bind.
     */
    int lastViewType = -1, selectedOptionId = -1, selectedPollPosition = -1, selectedPostId = -1;
    ArrayList<Profile> birthdays;
    /**
     * hasBirthdays starts true when the list given to the constructor is non-empty and becomes
     * false when the card is dismissed. showBirthday mirrors the "SHOW_BIRTHDAY" preference and is
     * read again on each getView.
     */
    boolean hasBirthdays = false, showBirthday;
    ArrayList<Post> items;
    Post currentItem;
    View currentView, pollOptionView = null, birthdayBar;
    TextView pollOptionTitle, pollOptionPercent;
    ImageView pollTick, pollRadio, chatIcon, birthdayImage, birthdayCross;
    View pollBackground;
    RelativeLayout pollRow;
    GradientDrawable pollShape;
    LinearLayout pollOptions, birthdayList, phoneLayout, dateLayout, mapLayout;
    Button submitButton;
    OnCardClickListener itemClickListener;
    AppUtils utils;
    Typeface boldFont, lightFont;
    ViewPager photoPager;
    SharedPreferences prefs;
    Date today;
    /**
     * Holds the date stored by the previous run. It is read from prefs with today's values as
     * defaults, so a first run sees no date change.
     */
    int savedDay, savedMonth, savedYear;
    TextView birthdayTitle, viewAllText;
    FragmentManager fragmentManager;
    /**
     * Relative time text of the header bound last.
     */
    String postedTime = "";
    /**
     * Shared by all poll cards and recomputed at the start of each poll bind, before that card's
     * options are drawn.
     */
    boolean pollAnswered = false;

    /**
     * Receives the view id of a clicked photo card, which getView sets to the post's index in
     * items.
     */
    public interface OnCardClickListener {
        void onCardClick(int position);
    }

    /**
     * birthdays must not be null. The list is kept by reference, so dismissing the birthday card
     * clears the caller's list as well. Today's date is written to prefs so a "SHOW_BIRTHDAY"
     * dismissal lasts only until the date changes.
     */
    public FeedsAdapter(Activity activity, ArrayList<Post> items, ArrayList<Profile> birthdays, FragmentManager fragmentManager) {
        this.activity = activity;
        this.items = items;
        utils = new AppUtils();
        this.fragmentManager = fragmentManager;
        this.birthdays = birthdays;
        if(this.birthdays.size() > 0) {
            hasBirthdays = true;
        }
        else {
            hasBirthdays = false;
        }
        // The "OAUTH_PREF" file holds this adapter's state. DAY, MONTH and YEAR hold the last date
        // seen, and SHOW_BIRTHDAY holds the dismissal flag.
        prefs = this.activity.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
        today = utils.getCurrentDateTime();
        // Date.getMonth is zero-based and getYear counts from 1900. The stored and current values
        // come from the same getters, so the comparison below is consistent.
        savedDay = prefs.getInt("DAY", today.getDate());
        savedMonth = prefs.getInt("MONTH", today.getMonth());
        savedYear = prefs.getInt("YEAR", today.getYear());
        showBirthday = prefs.getBoolean("SHOW_BIRTHDAY", true);
        // Today's date is stored before the comparison. The comparison uses the saved copies read
        // above, so writing first does not hide a date change. Each put is committed on its own.
        prefs.edit().putInt("DAY", today.getDate()).commit();
        prefs.edit().putInt("MONTH", today.getMonth()).commit();
        prefs.edit().putInt("YEAR", today.getYear()).commit();
        // A change of day, month or year decides the reset. A stored day of 5 against today's 6
        // turns the birthday card back on.
        if(savedDay != today.getDate() || savedMonth != today.getMonth() || savedYear != today.getYear()) {
            // Also written to prefs because getView reads the flag back from prefs rather than
            // from this field.
            showBirthday = true;
            prefs.edit().putBoolean("SHOW_BIRTHDAY", true).commit();
        }
    }

    /**
     * Indexes items directly, with no birthday-row offset. Callers pass a post index, as getView
     * does after shifting the row position.
     */
    public Post getItemAt(int position) {
        return items.get(position);
    }

    /**
     * Only photo cards report clicks through this listener. With a null listener those clicks do
     * nothing.
     */
    public void setItemClickListener(OnCardClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getCount() {
        // A shown birthday card takes a row before the posts. When the card is shown but there are
        // no posts, one row is reported so the birthday card can still show on its own.
        int count = 0;
        if(hasBirthdays) {
            // Example: with birthdays present and 3 posts there are 4 rows while the card shows,
            // and 3 once it is dismissed.
            count = showBirthday ? items.size() + 1 : items.size();
            if(items.size() == 0 && showBirthday) {
                count = 1;
            }
        }
        else {
            count = items.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Passes the list position straight through, so it returns items.get(position) without
        // subtracting the birthday row.
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Maps the post type to a card layout: Memo 0, Award 1, Photo 2, Event 3, Poll 4. Any
        // other type gets 5 when birthdays exist and the memo layout otherwise. A position past the
        // posts (the last row under a birthday card) gives 0 without touching items.
        // getPostType() must not be null.
        int type;
        // getView calls this with the post index it got after the birthday shift.
        if(items.size() > position) {
            Post item = getItemAt(position);
            if (item.getPostType().equals("Memo")) {
                type = 0;
            } else if (item.getPostType().equals("Award")) {
                type = 1;
            } else if (item.getPostType().equals("Photo")) {
                type = 2;
            } else if (item.getPostType().equals("Event")) {
                type = 3;
            } else if (item.getPostType().equals("Poll")) {
                type = 4;
            } else {
                if (hasBirthdays) {
                    // Type 5 matches getViewTypeCount, which reports 6 types only while birthdays
                    // exist and posts are present.
                    type  = 5;
                } else {
                    type = 0;
                }
            }
        }
        else {
            type = 0;
        }

        return type;
    }

    /**
     * Builds the card for post types that have no layout of their own. It inflates feeds_card_2
     * into currentView and fills the header widget fields that getView styles afterwards. The
     * rowView argument is reassigned by the new inflation, so only currentView carries the result.
     * boldFont must already be loaded, which getView does first.
     */
    private void inflateDefaultCard(View rowView, LayoutInflater inflater, ViewGroup parent) {
        currentView = rowView = inflater.inflate(R.layout.feeds_card_2, null);
        nameView = (TextView) rowView.findViewById(R.id.feeds_card_2_name);
        designationView = (TextView) rowView.findViewById(R.id.feeds_card_2_designation);
        timeView = (TextView) rowView.findViewById(R.id.feeds_card_2_time);
        titleView = (TextView) rowView.findViewById(R.id.feeds_card_2_title);
        descView = (TextView) rowView.findViewById(R.id.feeds_card_2_desc);
        avatarView = (ImageView) rowView.findViewById(R.id.feeds_card_2_dp);
        awardView = (ImageView) rowView.findViewById(R.id.feeds_card_2_awward);
        sidebar = rowView.findViewById(R.id.feeds_card_2_sidebar);
        footerBar = rowView.findViewById(R.id.feeds_card_2_footer_bar);
        circleView = (ImageView) rowView.findViewById(R.id.feeds_card_2_circle);
        titleView.setTypeface(boldFont);
        // Only the title is styled here; its text and the description stay as they are in the
        // layout.
        titleView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
    }

    /**
     * Fills the author header of currentItem into nameView, designationView, timeView and
     * avatarView. It must run after a case in getView has pointed those fields at the current row.
     * The poster's name, designation and picture URL must be non-null.
     */
    public void bindHeader() {
        nameView.setText(currentItem.getBy().getFirstName() + " " + currentItem.getBy().getLastName());
        designationView.setText(currentItem.getBy().getDesignation());
        // The creation time is parsed with the pattern "yyyy-MM-dd HH:mm:ss" and turned into
        // relative text shown after "Posted ".
        postedTime = utils.getTimeAgo(currentItem.getCreatedAt(), "yyyy-MM-dd HH:mm:ss");
        timeView.setText("Posted " + postedTime);
        if(!currentItem.getBy().getPictureUrl().equals("")) {
            if(!currentItem.getBy().getPictureUrl().equals("")) {
                // The avatar is looked up by the file name that utils.getLastSplitPart takes from
                // the URL with "/". It checks FrontEngine.mediaDirectory first, then the app's
                // files directory. A URL ending in "/img/a7.png" is looked for as "a7.png". No
                // network load happens here.
                String imageSource = utils.getLastSplitPart(currentItem.getBy().getPictureUrl(), "/");
                File fileCheck = new File(FrontEngine.mediaDirectory, imageSource);
                File fileCheck2 = new File(activity.getFilesDir(), imageSource);
                if (fileCheck.exists()) {
                    Picasso.with(activity)
                            .load(fileCheck)
                            .placeholder(R.mipmap.userplaceholder_transparent)
                            .error(R.mipmap.userplaceholder_transparent)
                            .into(avatarView);
                } else {
                    if (fileCheck2.exists()) {
                        Picasso.with(activity)
                                .load(fileCheck2)
                                .placeholder(R.mipmap.userplaceholder_transparent)
                                .error(R.mipmap.userplaceholder_transparent)
                                .into(avatarView);
                    } else {
                        // With no local copy, the placeholder is shown over the separator color.
                        avatarView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                        avatarView.setImageResource(R.mipmap.userplaceholder_transparent);
                    }
                }
            }
            else {
                avatarView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                avatarView.setImageResource(R.mipmap.userplaceholder_transparent);
            }
        }
        else {
            // An empty picture URL gets the same placeholder as a missing file.
            avatarView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            avatarView.setImageResource(R.mipmap.userplaceholder_transparent);
        }
    }

    /**
     * Builds one row. Row 0 becomes the birthday card while it is shown. Every other row is
     * shifted to a post index, inflated by post type, then finished with shared header styling and
     * bindHeader. The returned view carries the post index as its id and the bound post as its
     * tag; click handlers read these back.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        currentView = convertView;
        // Both typefaces are created from assets on every call, before any branch uses them.
        boldFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
        lightFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");
        int grayColor = activity.getResources().getColor(R.color.color_green_splash);
        final int orangeColor = FrontEngine.getInstance().getSession().getPrimaryColor();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Read from prefs on each bind, so the stored flag, not an older field value, decides
        // whether row 0 is the birthday card.
        showBirthday = prefs.getBoolean("SHOW_BIRTHDAY", true);
        if(showBirthday && hasBirthdays && position == 0) {
            currentView = inflater.inflate(R.layout.feed_card_birthday, null);
            birthdayList = (LinearLayout) currentView.findViewById(R.id.feed_card_birthday_ll);
            sidebar = currentView.findViewById(R.id.feeds_card_1_sidebar);
            footerBar = currentView.findViewById(R.id.feeds_card_1_footer_bar);
            circleView = (ImageView) currentView.findViewById(R.id.feeds_card_1_circle);
            birthdayCross = (ImageView) currentView.findViewById(R.id.feed_card_birthday_cross);
            birthdayTitle = (TextView) currentView.findViewById(R.id.feed_card_birthday_title);
            descView = (TextView) currentView.findViewById(R.id.feed_card_birthday_desc);
            viewAllText = (TextView) currentView.findViewById(R.id.feed_card_birthday_all);

            birthdayTitle.setTypeface(boldFont);
            descView.setTypeface(lightFont);
            viewAllText.setTypeface(lightFont);
            circleView.setColorFilter(grayColor, PorterDuff.Mode.SRC_ATOP);
            birthdayCross.setColorFilter(FrontEngine.getInstance().getSession().getMainTextColor(), PorterDuff.Mode.SRC_ATOP);
            footerBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            sidebar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            viewAllText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());

            // At most two birthdays are listed inline and the rest are counted in the link text.
            // With 5 birthdays, 2 are listed and the link reads "View 3 more".
            if(birthdays.size() > 2) {
                viewAllText.setVisibility(View.VISIBLE);
                int countBirthdays = birthdays.size() - 2;
                viewAllText.setText("View " + countBirthdays + " more");
            }
            else {
                viewAllText.setVisibility(View.GONE);
            }

            // Dismissal persists the flag, empties the birthday list shared with the caller and
            // clears hasBirthdays. getCount then drops the card row on the refresh that
            // notifyDataSetChanged starts.
            birthdayCross.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.edit().putBoolean("SHOW_BIRTHDAY", false).commit();
                    showBirthday = false;
                    birthdays.clear();
                    hasBirthdays = false;
                    notifyDataSetChanged();
                }
            });

            // Hands the whole birthday list to the next screen through FrontEngine.setUserList,
            // not through the intent.
            viewAllText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FrontEngine.getInstance().setUserList(birthdays);
                    Intent intent = new Intent(activity, BirthdayListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                }
            });

            // Repeats the two-entry cap above: countBirthdays is the smaller of the list size and
            // 2.
            int countBirthdays;
            if(birthdays.size() > 2) {
                countBirthdays = 2;
            }
            else {
                countBirthdays = birthdays.size();
            }
            for(int i = 0; i < countBirthdays; i++) {
                Profile item = birthdays.get(i);
                View birthdayView = inflater.inflate(R.layout.birthday_list_item, null);
                birthdayView.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());

                chatIcon = (ImageView) birthdayView.findViewById(R.id.birthday_item_chat_icon);
                birthdayImage = (ImageView) birthdayView.findViewById(R.id.birthday_item_image);
                birthdayTitle = (TextView) birthdayView.findViewById(R.id.birthday_item_title);
                descView = (TextView) birthdayView.findViewById(R.id.birthday_item_desc);
                birthdayBar = birthdayView.findViewById(R.id.birthday_item_bar);

                birthdayTitle.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
                descView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
                chatIcon.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor());
                birthdayBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

                // The separator under the last listed entry is hidden so the card does not end on
                // a divider.
                if(i == (countBirthdays - 1)) {
                    birthdayBar.setVisibility(View.INVISIBLE);
                }

                birthdayTitle.setTypeface(boldFont);
                descView.setTypeface(lightFont);
                birthdayTitle.setText(item.getFirstName() + " " + item.getLastName());
                descView.setText(item.getDesignation());

                // Uses the same two-place local lookup as the avatar in bindHeader, with the
                // larger user placeholder as fallback. An empty file name goes straight to the
                // placeholder.
                String imageWebPath = utils.getLastSplitPart(item.getPictureUrl(), "/");
                if (!imageWebPath.equals("")) {
                    File fileCheck = new File(FrontEngine.mediaDirectory, imageWebPath);
                    File fileCheck2 = new File(activity.getFilesDir(), imageWebPath);
                    if (fileCheck.exists()) {
                        Picasso.with(activity)
                                .load(fileCheck)
                                .placeholder(R.mipmap.user_image_placeholder)
                                .error(R.mipmap.user_image_placeholder)
                                .into(birthdayImage);
                    }
                    else {
                        if (fileCheck2.exists()) {
                            Picasso.with(activity)
                                    .load(fileCheck2)
                                    .placeholder(R.mipmap.user_image_placeholder)
                                    .error(R.mipmap.user_image_placeholder)
                                    .into(birthdayImage);
                        }
                        else {
                            birthdayImage.setImageResource(R.mipmap.user_image_placeholder);
                        }
                    }
                }
                else {
                    birthdayImage.setImageResource(R.mipmap.user_image_placeholder);
                }

                // The listener reads the entry's tag, set just below to its index i. That index
                // picks the Profile from birthdays, so each entry opens the discussion for its own
                // person.
                birthdayView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = (int) view.getTag();
                        Profile birthday = birthdays.get(position);
                        // The request names both the current user and the birthday person, each by
                        // user id and employee id, as query parameters.
                        String urlString = FrontEngine.apiBaseUrl + "discussion/birthday-view?user_id=" + FrontEngine.getInstance().getProfile().getUserId() + "&employee_id=" + FrontEngine.getInstance().getProfile().getEmployeeId() + "&birthday_user_id=" +  birthday.getUserId() + "&birthday_employee_id=" + birthday.getEmployeeId();
                        // Runs on the thread-pool executor, so it can overlap other tasks started
                        // from this adapter.
                        new BirthdayDiscussionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{urlString});
                    }
                });
                birthdayView.setTag(i);
                birthdayList.addView(birthdayView);
            }
        }
        else {
            // The birthday card takes the first row, so posts start one row later
            if(showBirthday && hasBirthdays) {
                position--;
            }
            // Example: with the card shown, row 3 becomes post index 2. Every id and tag set below
            // uses that shifted index.
            currentItem = getItemAt(position);
            int viewType = getItemViewType(position);
            lastViewType = viewType;
            switch (viewType) {
                case 0:
                    currentView = inflater.inflate(R.layout.feeds_card_1, null);
                    nameView = (TextView) currentView.findViewById(R.id.feeds_card_1_name);
                    designationView = (TextView) currentView.findViewById(R.id.feeds_card_1_designation);
                    timeView = (TextView) currentView.findViewById(R.id.feeds_card_1_time);
                    titleView = (TextView) currentView.findViewById(R.id.feeds_card_1_heading);
                    descView = (TextView) currentView.findViewById(R.id.feeds_card_1_desc);
                    avatarView = (ImageView) currentView.findViewById(R.id.feeds_card_1_dp);
                    sidebar = currentView.findViewById(R.id.feeds_card_1_sidebar);
                    footerBar = currentView.findViewById(R.id.feeds_card_1_footer_bar);
                    circleView = (ImageView) currentView.findViewById(R.id.feeds_card_1_circle);

                    titleView.setTypeface(boldFont);
                    titleView.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
                    descView.setTypeface(lightFont);
                    descView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
                    titleView.setText(currentItem.getTitle());
                    descView.setText(currentItem.getDescription());
                    String link = "";
                    int linkLength = 0;

                    String words[] = currentItem.getDescription().split(" ");
                    if(words.length > 0) {
                        for(String word : words) {
                            if(word.contains("Http:") || word.contains("http:") || word.contains("https:") || word.contains("Https:") || word.contains("www.")) {
                                link = word;
                                linkLength = link.length();
                                break;
                            }
                        }
                    }

                    // Built over the full description even when no link was found; in that case it
                    // carries no spans and shows as plain text.
                    SpannableString spannableString = new SpannableString(currentItem.getDescription());
                    final String linkUrl = link;
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            int id = view.getId();
                            Intent browser = new Intent(Intent.ACTION_VIEW);
                            // Because words split on spaces only, a link followed by a blank line
                            // still carries "\n\n", which is removed here before parsing.
                            String trimLink = linkUrl.replace("\n\n", "");
                            browser.setData(Uri.parse(trimLink));
                            activity.startActivity(browser);
                        }
                    };

                    if (linkLength > 0) {
                        int start = 0, end = 0;
                        if (currentItem.getDescription().contains("http:")) {
                            start = currentItem.getDescription().indexOf("http:");
                            end = start + linkLength;
                        }
                        else if (currentItem.getDescription().contains("Http:")) {
                            start = currentItem.getDescription().indexOf("Http:");
                            end = start + linkLength;
                        }
                        else if(currentItem.getDescription().contains("Https:")) {
                            start = currentItem.getDescription().indexOf("Https:");
                            end = start + linkLength;
                        }
                        else if(currentItem.getDescription().contains("https:")) {
                            start = currentItem.getDescription().indexOf("https:");
                            end = start + linkLength;
                        }
                        else if(currentItem.getDescription().contains("www.")) {
                            start = currentItem.getDescription().indexOf("www");
                            end = start + linkLength;
                        }
                        else {
                            end = start + linkLength;
                        }
                        // Clamped so setSpan never gets an end past the text length.
                        if(end > currentItem.getDescription().length()) {
                            end = currentItem.getDescription().length();
                        }
                        spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ForegroundColorSpan orangeColorSpan = new ForegroundColorSpan(FrontEngine.getInstance().getSession().getSecondaryColor());
                        spannableString.setSpan(orangeColorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    descView.setText(spannableString);
                    // This movement method makes the clickable span respond to taps inside the
                    // TextView.
                    descView.setMovementMethod(HtmlTextView.LinkTouchMovementMethod.getInstance());

                    // Copies the full description kept in the view's tag. Returning false leaves
                    // the long press unconsumed.
                    descView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            String tag = (String) view.getTag();
                            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("label", tag);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(activity, "Copied", Toast.LENGTH_LONG).show();
                            return false;
                        }
                    });

                    // The long-press handler reads this tag when it runs, so it copies this row's
                    // own description.
                    descView.setTag(currentItem.getDescription());
                    break;

                case 1:
                    currentView = inflater.inflate(R.layout.feeds_card_2, null);
                    nameView = (TextView) currentView.findViewById(R.id.feeds_card_2_name);
                    designationView = (TextView) currentView.findViewById(R.id.feeds_card_2_designation);
                    timeView = (TextView) currentView.findViewById(R.id.feeds_card_2_time);
                    titleView = (TextView) currentView.findViewById(R.id.feeds_card_2_title);
                    descView = (TextView) currentView.findViewById(R.id.feeds_card_2_desc);
                    avatarView = (ImageView) currentView.findViewById(R.id.feeds_card_2_dp);
                    awardView = (ImageView) currentView.findViewById(R.id.feeds_card_2_awward);
                    sidebar = currentView.findViewById(R.id.feeds_card_2_sidebar);
                    footerBar = currentView.findViewById(R.id.feeds_card_2_footer_bar);
                    circleView = (ImageView) currentView.findViewById(R.id.feeds_card_2_circle);

                    titleView.setTypeface(boldFont);
                    titleView.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
                    descView.setTypeface(lightFont);
                    descView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
                    // The award title depends on how many people are tagged. One: A B received the
                    // "Gold". Two: A B and C D received the "Gold". Four: A B and 3 others
                    // received the "Gold", where "3 others" is a tappable span. With no one tagged
                    // the title is not set. getBadge() must be non-null.
                    String titleText = "";

                    if (currentItem.getTagged().size() > 0) {
                        if (currentItem.getTagged().size() == 1) {
                            titleText = currentItem.getTagged().get(0).getFirstName() + " ";
                            titleText += currentItem.getTagged().get(0).getLastName();
                            titleText += " received the ";
                            titleText += "\"" + currentItem.getBadge().getTitle() + "\"";
                            titleView.setText(titleText);
                        } else if (currentItem.getTagged().size() == 2) {
                            String firstAuthor = currentItem.getTagged().get(0).getFirstName() + " ";
                            firstAuthor += currentItem.getTagged().get(0).getLastName();

                            String secondAuthor = currentItem.getTagged().get(1).getFirstName() + " ";
                            secondAuthor += currentItem.getTagged().get(1).getLastName();

                            titleText = firstAuthor + " and ";
                            titleText += secondAuthor;
                            titleText += " received the ";
                            titleText += "\"" + currentItem.getBadge().getTitle() + "\"";

                            titleView.setText(titleText);
                        } else {
                            String firstAuthor = currentItem.getTagged().get(0).getFirstName() + " ";
                            firstAuthor += currentItem.getTagged().get(0).getLastName();
                            String others = (currentItem.getTagged().size() - 1) + " others";
                            String tag_others = " and ";
                            tag_others += others;
                            titleText = firstAuthor + tag_others;
                            titleText += " received the ";
                            titleText += "\"" + currentItem.getBadge().getTitle() + "\"";

                            SpannableString spanText = new SpannableString(titleText);
                            // The span covers the first occurrence of the "N others" text in the
                            // title.
                            int start = titleText.indexOf(others);
                            int end = start + others.length();

                            // titleView's id is set to the post index below, so view.getId() gives
                            // the post. Its tagged people go through FrontEngine.setAttachmentList
                            // to the members screen, which opens with TYPE "feed".
                            ClickableSpan othersClickSpan = new ClickableSpan() {
                                @Override
                                public void onClick(View view) {
                                    int id = view.getId();
                                    Post item = getItemAt(id);
                                    FrontEngine.getInstance().setAttachmentList(item.getTaggedPeople());

                                    DiscussionsMembersActivity object = new DiscussionsMembersActivity();
                                    Intent intent = new Intent(activity, object.getClass());
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("TYPE", "feed");
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                                }
                            };

                            spanText.setSpan(othersClickSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spanText.setSpan(new ForegroundColorSpan(FrontEngine.getInstance().getSession().getSecondaryColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            titleView.setText(spanText);
                        }
                    }

                    descView.setText(currentItem.getDescription());
                    titleView.setId(position);
                    titleView.setMovementMethod(HtmlTextView.LinkTouchMovementMethod.getInstance());
                    // The badge image uses the same local lookup as avatars. With no file, a
                    // circle drawable in the alternate background color sits behind a circular cut
                    // of the placeholder bitmap.
                    String imageWebPath = utils.getLastSplitPart(currentItem.getBadge().getImageUrl(), "/");

                    if (!imageWebPath.equals("")) {
                        File fileCheck = new File(FrontEngine.mediaDirectory, imageWebPath);
                        File fileCheck2 = new File(activity.getFilesDir(), imageWebPath);

                        if (fileCheck.exists()) {
                            Picasso.with(activity)
                                    .load(fileCheck)
                                    .placeholder(R.mipmap.userplaceholder_transparent)
                                    .error(R.mipmap.userplaceholder_transparent)
                                    .into(awardView);
                        }
                        else {
                            if (fileCheck2.exists()) {
                                Picasso.with(activity)
                                        .load(fileCheck2)
                                        .placeholder(R.mipmap.userplaceholder_transparent)
                                        .error(R.mipmap.userplaceholder_transparent)
                                        .into(awardView);
                            } else {
                                // setBackground exists only from API 16, so older versions use
                                // setBackgroundDrawable.
                                if (Build.VERSION.SDK_INT < 16) {
                                    awardView.setBackgroundDrawable(utils.createCircleDrawable(FrontEngine.getInstance().getSession().getAlternateBackgroundColor(), FrontEngine.getInstance().getSession().getAlternateBackgroundColor()));
                                } else {
                                    awardView.setBackground(utils.createCircleDrawable(FrontEngine.getInstance().getSession().getAlternateBackgroundColor(), FrontEngine.getInstance().getSession().getAlternateBackgroundColor()));
                                }
                                Bitmap src = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.userplaceholder_transparent);
                                awardView.setImageBitmap(utils.toCircleBitmap(src, true, false));
                            }
                        }
                    }
                    else {
                        if (Build.VERSION.SDK_INT < 16) {
                            awardView.setBackgroundDrawable(utils.createCircleDrawable(FrontEngine.getInstance().getSession().getAlternateBackgroundColor(), FrontEngine.getInstance().getSession().getAlternateBackgroundColor()));
                        } else {
                            awardView.setBackground(utils.createCircleDrawable(FrontEngine.getInstance().getSession().getAlternateBackgroundColor(), FrontEngine.getInstance().getSession().getAlternateBackgroundColor()));
                        }
                        Bitmap src = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.userplaceholder_transparent);
                        awardView.setImageBitmap(utils.toCircleBitmap(src, true, false));
                    }
                    break;

                case 2:
                    currentView = inflater.inflate(R.layout.feeds_card_3, null);
                    nameView = (TextView) currentView.findViewById(R.id.feeds_card_3_name);
                    designationView = (TextView) currentView.findViewById(R.id.feeds_card_3_designation);
                    timeView = (TextView) currentView.findViewById(R.id.feeds_card_3_time);
                    photoPager = (ViewPager) currentView.findViewById(R.id.feeds_card_3_viewpager);
                    descView = (TextView) currentView.findViewById(R.id.feeds_card_3_desc);
                    avatarView = (ImageView) currentView.findViewById(R.id.feeds_card_3_dp);
                    circleView = (ImageView) currentView.findViewById(R.id.feeds_card_3_circle);
                    sidebar = currentView.findViewById(R.id.feeds_card_3_sidebar);
                    footerBar = currentView.findViewById(R.id.feeds_card_3_footer_bar);

                    descView.setTypeface(lightFont);
                    descView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

                    // The pager adapter receives both the SD and full photo URL lists, plus the
                    // post itself.
                    ExtendedCarouselPagerAdapter adapter = new ExtendedCarouselPagerAdapter(activity, currentItem.getPhotoSdUrls(), currentItem.getPhotoUrls(), true, currentItem);
                    photoPager.setAdapter(adapter);

                    descView.setText(currentItem.getDescription());
                    int imageCount = currentItem.getPhotoUrls().size();
                    // Page margins follow thresholds on FrontEngine.pendingCount. A negative
                    // margin lets neighbouring photos overlap the current one. Three or more
                    // photos keep 3 pages offscreen and open near the middle.
                    if (imageCount > 2) {
                        if(FrontEngine.pendingCount > 1080) {
                            photoPager.setPageMargin(-146);
                        }
                        else if(FrontEngine.pendingCount == 1080) {
                            photoPager.setPageMargin(-100);
                        }
                        else if(FrontEngine.pendingCount > 800) {
                            photoPager.setPageMargin(-110);
                        }
                        else {
                            photoPager.setPageMargin(-50);
                        }
                        photoPager.setOffscreenPageLimit(3);
                        // imageCount / 2 is integer division done before Math.ceil. So 5 photos
                        // open on index 2, and 4 photos also open on index 2.
                        int middlePos = (int) Math.ceil(imageCount / 2);
                        photoPager.setCurrentItem(middlePos);
                    }
                    else if (imageCount == 2) {
                        if(FrontEngine.pendingCount > 1080) {
                            photoPager.setPageMargin(-146);
                        }
                        else if(FrontEngine.pendingCount == 1080) {
                            photoPager.setPageMargin(-100);
                        }
                        else if(FrontEngine.pendingCount > 800) {
                            photoPager.setPageMargin(-80);
                        }
                        else {
                            photoPager.setPageMargin(-50);
                        }
                        photoPager.setOffscreenPageLimit(2);
                        // With two photos the pager opens on the second one.
                        photoPager.setCurrentItem(1);
                    } else {
                        photoPager.setPageMargin(0);
                        photoPager.setOffscreenPageLimit(1);
                        photoPager.setCurrentItem(1);
                    }

                    // The card's id is set to the post index at the end of getView, so the
                    // listener receives this post's index.
                    currentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int position = view.getId();
                            if (itemClickListener != null) {
                                itemClickListener.onCardClick(position);
                            }
                        }
                    });
                    break;

                case 3:
                    currentView = inflater.inflate(R.layout.feeds_card_4, null);
                    nameView = (TextView) currentView.findViewById(R.id.feeds_card_2_name);
                    designationView = (TextView) currentView.findViewById(R.id.feeds_card_2_designation);
                    timeView = (TextView) currentView.findViewById(R.id.feeds_card_2_time);
                    avatarView = (ImageView) currentView.findViewById(R.id.feeds_card_2_dp);
                    dateView = (TextView) currentView.findViewById(R.id.feeds_card_2_date);
                    titleView = (TextView) currentView.findViewById(R.id.feeds_card_2_title);
                    descView = (TextView) currentView.findViewById(R.id.feeds_card_2_desc);
                    mapView = (TextView) currentView.findViewById(R.id.feeds_card_2_map);
                    phoneView = (TextView) currentView.findViewById(R.id.feeds_card_2_phone);
                    dateIcon = (ImageView) currentView.findViewById(R.id.feeds_card_2_date_icon);
                    mapIcon = (ImageView) currentView.findViewById(R.id.feeds_card_2_map_icon);
                    phoneIcon = (ImageView) currentView.findViewById(R.id.feeds_card_2_phone_icon);
                    awardView = (ImageView) currentView.findViewById(R.id.feeds_card_2_awward);
                    dateLayout = (LinearLayout) currentView.findViewById(R.id.feeds_card_2_date_ll);
                    mapLayout = (LinearLayout) currentView.findViewById(R.id.feeds_card_2_map_ll);
                    phoneLayout = (LinearLayout) currentView.findViewById(R.id.feeds_card_2_phone_ll);

                    titleView.setTypeface(boldFont);
                    circleView = (ImageView) currentView.findViewById(R.id.feeds_card_2_circle);
                    sidebar = currentView.findViewById(R.id.feeds_card_2_sidebar);
                    footerBar = currentView.findViewById(R.id.feeds_card_2_footer_bar);

                    dateView.setTypeface(lightFont);
                    phoneView.setTypeface(lightFont);
                    mapView.setTypeface(lightFont);
                    descView.setTypeface(lightFont);

                    descView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
                    titleView.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
                    dateView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
                    mapView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
                    phoneView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

                    titleView.setText(currentItem.getTitle());
                    descView.setText(currentItem.getDescription());

                    // Date and time are reformatted separately. A held-at time of "14:30:00"
                    // becomes "02:30 PM".
                    String eventDate = utils.convertDate(currentItem.getEvent().getEventHeldOn(), "yyyy-MM-dd", "EEE dd, yyyy", false);
                    String eventTime = utils.convertDate(currentItem.getEvent().getEventHeldAt(), "HH:mm:ss", "hh:mm a", false);

                    dateView.setText(eventDate + " - " + eventTime);
                    mapView.setText(currentItem.getEvent().getAddress());
                    phoneView.setText(currentItem.getEvent().getPhone());

                    // These ids hold the post index. Only phoneLayout gets a listener here, and it
                    // uses the id to find the post.
                    titleView.setId(position);
                    dateLayout.setId(position);
                    phoneLayout.setId(position);
                    mapLayout.setId(position);

                    dateIcon.setColorFilter(orangeColor, PorterDuff.Mode.SRC_ATOP);
                    phoneIcon.setColorFilter(orangeColor, PorterDuff.Mode.SRC_ATOP);
                    mapIcon.setColorFilter(orangeColor, PorterDuff.Mode.SRC_ATOP);

                    // The event image comes from the first photo URL, so event posts need at least
                    // one entry in getPhotoUrls().
                    String imageWebPath2 = utils.getLastSplitPart(currentItem.getPhotoUrls().get(0), "/");
                    if (!imageWebPath2.equals("")) {
                        File fileCheck = new File(FrontEngine.mediaDirectory, imageWebPath2);
                        File fileCheck2 = new File(activity.getFilesDir(), imageWebPath2);
                        if (fileCheck.exists()) {
                            Picasso.with(activity)
                                    .load(fileCheck)
                                    .placeholder(R.mipmap.company_image_placeholder)
                                    .error(R.mipmap.company_image_placeholder)
                                    .into(awardView);
                        } else {
                            if (fileCheck2.exists()) {
                                Picasso.with(activity)
                                        .load(fileCheck2)
                                        .placeholder(R.mipmap.company_image_placeholder)
                                        .error(R.mipmap.company_image_placeholder)
                                        .into(awardView);
                            } else {
                                awardView.setImageResource(R.mipmap.company_image_placeholder);
                            }
                        }
                    }
                    else {
                        awardView.setImageResource(R.mipmap.company_image_placeholder);
                    }

                    // Reads the post back by the layout's id, so the dialog uses this card's phone
                    // number, not the last bound one.
                    phoneLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int position = view.getId();
                            Post currentItem = getItemAt(position);
                            AppUtils appUtils = new AppUtils();
                            appUtils.showCallDialog(currentItem.getEvent().getPhone(), activity, "Call");
                        }
                    });
                    break;

                case 4:
                    pollShape = new GradientDrawable();
                    pollShape.setCornerRadii(new float[]{10, 10, 10, 10, 10 ,10, 10, 10});
                    // Inflated against parent with attachToRoot false, so the list supplies the
                    // layout params without attaching the view.
                    currentView = inflater.inflate(R.layout.feeds_card_5, parent, false);
                    nameView = (TextView) currentView.findViewById(R.id.feeds_card_2_name);
                    designationView = (TextView) currentView.findViewById(R.id.feeds_card_2_designation);
                    timeView = (TextView) currentView.findViewById(R.id.feeds_card_2_time);
                    titleView = (TextView) currentView.findViewById(R.id.feeds_card_2_title);
                    avatarView = (ImageView) currentView.findViewById(R.id.feeds_card_2_dp);
                    sidebar = currentView.findViewById(R.id.feeds_card_2_sidebar);
                    footerBar = currentView.findViewById(R.id.feeds_card_2_footer_bar);
                    circleView = (ImageView) currentView.findViewById(R.id.feeds_card_2_circle);
                    pollOptions = (LinearLayout) currentView.findViewById(R.id.feeds_card_2_options_ll);
                    submitButton = (Button) currentView.findViewById(R.id.feeds_card_2_submit);

                    // The submit button shows only on the poll whose option was tapped last, which
                    // is the only poll with a known selectedOptionId.
                    if (selectedPollPosition == position) {
                        submitButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        submitButton.setVisibility(View.GONE);
                    }

                    titleView.setTypeface(boldFont);
                    submitButton.setTypeface(lightFont);
                    titleView.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
                    titleView.setText(currentItem.getTitle());
                    if (currentItem.getOptions().size() > 0) {
                        pollShape.setColor(FrontEngine.getInstance().getSession().getPrimaryColor());

                        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        int count = currentItem.getOptions().size();
                        // Every pass tests the same list. pollAnswered ends true when
                        // getUserSelectedOptions() contains 1, and false otherwise.
                        for(int i = 0; i < count; i++) {
                            if (currentItem.getUserSelectedOptions().contains(1)) {
                                pollAnswered = true;
                                break;
                            }
                            else {
                                pollAnswered = false;
                            }
                        }

                        // Each option row is drawn in one of three modes. Answered with results
                        // visible shows the percentage text. Answered without results shows a
                        // green tick on the option whose getUserSelectedOption() is 1. Unanswered
                        // shows a tappable radio.
                        for(int m = 0; m < count; m++) {
                            RatingOption option = currentItem.getOptions().get(m);
                            pollOptionView = layoutInflater.inflate(R.layout.poll_option_select_item, parent, false);
                            pollOptionTitle = (TextView) pollOptionView.findViewById(R.id.poll_option_select_item_title);
                            pollOptionPercent = (TextView) pollOptionView.findViewById(R.id.poll_option_select_item_per);
                            pollBackground = pollOptionView.findViewById(R.id.poll_option_select_item_bg);
                            pollRow = (RelativeLayout) pollOptionView.findViewById(R.id.poll_option_select_item_rl);
                            pollRadio = (ImageView) pollOptionView.findViewById(R.id.poll_option_select_item_radio);
                            pollTick = (ImageView) pollOptionView.findViewById(R.id.poll_option_select_item_tick);
                            pollRow.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
                            pollOptionPercent.setVisibility(View.GONE);
                            pollTick.setVisibility(View.GONE);

                            pollOptionTitle.setTypeface(lightFont);
                            pollOptionTitle.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
                            pollOptionTitle.setText(option.getValue());
                            if(pollAnswered) {
                                pollRadio.setVisibility(View.GONE);
                                if(currentItem.isResultVisible()) {
                                    pollOptionPercent.setVisibility(View.VISIBLE);
                                    pollTick.setVisibility(View.GONE);
                                    pollOptionPercent.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                                    // A rating of 40 shows as "(40%)".
                                    pollOptionPercent.setText("(" + option.getRating() + "%)");
                                    pollShape.setColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                                    if(Build.VERSION.SDK_INT < 16) {
                                        pollBackground.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.poll_orange));
                                    }
                                    else {
                                        pollBackground.setBackground(activity.getResources().getDrawable(R.drawable.poll_orange));
                                    }
                                }
                                else {
                                    pollOptionPercent.setVisibility(View.GONE);
                                    if (option.getUserSelectedOption() == 1) {
                                        pollTick.setVisibility(View.VISIBLE);
                                    } else {
                                        pollTick.setVisibility(View.GONE);
                                    }
                                    pollShape.setColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                                    if (Build.VERSION.SDK_INT < 16) {
                                        pollBackground.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.poll_orange));
                                    } else {
                                        pollBackground.setBackground(activity.getResources().getDrawable(R.drawable.poll_orange));
                                    }
                                    pollTick.setBackgroundResource(R.mipmap.check_icon);
                                    pollTick.setColorFilter(activity.getResources().getColor(R.color.color_green), PorterDuff.Mode.SRC_ATOP);
                                }
                            }
                            else {
                                pollOptionPercent.setVisibility(View.GONE);
                                pollTick.setVisibility(View.GONE);
                                pollRadio.setVisibility(View.VISIBLE);
                                // The option object goes in the row's tag so the click handler
                                // knows which option was tapped.
                                pollOptionView.setTag(option);
                                pollShape.setColor(FrontEngine.getInstance().getSession().getPrimaryColor());
                                if(Build.VERSION.SDK_INT < 16) {
                                    pollBackground.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.poll_blue));
                                }
                                else {
                                    pollBackground.setBackground(activity.getResources().getDrawable(R.drawable.poll_blue));
                                }

                                // The radio takes the primary color only when this poll and this
                                // option both match the stored selection; otherwise it takes the
                                // background color.
                                if (selectedPollPosition == position && selectedOptionId == option.getId()) {
                                    pollRadio.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
                                } else {
                                    pollRadio.setColorFilter(FrontEngine.getInstance().getSession().getMainBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                                }

                                // Records the choice and refreshes the list so submit appears on
                                // this card. view.getId() is the post index, set on the row right
                                // after it is added below. The post id comes from currentView's
                                // tag at click time.
                                pollOptionView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        RatingOption option = (RatingOption) view.getTag();
                                        selectedOptionId = option.getId();
                                        selectedPollPosition = view.getId();
                                        Post tag = (Post) currentView.getTag();
                                        selectedPostId = tag.getId();
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                            // Options are inserted in order at index m.
                            pollOptions.addView(pollOptionView, m);
                            pollOptionView.setId(position);
                        }
                        // The post index is kept in the button's tag for the click handler.
                        submitButton.setTag(position);
                        submitButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int position = (int) view.getTag();
                                Post item = items.get(position);
                                // The body carries the post id, the current user and employee ids,
                                // and selectedOptionId.
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("post_id", item.getId());
                                    params.put("user_id", FrontEngine.getInstance().getProfile().getUserId());
                                    params.put("employee_id", FrontEngine.getInstance().getProfile().getEmployeeId());
                                    params.put("option_id", selectedOptionId);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The arguments are a request label, the API path and the JSON
                                // body, which submitPoll reads as urls[0], urls[1] and urls[2].
                                // execute() uses the default executor, unlike the other tasks
                                // here, which use the thread pool.
                                new PollSubmitTask().execute(new String[]{"poll_result", "post/add-poll-result", params.toString()});
                            }
                        });
                    }
                    break;

                default:
                    currentView = inflater.inflate(R.layout.feeds_card_2, null);
                    // inflateDefaultCard does its own inflation into currentView and fills the
                    // header fields that the shared styling below needs.
                    inflateDefaultCard(currentView, inflater, parent);
                    break;
            }
            // Shared header styling for every post type. Each case above must point these fields
            // at its own row first; otherwise the previous row's widgets would be styled.
            nameView.setTypeface(boldFont);
            designationView.setTypeface(lightFont);
            timeView.setTypeface(lightFont);
            circleView.setColorFilter(grayColor, PorterDuff.Mode.SRC_ATOP);
            designationView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            sidebar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            nameView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            footerBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            timeView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

            bindHeader();
        }
        // For the birthday card, position is 0 and currentItem keeps its value from an earlier
        // bind, or null if no post was bound yet.
        currentView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
        currentView.setId(position);
        // The tag holds the bound post, which the poll option listener reads back through
        // currentView.
        currentView.setTag(currentItem);

        return currentView;
    }

    /**
     * Must cover every value getItemViewType returns: 0 to 5 with birthdays and posts, 0 to 4
     * without birthdays. With birthdays but no posts, one type is reported.
     */
    @Override
    public int getViewTypeCount() {
        if(hasBirthdays) {
            if(items.size() == 0) {
                return 1;
            }
            else {
                return 6;
            }
        }
        else {
            return 5;
        }
    }

    /**
     * Submits a poll vote off the main thread. A progress indicator shows in onPreExecute. On
     * success it stays up for FeedRefreshTask to dismiss; otherwise onPollResult dismisses it and
     * shows an alert.
     */
    private class PollSubmitTask extends AsyncTask {

        JSONObject responseObject, dataObject;
        JSONArray messages;
        HashMap<String, String> resultMap;
        String status = "", resultStatus = "", code = "", data = "", statusText = "", requestPath = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            utils.showProgress("show", activity);
        }

        /**
         * Sends urls[2] as the body to path urls[1] and sets resultStatus. "success" means the
         * call succeeded and the data has no "error" key; "error" means it has one.
         * "errorConnection" marks a connection failure, and "error2" any other status. If the data
         * cannot be parsed or lacks response.messages, the JSONException leaves resultStatus at
         * "".
         */
        protected String submitPoll(String... urls) {
            requestPath = urls[0];
            // Header names and values alternate in one array: Content-Type, then Authorization.
            String header[] = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
            resultMap = FrontEngine.getInstance().postRequest(urls[1], urls[2], header, activity);
            status = resultMap.get("status");
            code = resultMap.get("code");
            data = resultMap.get("data");
            try {
                if (status.equals("success")) {
                    dataObject = new JSONObject(data);
                    responseObject = dataObject.getJSONObject("response");
                    // messages is read before the error check, so an error alert can show the
                    // server's first message.
                    messages = responseObject.getJSONArray("messages");
                    if (!dataObject.has("error")) {
                        resultStatus = "success";
                    } else {
                        resultStatus = "error";
                    }
                } else if (status.equals("errorConnection")) {
                    resultStatus = "errorConnection";
                }
                else {
                    resultStatus = "error2";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return resultStatus;
        }

        protected void onPollResult(String result) {

            if(result.equals("success")) {
                // The voted post is fetched again by the index still held in selectedPollPosition.
                // The progress indicator stays up until FeedRefreshTask finishes.
                String requestUrl = FrontEngine.apiBaseUrl + "post/view?id=" + items.get(selectedPollPosition).getId();
                new FeedRefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{requestUrl});
            }
            else {
                if(result.equals("errorConnection")) {
                    utils.showProgress("dismiss", activity);
                    FrontEngine.getInstance().showAlertDialog(activity, "Alert", activity.getResources().getString(R.string.alert_network_conn));
                }
                else {
                    // Covers "error", "error2" and an empty result. An alert shows only when
                    // messages was parsed.
                    utils.showProgress("dismiss", activity);
                    try {
                        if (messages != null) {
                            FrontEngine.getInstance().showAlertDialog(activity, "Alert", messages.get(0).toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The String[] handed to execute becomes the varargs array itself, so the cast to
            // String[] holds.
            return submitPoll((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPollResult((String) result);
        }
    }

    /**
     * Fetches the voted post again, merges it into the cached feed in "feeds.ser", then makes that
     * cached list the adapter's items.
     */
    private class FeedRefreshTask extends AsyncTask {

        String result = "", rawResponse = "";
        JSONObject response, errorObject;
        File cacheFile;
        PagedOvertimeList feedCache;
        JSONArray errorMessages;

        /**
         * Returns "errorConnection" when the fetch reports a connection failure, and "error" when
         * the response has an "error" object, whose messages are kept for the alert. It returns
         * "success" after the cache is rewritten, and "" if the JSON cannot be parsed.
         */
        protected String refreshPost(String... urls) {
            cacheFile = new File(activity.getFilesDir(), "feeds.ser");
            String[] headers = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
            rawResponse = FrontEngine.getInstance().getText(urls[0], headers, activity);
            // A connection failure returns early and leaves the cache untouched.
            if (rawResponse.equals("errorConnection")) {
                result = "errorConnection";
                return result;
            }
            try {
                response = new JSONObject(rawResponse);
                if (!response.has("error")) {
                    Post post = new Post(response);
                    if(cacheFile.exists()) {
                        try {
                            // The cache stores a JSON string written by Gson. Any read failure
                            // leaves feedCache null, and an empty list takes its place.
                            String readCache = (String) ObjectFiles.readObjectFromFile(cacheFile);
                            Gson jsonMapper = new Gson();
                            feedCache = jsonMapper.fromJson(readCache, PagedOvertimeList.class);
                        } catch (NotSerializableException e) {
                            e.printStackTrace();
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The file is deleted after reading and rewritten below, so if the write
                        // throws, no cache file remains.
                        cacheFile.delete();
                        if(feedCache == null) {
                            feedCache = new PagedOvertimeList(new JSONArray());
                        }
                    }
                    else {
                        feedCache = new PagedOvertimeList(new JSONArray());
                    }
                    // Replaces only the first cached post whose id equals the voted post's id. A
                    // voted post missing from the cache is not added.
                    for(int i = 0; i < feedCache.getItems().size(); i++) {
                        Post item = feedCache.getItems().get(i);
                        if(item.getId() == items.get(selectedPollPosition).getId()) {
                            feedCache.getItems().set(i, post);
                            break;
                        }
                    }

                    // FrontEngine receives the patched list before the file is written.
                    FrontEngine.getInstance().setFeedList(feedCache);
                    try {
                        Gson jsonMapper = new Gson();
                        String saveCache = jsonMapper.toJson(feedCache);
                        ObjectFiles.writeStringToFile(saveCache, cacheFile);
                    } catch (NotSerializableException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    result = "success";
                } else {
                    errorObject = response.getJSONObject("error");
                    errorMessages = errorObject.getJSONArray("messages");
                    result = "error";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onRefreshResult(String result) {
            super.onPostExecute(result);
            // This also ends the indicator that PollSubmitTask left up on success.
            utils.showProgress("dismiss", activity);
            if (result.equals("success")) {
                // Clearing the selection hides the submit button on the next bind.
                selectedPollPosition = -1;
                selectedOptionId = -1;
                // items becomes the cached list, so the adapter shows the cache with the refreshed
                // post swapped in where its id matched.
                items = feedCache.getItems();
                notifyDataSetChanged();
            } else {
                if (result.equals("errorConnection")) {
                    FrontEngine.getInstance().showAlertDialog(activity, "Alert", activity.getResources().getString(R.string.alert_network_conn));
                } else {
                    try {
                        if (errorMessages != null) {
                            FrontEngine.getInstance().showAlertDialog(activity, "Alert", errorMessages.get(0).toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Same varargs cast as in PollSubmitTask.
            return refreshPost((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRefreshResult((String) result);
        }
    }

    /**
     * Fetches a birthday discussion, appends it to the cached discussions in "discussions.ser",
     * downloads member pictures that are not yet stored, then opens the discussion screen.
     */
    private class BirthdayDiscussionTask extends AsyncTask {

        String result = "", rawResponse = "";
        JSONObject response, errorObject;
        ChatRoom discussion;
        JSONArray errorMessages;
        PagedAttendanceList discussionCache;
        File cacheFile;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            utils.showProgress("show", activity);
        }

        protected String fetchDiscussion(String... urls) {
            cacheFile = new File(activity.getFilesDir(), "discussions.ser");
            String[] headers = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
            rawResponse = FrontEngine.getInstance().getText(urls[0], headers, activity);
            // Any other raw response is parsed as JSON; a parse failure leaves result at "".
            if (!rawResponse.equals("errorConnection")) {
                try {
                    response = new JSONObject(rawResponse);
                    if (!response.has("error")) {
                        discussion = new ChatRoom(response);
                        // The cache read, delete and rewrite run while holding the
                        // BirthdayListActivity class lock. They therefore do not interleave with
                        // other code that locks on that same object.
                        synchronized (BirthdayListActivity.class) {
                        if (cacheFile.exists()) {
                            try {
                                String readCache = (String) ObjectFiles.readObjectFromFile(cacheFile);
                                Gson jsonMapper = new Gson();
                                discussionCache = jsonMapper.fromJson(readCache, PagedAttendanceList.class);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Deleted after reading and rewritten below, so a failed write leaves
                            // no cache file.
                            cacheFile.delete();
                            if (discussionCache == null) {
                                discussionCache = new PagedAttendanceList();
                                discussionCache.initItems();
                            }
                        } else {
                            discussionCache = new PagedAttendanceList();
                            discussionCache.initItems();
                        }
                        // The discussion is appended without checking whether one with the same id
                        // is already cached.
                        discussionCache.getItems().add(discussion);
                        try {
                            Gson jsonMapper = new Gson();
                            String saveCache = jsonMapper.toJson(discussionCache);
                            ObjectFiles.writeStringToFile(saveCache, cacheFile);
                        } catch (NotSerializableException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        }
                        // Pictures are checked in FrontEngine.mediaDirectory under the last "/"
                        // segment of their URL. A URL ending in "/u/p7.jpg" is downloaded only
                        // when "p7.jpg" is missing there. getUpdated().getApprover() must be
                        // non-null.
                        if (!discussion.getUpdated().getApprover().getPictureUrl().equals("")) {
                            String[] urlParts = discussion.getUpdated().getApprover().getPictureUrl().split("/");
                            File fileCheck = new File(FrontEngine.mediaDirectory, urlParts[urlParts.length - 1].toString());
                            if (!fileCheck.exists()) {
                                FrontEngine.getInstance().downloadFile(discussion.getUpdated().getApprover().getPictureUrl());
                            }
                        }
                        // Member pictures get the same check; a null or empty member list skips
                        // it.
                        if (discussion.getMembers() != null) {
                            if (discussion.getMembers().size() > 0) {
                                for (Employee e : discussion.getMembers()) {
                                    if (!e.getPictureUrl().equals("")) {
                                        String[] urlParts = e.getPictureUrl().split("/");
                                        File fileCheck = new File(FrontEngine.mediaDirectory, urlParts[urlParts.length - 1].toString());
                                        if (!fileCheck.exists()) {
                                            FrontEngine.getInstance().downloadFile(e.getPictureUrl());
                                        }
                                    }
                                }
                            }
                        }
                        result = "success";
                    } else {
                        errorObject = response.getJSONObject("error");
                        // The error messages are kept so openDiscussion can show the first one.
                        errorMessages = errorObject.getJSONArray("messages");
                        result = "error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                result = "errorConnection";
            }
            return result;
        }

        protected void openDiscussion(String result) {
            super.onPostExecute(result);
            utils.showProgress("dismiss", activity);
            // The discussion object is passed through FrontEngine.currentDiscussion, while the
            // intent carries its id, its title and the type "birthday".
            if (result.equals("success")) {
                FrontEngine.getInstance().currentDiscussion = discussion;
                Intent intent = new Intent(activity, DiscussionDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("DiscussionId", discussion.getId());
                intent.putExtra("DiscussionTitle", discussion.getTitle());
                intent.putExtra("DiscussionType", "birthday");
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                if (result.equals("errorConnection")) {
                    FrontEngine.getInstance().showAlertDialog(activity, "Alert", activity.getResources().getString(R.string.alert_network_conn));
                } else {
                    try {
                        if (errorMessages != null) {
                            FrontEngine.getInstance().showAlertDialog(activity, "Alert", errorMessages.get(0).toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Same varargs cast as in PollSubmitTask.
            return fetchDiscussion((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            openDiscussion((String) result);
        }
    }

}
