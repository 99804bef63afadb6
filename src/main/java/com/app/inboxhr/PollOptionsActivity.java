/*
 * Keeps a list of poll answers that it shares with PollOptionAdapter, then sends the draft in
 * FrontEngine.pendingData with an options array added to it. onCreate resets both FrontEngine
 * flags and gives Post the separator colour. addOption turns Post on at the second option.
 * CreatePollTask shows the transparent layer while it posts; on success it clears the draft and
 * starts MainActivity on the activity feed. The flags are static on FrontEngine, so they outlive
 * this screen and are reset on each create.
 */
package com.app.inboxhr;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.serial.ObjectFiles;

import com.app.inboxhr.adapter.PollOptionAdapter;
import com.app.inboxhr.model.PagedOvertimeList;
import com.app.inboxhr.model.Post;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second step of a poll. PostPollQuestionActivity left the question in FrontEngine.pendingData;
 * here the user adds the answer options (listed by PollOptionAdapter, whose cross removes one) and
 * posts the poll to "post/create" with the options as an array of strings. As PollOptionAdapter
 * reads them, FrontEngine.isLoading tells that there are at least two options, so Post is active,
 * and FrontEngine.isUpdating that the poll is being sent, so no option is removed. The created post
 * is put first in the feeds.ser cache and the feed is shown again.
 */
public class PollOptionsActivity extends NotificationActivity {

