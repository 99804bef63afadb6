/*
 * Shows the birthday list held by FrontEngine and opens the birthday discussion for a tapped
 * person. onCreate first calls ensureLoggedIn, which sends the user to Splash when there is no
 * profile or session; only then does it build the custom action bar, the company icon and the
 * list. A tap builds a birthday-view URL and runs BirthdayDiscussionTask. That task fetches the
 * discussion off the UI thread, appends it to a JSON cache file and requests missing pictures;
 * back on the UI thread it stores the discussion in FrontEngine and starts
 * DiscussionDetailActivity. Back and the close button both return to MainActivity.
 */
package com.app.inboxhr;

import app.serial.ObjectFiles;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.BirthdayListAdapter;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.ChatRoom;
import com.app.inboxhr.model.Employee;
import com.app.inboxhr.model.PagedAttendanceList;
import com.app.inboxhr.model.Profile;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BirthdayListActivity extends NotificationActivity {

    RelativeLayout toolbarLayout;
    ImageButton closeButton;
    TextView titleText, descText, actionbarTitle;
    ListView listView;
    BirthdayListAdapter adapter;
    ArrayList<Profile> birthdays;
    FragmentManager fragmentManager;
    ImageView actionbarUserImage, actionbarIcon;

    /**
     * Returns true only when FrontEngine has a non-null profile and a non-null session. Otherwise,
     * or when FrontEngine throws a NullPointerException, it starts Splash with NEW_TASK and
     * CLEAR_TASK and returns false; those flags clear the current task, so Back cannot come back
     * here.
     */
    public boolean ensureLoggedIn(Activity context) {
        boolean success = false;
        try {
            if (FrontEngine.getInstance().getProfile() == null && !(FrontEngine.getInstance().getProfile() instanceof Profile)) {
                Intent intent = new Intent(context, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else if (FrontEngine.getInstance().getSession() == null && !(FrontEngine.getInstance().getSession() instanceof BrandTheme)) {
                Intent intent = new Intent(context, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                success = true;
            }
        } catch (java.lang.NullPointerException exception) {
            exception.printStackTrace();
            Intent intent = new Intent(context, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        return success;
    }

    /**
     * super is not called, so Back does not simply finish this screen. Instead the feed fragment
     * name is set and MainActivity is started with CLEAR_TOP, which finishes the activities above
     * an existing MainActivity in the task, this one included.
     */
    @Override
    public void onBackPressed() {
        FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
        Intent intent = new Intent(BirthdayListActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup below needs a profile and session; when ensureLoggedIn fails, no layout is set
        // and Splash is already starting.
        if (ensureLoggedIn(this)) {
            fragmentManager = getSupportFragmentManager();
            appContext = this;
            setContentView(R.layout.birthdat_list_fragment);
            // The click listener reads this list by position, so it must hold the profiles in the
            // order the adapter shows them.
            birthdays = FrontEngine.getInstance().getUserList();
            // setStatusBarColor exists only from API 21, so older devices keep the theme's status
            // bar colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setElevation(0);
            LayoutInflater inflater = getLayoutInflater();
            View customActionBarView = inflater.inflate(R.layout.actionbar, null);
            getSupportActionBar().setCustomView(customActionBarView);
            // The custom view only gets its Toolbar parent through setCustomView above, so this
            // lookup must come after it. Zeroing the insets lets the custom view span the whole
            // bar.
            Toolbar parent = (Toolbar) customActionBarView.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
            actionbarTitle = (TextView) findViewById(R.id.actionbar_title);
            actionbarUserImage = (ImageView) findViewById(R.id.actionbar_user_image);
            actionbarIcon = (ImageView) findViewById(R.id.actionbar_icon);
            closeButton = (ImageButton) findViewById(R.id.actionbar_cross);
            actionbarTitle.setTypeface(lightFont);
            actionbarTitle.setText("Birthdays");
            actionbarTitle.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
            toolbarLayout.setBackgroundResource(R.mipmap.header);

            // The icon file is named by what utils.getLastSplitPart returns for the session's icon
            // URL and "/". It is looked for first in FrontEngine.mediaDirectory, then in the app's
            // internal files directory. The bundled nav_company_icon is used when neither file
            // exists or when Picasso fails to load one.
            String filename = NotificationActivity.utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(), "/");
            File dir = new File(FrontEngine.mediaDirectory, filename);
            File internalDir = new File(getFilesDir(), filename);

            if (dir.exists()) {
                Picasso.with(BirthdayListActivity.this)
                        .load(dir)
                        .placeholder(R.mipmap.nav_company_icon)
                        .error(R.mipmap.nav_company_icon)
                        .into(actionbarIcon);
            } else if (internalDir.exists()) {
                Picasso.with(BirthdayListActivity.this)
                        .load(internalDir)
                        .placeholder(R.mipmap.nav_company_icon)
                        .error(R.mipmap.nav_company_icon)
                        .into(actionbarIcon);
            } else {
                actionbarIcon.setImageResource(R.mipmap.nav_company_icon);
            }

            titleText = (TextView) findViewById(R.id.feed_card_birthday_title);
            descText = (TextView) findViewById(R.id.feed_card_birthday_desc);
            listView = (ListView) findViewById(R.id.birthday_listview);
            titleText.setTypeface(boldFont);
            descText.setTypeface(lightFont);
            adapter = new BirthdayListAdapter(this, birthdays, fragmentManager);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Profile birthdayProfile = birthdays.get(position);
                    // The query joins the signed-in profile's user and employee ids with those of
                    // the tapped profile; the ids are appended as they are, without URL encoding.
                    String feedUrlValue = FrontEngine.apiBaseUrl + "discussion/birthday-view?user_id=" + FrontEngine.getInstance().getProfile().getUserId() + "&employee_id=" + FrontEngine.getInstance().getProfile().getEmployeeId() + "&birthday_user_id=" + birthdayProfile.getUserId() + "&birthday_employee_id=" + birthdayProfile.getEmployeeId();
                    BirthdayDiscussionTask birthdayDiscussionTask = new BirthdayDiscussionTask();
                    // On the shared thread pool, several taps can fetch in parallel instead of
                    // queueing on AsyncTask's default serial executor. The String[] is passed as
                    // the varargs array itself, which lets doInBackground cast it back.
                    birthdayDiscussionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{feedUrlValue});
                }
            });
            // Same return to MainActivity as onBackPressed.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
                    Intent intent = new Intent(BirthdayListActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                }
            });
        }
    }


    /**
     * Raw AsyncTask, so doInBackground and onPostExecute cast to String[] and String and hand off
     * to fetchDiscussion and handleResult. Fields set in the background step, such as discussion
     * and messages, are read in handleResult afterwards.
     */
    private class BirthdayDiscussionTask extends AsyncTask {
        String jsonString;
        JSONObject jsonObject;
        ChatRoom discussion;
        PagedAttendanceList discussionCache;
        File cacheFile;
        JSONObject error;
        JSONArray messages;
        /**
         * Stays empty when any JSONException is thrown; handleResult then matches no branch, and
         * because messages is still null it only dismisses the progress.
         */
        String result = "";


        protected String fetchDiscussion(String... urls) {
            cacheFile = new File(getFilesDir(), "discussions.ser");

            // Laid out as name, value, name, value.
            String[] headers = new String[4];

            headers[0] = "Content-Type";
            headers[1] = "application/json";
            headers[2] = "Authorization";
            headers[3] = FrontEngine.authorization;

            jsonString = FrontEngine.getInstance().getText(urls[0], headers, BirthdayListActivity.this);

            // A response equal to "errorConnection" becomes the result without being parsed.
            if (jsonString.equals("errorConnection")) {
                result = "errorConnection";
            } else {
                try {
                    jsonObject = new JSONObject(jsonString);
                    // A body with an "error" key takes the error branch; any other body is read as
                    // a ChatRoom.
                    if (!jsonObject.has("error")) {
                        discussion = new ChatRoom(jsonObject);

                        // Tasks run in parallel, so reading, deleting and rewriting
                        // discussions.ser happen under one class-wide lock. Without it, two taps
                        // could each read the old cache and one appended discussion would be lost.
                        synchronized (BirthdayListActivity.class) {
                        if (cacheFile.exists()) {
                            try {
                                Gson jsonMapper = new Gson();
                                // The file holds a String of Gson JSON for a PagedAttendanceList,
                                // the same form written below. If a caught exception leaves
                                // discussionCache null, a new empty list is started instead.
                                String objectString = (String) ObjectFiles.readObjectFromFile(cacheFile);
                                discussionCache = jsonMapper.fromJson(objectString, PagedAttendanceList.class);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // The old file is deleted before the rewrite below, so if that write
                            // fails no cache file remains.
                            cacheFile.delete();
                            if (discussionCache == null) {
                                discussionCache = new PagedAttendanceList();
                                discussionCache.initItems();
                            }
                        } else {
                            discussionCache = new PagedAttendanceList();
                            discussionCache.initItems();
                        }
                        // Each fetch appends with no check for an entry already present, so
                        // tapping the same person twice stores the discussion twice.
                        discussionCache.getItems().add(discussion);
                        try {
                            Gson jsonMapper = new Gson();
                            ObjectFiles.writeStringToFile(jsonMapper.toJson(discussionCache), cacheFile);
                        } catch (NotSerializableException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        }

                        // The updater's picture is downloaded only when the media directory has no file
                        // named after the URL's last segment. For example, ".../files/a.pdf"
                        // checks for media/a.pdf.
                        if (!discussion.getUpdated().getApprover().getPictureUrl().equals("")) {
                            String fileName = discussion.getUpdated().getApprover().getPictureUrl();
                            String filenameArray[] = fileName.split("/");
                            String extension = filenameArray[filenameArray.length - 1];
                            File f = new File(FrontEngine.mediaDirectory, extension.toString());
                            if (!f.exists())
                                FrontEngine.getInstance().downloadFile(fileName);
                        }

                        // Members get the same last-segment check as the updater's picture; empty
                        // URLs are skipped, and a null or empty member list skips the loop
                        // entirely.
                        if (discussion.getMembers() != null && discussion.getMembers().size() > 0) {
                            for (Employee e : discussion.getMembers()) {
                                if (!e.getPictureUrl().equals("")) {
                                    String fileNameMember = e.getPictureUrl();
                                    String filenameArrayMember[] = fileNameMember.split("/");
                                    String extensionMember = filenameArrayMember[filenameArrayMember.length - 1];
                                    File fMember = new File(FrontEngine.mediaDirectory, extensionMember.toString());
                                    if (!fMember.exists())
                                        FrontEngine.getInstance().downloadFile(fileNameMember);
                                }
                            }
                        }
                        result = "success";
                    } else {
                        error = jsonObject.getJSONObject("error");
                        messages = error.getJSONArray("messages");
                        result = "error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * Runs on the UI thread through onPostExecute. The progress shown in onPreExecute is
         * dismissed in every case before the result is acted on.
         */
        protected void handleResult(String result) {
            super.onPostExecute(result);
            NotificationActivity.utils.showProgress("dismiss", BirthdayListActivity.this);
            if (result.equals("success")) {
                // The full ChatRoom is passed through FrontEngine.currentDiscussion, set before
                // startActivity; the intent carries only its id, its title and the "birthday"
                // type.
                FrontEngine.getInstance().currentDiscussion = discussion;
                Intent intent = new Intent(BirthdayListActivity.this, DiscussionDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("DiscussionId", discussion.getId());
                intent.putExtra("DiscussionTitle", discussion.getTitle());
                intent.putExtra("DiscussionType", "birthday");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else if (result.equals("errorConnection")) {
                FrontEngine.getInstance().showAlertDialog(BirthdayListActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
            } else if (messages != null) {
                try {
                    FrontEngine.getInstance().showAlertDialog(BirthdayListActivity.this, "Alert", messages.get(0).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchDiscussion((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            NotificationActivity.utils.showProgress("show", BirthdayListActivity.this);
        }
    }
}
