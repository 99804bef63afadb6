/*
 * Shows the logged-in member's profile as a sectioned list under a header placeholder row.
 * newInstance stores a page position, which onCreate reads back along with the profile from
 * FrontEngine. onCreateView adds the placeholder and calls populateProfile, which turns the
 * profile and its awards into row maps for MemberListAdapter3. Scroll events are passed to
 * scrollListener together with the position, and onScrollStateChanged2 snaps the list back below
 * the placeholder.
 */
package com.app.inboxhr;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.app.inboxhr.adapter.MemberListAdapter3;
import com.app.inboxhr.model.Profile;
import com.app.inboxhr.model.Recognition;

import java.util.ArrayList;
import java.util.HashMap;

public class MemberProfileFragment extends ScrollFragment implements AbsListView.OnScrollListener {
	
	ListView listView;
	MemberListAdapter3 adapter;
	RelativeLayout mainBackground;
	/**
	 * Read from the arguments in onCreate and passed with every onScroll2 call, so the listener
	 * can tell which page scrolled.
	 */
	private int position;
	private int headerHeight;
    Profile member;
    /**
     * Static, so every instance shares it; each populateProfile call replaces it with a new
     * one-row list.
     */
    public static ArrayList<HashMap<String, String>> profileRows;
    AppUtils formatter;

	
	/**
	 * The position travels in the arguments Bundle, where onCreate reads it back.
	 */
	public static Fragment newInstance(int position) {
		MemberProfileFragment f = new MemberProfileFragment();
		Bundle b = new Bundle();
		b.putInt("position", position);
 
		f.setArguments(b);
 
		return f;
	}

	/**
	 * Builds the adapter sections. Section 0 holds one profile row of type "0". Section 1 holds
	 * one type "2" row per award and exists only when there are awards. For example, 3 awards give
	 * 2 sections with 1 and 3 rows.
	 */
	public void populateProfile(){
		int rowViewType;
		profileRows = new ArrayList<HashMap<String, String>>();
	    ArrayList<HashMap<String, String>> awardRows = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> sectionRows = new ArrayList<ArrayList<HashMap<String, String>>>();
		HashMap<String, String> map=null;
		
	    // Turns hiredOn into month and year, for example "2015-03-10" becomes "March, 2015"; the
	    // birthday becomes day and month, such as "10 March".
	    String clean_employee_since = formatter.convertDate(member.getHiredOn(),"yyyy-MM-dd", "MMMM, yyyy",false);
		String clean_birthday = "";
		clean_birthday = formatter.convertDate(member.getBirthday(),"yyyy-MM-dd", "dd MMMM",false);
		// Midnight is appended so the date matches the "yyyy-MM-dd HH:mm:ss" pattern passed to
		// getDurationLabels, and the second label is used for the row.
		String employeeSince2 = member.getHiredOn()+" 00:00:00";
		String tmpLabel2 = formatter.getDurationLabels(employeeSince2,"yyyy-MM-dd HH:mm:ss").get(1);
		
		map = new HashMap<String, String>();
		rowViewType = 0;
		map.put("type", rowViewType+"");
		map.put("employee_since", clean_employee_since);
		map.put("dept", member.getDepartment().getName());
		map.put("work", tmpLabel2);
		// With both parts filled this gives, for example, "Economics from State University"; if
		// either part is empty, only the other is used.
		if(member.getEducation().getInstitute().equals("")) map.put("education", member.getEducation().getConcentration());
		else if(member.getEducation().getConcentration().equals("")) map.put("education", member.getEducation().getInstitute());
		else map.put("education", member.getEducation().getConcentration()+" from "+member.getEducation().getInstitute());
		map.put("birthday", clean_birthday);
		map.put("marital", member.getMaritalStatus());
		profileRows.add(map);
		sectionRows.add(profileRows);
		if(member.getAwards().size()>0){
			for(Recognition award:member.getAwards()){
				rowViewType = 2;
				String awardType = award.getBadge().getTitle();
				String awardDesc = award.getDescription();
				String awardImage = award.getBadge().getImageUrl();
				String clean_award_date = formatter.convertDate(award.getCreatedAt(),"yyyy-MM-dd", "MMMM dd, yyyy",false);
				map = new HashMap<String, String>();
				map.put("type", rowViewType+"");
				map.put("award_badge_1_title", awardType);
				map.put("award_badge_1_desc", awardDesc);
				map.put("badge_1", awardImage);
				map.put("award_badge_1_date", clean_award_date);
				// Yields, for example, "By Ann Lee" from the sender's first and last names.
				map.put("award_badge_1_byperson", "By "+award.getSender().getFirstName()+" "+award.getSender().getLastName());
				awardRows.add(map);
			}
			sectionRows.add(awardRows);
		}
		// The listener is attached before the adapter is set, so onScroll also sees the first
		// layout.
		listView.setOnScrollListener(this);
		adapter = new MemberListAdapter3(getActivity(), sectionRows);
		listView.setAdapter(adapter);
	}
	
	// Keeps the list positioned just below the header placeholder row
	@Override
	public void onScrollStateChanged2(int scrollState){
		// When the state is not idle, or when the placeholder row is still the first visible row,
		// row 1 is placed at a top offset equal to scrollState; for example, idle with first
		// position 0 calls setSelectionFromTop(1, 0).
		if (scrollState != 0 || listView.getFirstVisiblePosition() < 1) {
		listView.setSelectionFromTop(1,scrollState);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 formatter = new AppUtils();
		 // Relies on the arguments set by newInstance.
		 position = getArguments().getInt("position");
		 member = FrontEngine.getInstance().getProfile();
		 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.member_profile_fragment, container, false);
		headerHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.header_height_1);
		View placeholderView = inflater.inflate(R.layout.prayer_detail_header_placeholder, listView, false);
		listView = (ListView)rootView.findViewById(R.id.member_listview);
		mainBackground = (RelativeLayout)rootView.findViewById(R.id.main_bg);
		// The placeholder takes list position 0, so the profile row starts at position 1.
		listView.addHeaderView(placeholderView);
		listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		populateProfile();
		mainBackground.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
		return rootView;
	}	
	

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Skipped when no scroll listener has been set.
		if(scrollListener != null) {
			scrollListener.onScroll2(view, firstVisibleItem, visibleItemCount, totalItemCount, this.position);
		}		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
}