    /**
     * This is the same list the adapter is built with, so notifyDataSetChanged after an add is
     * enough to redraw it. Its order is the order in which the options are sent.
     */
    ArrayList<String> options = new ArrayList<String>();
    PollOptionAdapter optionAdapter;
    EditText optionField;
    TextView titleText, addText, postText;
    ListView optionList;
    /**
     * Made visible in CreatePollTask.onPreExecute and hidden again in onPostExecute for every
     * result.
     */
    ImageView transparentLayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poll_options);
        // CreatePollTask passes appContext to postRequest, so it must point at this screen before
        // any send.
        appContext = this;

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setElevation(0);
        View bar = getLayoutInflater().inflate(R.layout.actionbar, null);
        getSupportActionBar().setCustomView(bar);
        // Zero insets let the custom bar span the Toolbar's full width.
        ((Toolbar) bar.getParent()).setContentInsetsAbsolute(0, 0);

        titleText = (TextView) findViewById(R.id.actionbar_title);
        titleText.setTypeface(lightFont);
        titleText.setText("Poll Options");
        titleText.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
        findViewById(R.id.toolbar).setBackgroundResource(R.mipmap.header);
        // The cross drops the whole poll draft, as on the question screen.
        findViewById(R.id.actionbar_cross).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // A fresh empty object rather than null, since the Post handler below calls put on
                // pendingData directly.
                FrontEngine.pendingData = new JSONObject();
                openFeeds();
            }
        });

        optionField = (EditText) findViewById(R.id.poll_options_field);
        addText = (TextView) findViewById(R.id.poll_options_add);
        postText = (TextView) findViewById(R.id.poll_options_post);
        optionList = (ListView) findViewById(R.id.poll_options_listview);
        transparentLayer = (ImageView) findViewById(R.id.bg_transparent_layer);

        optionField.setTypeface(lightFont);
        addText.setTypeface(boldFont);
        postText.setTypeface(boldFont);
        optionField.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        optionField.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
        addText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        findViewById(R.id.poll_options_bar_1).setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        findViewById(R.id.poll_options_bar_2).setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        findViewById(R.id.poll_options_main_bg).setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
        findViewById(R.id.poll_options_footer_rl).setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());

        // Both flags are static and may still hold values from an earlier poll, so they are reset
        // before the adapter is made: Post stays off until there are two options, and no send is
        // running.
        FrontEngine.isLoading = false;
        FrontEngine.isUpdating = false;
        // The separator colour marks Post as inactive; addOption switches it to the main text
        // colour at the second option.
        postText.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        optionAdapter = new PollOptionAdapter(this, options, postText);
        optionList.setAdapter(optionAdapter);

        addText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addOption();
            }
        });
        optionField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the soft keyboard, or an Enter key event, adds the option; returning
                // true marks the action handled, and any other action goes to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    addOption();
                    return true;
                }
                return false;
            }
        });

        postText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // A tap with fewer than two options, or while a send is running, only hides the
                // keyboard.
                if (FrontEngine.isLoading && !FrontEngine.isUpdating) {
                    try {
                        // The options go into the same draft object that holds the question; after
                        // a failed send, a new tap replaces this key with the current list.
                        FrontEngine.pendingData.put("options", new JSONArray(options));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The endpoint and the whole draft, as a JSON string, arrive in the task as
                    // params[0] and params[1].
                    new CreatePollTask().execute("post/create", FrontEngine.pendingData.toString());
                }
            }
        });
    }

    /** Adds the typed option unless it is blank; the field is emptied for the next one. */
    void addOption() {
        // Trimming makes an entry of only spaces count as empty and strips spaces from both ends
        // of the stored option.
        String option = optionField.getText().toString().trim();
        // While a send is running, the list is left as it is.
        if (option.length() == 0 || FrontEngine.isUpdating) {
            return;
        }
        options.add(option);
        optionField.setText("");
        // Example: after the first add the size is 1 and Post stays off. The second add makes it
        // 2, sets isLoading and colours Post. Later adds repeat the same harmless steps.
        if (options.size() > 1) {
            FrontEngine.isLoading = true;
            postText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        }
        optionAdapter.notifyDataSetChanged();
    }

    void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(optionField.getWindowToken(), 0);
    }

    void openFeeds() {
        FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
        Intent main = new Intent(PollOptionsActivity.this, MainActivity.class);
        // If MainActivity is already in the task, CLEAR_TOP finishes the screens above it, this
        // one included.
        main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(main);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    /**
     * Sends the poll. The result is "success", "error" (the server's messages are kept for the
     * alert), "errorConnection", or "error2" for any other failure.
     */
    private class CreatePollTask extends AsyncTask<String, Void, String> {

        /**
         * Filled only when the response body holds an error object; onPostExecute shows its first
         * message.
         */
        JSONArray messages;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the request starts, so a second Post tap or an add
            // during the send is ignored.
            FrontEngine.isUpdating = true;
            transparentLayer.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Header names and values alternate in the array: Content-Type, then its value, then
            // Authorization with the stored token.
            String[] headers = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
            HashMap<String, String> response = FrontEngine.getInstance().postRequest(params[0], params[1], headers, appContext);
            String status = response.get("status");
            // A missing status is null and also counts as failure. Only errorConnection is passed
            // on as it is; every other status becomes error2.
            if (!"success".equals(status)) {
                return "errorConnection".equals(status) ? "errorConnection" : "error2";
            }
            try {
                JSONObject root = new JSONObject(response.get("data"));
                // A body with an error object is a refusal even though the request status was
                // success; its messages array is kept for the alert.
                if (root.has("error")) {
                    messages = root.getJSONObject("error").getJSONArray("messages");
                    return "error";
                }
                // The new post is cached here on the background thread, before the result reaches
                // the UI, so the feed opened next already holds it.
                savePost(new Post(root.getJSONObject("response").getJSONObject("data")));
                return "success";
            } catch (JSONException e) {
                e.printStackTrace();
                // A body without the expected JSON shape ends as error2, the same as a failed
                // request.
                return "error2";
            }
        }

        /** Puts the new poll first in the cached feed, so the feed shows it at once. */
        private void savePost(Post post) {
            // feeds.ser in the app's private files directory is the cached feed, which is read and
            // then rewritten whole.
            File cacheFile = new File(getFilesDir(), "feeds.ser");
            PagedOvertimeList feed = null;
            try {
                if (cacheFile.exists()) {
                    // The file holds a serialized string of Gson JSON, which is parsed back into a
                    // PagedOvertimeList.
                    feed = new Gson().fromJson((String) ObjectFiles.readObjectFromFile(cacheFile), PagedOvertimeList.class);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            // A missing file, or a read that throws, leaves feed null; a list built from an empty
            // array is then used, so the cache ends up holding the new post alone.
            if (feed == null) {
                feed = new PagedOvertimeList(new JSONArray());
            }
            // Index 0 puts the new poll ahead of every cached post.
            feed.getItems().add(0, post);
            try {
                // A failed write is only logged, and the send still counts as a success.
                ObjectFiles.writeStringToFile(new Gson().toJson(feed), cacheFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Cleared for every result, so after a failure options can be added again and Post,
            // with isLoading still set, works again.
            FrontEngine.isUpdating = false;
            transparentLayer.setVisibility(View.GONE);
            if (result.equals("success")) {
                // The draft and isLoading are reset only on success, so after a failure the
                // question and options remain for another try.
                FrontEngine.pendingData = new JSONObject();
                FrontEngine.isLoading = false;
                openFeeds();
            } else if (result.equals("error") && messages != null && messages.length() > 0) {
                FrontEngine.getInstance().showAlertDialog(PollOptionsActivity.this, "Alert", messages.optString(0));
            } else {
                FrontEngine.getInstance().showAlertDialog(PollOptionsActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
            }
        }
    }
}
