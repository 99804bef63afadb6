/*
 * Screen for creating a knowledge-base entry under a parent item. It checks the FrontEngine
 * session, colours its views from the session theme, and enables posting only once both the title
 * and the description contain non-whitespace text. Two text watchers keep titleFilled,
 * descriptionFilled and canPost in step. A tap or editor action on the post button builds a JSON
 * body, clears canPost and starts CreateKnowledgeBaseTask. The task sends the request in the
 * background, stores a created item in FrontEngine and the cached list, and returns a result
 * string; handleResult then goes back to MainActivity or restores the button and shows an alert.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.MapKeyedList;
import com.app.inboxhr.model.Profile;
import com.app.inboxhr.model.Request;
import com.google.gson.Gson;
import app.serial.ObjectFiles;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * lightFont, boldFont, utils and appContext are used below but not declared here, so they are
 * inherited from NotificationActivity or its supertypes.
 */
public class PostKnowledgeBaseActivity extends NotificationActivity{

	LinearLayout parentLayout;

	TextView postButton;
	EditText titleField, descriptionField;
	View postBar1, postBar2, postBar3, postBar4, postBar5;
	TextView titleView;
	ImageButton closeButton;
	ImageView iconView, userImageView;
	RelativeLayout toolbar, mainBackground, footerLayout;
	ImageView loadingView, parentIcon;
	TextView parentNameView;

	File feedsFile;

	/**
	 * canPost is true only while titleFilled and descriptionFilled are both true and no request is
	 * running; isPosting is true from onPreExecute until handleResult; created is set on the
	 * background thread when the server returns a "data" object.
	 */
	boolean canPost = false, isPosting = false, titleFilled = false, descriptionFilled = false, created = false;
	/**
	 * Both values are replaced in onCreate from the "parent_id" and "parent_name" intent extras;
	 * the parent id defaults to 0 when that extra is missing.
	 */
	int parentId = 0;
	String parentName ="Knowledge Base";

	/**
	 * Overrides the inherited dialog. The first argument text goes to the top view and the second
	 * to the middle view, so handleResult's call ("Alert", server message) shows "Alert" as the
	 * heading. Dismissing it with OK always leaves for MainActivity, unlike FrontEngine's alert
	 * used on the failure paths.
	 */
	@Override
	public void showAlertDialog(Context context, String message, String status) {

		Typeface typefaceBold = Typeface.createFromAsset(context.getAssets(), "Univers-Bold.otf");
		Typeface typefaceLight = Typeface.createFromAsset(context.getAssets(), "Univers-Light.otf");

		final Dialog dialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.alert_dialog_layout);

		
		TextView tv1 = (TextView)dialog.findViewById(R.id.dialog_required_signin_text);
		tv1.setTypeface(typefaceBold);
		// An empty heading collapses its view so that only the status text and the button remain.
		if (message.equals("")) tv1.setVisibility(View.GONE);
		
		TextView tv2 = (TextView)dialog.findViewById(R.id.dialog_required_signin_send);
		tv2.setTypeface(typefaceLight);

		TextView tv3 = (TextView)dialog.findViewById(R.id.dialog_tasbeeh_continue);
		tv3.setTypeface(typefaceLight);

		tv1.setText(message);
		tv2.setText(status);
		tv3.setText("OK");
		dialog.show();


