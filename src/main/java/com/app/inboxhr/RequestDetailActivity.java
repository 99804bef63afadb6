/*
 * Fills a set of text views once, in onCreate, from the LeaveRequest in
 * FrontEngine.currentRequest, formatting its dates through utils and matching its form values to
 * the labels of its request type. Back and the cross both start MainActivity with RequestsFragment
 * named, sliding in from the left.
 */
package com.app.inboxhr;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.inboxhr.model.FormField;
import com.app.inboxhr.model.LeaveRequest;

/**
 * Shows one request: the one that the request list (a row click, or a request opened from a
 * notification) put in FrontEngine.currentRequest before starting this screen. Closing it returns
 * to the requests list.
 */
public class RequestDetailActivity extends NotificationActivity {

	LeaveRequest request;
	TextView titleText, typeView, statusView, byView, datesView, fieldsView, noteView, hrNoteView;
	ImageButton closeButton;

	@Override
	public void onBackPressed() {
		// Unlike the default back, this never calls finish; the screen is removed only when
		// CLEAR_TOP finds MainActivity below it in the task.
		FrontEngine.feedsFragmentName = "RequestsFragment";
		Intent in = new Intent(RequestDetailActivity.this, MainActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(in);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_detail);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The status bar colour can only be set from Lollipop on; older versions keep the
			// theme's colour.
			getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));
		}

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setElevation(0f);
		View actionbarView = getLayoutInflater().inflate(R.layout.actionbar, null);
		getSupportActionBar().setCustomView(actionbarView);
		((Toolbar) actionbarView.getParent()).setContentInsetsAbsolute(0, 0);

		titleText = (TextView) findViewById(R.id.actionbar_title);
		((ImageView) findViewById(R.id.actionbar_user_image)).setVisibility(View.GONE);
		closeButton = (ImageButton) findViewById(R.id.actionbar_cross);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		typeView = (TextView) findViewById(R.id.request_detail_type);
		statusView = (TextView) findViewById(R.id.request_detail_status);
		byView = (TextView) findViewById(R.id.request_detail_by);
		datesView = (TextView) findViewById(R.id.request_detail_dates);
		fieldsView = (TextView) findViewById(R.id.request_detail_fields);
		noteView = (TextView) findViewById(R.id.request_detail_note);
		hrNoteView = (TextView) findViewById(R.id.request_detail_hr_note);
		titleText.setTypeface(lightFont);
		typeView.setTypeface(boldFont);
		titleText.setText("Request");

		request = FrontEngine.currentRequest;
		// With no current request, only the title is filled and every other view stays as laid
		// out.
		if (request == null) {
			return;
		}
		typeView.setText(request.getLeaveType() != null ? request.getLeaveType().getName() : "");
		statusView.setText(request.getStatus().toUpperCase());
		if (request.getRequestedBy() != null) {
			// The requester's name, then on a second line a relative time taken from the creation
			// stamp in yyyy-MM-dd HH:mm:ss.
			byView.setText("Requested by " + request.getRequestedBy().getFirstName() + " " + request.getRequestedBy().getLastName()
					+ "\n" + utils.getTimeAgo(request.getCreatedAt(), "yyyy-MM-dd HH:mm:ss"));
		}

		// The dates follow the list row: one date, or "start to end" when both are given and differ.
		String dates = "";
		// Example: from and to equal gives one date, and a different to gives two dates joined by
		// "to". An empty from shows nothing, even when to is set.
		if (!request.getTimeFrom().equals("")) {
			dates = utils.convertDate(request.getTimeFrom(), "yyyy-MM-dd HH:mm:ss", "EEE, dd MMM yyyy", false);
			if (!request.getTimeTo().equals("") && !request.getTimeTo().equals(request.getTimeFrom())) {
				dates += " to " + utils.convertDate(request.getTimeTo(), "yyyy-MM-dd HH:mm:ss", "EEE, dd MMM yyyy", false);
			}
		}
		datesView.setText(dates);

		// Form values are shown under the labels that the request type gives their keys.
		String fields = "";
		// The request's values, its type and the type's field list must all exist. A value whose
		// key the type does not list is never shown, and the type's field order sets the line
		// order.
		if (request.getFields() != null && request.getLeaveType() != null && request.getLeaveType().getFields() != null) {
			for (FormField field : request.getLeaveType().getFields()) {
				if (request.getFields().has(field.getKey())) {
					fields += field.getLabel() + ": " + request.getFields().optString(field.getKey()) + "\n";
				}
			}
		}
		// Trimming drops the newline after the last line.
		fieldsView.setText(fields.trim());
		// An empty note leaves its view blank instead of showing a bare prefix; the HR note below
		// works the same way.
		noteView.setText(request.getNoteMessage().equals("") ? "" : "Note: " + request.getNoteMessage());
		hrNoteView.setText(request.getHrNoteMessage().equals("") ? "" : "HR note: " + request.getHrNoteMessage());
	}
}
