package com.app.inboxhr;

import android.content.Intent;
import android.os.Bundle;

/**
 * Picks up to five device photos for a photo post, started from the feed's upload dialog, an
 * event's wall and PostPhotoActivity. The grid, selection and decoding are SelectEventPhotoActivity's;
 * the picks go to PostPhotoActivity, with the starting intent's "post_parent_id" passed on so a
 * photo for an event is posted on that event.
 */
public class SelectPhotoActivity extends SelectEventPhotoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxSelectedCount = 5;
    }

    @Override
    Intent nextScreenIntent() {
        Intent intent = new Intent(this, PostPhotoActivity.class);
        intent.putExtra("post_parent_id", getIntent().getIntExtra("post_parent_id", 0));
        return intent;
    }
}
