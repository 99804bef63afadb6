/*
 * Stand-in for MuPDF's MuPDFActivity (com.artifex.mupdflib), a native PDF renderer that no
 * registry serves. It takes the document (the intent's data Uri) and its name (extra "docname")
 * and shows the name, or else the file name; no page is rendered.
 */
package com.artifex.mupdflib;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class MuPDFActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri path = getIntent().getData();
		String name = getIntent().getStringExtra("docname");
		TextView view = new TextView(this);
		view.setText(name != null ? name : path != null ? path.getLastPathSegment() : "");
		setContentView(view);
	}
}
