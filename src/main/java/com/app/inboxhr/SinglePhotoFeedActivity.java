package com.app.inboxhr;

/**
 * Shows one photo post handed to FrontEngine.setFeed: its author, text and photo carousel, drawn
 * by FeedAdapter's photo card as in SingleMemoFeedActivity. A tapped photo opens the zoomable
 * gallery.
 */
public class SinglePhotoFeedActivity extends SingleMemoFeedActivity {
}
