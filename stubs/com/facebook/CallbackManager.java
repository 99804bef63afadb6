/*
 * Stand-in for the Facebook SDK's CallbackManager (facebook-android-sdk), whose sharing needs
 * Facebook's servers. No Facebook screen is started here, so no activity result is ever its own.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