		// OK selects the knowledge-base fragment name and brings MainActivity forward with
		// CLEAR_TOP, so the dialog acts as the exit path after a server message.
		tv3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog.dismiss();
				FrontEngine.feedsFragmentName = "KnowledgeBaseFragment";
				Intent intent = new Intent(PostKnowledgeBaseActivity.this,MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
			}
		});
	}

	/**
	 * Returns true only when FrontEngine holds both a profile and a session. Otherwise it starts
	 * Splash in a fresh task and returns false, so onCreate skips all view setup.
	 */
	public boolean isSessionValid(Activity activity) {

		boolean isValid = false;

		try{

			// null instanceof anything is false, so each of these checks passes exactly when the
			// value is non-null.
			if (FrontEngine.getInstance().getProfile() !=null 
					|| FrontEngine.getInstance().getProfile() instanceof Profile){
				
				if (FrontEngine.getInstance().getSession() !=null
						|| FrontEngine.getInstance().getSession() instanceof BrandTheme){

					isValid = true;

				}else{

					// NEW_TASK together with CLEAR_TASK removes this activity's task before Splash
					// opens, so Back cannot return to the half-built screen.
					Intent intent = new Intent(activity, Splash.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				}

			}else{
				
				Intent intent = new Intent(activity, Splash.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}

		}catch (NullPointerException e) {
			
			// A NullPointerException raised while reading the profile or session is treated as an
			// invalid session and gets the same Splash redirect.
			e.printStackTrace();
			
			Intent intent = new Intent(activity, Splash.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

		}

		// Stays false on every path that launched Splash.
		return isValid;
		
	}

	/**
	 * The transition is set before super so that it applies to the finish that super triggers.
	 */
	@Override
	public void onBackPressed() {

		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
		super.onBackPressed();
		
	}

	/**
	 * Builds the form only after the session check passes, then wires the two watchers and two
	 * post triggers that share the canPost and isPosting flags.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is inflated before the session check, so findViewById works later but the
		// views stay unthemed when the check fails.
		setContentView(R.layout.post_knowledgebase);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));
		}
		
		if (isSessionValid(PostKnowledgeBaseActivity.this)){

			// The name extra replaces the field default; getStringExtra gives null when the intent
			// lacks it, and the label below then shows that value followed by "/".
			parentId = getIntent().getIntExtra("parent_id", 0);
			parentName = getIntent().getStringExtra("parent_name");

			// sendRequest on the background thread reads appContext for the files directory and
			// the request call, so it must be set before any post.
			appContext = PostKnowledgeBaseActivity.this;
			
		    getSupportActionBar().setDisplayShowTitleEnabled(false);
		    getSupportActionBar().setDisplayShowHomeEnabled(false);
		    getSupportActionBar().setDisplayShowCustomEnabled(true);
		    
		    getSupportActionBar().setElevation(0);
		    
			LayoutInflater inflater = getLayoutInflater();
			
		    View view = inflater.inflate(R.layout.actionbar, null);	
		    getSupportActionBar().setCustomView(view);
		    
		    // The inflated action-bar view is parented by a Toolbar; zeroing its content insets
		    // lets the custom view span the full width.
		    Toolbar parent =(Toolbar) view.getParent();
		    parent.setContentInsetsAbsolute(0, 0);
			
			loadingView = (ImageView)findViewById(R.id.bg_transparent_layer);
			// swallows taps while a request is running
			loadingView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {}
			});
			
			toolbar = (RelativeLayout)findViewById(R.id.toolbar);
			titleView = (TextView)findViewById(R.id.actionbar_title);
			userImageView = (ImageView)findViewById(R.id.actionbar_user_image);
			iconView = (ImageView)findViewById(R.id.actionbar_icon);
			closeButton = (ImageButton)findViewById(R.id.actionbar_cross);
			
			feedsFile = new File(getFilesDir(), "feeds.ser");


			titleView.setTypeface(lightFont);
			titleView.setText("Create Knowledge Base");
			titleView.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());

			toolbar.setBackgroundResource(R.mipmap.header);
			
			// The cached icon is found by the name utils.getLastSplitPart derives from the session
			// icon URL. It is looked for first in FrontEngine.mediaDirectory and then in the app
			// files directory, with the bundled icon as placeholder, error image and final
			// fallback.
			String resourceName = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(), "/");
			File file1 = new File(FrontEngine.mediaDirectory, resourceName);
			File file2 = new File(PostKnowledgeBaseActivity.this.getFilesDir(), resourceName);

			if (file1.exists()) {

				Picasso.with(PostKnowledgeBaseActivity.this).load(file1).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(iconView);

			} else if(file2.exists()){

				Picasso.with(PostKnowledgeBaseActivity.this).load(file2).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(iconView);

			}else {

				iconView.setImageResource(R.mipmap.nav_company_icon);
			}


			// Hides the keyboard using the button's window token before going back, so the
			// keyboard does not stay up over the previous screen.
			closeButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					PostKnowledgeBaseActivity.this.onBackPressed();
					
					overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
				}
			});

			mainBackground = (RelativeLayout)findViewById(R.id.post_announcement_main_bg);
			parentLayout = (LinearLayout)findViewById(R.id.post_announcement_parent_ll);
			footerLayout = (RelativeLayout)findViewById(R.id.post_announcement_footer_rl);
			postButton = (TextView)findViewById(R.id.post_announcement_post);
			parentNameView = (TextView)findViewById(R.id.post_announcement_parent);
			parentIcon = (ImageView)findViewById(R.id.post_announcement_parent_icon);
			titleField  = (EditText)findViewById(R.id.post_announcement_title);
			descriptionField  = (EditText)findViewById(R.id.post_announcement_say_something);
			postBar1  = findViewById(R.id.post_announcement_bar_1);
			postBar2  = findViewById(R.id.post_announcement_bar_2);
			postBar3  = findViewById(R.id.post_announcement_bar_3);
			postBar4  = findViewById(R.id.post_announcement_bar_4);
			postBar5  = findViewById(R.id.post_announcement_bar_5);

			postButton.setTypeface(boldFont);
			titleField.setTypeface(lightFont);
			descriptionField.setTypeface(lightFont);
			parentNameView.setTypeface(lightFont);

			titleField.requestFocus();


			// The post button starts in the separator colour, the disabled look, and the watchers
			// switch it to the secondary colour once both fields are filled.
			postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			parentNameView.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
			parentIcon.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);

			titleField.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			titleField.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
			descriptionField.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			descriptionField.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

			postBar1.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			postBar2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			postBar3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			postBar4.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			postBar5.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

	        mainBackground.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
			footerLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
			parentLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());

			// Example: parent_name "Policies" shows as "Policies/".
			parentNameView.setText(parentName+"/");
			
			GradientDrawable drawable = new GradientDrawable();
			drawable.setColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
			drawable.setCornerRadii(new float[] { 5, 5, 5, 5, 5, 5, 5, 5 });
			drawable.setStroke(2, FrontEngine.getInstance().getSession().getSeparatorColor());

			// Keeps titleFilled in step with the title text and sets canPost only when the
			// description is already filled, so both watchers together make canPost equal
			// titleFilled && descriptionFilled.
			titleField.addTextChangedListener(new TextWatcher() {
			 
                public void afterTextChanged(Editable s) {
                }
                
                public void beforeTextChanged(CharSequence s, int start,
                                    int count, int after) {
             
                }
            
                public void onTextChanged(CharSequence s, int start,
                            int before, int count) {
            
                	// Clearing the field always disables posting, even during a request, because
                	// this branch does not check isPosting.
                	if(s.length() > 0) {

						// While a request runs, non-empty edits leave the flags and colour
						// untouched, so the "Posting" state set by the click handler is not
						// overwritten.
						if (!isPosting) {
							
							// matches() tests the whole text against the pattern, so "   " counts
							// as blank and clears titleFilled, while " a " counts as filled.
							if (!String.valueOf(s).matches("^\\s*$")) {
								
								titleFilled = true;
								
								if (descriptionFilled) {
									
									canPost = true;
									
									postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
									
								}
								
							}else{
								
								canPost = false;
								titleFilled = false;
								
								postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
								
							}
						}
                		
                		
                	}else{
                		
                		canPost = false;
                		titleFilled = false;
                		
                		postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                		
                	}
    
                }
             
            });
			

			// Mirror of the title watcher for descriptionFilled; posting turns on only when
			// titleFilled is already true.
			descriptionField.addTextChangedListener(new TextWatcher() {
				 
                public void afterTextChanged(Editable s) {
                }
                
                public void beforeTextChanged(CharSequence s, int start,
                                    int count, int after) {
             
                }
            
                public void onTextChanged(CharSequence s, int start,
                            int before, int count) {
            
                	if(s.length() > 0) {

						if (!isPosting) {
							
							if (!String.valueOf(s).matches("^\\s*$")) {
								
								descriptionFilled = true;
								
								if (titleFilled) {
									
									canPost = true;
									
									postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
									
								}
								
							}else{
								
								canPost = false;
								descriptionFilled = false;
								
								postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
								
							}
						}
                		
                		
                	}else{
                		
                		canPost = false;
                		descriptionFilled = false;
                		
                		postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                		
                	}
    
                }
             
            });
			
			// Gives the post button the same send flow as a click when an Enter key event or
			// IME_ACTION_DONE arrives.
			postButton.setOnEditorActionListener(new OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					
					// event is null for pure IME actions, so the key code is read only when an
					// event exists.
					if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
							|| (actionId == EditorInfo.IME_ACTION_DONE)) {

						InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(titleField.getWindowToken(), 0);
						FrontEngine.feedsFragmentName = "KnowledgeBaseFragment";
						
						if (canPost) {
							
							if (utils.isNetworkConnected((Context) PostKnowledgeBaseActivity.this)) {

								String title = titleField.getText().toString();
								String description = descriptionField.getText().toString();
								// Reads the same extra that onCreate stored in the parentId field,
								// so both triggers send the same parent.
								int parentId = getIntent().getIntExtra("parent_id", 0);


								// Example body for title "Leave", description "How to apply",
								// parent 7: parent_id 7, name "Leave", description "How to apply",
								// is_visible 1, type "content". A JSONException is only printed,
								// and the request is sent with whatever keys were set.
								JSONObject params = new JSONObject();
								try {

									params.put("parent_id", parentId);
									params.put("name", title);
									params.put("description", description);
									params.put("is_visible", 1);

									params.put("type", "content");
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// Cleared before the task starts, so a second tap or Enter during
								// the gap before onPreExecute cannot launch another request.
								canPost = false;

								postButton.setText("Posting");
								postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

								CreateKnowledgeBaseTask createKnowledgeBase = new CreateKnowledgeBaseTask();
								createKnowledgeBase.execute(new String[]{"knowledge-base/create", params.toString()});

								
							}else{
								
								// Offline, canPost stays true and the label is unchanged, so the
								// user can retry as soon as the connection returns.
								FrontEngine.getInstance().showAlertDialog(PostKnowledgeBaseActivity.this
										,"Alert"
										,PostKnowledgeBaseActivity.this.getResources().getString(R.string.alert_network_conn));
								
							}
							
						}
					}
					// Returning false leaves the event unconsumed, so default editor handling
					// still runs.
					return false;
				}
			});
			
			// Same flow as the editor action, but it uses the parentId field directly.
			postButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(titleField.getWindowToken(), 0);
					FrontEngine.feedsFragmentName = "KnowledgeBaseFragment";
					
					// The fragment name is set and the keyboard hidden on every tap, even when
					// posting is disabled.
					if (canPost) {
						
						if (utils.isNetworkConnected((Context) PostKnowledgeBaseActivity.this)) {

							String title = titleField.getText().toString();
							String description = descriptionField.getText().toString();

							JSONObject params = new JSONObject();
							try {
								params.put("parent_id", parentId);
								params.put("name", title);
								params.put("description", description);
								params.put("is_visible", 1);

								params.put("type", "content");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							canPost = false;

							postButton.setText("Posting");
							postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

							CreateKnowledgeBaseTask createKnowledgeBase = new CreateKnowledgeBaseTask();
							createKnowledgeBase.execute(new String[]{"knowledge-base/create", params.toString()});

							
						}else{
							
							FrontEngine.getInstance().showAlertDialog(PostKnowledgeBaseActivity.this
									,"Alert"
									,PostKnowledgeBaseActivity.this.getResources().getString(R.string.alert_network_conn));
							
						}
						
					}
					
				}
			});
			
		}
		
	}

	/**
	 * Raw AsyncTask whose parameters are the endpoint path and the JSON body string. sendRequest
	 * runs on the background thread and handleResult on the UI thread, and they pass data through
	 * the fields below.
	 */
	private class CreateKnowledgeBaseTask extends AsyncTask{

		/**
		 * Filled by sendRequest from the cache file or as an empty list, and given the new item at
		 * index 0.
		 */
		MapKeyedList knowledgeBase;
		File cacheFile;
		JSONObject rootJson, responseJson;
		/**
		 * status, code and data come from the postRequest result map. resultState is what
		 * handleResult switches on and stays "" if parsing throws.
		 */
		String status = "", resultState = "", code = "", data ="", emptyText = "";;
		HashMap<String ,String> responseHeaders;
		JSONArray messages;

		/**
		 * Runs on the UI thread before doInBackground; the visible overlay blocks taps on the form
		 * until handleResult hides it.
		 */
		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			isPosting = true;

			loadingView.setVisibility(View.VISIBLE);
		}

		/**
		 * Sends the request and turns the "status" entry into one of "success", "error",
		 * "errorConnection" or "error2". On success with a "data" object it also updates
		 * FrontEngine's knowledge base and the cached list.
		 */
		protected String sendRequest(String... params){

			// Laid out as header name followed by value, with FrontEngine.authorization as the
			// Authorization value.
			String[] headers = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};

			cacheFile = new File(appContext.getFilesDir(), "knowledgebase.ser");

			responseHeaders = FrontEngine.getInstance().postRequest(params[0],params[1], headers, appContext);
			status = responseHeaders.get("status");
			code = responseHeaders.get("code");
			data = responseHeaders.get("data");

			try {

				// Only "success" leads to parsing the body; "errorConnection" and every other
				// status skip it.
				if (status.equals("success")) {

					rootJson = new JSONObject(data);

					// A body with a top-level "error" key is a server-side rejection whose
					// messages come from error.messages, not response.messages.
					if (!rootJson.has("error")) {

						responseJson = rootJson.getJSONObject("response");
						messages = responseJson.getJSONArray("messages");

						// Without "data", created stays false and the result is still "success",
						// so handleResult shows the server message instead of leaving.
						if (responseJson.has("data")) {
							
							created = true;

							JSONObject companyObj = responseJson.getJSONObject("data");

							Request createdKnowledgeBase = new Request(companyObj);

							FrontEngine.getInstance().setKnowledgeBase(createdKnowledgeBase);

							// The cache holds the list as a Gson JSON string written through
							// ObjectFiles. A read or deserialisation failure is only printed and
							// leaves knowledgeBase null.
							if (cacheFile.exists()) {

								try {

									String json = (String)ObjectFiles.readObjectFromFile(cacheFile);
									knowledgeBase = new Gson().fromJson(json, MapKeyedList.class);

								} catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

								// Deleted once it has been read, whether or not reading succeeded.
								cacheFile.delete();

							} else {

								knowledgeBase = new MapKeyedList(new JSONObject());

							}

							// Covers a failed read, so the prepend below always has a list.
							if (knowledgeBase == null) {

								knowledgeBase = new MapKeyedList(new JSONObject());

							}

							// Index 0 puts the new item first in the list.
							knowledgeBase.getItems().add(0, createdKnowledgeBase);


						}

						// Set for any body without "error", whether or not an item was created.
						resultState = "success";

					} else {

						responseJson = rootJson.getJSONObject("error");
						messages = responseJson.getJSONArray("messages");

						resultState = "error";
					}

				} else if (status.equals("errorConnection")){

					resultState = "errorConnection";

				}else{

					resultState = "error2";
				}

			} catch (JSONException e) {

				// A malformed body or missing key skips the state assignments above. Example: data
				// "oops" throws here, resultState stays "", and handleResult takes its final
				// branch with the generic network alert.
				e.printStackTrace();
			}			

			return resultState;
		}

		/**
		 * Runs on the UI thread with sendRequest's string. It ends the posting state, then either
		 * leaves for MainActivity or restores the post button and shows an alert.
		 */
		protected void handleResult(String result){
			
			isPosting = false;
			
			loadingView.setVisibility(View.GONE);
			// Recomputed from the current text rather than the flags, since the watchers ignored
			// non-empty edits while isPosting was true.
			boolean postable = !titleField.getText().toString().matches("^\\s*$") && !descriptionField.getText().toString().matches("^\\s*$");

			if (result.equals("success")) {
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(titleField.getWindowToken(), 0);
				
				// A success without created data shows the first server message through this
				// class's dialog, whose OK then navigates to MainActivity.
				if (!created) {

					try {
						
						showAlertDialog(PostKnowledgeBaseActivity.this, "Alert", messages.get(0).toString());
						
					} catch (JSONException e) {
						
						e.printStackTrace();
						
					}
					
				}else{

					// CLEAR_TOP brings the existing MainActivity forward with the knowledge-base
					// fragment name set; the "Posting" label is not reset on this path.
					FrontEngine.feedsFragmentName = "KnowledgeBaseFragment";
					Intent intent = new Intent(PostKnowledgeBaseActivity.this,MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);

				}
				
			} else if(result.equals("errorConnection")){
				
				// Failure paths restore the Post label; canPost and the colour follow the fields, so
				// the user can retry with the same text.
				canPost = postable;
				postButton.setText("Post");
				postButton.setTextColor(postable ? FrontEngine.getInstance().getSession().getSecondaryColor() : FrontEngine.getInstance().getSession().getSeparatorColor());
				
				FrontEngine.getInstance().showAlertDialog(PostKnowledgeBaseActivity.this
						,"Alert"
						,PostKnowledgeBaseActivity.this.getResources().getString(R.string.alert_network_conn));
				
			}else if(result.equals("error")){
				
				// Same restore as the connection case, followed by the first message from the
				// server's error.messages.
				canPost = postable;
				postButton.setText("Post");
				postButton.setTextColor(postable ? FrontEngine.getInstance().getSession().getSecondaryColor() : FrontEngine.getInstance().getSession().getSeparatorColor());
				
				try {
					
					FrontEngine.getInstance().showAlertDialog(PostKnowledgeBaseActivity.this
							,"Alert"
							,messages.get(0).toString());
					
				} catch (JSONException e) {
					
					e.printStackTrace();
					
				}
								
			}else{

				// Handles "error2" and the "" left by a JSONException, with the same button
				// restore as the other failure paths.
				canPost = postable;
				postButton.setText("Post");
				postButton.setTextColor(postable ? FrontEngine.getInstance().getSession().getSecondaryColor() : FrontEngine.getInstance().getSession().getSeparatorColor());

				FrontEngine.getInstance().showAlertDialog(PostKnowledgeBaseActivity.this
						,"Alert"
						,PostKnowledgeBaseActivity.this.getResources().getString(R.string.alert_network_conn));

			}

			super.onPostExecute(result);
		}

		/**
		 * execute received a String[], which varargs passes through as the array itself, so this
		 * cast holds.
		 */
		@Override
		protected Object doInBackground(Object[] params) {

			return sendRequest((String[])params);
		}

		/**
		 * sendRequest returns a String on every path, so the cast holds.
		 */
		@Override
		protected void onPostExecute(Object result) {

			handleResult((String)result);
		}
	}

}
