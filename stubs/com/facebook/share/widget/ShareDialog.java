/*
 * Stand-in for the Facebook SDK's ShareDialog (facebook-android-sdk). Posting needs Facebook's
 * servers and a logged-in Facebook app, so a shown dialog ends as the user backing out of it
 * would: the registered callback gets onCancel().
 */
package com.facebook.share.widget;

import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
	private FacebookCallback<Sharer.Result> callback;

	public ShareDialog(Fragment fragment) {}

	/** Links can always be shown (the real dialog falls back to the web). */
	public static boolean canShow(Class<? extends ShareContent> contentType) {
		return ShareLinkContent.class.isAssignableFrom(contentType);
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		this.callback = callback;
	}

	public void show(ShareContent content) {
		if (callback != null) callback.onCancel();
	}
}
