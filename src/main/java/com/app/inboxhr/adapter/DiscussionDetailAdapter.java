/*
 * Binds a list of ticket notes to list rows, one row per note, showing the author's name and
 * designation, the note text with one styled tag, a relative posting time and an avatar. getView
 * inflates a row only when no recycled row is supplied. It styles that new row once, from the
 * session's colours and two asset typefaces, and stores its child views in a holder kept as the
 * row's tag. Every call then rebinds the note at the given position. The note list is kept as
 * passed in, and positions index straight into it.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.CustomTypefaceSpan;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.app.inboxhr.model.TicketNote;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class DiscussionDetailAdapter extends BaseAdapter {

	Activity activity;
	/**
	 * Holder of the row being bound; it is reassigned on every getView call, so it only means
	 * something during that call.
	 */
	DiscussionViewHolder holder;
	ArrayList<TicketNote> discussions;
	/**
	 * Loaded from assets when a row is inflated; boldTypeface is also reused for the tag span on
	 * every later bind, including recycled rows.
	 */
	Typeface boldTypeface, lightTypeface;

	String postedTime = "";

	AppUtils utils;

	public DiscussionDetailAdapter(Activity activity, ArrayList<TicketNote> discussions) {
		super();
		this.activity = activity;
		this.discussions = discussions;
		this.utils = new AppUtils();
	}

	public TicketNote getDiscussion(int index) {
		// Positions go straight to the list, so an index outside 0..size-1 throws
		// IndexOutOfBoundsException.
		return discussions.get(index);
	}

	@Override
	public int getCount() {
		return discussions.size();
	}

	@Override
	public Object getItem(int index) {
		return getDiscussion(index);
	}

	@Override
	public long getItemId(int index) {
		// The row id is just the position, so ids shift whenever notes are inserted or removed.
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup convertview) {
		View view = convertView;
		// Only a new row is inflated and styled here; a recycled row keeps its fonts and colours
		// and only gets new content further down.
		if (view == null) {
			holder = new DiscussionViewHolder();
			boldTypeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
			lightTypeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");
			int color = Color.parseColor("#D60035");
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.discussion_detail_list_item, null);

			holder.name = (TextView) view.findViewById(R.id.discussion_detail_item_list_name);
			holder.designation = (TextView) view.findViewById(R.id.discussion_detail_item_list_designation);
			holder.description = (TextView) view.findViewById(R.id.discussion_detail_item_list_desc);
			holder.time = (TextView) view.findViewById(R.id.discussion_detail_item_list_time);
			holder.avatar = (ImageView) view.findViewById(R.id.discussion_detail_item_list_dp);
			holder.triangle = (ImageView) view.findViewById(R.id.discussion_detail_item_list_traingle);
			holder.footerBar = view.findViewById(R.id.discussion_detail_item_list_footer_bar);

			holder.name.setTypeface(boldTypeface);
			holder.designation.setTypeface(lightTypeface);
			holder.description.setTypeface(lightTypeface);
			holder.time.setTypeface(lightTypeface);

			holder.name.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			holder.designation.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
			holder.description.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			holder.time.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
			holder.footerBar.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());

			Drawable dr = activity.getResources().getDrawable(R.mipmap.triangle);
			// SRC_IN keeps the triangle's shape and replaces its colour with the session's
			// secondary colour.
			dr.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_IN);
			holder.triangle.setBackgroundDrawable(dr);

			// Storing the holder as the tag lets the else branch skip findViewById for recycled
			// rows.
			view.setTag(holder);
		} else {
			holder = (DiscussionViewHolder) view.getTag();
		}
		TicketNote dis = getDiscussion(index);
		holder.name.setText(dis.getBy().getFirstName() + " " + dis.getBy().getLastName());
		holder.designation.setText(dis.getBy().getDesignation());

		// Rebuild the text and remember the span of the last "#" tag
		String[] description = dis.getText().split(" ");
		String content = "";
		String taghash = "";
		int start = 0, end = 0;
		// Splitting on single spaces and rejoining with one space keeps inner runs of spaces as
		// empty tokens. A later '#' token overwrites an earlier one, so taghash ends as the last
		// token that contains '#'.
		for (int i = 0; i < description.length; i++) {
			if (description[i].contains("#")) {
				taghash = description[i];
				end = start + taghash.length();
			}
			content = content + description[i];
			if (i < description.length - 1) {
				content = content + " ";
			}
		}
		if (content.contains(taghash)) {
			// Offsets come from the first occurrence of that token in content, e.g. "Status #Fixed
			// now" gives taghash "#Fixed", start 7 and end 13.
			start = content.indexOf(taghash);
			end = start + taghash.length();
		}
		// Show a "[~...]" mention as "@name" and highlight it instead
		if (content.contains("[~")) {
			// Indexes are taken from the raw text, only the first "[~" is handled, and the last
			// two characters before ']' are dropped before cutting at ':'. Example: "Hi [~ab:cd]"
			// has startIndex 3 and endIndex 10, so substring(5, 8) is "ab:", tagName is "@ab",
			// content becomes "Hi @ab", and the range 3..6 replaces the '#' range.
			int startIndex = dis.getText().indexOf("[~");
			int endIndex = dis.getText().indexOf("]", startIndex);
			String tagText = dis.getText().substring(startIndex, endIndex + 1);
			String tagName = "@" + dis.getText().substring(startIndex + 2, endIndex - 2);
			tagName = tagName.split(":")[0];
			content = content.replace(tagText, tagName);
			if (content.contains(tagName)) {
				start = content.indexOf(tagName);
				end = start + tagName.length();
			}
		}

		Spannable wordToSpan = new SpannableString(content);

		// One range is styled: the mention if there was one, else the last '#' token. Its colour
		// follows the first of #ReOpen, #Fixed or #InProcess found anywhere in content, in that
		// order; without any of them, an '@' gets bold only.
		if (content.contains("#ReOpen")) {
			wordToSpan.setSpan(new CustomTypefaceSpan("", boldTypeface), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			wordToSpan.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.color_red)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if (content.contains("#Fixed")) {
			wordToSpan.setSpan(new CustomTypefaceSpan("", boldTypeface), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			wordToSpan.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.color_green)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if (content.contains("#InProcess")) {
			wordToSpan.setSpan(new CustomTypefaceSpan("", boldTypeface), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			wordToSpan.setSpan(new ForegroundColorSpan(FrontEngine.getInstance().getSession().getSecondaryColor()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if (content.contains("@")) {
			wordToSpan.setSpan(new CustomTypefaceSpan("", boldTypeface), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		holder.description.setText(wordToSpan);
		postedTime = utils.getTimeAgo(dis.getCreatedAt(), "yyyy-MM-dd HH:mm:ss");
		holder.time.setText("Posted " + postedTime);

		String avatarUrl = dis.getBy().getPictureUrl();
		// Only the part after the last '/' of the picture URL is kept, as a file name looked up in
		// FrontEngine.mediaDirectory and then in the app's internal files directory.
		avatarUrl = utils.getLastSplitPart(avatarUrl, "/");

		// Reset first, because the fallback branches paint this background and the row may be
		// recycled.
		holder.avatar.setBackgroundColor(Color.TRANSPARENT);
		if (!avatarUrl.equals("")) {
			File mediaFile = new File(FrontEngine.mediaDirectory, avatarUrl);
			File internalFile = new File(activity.getFilesDir(), avatarUrl);

			if (mediaFile.exists()) {
				Picasso.with(activity).load(mediaFile).placeholder(R.mipmap.userplaceholder_transparent).error(R.mipmap.userplaceholder_transparent).into(holder.avatar);
			} else if (internalFile.exists()) {
				Picasso.with(activity).load(internalFile).placeholder(R.mipmap.userplaceholder_transparent).error(R.mipmap.userplaceholder_transparent).into(holder.avatar);
			} else {
				// Cancelling the pending Picasso load keeps an earlier request for this recycled
				// view from replacing the placeholder when it finishes.
				Picasso.with(activity).cancelRequest(holder.avatar);
				holder.avatar.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
				holder.avatar.setImageResource(R.mipmap.userplaceholder_transparent);
			}
		} else {
			Picasso.with(activity).cancelRequest(holder.avatar);
			holder.avatar.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
			holder.avatar.setImageResource(R.mipmap.userplaceholder_transparent);
		}

		return view;
	}

	/**
	 * Child views of one inflated row; footerBar and triangle are only styled at inflation and
	 * never rebound.
	 */
	private class DiscussionViewHolder {
		private TextView time;
		private TextView name;
		private TextView designation;
		private TextView description;
		private ImageView triangle;
		private ImageView avatar;
		private View footerBar;
	}

}
