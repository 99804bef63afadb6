/*
 * Renders a member profile as a list of cards, one per section, where each section is a list of
 * string maps. getView picks the card layout from the numeric "type" value in the section's first
 * map; an empty section counts as type 2. It builds and styles that layout only for a new row,
 * keeps the found views in a MemberViewHolder tag, and fills them on every call. Type 0 shows
 * employment and personal fields, type 1 a bio text, and any other type one badge row per map in
 * the section. Colours come from the FrontEngine session and fonts from two asset files.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MemberListAdapter3 extends BaseAdapter {
	Activity activity;
	/**
	 * One entry per card; getCount, getItem and getView index straight into it, so a position must
	 * be below its size. The constructor stores the caller's list itself, not a copy.
	 */
	ArrayList<ArrayList<HashMap<String, String>>> sections;
	/**
	 * Shared across getView calls: set to a new holder for a new row or to the recycled row's tag
	 * otherwise, so it describes the current row only during one call.
	 */
	MemberViewHolder holder;
	AppUtils utils;
	Typeface boldTypeface;
	Typeface lightTypeface;
	/**
	 * Replaced by a new drawable whenever a row is built, so each inflated card keeps its own
	 * instance, filled with the main background colour and given a 3-pixel border in the separator
	 * colour.
	 */
	GradientDrawable backgroundDrawable;

	public MemberListAdapter3(Activity activity,
			ArrayList<ArrayList<HashMap<String, String>>> sections) {
		super();
		this.activity = activity;
		this.sections = sections;
		utils = new AppUtils();
	}

	/**
	 * Returns the section list itself; the badges branch of getView iterates it directly.
	 */
	public ArrayList<HashMap<String, String>> getSection(int position) {
		return sections.get(position);
	}

	@Override
	public int getCount() {
		return sections.size();
	}

	@Override
	public Object getItem(int position) {
		return getSection(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Maps a position to one of the three recycling slots declared by getViewTypeCount. With more
	 * than two sections, positions 0 and 1 give 0 and 1 and every later position gives 2, so
	 * position 5 gives 2. With two or fewer sections, position 0 gives 0 and any other gives 1.
	 */
	@Override
	public int getItemViewType(int position) {
		int section = 0;
		if (this.getCount() > 2) {
			if (position == 0) {
				section = 0;
			} else if (position == 1) {
				section = 1;
			} else {
				section = 2;
			}
		} else {
			if (position == 0) {
				section = 0;
			} else {
				section = 1;
			}
		}
		return section;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// The first map's "type" string must parse as an integer, or Integer.valueOf throws
		// NumberFormatException. An empty section skips the parse and goes to the badges branch as
		// type 2, where binding then hides it.
		int mType = sections.get(position).isEmpty() ? 2
				: Integer.valueOf(sections.get(position).get(0).get("type"));

		// New row: inflate the layout for mType, find and style its views once, and keep them in
		// the holder tag so recycled rows skip these lookups.
		if (v == null) {
			backgroundDrawable = new GradientDrawable();
			backgroundDrawable.setColor(FrontEngine.getInstance().getSession()
					.getMainBackgroundColor());
			backgroundDrawable.setStroke(3, FrontEngine.getInstance()
					.getSession().getSeparatorColor());
			holder = new MemberViewHolder();
			// Typefaces are loaded from assets again for every new row, not cached across rows.
			boldTypeface = Typeface.createFromAsset(activity.getAssets(),
					"Univers-Bold.otf");
			lightTypeface = Typeface.createFromAsset(activity.getAssets(),
					"Univers-Light.otf");
			FrontEngine.getInstance().getSession().getSecondaryColor();

			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Type 0 card: labels use the secondary text colour and values the main text colour,
			// and all thirteen text views use the light face.
			if (mType == 0) {
				v = vi.inflate(R.layout.member_list_card_1, null);
				holder.cardOneBackground = (LinearLayout) v
						.findViewById(R.id.main_bg);
				holder.heading = (TextView) v
						.findViewById(R.id.member_list_1_heading);
				holder.employeeSinceLabel = (TextView) v
						.findViewById(R.id.member_list_1_employee_since);
				holder.employeeSinceValue = (TextView) v
						.findViewById(R.id.member_list_1_employee_since_value);
				holder.departmentLabel = (TextView) v
						.findViewById(R.id.member_list_1_department);
				holder.departmentValue = (TextView) v
						.findViewById(R.id.member_list_1_department_value);
				holder.workLabel = (TextView) v
						.findViewById(R.id.member_list_1_work);
				holder.workValue = (TextView) v
						.findViewById(R.id.member_list_1_work_value);
				holder.educationLabel = (TextView) v
						.findViewById(R.id.member_list_1_education);
				holder.educationValue = (TextView) v
						.findViewById(R.id.member_list_1_education_value);
				holder.birthdayLabel = (TextView) v
						.findViewById(R.id.member_list_1_birthday);
				holder.birthdayValue = (TextView) v
						.findViewById(R.id.member_list_1_birthday_value);
				holder.maritalLabel = (TextView) v
						.findViewById(R.id.member_list_1_marital);
				holder.maritalValue = (TextView) v
						.findViewById(R.id.member_list_1_marital_value);

				holder.heading.setTypeface(lightTypeface);
				holder.employeeSinceLabel.setTypeface(lightTypeface);
				holder.employeeSinceValue.setTypeface(lightTypeface);
				holder.departmentLabel.setTypeface(lightTypeface);
				holder.departmentValue.setTypeface(lightTypeface);
				holder.workLabel.setTypeface(lightTypeface);
				holder.workValue.setTypeface(lightTypeface);
				holder.educationLabel.setTypeface(lightTypeface);
				holder.educationValue.setTypeface(lightTypeface);
				holder.birthdayLabel.setTypeface(lightTypeface);
				holder.birthdayValue.setTypeface(lightTypeface);
				holder.maritalLabel.setTypeface(lightTypeface);
				holder.maritalValue.setTypeface(lightTypeface);

				holder.heading.setTextColor(FrontEngine.getInstance()
						.getSession().getMainTextColor());
				holder.employeeSinceLabel.setTextColor(FrontEngine
						.getInstance().getSession().getSecondaryTextColor());
				holder.departmentLabel.setTextColor(FrontEngine.getInstance()
						.getSession().getSecondaryTextColor());
				holder.workLabel.setTextColor(FrontEngine.getInstance()
						.getSession().getSecondaryTextColor());
				holder.educationLabel.setTextColor(FrontEngine.getInstance()
						.getSession().getSecondaryTextColor());
				holder.birthdayLabel.setTextColor(FrontEngine.getInstance()
						.getSession().getSecondaryTextColor());
				holder.maritalLabel.setTextColor(FrontEngine.getInstance()
						.getSession().getSecondaryTextColor());

				holder.employeeSinceValue.setTextColor(FrontEngine
						.getInstance().getSession().getMainTextColor());
				holder.departmentValue.setTextColor(FrontEngine.getInstance()
						.getSession().getMainTextColor());
				holder.workValue.setTextColor(FrontEngine.getInstance()
						.getSession().getMainTextColor());
				holder.educationValue.setTextColor(FrontEngine.getInstance()
						.getSession().getMainTextColor());
				holder.birthdayValue.setTextColor(FrontEngine.getInstance()
						.getSession().getMainTextColor());
				holder.maritalValue.setTextColor(FrontEngine.getInstance()
						.getSession().getMainTextColor());
				
				// The row root gets the plain main background, while the inner main_bg layout gets
				// the bordered drawable.
				v.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
				// setBackground exists only from API 16, so older devices use the deprecated
				// setBackgroundDrawable for the same result.
				if (Build.VERSION.SDK_INT < 16) {
					holder.cardOneBackground
					.setBackgroundDrawable(backgroundDrawable);
				}else{
					holder.cardOneBackground
					.setBackground(backgroundDrawable);
				}
				
			} else if (mType == 1) {
				// IF WE ARE IN BIO CARD
				v = vi.inflate(R.layout.member_list_card_bio, null);
				holder.bioBackground = (LinearLayout) v
						.findViewById(R.id.main_bg);
				holder.bioHeading = (TextView) v
						.findViewById(R.id.member_list_bio_heading);
				holder.bioData = (TextView) v
						.findViewById(R.id.member_list_bio_data);

				holder.bioHeading.setTypeface(lightTypeface);
				holder.bioData.setTypeface(lightTypeface);

				holder.bioHeading.setTextColor(FrontEngine.getInstance()
						.getSession().getMainTextColor());
				holder.bioData.setTextColor(FrontEngine.getInstance()
						.getSession().getSecondaryTextColor());
				
				v.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

				if (Build.VERSION.SDK_INT < 16) {
					holder.bioBackground
					.setBackgroundDrawable(backgroundDrawable);
				}else{
					holder.bioBackground
					.setBackground(backgroundDrawable);
				}

			} else {
				// IF WE ARE IN BADGES CARD
				v = vi.inflate(R.layout.member_list_card_2, null);
				// Badges card: only the heading is styled here, because the number of badge rows
				// varies per section and they are inflated during binding.
				holder.cardTwoBackground = (LinearLayout) v
						.findViewById(R.id.main_bg);
				holder.cardTwoHeading = (TextView) v
						.findViewById(R.id.member_list_2_heading);
				holder.cardTwoList = (LinearLayout) v
						.findViewById(R.id.member_list_2_ll);

				holder.cardTwoHeading.setTypeface(lightTypeface);

				holder.cardTwoHeading.setTextColor(FrontEngine.getInstance()
						.getSession().getMainTextColor());
				
				v.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
				
				if (Build.VERSION.SDK_INT < 16) {
					holder.cardTwoBackground
					.setBackgroundDrawable(backgroundDrawable);
				}else{
					holder.cardTwoBackground
					.setBackground(backgroundDrawable);
				}

			}
			// Only the views of the inflated layout are set in this holder; the fields for the
			// other card types stay null.
			v.setTag(holder);
		} else {
			// Recycled row: reuse the holder stored in its tag.
			holder = (MemberViewHolder) v.getTag();
		}

		// Binding runs for new and recycled rows alike, so every shown value is set here,
		// overwriting what a recycled row displayed before.
		if (mType == 0) {
			holder.employeeSinceValue.setText(sections.get(position).get(0)
					.get("employee_since"));
			holder.departmentValue.setText(sections.get(position).get(0)
					.get("dept"));
			holder.workValue.setText(sections.get(position).get(0).get("work"));
			// The "education" and "marital" entries must be present, since equals is called on
			// them; an empty string shows "Not Available" instead.
			if (sections.get(position).get(0).get("education").equals("")) {
				holder.educationValue.setText("Not Available");
			} else {
				holder.educationValue.setText(sections.get(position).get(0)
						.get("education"));
			}
			holder.birthdayValue.setText(sections.get(position).get(0).get(
					"birthday"));
			if (sections.get(position).get(0).get("marital").equals("")) {
				holder.maritalValue.setText("Not Available");
			} else {
				holder.maritalValue.setText(sections.get(position).get(0).get(
						"marital"));
			}
		} else if (mType == 1) {
			// IF WE ARE IN BIO CARD
			holder.bioData
					.setText(sections.get(position).get(0).get("bio"));

		} else {
			// IF WE ARE IN BADGES CARD
			ArrayList<HashMap<String, String>> childs = getSection(position);
			// A non-empty section gets one badge row per map; an empty one hides the whole card.
			if (childs.size() > 0) {
				LayoutInflater vchild = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A recycled badges card still holds the previous section's rows, so they are
				// removed before new ones are added. Making the card visible undoes a GONE set
				// when this row last showed an empty section.
				holder.cardTwoList.removeAllViews();
				holder.cardTwoBackground.setVisibility(View.VISIBLE);
				for (int i = 0; i < childs.size(); i++) {
					View child_view = vchild.inflate(
							R.layout.member_list_card_2_item, null);
					// The holder's item fields are overwritten on every iteration, so after the
					// loop they point at the last badge row only.
					holder.itemTitle = (TextView) child_view
							.findViewById(R.id.member_list_2_title);
					holder.itemDesc = (TextView) child_view
							.findViewById(R.id.member_list_2_desc);
					holder.itemByPerson = (TextView) child_view
							.findViewById(R.id.member_list_2_byperson);
					holder.itemDate = (TextView) child_view
							.findViewById(R.id.member_list_2_date);
					holder.awardBadge = (ImageView) child_view
							.findViewById(R.id.member_list_2_awward);
					holder.footerBar = child_view
							.findViewById(R.id.feeds_card_2_footer_bar);

					holder.itemDesc.setTypeface(lightTypeface);
					holder.itemByPerson.setTypeface(lightTypeface);
					holder.itemDate.setTypeface(lightTypeface);
					holder.itemTitle.setTypeface(boldTypeface);

					holder.itemTitle.setTextColor(FrontEngine.getInstance()
							.getSession().getSecondaryColor());
					holder.itemDesc.setTextColor(FrontEngine.getInstance()
							.getSession().getMainTextColor());
					holder.itemByPerson.setTextColor(FrontEngine.getInstance()
							.getSession().getSecondaryTextColor());
					holder.itemDate.setTextColor(FrontEngine.getInstance()
							.getSession().getSecondaryTextColor());

					holder.cardTwoList.addView(child_view);

					HashMap<String, String> childData = childs.get(i);
					holder.itemTitle
							.setText(childData.get("award_badge_1_title"));
					holder.itemDesc
							.setText(childData.get("award_badge_1_desc"));
					holder.itemDate
							.setText(childData.get("award_badge_1_date"));
					holder.itemByPerson.setText(childData
							.get("award_badge_1_byperson"));
					// getLastSplitPart derives the file name from the "badge_1" value with a "/"
					// separator. The file is looked for first in FrontEngine.mediaDirectory and
					// then in the app's files directory.
					String filename = utils.getLastSplitPart(
							childData.get("badge_1"), "/");
					File file = new File(FrontEngine.mediaDirectory, filename);
					File file1 = new File(activity.getFilesDir(), filename);
					// Picasso shows the placeholder while loading and again if the file fails to
					// decode.
					if (file.exists()) {
						Picasso.with(activity)
								.load(file)
								.placeholder(
										R.mipmap.userplaceholder_transparent_large)
								.error(
										R.mipmap.userplaceholder_transparent_large)
								.into(holder.awardBadge);
					} else if (file1.exists()) {
						Picasso.with(activity)
								.load(file1)
								.placeholder(
										R.mipmap.userplaceholder_transparent_large)
								.error(
										R.mipmap.userplaceholder_transparent_large)
								.into(holder.awardBadge);
					} else {
						
						// No local file: the badge gets a background from createCircleDrawable
						// built with the main background colour, and shows the placeholder bitmap
						// passed through toCircleBitmap.
						if (Build.VERSION.SDK_INT < 16) {
							holder.awardBadge.setBackgroundDrawable(utils
									.createCircleDrawable(FrontEngine
											.getInstance().getSession().getMainBackgroundColor(),
											FrontEngine.getInstance()
													.getSession().getMainBackgroundColor()));
						} else {
							holder.awardBadge.setBackground(utils
									.createCircleDrawable(FrontEngine
											.getInstance().getSession().getMainBackgroundColor(),
											FrontEngine.getInstance()
													.getSession().getMainBackgroundColor()));
						}
						
						Bitmap image = BitmapFactory.decodeResource(activity
								.getResources(),
								R.mipmap.userplaceholder_transparent_large);
						holder.awardBadge.setImageBitmap(AppUtils
								.toCircleBitmap(image, true, false));
					}
				}
			} else {
				// hide the card if no contents
				holder.cardTwoBackground.setVisibility(View.GONE);
			}
		}

		return v;
	}

	/**
	 * Holds views for all three card layouts; a given row's holder fills only the fields of its
	 * own layout.
	 */
	private class MemberViewHolder {
		private TextView heading;
		private TextView employeeSinceLabel;
		private TextView employeeSinceValue;
		private TextView departmentLabel;
		private TextView departmentValue;
		private TextView workLabel;
		private TextView workValue;
		private TextView educationLabel;
		private TextView educationValue;
		private TextView birthdayLabel;
		private TextView birthdayValue;
		private TextView maritalLabel;
		private TextView maritalValue;

		private TextView cardTwoHeading;
		private LinearLayout cardOneBackground;
		private LinearLayout cardTwoBackground;
		private LinearLayout cardTwoList;

		private LinearLayout bioBackground;

		private TextView itemTitle;
		private TextView itemByPerson;
		private TextView itemDate;
		private TextView itemDesc;
		private TextView bioHeading;
		private TextView bioData;
		private View footerBar;

		private ImageView awardBadge;
	}
}
