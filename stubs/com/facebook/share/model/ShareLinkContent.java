/*
 * Stand-in for the Facebook SDK's ShareLinkContent (facebook-android-sdk): a link to share, with
 * its title and image.
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * Unlike the Facebook SDK class, there are no getters, so the stored values cannot be read back.
 */
public final class ShareLinkContent extends ShareContent {
	private final String contentTitle;
	private final Uri imageUrl, contentUrl;

	private ShareLinkContent(Builder builder) {
		contentTitle = builder.contentTitle;
		imageUrl = builder.imageUrl;
		contentUrl = builder.contentUrl;
	}

	public static final class Builder {
		private String contentTitle;
		private Uri imageUrl, contentUrl;

		public Builder setContentTitle(String contentTitle) {
			this.contentTitle = contentTitle;
			return this;
		}

		public Builder setImageUrl(Uri imageUrl) {
			this.imageUrl = imageUrl;
			return this;
		}

		public Builder setContentUrl(Uri contentUrl) {
			this.contentUrl = contentUrl;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
