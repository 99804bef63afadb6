package com.app.inboxhr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.inboxhr.adapter.FeedAdapter;
import com.app.inboxhr.model.Post;

import java.util.ArrayList;

/**
 * Shows one memo or announcement post: the one handed to FrontEngine.setFeed before this screen
 * starts (ActivityFeedsFragment does so for a tapped card and for a post opened from a
 * notification). The post is drawn by a feed card adapter, in a one-row list under the usual
 * custom action bar titled with the post type. Back and the cross return to the feed.
 * SinglePhotoFeedActivity and SingleAwardFeedActivity show their posts the same way.
 */
public class SingleMemoFeedActivity extends NotificationActivity {

    Post feedPost;
    ListView postList;

    @Override
    public void onBackPressed() {
        FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
        Intent feedsIntent = new Intent(this, MainActivity.class);
        feedsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(feedsIntent);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        feedPost = FrontEngine.getInstance().getFeed();

        postList = new ListView(this);
        postList.setDivider(null);
        postList.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
        setContentView(postList);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setElevation(0);
        View bar = getLayoutInflater().inflate(R.layout.actionbar, null);
        getSupportActionBar().setCustomView(bar);
        // Zero insets let the custom bar span the Toolbar's full width.
        ((Toolbar) bar.getParent()).setContentInsetsAbsolute(0, 0);

        TextView titleText = (TextView) findViewById(R.id.actionbar_title);
        titleText.setTypeface(lightFont);
        titleText.setText(feedPost.getPostType());
        titleText.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
        findViewById(R.id.toolbar).setBackgroundResource(R.mipmap.header);
        findViewById(R.id.actionbar_cross).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ArrayList<Post> posts = new ArrayList<Post>();
        posts.add(feedPost);
        postList.setAdapter(createAdapter(posts));
    }

    /**
     * The adapter that draws the post. FeedAdapter has the memo card (title and text) and the
     * photo card (text and a photo carousel that opens the zoomable gallery).
     */
    BaseAdapter createAdapter(ArrayList<Post> posts) {
        return new FeedAdapter(this, posts);
    }
}
