package com.app.inboxhr;

import android.widget.BaseAdapter;

import com.app.inboxhr.adapter.FeedsAdapter;
import com.app.inboxhr.model.Post;
import com.app.inboxhr.model.Profile;

import java.util.ArrayList;

/**
 * Shows one award post handed to FrontEngine.setFeed, with FeedsAdapter's award card: who
 * received which badge, the badge image and the text. The screen is SingleMemoFeedActivity's.
 */
public class SingleAwardFeedActivity extends SingleMemoFeedActivity {

    @Override
    BaseAdapter createAdapter(ArrayList<Post> posts) {
        // No birthday row: the list holds the award post alone.
        return new FeedsAdapter(this, posts, new ArrayList<Profile>(), getSupportFragmentManager());
    }
}
