/*
 * An EditText that consumes the Back key before the input method sees it, so while the field has
 * focus, Back neither hides the soft keyboard nor reaches the activity.
 */
package com.app.inboxhr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {

	Context context;

	 public CustomEditText(Context context, AttributeSet attrs) {
	  super(context, attrs);
	  this.context = context;
	 }

	 @Override
	 public boolean onKeyPreIme(int keyCode, KeyEvent event) {
	  if (keyCode == KeyEvent.KEYCODE_BACK) {
	   return true;
	  }
	  return false;
	 }
}
