/*
 * Runs the app's launch screen: a looping ripple of five pulsing circles plays while a login goes
 * out with the stored credentials, or the login form slides in after a three-second pause when
 * none are stored. A successful login starts a set of AsyncTasks that each fetch one list from the
 * API, cache it as Gson JSON in a file under the app's files directory, and set a boolean load
 * flag in onResult. A Timer then polls ten of those flags every 500 ms on the UI thread and starts
 * the next activity once they are all true. A stored-credential login with a saved TIME_STAMP goes
 * through SetupTask, which refetches only the modules named by the log endpoint and then opens
 * MainActivity; every other successful login fetches everything and opens the welcome screen. With
 * no network, the cached user and company files stand in and MainActivity opens straight away.
 */
package com.app.inboxhr;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import app.serial.ObjectFiles;

import com.app.inboxhr.model.Badge;
import com.app.inboxhr.model.DateKeyedList;
import com.app.inboxhr.model.DocumentList;
import com.app.inboxhr.model.Employee;
import com.app.inboxhr.model.Helpdesk;
import com.app.inboxhr.model.ItemList;
import com.app.inboxhr.model.ItemList2;
import com.app.inboxhr.model.LeaveList;
import com.app.inboxhr.model.LeaveType;
import com.app.inboxhr.model.MapKeyedList;
import com.app.inboxhr.model.NoticeList;
import com.app.inboxhr.model.NotificationCount;
import com.app.inboxhr.model.Organization;
import com.app.inboxhr.model.AuditEntry;
import com.app.inboxhr.model.Profile;
import com.app.inboxhr.model.ReminderList;
import com.app.inboxhr.model.Roster;
import com.app.inboxhr.model.Section;
import com.app.inboxhr.model.SectionBlock;
import com.app.inboxhr.model.ShiftList;
import com.app.inboxhr.model.TaskList;
import com.app.inboxhr.model.Workspace;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashFragment extends BaseFragment {
	RelativeLayout logoLayout,loginLayout,bottomLayout, bottomLayout2;
	ImageView fifthCircle, fourthCircle, thirdCircle, secondCircle,firstCircle, splashLogo, splashBackground, transparentLayer;
	/**
	 * Each circle has its own scale-up and scale-down Animation object, so the listeners set in
	 * onCreateView can chain each circle separately; logoSlideUp is set to null after its one run
	 * in slideLogoUp.
	 */
	Animation scaleUpFifth, scaleDownFifth, scaleUpFourth, scaleDownFourth, scaleUpThird, scaleDownThird,
	scaleUpSecond, scaleDownSecond, scaleUpFirst, scaleDownFirst, logoSlideUp = null, backgroundSlideUp = null;
	/**
	 * Hold either the decrypted stored credentials or the text typed into the form; LoginTask
	 * reads them on its worker thread and encrypts them back into the preferences.
	 */
	String email, password;
	/**
	 * user.ser is written by LoginTask after each online login and company.ser by CompanyTask;
	 * both are read back when the server cannot be reached.
	 */
	File userFile, companyFile;
    TextView loadingText, titleText, questionText,forgotPasswordText,privacyPolicyText;
    CustomEditText emailField,passwordField;
	Organization company;
	Profile user;
	/**
	 * Created once per view and shared by both redirect checks, each of which schedules a
	 * repeating 500 ms task on it.
	 */
	Timer timer;
	
	/**
	 * Each load flag is set true on the UI thread, either by the matching task's onResult or by
	 * SetupTask when that module needs no refetch. The redirect checks wait on ten of them;
	 * knowledgeLoaded and handbooksLoaded are not among those ten. navigated stops a second launch
	 * of the next screen, and loginAttempted is true only for a login that used stored
	 * credentials.
	 */
	boolean companyLoaded = false, knowledgeLoaded = false, helpdeskLoaded = false, segmentsLoaded = false, clientsLoaded = false, badgesLoaded = false, memberListLoaded = false,
	handbooksLoaded = false, hierarchyLoaded = false, requestTypesLoaded = false, navigated = false, loginAttempted = false, birthdaysLoaded = false, notificationsLoaded = false;
	
	/**
	 * Set by TeamHierarchyTask on its worker thread and read afterwards by HierarchyImageTask,
	 * which that task starts from its onResult.
	 */
	DocumentList teamHierarchy = null;

	/**
	 * Fades the login form in over 350 ms while the bottom layout fades out over 550 ms; the
	 * bottom layout becomes GONE at the end so it stops taking space and touches.
	 */
	private void showLoginPanel() {
		loginLayout.setAlpha(0f);
		loginLayout.setVisibility(View.VISIBLE);
		// A view's ViewPropertyAnimator is reused, so passing null clears any listener left from
		// an earlier animation on loginLayout.
		loginLayout.animate().alpha(1f).setDuration(350).setListener(null);
		bottomLayout.animate().alpha(0f).setDuration(550).setListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) {
				bottomLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Opens the PrivacyPolicy activity with the same slide-in-from-right transition used elsewhere
	 * on this screen.
	 */
	public void openPrivacyPolicy(){
		
		Intent intent=new Intent(getActivity(),PrivacyPolicy.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		// Builds the splash view, wires every listener, and then chooses between the quick path
		// used when FrontEngine.isRefreshing is set and the full animation plus auto-login path.
		View v = inflater.inflate(R.layout.activity_splash, container,false);
		
		// The tasks below use this context on their worker threads for network calls and for the
		// files directory.
		context = getActivity();
		
		appUtils.updateScreenSize(getActivity());
		
		timer = new Timer();
		
		appUtils.setLocale("en", getActivity());
		
		loadingText = (TextView)v.findViewById(R.id.loading);
		
		// Both cache files live in the app's private files directory, the same directory the other
		// tasks use for their own caches.
		userFile = new File(getActivity().getFilesDir(), "user.ser");
		companyFile = new File(getActivity().getFilesDir(), "company.ser");
		
		FrontEngine.reminderDate = appUtils.getCurrentDateTime();
		
		// initialize views
		splashLogo = (ImageView)v.findViewById(R.id.splash_logo);
		splashBackground = (ImageView)v.findViewById(R.id.splash_bg);
		transparentLayer = (ImageView)v.findViewById(R.id.bg_transparent_layer);
		loginLayout = (RelativeLayout)v.findViewById(R.id.splash_login_rl);
		forgotPasswordText = (TextView)v.findViewById(R.id.welcome_forgot_password);
		privacyPolicyText  = (TextView)v.findViewById(R.id.splash_privacy_policy);
		logoLayout = (RelativeLayout)v.findViewById(R.id.splash_logo_rl);
		bottomLayout = (RelativeLayout)v.findViewById(R.id.bottom_rl);
		bottomLayout2 = (RelativeLayout)v.findViewById(R.id.bottom_rl_2);
		titleText = (TextView)v.findViewById(R.id.lets_get_started_title);
		questionText = (TextView)v.findViewById(R.id.lets_get_started_question);
		emailField = (CustomEditText)v.findViewById(R.id.lets_get_started_email);
		passwordField = (CustomEditText)v.findViewById(R.id.lets_get_started_password);
		fifthCircle = (ImageView) v.findViewById(R.id.fifth_circle);
		fourthCircle = (ImageView) v.findViewById(R.id.fourth_circle);
		thirdCircle = (ImageView) v.findViewById(R.id.third_circle);
		secondCircle = (ImageView) v.findViewById(R.id.second_circle);
		firstCircle = (ImageView) v.findViewById(R.id.first_circle);
		scaleDownFirst = AnimationUtils.loadAnimation(getActivity(),R.anim.scale_down_1);
		scaleUpFirst = AnimationUtils.loadAnimation(getActivity(),R.anim.scale_up_1);
		scaleDownSecond = AnimationUtils.loadAnimation(getActivity(),R.anim.scale_down_1);
		scaleUpSecond = AnimationUtils.loadAnimation(getActivity(),R.anim.scale_up_1);
		scaleDownThird = AnimationUtils.loadAnimation(getActivity(),R.anim.scale_down);
		scaleUpThird = AnimationUtils.loadAnimation(getActivity(),R.anim.scale_up);
		scaleDownFourth = AnimationUtils.loadAnimation(getActivity(),R.anim.scale_down);
		scaleUpFourth = AnimationUtils.loadAnimation(getActivity(),R.anim.scale_up);
		scaleDownFifth = AnimationUtils.loadAnimation(getActivity(),R.anim.scale_down);
		scaleUpFifth = AnimationUtils.loadAnimation(getActivity(),R.anim.scale_up);
		logoSlideUp = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_up_logo);
		backgroundSlideUp = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_up_bg);

		// Typefaces and the prefs fields come from BaseFragment.
		loadingText.setTypeface(boldTypeface);
		titleText.setTypeface(lightTypeface);
		questionText.setTypeface(lightTypeface);
		emailField.setTypeface(lightTypeface);
		passwordField.setTypeface(lightTypeface);
		emailField.requestFocus();
		forgotPasswordText.setTypeface(lightTypeface);
		privacyPolicyText.setTypeface(lightTypeface);
		privacyPolicyText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		// This listener consumes every tap while the overlay is visible. It is shown when a form
		// login starts and hidden again when LoginTask reports a failure.
		transparentLayer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// do nothing here, this prevents users from clicking on anything else while waiting for a network call response..
			}
		});
		
		// skip the circle animations and show the login panel directly..
		if(FrontEngine.isRefreshing){
			// The flag is cleared at once, so the next creation of this fragment plays the full
			// animation and auto-login again.
			FrontEngine.isRefreshing = false;
			
			fifthCircle.setVisibility(View.GONE);
			fourthCircle.setVisibility(View.GONE);
			thirdCircle.setVisibility(View.GONE);
			secondCircle.setVisibility(View.GONE);
			firstCircle.setVisibility(View.GONE);
			
			bottomLayout2.setVisibility(View.GONE);
			
			loginLayout.setVisibility(View.VISIBLE);
			// The logo is moved by its layout params rather than by an animation, so the position
			// holds after later layout passes.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) logoLayout.getLayoutParams();
			
			// Every branch of this chain sets the same 50 dp top margin, so the logo ends 50 dp
			// from the top whatever FrontEngine.sortOrder holds.
			if(FrontEngine.sortOrder >= 2000)
				params.setMargins(0, (int) appUtils.dpToPx(50, getActivity()), 0, 0);
			else if(FrontEngine.sortOrder >= 1800)
				params.setMargins(0, (int) appUtils.dpToPx(50, getActivity()), 0, 0);
			else if(FrontEngine.sortOrder >= 1200)
				params.setMargins(0, (int) appUtils.dpToPx(50, getActivity()), 0, 0);
			else if(FrontEngine.sortOrder >= 800)
				params.setMargins(0, (int) appUtils.dpToPx(50, getActivity()), 0, 0);
			else
				params.setMargins(0, (int) appUtils.dpToPx(50, getActivity()), 0, 0);
				
			// Passing 0 removes the CENTER_VERTICAL rule; while that rule is present the layout
			// centres the logo instead of placing it by its top margin.
			params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			logoLayout.setLayoutParams(params);
			
			splashBackground.startAnimation(backgroundSlideUp);
			// Forces the soft keyboard up because the email field already has focus from
			// requestFocus above.
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			
		}// otherwise, invoke fresh animations and login call.. 
		else{
			
			// The first circle starts at once, and startCircleAnimations starts the other four at
			// 100 ms steps after it.
			firstCircle.startAnimation(scaleUpFirst);
			
			startCircleAnimations();
			
			// An empty default means no credentials have been stored yet, as on a first install or
			// after a failed auto-login cleared the preferences.
			email = prefs.getString("USER_EMAIL", "");
			password = prefs.getString("USER_PASSWORD", "");
			
			// The test uses ||, so a stored value under either key starts an auto-login; only when
			// both are empty does the form appear, after the three-second delay.
			if(!email.equals("") || !password.equals("")){
								
				// The stored values are encrypted by LoginTask on success, so they are decrypted
				// before they go into the request body.
				email = FrontEngine.decrypt(email);
				password = FrontEngine.decrypt(password);
				
				JSONObject bodyObject = new JSONObject();
				try {
					bodyObject.put("email",email);
					bodyObject.put("password",password);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Marks this as a stored-credential login: a failure then clears the preferences
				// and reveals the form instead of showing an alert, and success may use the
				// incremental SetupTask path.
				loginAttempted = true;
				// Runs on AsyncTask's default serial executor; params[0] is the API path and
				// params[1] the JSON body.
				new LoginTask().execute( new String[] { "user/login" , bodyObject.toString()});
				
				
			}else{
				delayThenShowLogin();
			}
						
		}
		
		// Each circle's scale-up end starts its scale-down; the fifth circle's scale-down end, set
		// further below, restarts the whole ripple.
		scaleUpFirst.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {	}
			@Override
			public void onAnimationRepeat(Animation animation) {	}
			@Override
			public void onAnimationEnd(Animation animation) {				
				firstCircle.startAnimation(scaleDownFirst);
			}
		});
		
		// Scale-down ends need no action for circles one to four; only the fifth circle's
		// scale-down drives the loop.
		scaleDownFirst.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
				
		scaleUpSecond.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {	}
			@Override
			public void onAnimationRepeat(Animation animation) {	}
			@Override
			public void onAnimationEnd(Animation animation) {				
				secondCircle.startAnimation(scaleDownSecond);
			}
		});
		
		scaleDownSecond.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
				
		scaleUpThird.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {	}
			@Override
			public void onAnimationRepeat(Animation animation) {	}
			@Override
			public void onAnimationEnd(Animation animation) {				
				thirdCircle.startAnimation(scaleDownThird);
			}
		});
		
		scaleDownThird.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
				
		scaleUpFourth.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {	}
			@Override
			public void onAnimationRepeat(Animation animation) {	}
			@Override
			public void onAnimationEnd(Animation animation) {				
				fourthCircle.startAnimation(scaleDownFourth);
			}
		});
		
		scaleDownFourth.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
		
		scaleUpFifth.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {	}
			@Override
			public void onAnimationRepeat(Animation animation) {	}
			@Override
			public void onAnimationEnd(Animation animation) {				
				fifthCircle.startAnimation(scaleDownFifth);
			}
		});
		
		// The fifth circle finishes last in each cycle, so its end restarts the first circle and
		// schedules the other four again, making the ripple repeat until hideSplashCircles clears
		// the animations.
		scaleDownFifth.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				firstCircle.startAnimation(scaleUpFirst);
				startCircleAnimations();
			}
		});
		
		emailField.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus resets the email field to white text and grey hint, undoing the
				// red set by the password field's check.
				if(hasFocus){
					emailField.setTextColor(getActivity().getResources().getColor(R.color.color_white));
					emailField.setTextColor(getActivity().getResources().getColor(R.color.color_white));
					emailField.setHintTextColor(getActivity().getResources().getColor(R.color.color_grey));	
				}
			}
		});
		passwordField.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Checks the email only when the user moves to the password field: an invalid
				// address turns the email text and hint red, a valid one restores white and grey.
				if(hasFocus){
					passwordField.setTextColor(getActivity().getResources().getColor(R.color.color_white));
					if(!appUtils.isValidEmail(emailField.getText().toString())){
						emailField.setTextColor(getActivity().getResources().getColor(R.color.color_red));
						emailField.setHintTextColor(getActivity().getResources().getColor(R.color.color_red));						
					}else{
						emailField.setTextColor(getActivity().getResources().getColor(R.color.color_white));
						emailField.setHintTextColor(getActivity().getResources().getColor(R.color.color_grey));						
					}
				}				
			}
		});
		// Any edit to either field resets both to their normal colours, so a red email warning
		// disappears as soon as the user types.
		emailField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				emailField.setTextColor(getActivity().getResources().getColor(R.color.color_white));
				emailField.setHintTextColor(getActivity().getResources().getColor(R.color.color_grey));
				
				passwordField.setTextColor(getActivity().getResources().getColor(R.color.color_white));
				passwordField.setHintTextColor(getActivity().getResources().getColor(R.color.color_white));
			}
		});
		passwordField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				emailField.setTextColor(getActivity().getResources().getColor(R.color.color_white));
				emailField.setHintTextColor(getActivity().getResources().getColor(R.color.color_grey));
				
				passwordField.setTextColor(getActivity().getResources().getColor(R.color.color_white));
				passwordField.setHintTextColor(getActivity().getResources().getColor(R.color.color_grey));
			}
		});
		passwordField.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
				// Reacts to a hardware Enter key or the keyboard's Done action, both of which
				// submit the form.
				if((event != null && (	(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) )) || actionId == EditorInfo.IME_ACTION_DONE){
					
					email = emailField.getText().toString();
					password = passwordField.getText().toString();
					
					// The checks run in order and the first failure shows one alert and sends
					// nothing: empty email, malformed email, empty password, then a password under
					// five characters, so "abcd" triggers the length alert and "abcde" passes.
					if(email.equals("")){
						FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert", getResources().getString(R.string.alert_invlaid_emailAddress));
					}else if(!appUtils.isValidEmail(email)){
						FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert", getResources().getString(R.string.alert_invlaid_emailAddress));
					}else if(password.equals("")){
						FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert", getResources().getString(R.string.alert_invlaid_password));	
					}else if(password.length() < 5){
						FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert ", getResources().getString(R.string.alert_password_digit_count));
					}else{
						
						// Blocks taps on the rest of the screen until LoginTask reports its
						// result.
						transparentLayer.setVisibility(View.VISIBLE);						
						
						JSONObject bodyObject = new JSONObject();
						try {
							bodyObject.put("email",email);
							bodyObject.put("password",password);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// A form login is never treated as stored-credential: failures show an
						// alert, and success always does the full fetch and opens the welcome
						// screen.
						loginAttempted = false;
						new LoginTask().execute( new String[] { "user/login", bodyObject.toString() });
					}
				}
				// Returning false leaves the action unconsumed, so the keyboard still performs its
				// default handling as well.
				return false;
			}
		});
		
		// Replaces the fragment in R.id.splash_fragment with ForgotPasswordFragment and adds it to
		// the back stack, so Back returns to this screen.
		forgotPasswordText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,R.anim.slide_in_left,R.anim.slide_out_right);
				ft.replace(R.id.splash_fragment, new ForgotPasswordFragment(), "fragment");
				ft.addToBackStack(null);
				ft.commit();
			}
		});

		privacyPolicyText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				openPrivacyPolicy();
			}
		});
		
		return v;
	}
	
	/**
	 * Used when no credentials are stored: a worker thread sleeps 3000 ms and then posts
	 * hideSplashCircles to the UI thread.
	 */
	public void delayThenShowLogin(){
				
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(3000);
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}finally{
					// Placed in finally so the form is still revealed if the sleep is interrupted;
					// the null check skips it when the fragment is no longer attached to an
					// activity.
					if(getActivity() != null)
						getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							hideSplashCircles();
						}
					});
				}
				
			}
		});

		thread.start();
	}

	/**
	 * Starts circles two to five after sleeps of 100, 200, 300 and 400 ms on four separate
	 * threads, each posting to the UI thread, giving the ripple its stagger. It runs once per
	 * animation cycle, so each cycle creates four new threads.
	 */
	public void startCircleAnimations(){
		try {										
			Thread thread1 = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(100);
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}finally{
						
						// Skipped when the fragment has been detached, since getActivity then
						// returns null and no UI thread is available.
						if(getActivity() != null){
						
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									
									secondCircle.startAnimation(scaleUpSecond);	
								}
							});
							
						}	
					}
				}
			});

			 thread1.start();
			 
			 Thread thread2 = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(200);
							
						} catch (InterruptedException e) {
							e.printStackTrace();
						}finally{
							if(getActivity() != null)
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									
									thirdCircle.startAnimation(scaleUpThird);	
								}
							});
						}
					}
				});

				 thread2.start();
				 
			 Thread thread3 = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(300);
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}finally{
						if(getActivity() != null)
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								
								fourthCircle.startAnimation(scaleUpFourth);	
							}
						});
					}
				}
			});

			 thread3.start();
			 
			 Thread thread4 = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(400);
							
						} catch (InterruptedException e) {
							e.printStackTrace();
						}finally{
							if(getActivity() != null)
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									
									fifthCircle.startAnimation(scaleUpFifth);	
								}
							});
						}
					}
				});

			 thread4.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ends the ripple: clears each circle's animation, hides the circles and the second bottom
	 * layout, then slides the logo up to reveal the form.
	 */
	public void hideSplashCircles(){
		fifthCircle.clearAnimation();
		fourthCircle.clearAnimation();
		thirdCircle.clearAnimation();
		secondCircle.clearAnimation();
		firstCircle.clearAnimation();
		
		fifthCircle.setVisibility(View.GONE);
		fourthCircle.setVisibility(View.GONE);
		thirdCircle.setVisibility(View.GONE);
		secondCircle.setVisibility(View.GONE);
		firstCircle.setVisibility(View.GONE);
		
		bottomLayout2.setVisibility(View.GONE);
		
		slideLogoUp();
	}
	
	/**
	 * Slides the logo and the background up together; the listener is attached after the start
	 * call, which still works because Animation checks its listener when it ends.
	 */
	public void slideLogoUp(){
		
		logoLayout.startAnimation(logoSlideUp);
		splashBackground.startAnimation(backgroundSlideUp);
		
		logoSlideUp.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				
				// A view Animation only moves the drawing, not the layout, so at the end the
				// logo's real position is set through layout params to match where the slide left
				// it.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) logoLayout.getLayoutParams();
				
				if(FrontEngine.sortOrder >= 2000)
					params.setMargins(0, (int) appUtils.dpToPx(50, getActivity()), 0, 0);
				else if(FrontEngine.sortOrder >= 1800)
					params.setMargins(0, (int) appUtils.dpToPx(50, getActivity()), 0, 0);
				else if(FrontEngine.sortOrder >= 1200)
					params.setMargins(0, (int) appUtils.dpToPx(50, getActivity()), 0, 0);
				else if(FrontEngine.sortOrder >= 800)
					params.setMargins(0, (int) appUtils.dpToPx(50, getActivity()), 0, 0);
				else
					params.setMargins(0, (int) appUtils.dpToPx(50, getActivity()), 0, 0);
					
				params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
				logoLayout.setLayoutParams(params);
				
				// Clearing the animation stops its final transform from being drawn on top of the
				// new layout position.
				logoLayout.clearAnimation();
				logoSlideUp = null;
						
				// The form is shown only after the logo reaches the top, so the two never overlap
				// on screen.
				showLoginPanel();
				
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				
			}
		});

	}

	/**
	 * Sends the login request and maps the outcome to a result string for onResult: "success",
	 * "error" for a server-reported error, "errorConnection" when only cached data is available,
	 * "errorConnection1" when there is neither network nor cache, "error2" for any other status,
	 * and "" if the JSON cannot be parsed.
	 */
	private class LoginTask extends AsyncTask {

		Profile user;
		JSONObject root,loginBody, errorBody;
		JSONArray messages;
		HashMap<String, String> headers;
		/**
		 * These fields are filled on the worker thread and then read on the UI thread in onResult,
		 * for example messages for the alert text.
		 */
		String status = "", result = "", code = "", data = "", message = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The forgot-password link doubles as a status line and is disabled, so it cannot be
			// tapped while the login runs.
			forgotPasswordText.setText("Please wait..");
			forgotPasswordText.setEnabled(false);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The execute calls pass a String[], which is itself the varargs Object[], so this
			// cast succeeds.
			return process((String[]) params);
		}

		protected String process(String... params) {

			// With no network the request is skipped and the cached user file is used instead.
			if(FrontEngine.getInstance().isNetworkAvailable(context)) {
				// The header array alternates names and values.
				String[] headers = new String[] { "Content-Type","application/json" };

				// postRequest returns a map holding at least the keys status, code and data, which
				// are read next.
				this.headers =  FrontEngine.getInstance().postRequest(params[0], params[1], headers, context);

				status = this.headers.get("status");
				code = this.headers.get("code");
				data = this.headers.get("data");

				try {

					// Only a "success" status has a body to parse; a body with an "error" key is
					// still treated as a rejected login.
					if (status.equals("success")){
						loginBody = new JSONObject(data);

						if(!loginBody.has("error")){
							root = loginBody;

							// Every later task sends this value as its Authorization header, so it
							// must be set before any of them starts in onResult.
							FrontEngine.authorization = "Bearer: " + root.getString("access_token");

							// The profile is built from the response and handed to FrontEngine
							// before anything reads getProfile, including the cache write just
							// below.
							user = new Profile(root);

							FrontEngine.getInstance().setUser(user);

							// user.ser is written on every login, so an offline start shows the
							// user who signed in last.
							try {
								// The cache holds a Java-serialized String that contains the Gson
								// JSON, which is why every read of these files casts the result to
								// String.
								ObjectFiles.writeStringToFile(new Gson().toJson(FrontEngine.getInstance().getProfile()), userFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

							// Credentials are stored encrypted only after a successful login, and
							// the access token is kept so an offline start can reuse it.
							prefsEditor.putString("USER_EMAIL", FrontEngine.encrypt(email)).commit();
							prefsEditor.putString("USER_PASSWORD", FrontEngine.encrypt(password)).commit();
							prefsEditor.putString("ACCESS_TOKEN", FrontEngine.authorization).commit();

							// The picture is cached under its last path segment, so a URL ending
							// in a/b/photo.png maps to photo.png in the media directory and is
							// downloaded only when that file is missing.
							if(user.getPictureUrl() != null && !user.getPictureUrl().equals("")){
								String[] temp = user.getPictureUrl().split("/");

								if (!(new File(FrontEngine.mediaDirectory, temp[temp.length - 1].toString())).exists()) {
									FrontEngine.getInstance().downloadFile(user.getPictureUrl());
								}

							}

							result = "success";

						}else{
							// The first entry of messages is what onResult shows in the alert for
							// a form login.
							errorBody = loginBody.getJSONObject("error");
							messages = errorBody.getJSONArray("messages");

							result = "error";
						}

					}else if(status.equals("errorConnection")){

						// With no connection, a cached user lets the app open offline with the
						// stored token; without one the result becomes "errorConnection1".
						if(userFile.exists()) {

							try {
								String s = (String) ObjectFiles.readObjectFromFile(userFile);
								SplashFragment.this.user = new Gson().fromJson(s, Profile.class);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

							FrontEngine.getInstance().setUser(SplashFragment.this.user);

							// The current credentials are stored again, so the next start still
							// attempts an auto-login.
							prefsEditor.putString("USER_EMAIL",	FrontEngine.encrypt(email)).commit();
							prefsEditor.putString("USER_PASSWORD",FrontEngine.encrypt(password)).commit();
							FrontEngine.authorization = prefs.getString("ACCESS_TOKEN", "");

							result = "errorConnection";

						}else {
							result = "errorConnection1";
						}
					}else {
						// Any status other than success or errorConnection ends up in onResult's
						// final branch.
						result = "error2";
					}
				} catch (JSONException e) {
					// After a parse failure result stays "", which onResult handles in its final
					// branch like "error2".
					e.printStackTrace();
				}
			}else{

				// Same fallback as the errorConnection status above: the cached user and stored
				// token stand in, or "errorConnection1" is returned when no user file exists.
				if(userFile.exists()) {

					try {
						String s = (String) ObjectFiles.readObjectFromFile(userFile);
						SplashFragment.this.user = new Gson().fromJson(s, Profile.class);
					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					FrontEngine.getInstance().setUser(SplashFragment.this.user);

					prefsEditor.putString("USER_EMAIL",	FrontEngine.encrypt(email)).commit();
					prefsEditor.putString("USER_PASSWORD",FrontEngine.encrypt(password)).commit();
					FrontEngine.authorization = prefs.getString("ACCESS_TOKEN", "");

					result = "errorConnection";

				}else {
					result = "errorConnection1";
				}

			}

			return result;
		}


		@Override
		protected void onPostExecute(Object s) {
			onResult((String) s);
		}

		/**
		 * Runs on the UI thread and branches on the result string returned by process.
		 */
		protected void onResult(String result){

			if(result.equals("success")){

				forgotPasswordText.setText("Please wait a moment while your account is being setup…");
				forgotPasswordText.setEnabled(false);

				String startDate;
				String endDate;

				Calendar calendar = Calendar.getInstance();

				// Calendar.MONTH counts from 0, so +1 gives the month's usual number: a MONTH of 2
				// on day 7 gives a range from Y-3-01 to Y-3-7, with no zero padding on the month
				// or day.
				int monthNo = calendar.get(Calendar.MONTH) + 1;
				int year    = calendar.get(Calendar.YEAR);
				int date    = calendar.get(Calendar.DATE);

				startDate   = year+"-"+monthNo+"-01";
				endDate	    = year+"-"+monthNo+"-"+date;

				String leavesUrl    =  FrontEngine.apiBaseUrl + "report/employee/leaves?employee_id=" + FrontEngine.getInstance().getProfile().getEmployeeId() + "&from="+ startDate+ "&to=" + endDate;
				String absencesUrl  =  FrontEngine.apiBaseUrl + "report/employee/summary?employee_id=" + FrontEngine.getInstance().getProfile().getEmployeeId() + "&period=this_month&from="+ startDate +"&to="+ endDate;

				String birthdayUrl = FrontEngine.apiBaseUrl + "birthdays/list?pagination=0";
				// Birthdays and notification counts are fetched on both paths, and their flags are
				// reset first so the redirect check waits for them.
				birthdaysLoaded = false;
				new BirthdaysTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { birthdayUrl });
				

				String urlStringNot = FrontEngine.apiBaseUrl + "notifications/statistics?user_id=" + FrontEngine.getInstance().getProfile().getUserId();
				notificationsLoaded = false;
				new NotificationsCountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { urlStringNot });
				
				// No member-list task is started, so this flag is set at once.
				memberListLoaded = true;

				// TIME_STAMP is written only by SetupTask and by the welcome redirect, so it is
				// empty until one full setup has reached the welcome screen.
				String timeStamp = prefs.getString("TIME_STAMP", "");

				// Only a stored-credential login with a saved stamp takes the incremental path; a
				// form login always refetches everything.
				if(loginAttempted && !timeStamp.equals("")){
					// Any space in the stored stamp is replaced with %20 so the query string
					// carries it.
					String setupUrl = (FrontEngine.apiBaseUrl + "log/list?pagination=0&date=" + timeStamp).replaceAll(" ", "%20");
					
					// SetupTask's onResult decides which lists to refetch and starts the home
					// redirect check.
					new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { setupUrl });
					
					// Registers this device for push: udid comes from FrontEngine.statusText and
					// the token from the REG_ID preference; the response is not used.
					if (FrontEngine.getInstance().getProfile() != null) {
                        JSONObject jsonData = new JSONObject();
                        try {
                            jsonData.put("udid", FrontEngine.getInstance().statusText);
                            jsonData.put("token", prefs.getString("REG_ID",""));
                            jsonData.put("type", "android");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }                      
                        
                        new DeviceTokenTask().executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[]{"device-tokens/set-tokens",jsonData.toString()});
                        
                    }
				}else{
					// HelpdeskTask runs on the default serial executor while the other fetches run
					// on the thread pool, so those fetches can overlap.
					String helpDeskUrl =  FrontEngine.apiBaseUrl + "helpdesk/list?pagination=0";
					new HelpdeskTask().execute(new String[] { helpDeskUrl });
					
					String urlString4 = FrontEngine.apiBaseUrl + "request/type/list?pagination=0";
					
					new RequestTypesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { urlString4 });
					
					String urlString5 = FrontEngine.apiBaseUrl + "badge/list?pagination=0";
					
					new AwardsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { urlString5 });
					
					
					String urlString = FrontEngine.apiBaseUrl + "business/view?id=" + FrontEngine.getInstance().getProfile().getBusinessId();
					
					new CompanyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { urlString });
					
					String urlStringHier = FrontEngine.apiBaseUrl + "team/hierarchy/view-by-unit";
						
					new TeamHierarchyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { urlStringHier });
					
					String urlString3 = FrontEngine.apiBaseUrl + "observation/client/list?pagination=0";
						
					new ClientsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { urlString3 });
					
													
					String urlString2 = FrontEngine.apiBaseUrl + "observation/segment/list?pagination=0";
					
					new SegmentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { urlString2 });
					

					String handbooksurl = FrontEngine.apiBaseUrl + "handbook/list?pagination=0";
					
					new HandbooksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { handbooksurl });
					
					String kbUrl = FrontEngine.apiBaseUrl + "knowledge-base/list?pagination=0&is_backend=0";
					
					new KnowledgeBaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { kbUrl });
					
																				
                    if (FrontEngine.getInstance().getProfile() != null) {
                        JSONObject jsonData = new JSONObject();
                        try {
                            jsonData.put("udid", FrontEngine.getInstance().statusText);
                            jsonData.put("token", prefs.getString("REG_ID",""));
                            jsonData.put("type", "android");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }                      
                        
                        new DeviceTokenTask().executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[]{"device-tokens/set-tokens",jsonData.toString()});
                        
                    }
					
					// Polls every 500 ms until all gating flags are set, then opens the welcome
					// screen.
					startWelcomeRedirectCheck();
				}
			}else if(result.equals("errorConnection")){
				// The offline path reads the cached company file; without one, no company is set
				// in FrontEngine.
				forgotPasswordText.setVisibility(View.GONE);
				forgotPasswordText.setEnabled(false);
				if(companyFile.exists()) {
					try {
						String s = (String) ObjectFiles.readObjectFromFile(companyFile);
						company = new Gson().fromJson(s, Organization.class);
					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					FrontEngine.getInstance().setCompany(company);
					FrontEngine.getInstance().setSession(company.getThemeDetail());
				}

				// Chooses the fragment MainActivity opens from the pending notification's request
				// type. This branch maps fewer codes than startHomeRedirectCheck, and any other
				// code falls back to ActivityFeedsFragment.
				if (FrontEngine.hasNewFeeds) {

					// lastRequestType must hold a decimal integer string, because Integer.valueOf
					// throws NumberFormatException otherwise.
					int n = Integer.valueOf(FrontEngine.lastRequestType);
					Log.d("", "FrontEngine.NotificationAction : " + n);

					if (n == AppConstants.REQUEST_CODE_1201) {
						FrontEngine.hasPendingIdeas = true;
						FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
					} else if (n == AppConstants.REQUEST_CODE_1001) {
						FrontEngine.hasPendingIssues = true;
						FrontEngine.feedsFragmentName = "RequestsFragment";
					} else if (n == AppConstants.REQUEST_CODE_1101) {
						Log.d("", "FrontEngine.NotificationAction : here");

						FrontEngine.hasPendingRequests = true;
						FrontEngine.feedsFragmentName = "DiscussionsFragment";
					} else if (n == AppConstants.REQUEST_CODE_1102) {

						FrontEngine.hasPendingRequests = true;
						FrontEngine.feedsFragmentName = "DiscussionsFragment";
					} else if (n == AppConstants.REQUEST_CODE_1104) {

						FrontEngine.hasPendingRequests = true;
						FrontEngine.feedsFragmentName = "DiscussionsFragment";
					} else if (n == AppConstants.REQUEST_CODE_1002) {
						FrontEngine.hasPendingIssues = true;
						FrontEngine.feedsFragmentName = "RequestsFragment";
					} else {
						FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
					}
				} else {
					FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
				}

				Intent intent=new Intent(getActivity(),MainActivity.class);
				// NEW_TASK with CLEAR_TASK leaves MainActivity as the only activity in a fresh
				// task, so Back does not return to the splash screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

			}else if(result.equals("errorConnection1")){
				// No network and no cached user: the overlay and the forgot-password link are
				// restored for another attempt.
				transparentLayer.setVisibility(View.GONE);
				forgotPasswordText.setText(getActivity().getResources().getString(R.string.forgot_your_password));
				forgotPasswordText.setEnabled(true);

				// A failed auto-login wipes every stored preference, including credentials, token
				// and TIME_STAMP, and reveals the form; a form login only shows a network alert.
				if(loginAttempted){
					prefsEditor.clear().commit();

					hideSplashCircles();
				}else{
					FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert", getActivity().getResources().getString(R.string.alert_network_conn));
				}
			}
			else if(result.equals("error")){

				// The server rejected the login; a form login shows the server's first message.
				transparentLayer.setVisibility(View.GONE);
				forgotPasswordText.setText(getActivity().getResources().getString(R.string.forgot_your_password));
				forgotPasswordText.setEnabled(true);

				if(loginAttempted){
					prefsEditor.clear().commit();
					hideSplashCircles();
				}else{
					try {
						FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert", messages.get(0).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}else{
				// Covers "error2" and the empty result from a parse failure, with the same
				// handling as a network failure.
				transparentLayer.setVisibility(View.GONE);
				forgotPasswordText.setText(getActivity().getResources().getString(R.string.forgot_your_password));
				forgotPasswordText.setEnabled(true);

				if(loginAttempted){
					prefsEditor.clear().commit();
					hideSplashCircles();
				}else{
					FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert", getActivity().getResources().getString(R.string.alert_network_conn));
				}
			}

			// AsyncTask's own onPostExecute does nothing, so this call has no effect.
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches the business record for the logged-in user, installs it in FrontEngine, caches it in
	 * company.ser and downloads any missing images it references. onResult sets companyLoaded
	 * whatever the outcome, so a failed fetch never holds up the redirect.
	 */
	private class CompanyTask extends AsyncTask {

		Organization companyInfo;
		JSONArray messages;
		JSONObject root, errorBody, errorSource;
		String result = "", response = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return process((String[]) params);
		}

		protected String process(String... params) {

			// FrontEngine.authorization is read when the task runs, so LoginTask must already have
			// set it.
			String[] headers = new String[] { "Content-Type","application/json" , "Authorization",FrontEngine.authorization};

			// getText returns either the response body or the literal string "errorConnection".
			response = FrontEngine.getInstance().getText(params[0],headers, context);

			if(response.equals("errorConnection")){

				// Offline, the cached company and its theme are installed so the app can still
				// render; the result is "errorConnection" whether or not a cache exists.
				if(companyFile.exists()) {

					try {
						String s = (String) ObjectFiles.readObjectFromFile(companyFile);
						companyInfo = new Gson().fromJson(s, Organization.class);
					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					FrontEngine.getInstance().setCompany(companyInfo);
					FrontEngine.getInstance().setSession(companyInfo.getThemeDetail());


				}

				result = "errorConnection";
			}
			else{
				try {

					root =  new JSONObject(response);

					// A body with an "error" key keeps the cached company in place, as handled in
					// the else branch.
					if(!root.has("error")){

						// length counts the object's keys, so an empty "{}" body gives
						// "errorNoData" and leaves FrontEngine's company unchanged.
						if(root.length() > 0){

							companyInfo = new Organization(root);

							FrontEngine.getInstance().setCompany(companyInfo);

							// The old cache is deleted before writing, so the file holds only the
							// new copy.
							if(companyFile.exists()) {
								companyFile.delete();
							}

							try {
								ObjectFiles.writeStringToFile(new Gson().toJson(companyInfo), companyFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

							// Reloaded from the file, so the downloads below use the copy that
							// went through Gson. FrontEngine keeps the object built from the
							// response.
							if(companyFile.exists()) {

								try {
									String s = (String) ObjectFiles.readObjectFromFile(companyFile);
									companyInfo = new Gson().fromJson(s, Organization.class);
								} catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

							}

							// Each image URL is downloaded only when its last path segment has no
							// file in the media directory, so repeated starts reuse earlier
							// downloads.
							if(!companyInfo.getLogoUrl().equals("")){
								if (!(new File(FrontEngine.mediaDirectory, appUtils.getLastSplitPart(companyInfo.getLogoUrl(), "/"))).exists()) {
									FrontEngine.getInstance().downloadFile(companyInfo.getLogoUrl());
								}
							}

							if(!companyInfo.getThemeDetail().getLogoUrl().equals("")){
								if (!(new File(FrontEngine.mediaDirectory, appUtils.getLastSplitPart(companyInfo.getThemeDetail().getLogoUrl(), "/"))).exists()) {
									FrontEngine.getInstance().downloadFile(companyInfo.getThemeDetail().getLogoUrl());
								}
							}

						
							if(!companyInfo.getCoverUrl().equals("")){
								if (!(new File(FrontEngine.mediaDirectory, appUtils.getLastSplitPart(companyInfo.getCoverUrl(), "/"))).exists()) {
									FrontEngine.getInstance().downloadFile(companyInfo.getCoverUrl());
								}
							}
							
							
							// Walks every section's image list and every block image, skipping
							// empty strings, with the same download-if-missing check.
							if(companyInfo.getSections().size() > 0){
								for(Section s : companyInfo.getSections()){
									
									if(s.getImages().size() > 0){
										for(int i = 0; i < s.getImages().size(); i++){
											
											if(!s.getImages().get(i).equals("")){
												if (!(new File(FrontEngine.mediaDirectory, appUtils.getLastSplitPart(s.getImages().get(i), "/"))).exists()) {
													FrontEngine.getInstance().downloadFile(s.getImages().get(i));
												}
											}
										}
									}
									
									
									if(s.getBlocks().size() > 0){
										for(SectionBlock sb : s.getBlocks()){
											
											if(!sb.getImage().equals("")){
												if (!(new File(FrontEngine.mediaDirectory, appUtils.getLastSplitPart(sb.getImage(), "/"))).exists()) {
													FrontEngine.getInstance().downloadFile(sb.getImage());
												}
											}	
										}
									}
								}
							}

							result = "success";

						}else{
							result = "errorNoData";
						}

					}else{

						// On a server error the cached company is installed, so FrontEngine still
						// has one; the messages are kept but onResult does not show them.
						if(companyFile.exists()) {

							try {
								String s = (String) ObjectFiles.readObjectFromFile(companyFile);
								companyInfo = new Gson().fromJson(s, Organization.class);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

							FrontEngine.getInstance().setCompany(companyInfo);
						}

						errorBody = root.getJSONObject("error");
						messages = errorBody.getJSONArray("messages");
						result = "error";
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object s) {
			onResult((String) s);
		}

		protected void onResult(String result){

			// Set for every result, including errors and parse failures, so the redirect check
			// never waits on a failed request.
			companyLoaded = true;

			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches the badge list, replaces awards.ser with it, and downloads any badge image that is
	 * missing locally. The list reaches the rest of the app only through that cache file, and
	 * badgesLoaded is set for every result.
	 */
	private class AwardsTask extends AsyncTask {

		ItemList awardList;
		JSONArray dataArray;
		JSONArray messages;
		JSONObject root, errorBody;
		String result = "", response = "";
		File cacheFile;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return process((String[]) params);
		}

		protected String process(String... params) {
			
			cacheFile = new File(context.getFilesDir(), "awards.ser");

			String[] headers = new String[] { "Content-Type","application/json" , "Authorization",FrontEngine.authorization};

			response = FrontEngine.getInstance().getText(params[0],headers, context);

			// There is no offline fallback here; the flag is set anyway in onResult.
			if(response.equals("errorConnection")){
				result = "errorConnection";
			}
			else{
				try {

					root =  new JSONObject(response);

					if(!root.has("error")){

						dataArray = root.getJSONArray("data");

						// An empty data array deletes awards.ser, so stale badges do not survive
						// an emptied list.
						if(dataArray.length() > 0){

							awardList = new ItemList(dataArray);
							

							if(cacheFile.exists()) {
								cacheFile.delete();
							}

							try {
								ObjectFiles.writeStringToFile(new Gson().toJson(awardList), cacheFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

						// The list is read back from the file just written, so the download loop
						// uses the Gson round-tripped copy.
						if(cacheFile.exists()) {

								try {
									String s = (String) ObjectFiles.readObjectFromFile(cacheFile);
									awardList = new Gson().fromJson(s, ItemList.class);
								} catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

							}
							
							if(awardList.getItems() != null && awardList.getItems().size() > 0){
								for(Badge w : awardList.getItems()){

									if (!w.getImageUrl().equals("")) {

										// The last path segment names the local file, as in the
										// other download checks.
										String[] temp = w.getImageUrl().split("/");
										if (!(new File(FrontEngine.mediaDirectory, temp[temp.length - 1].toString())).exists()) {
											FrontEngine.getInstance().downloadFile(w.getImageUrl());
										}
									}

								}
							}

							result = "success";

						}else{
							if(cacheFile.exists()) {
								cacheFile.delete();
							}
							
							result = "errorNoData";
						}

					}else{
						errorBody = root.getJSONObject("error");
						messages = errorBody.getJSONArray("messages");
						result = "error";
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object s) {
			onResult((String) s);
		}

		protected void onResult(String result){

			badgesLoaded = true;
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Fetches request types into requeststype.ser and downloads their images. Unlike AwardsTask,
	 * an empty data array leaves the existing cache file untouched.
	 */
	private class RequestTypesTask extends AsyncTask {

		TaskList requestTypeList;
		JSONArray dataArray;
		JSONArray messages;
		JSONObject root, errorBody;
		String result = "", response = "";
		File cacheFile;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return process((String[]) params);
		}

		protected String process(String... params) {
			
			cacheFile = new File(context.getFilesDir(), "requeststype.ser");
			
			String[] headers = new String[] { "Content-Type","application/json" , "Authorization",FrontEngine.authorization};

			response = FrontEngine.getInstance().getText(params[0],headers, context);

			if(response.equals("errorConnection")){
				result = "errorConnection";
			}
			else{
				try {

					root =  new JSONObject(response);

					if(!root.has("error")){

						dataArray = root.getJSONArray("data");

						if(dataArray.length() > 0){

							requestTypeList = new TaskList(dataArray);
							
							

							if(cacheFile.exists()) {
								cacheFile.delete();
							}

							try {
								ObjectFiles.writeStringToFile(new Gson().toJson(requestTypeList), cacheFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

							// Read back from the cache before the image loop, as in AwardsTask.
							if(cacheFile.exists()) {

								try {
									String s = (String) ObjectFiles.readObjectFromFile(cacheFile);
									requestTypeList = new Gson().fromJson(s, TaskList.class);
								} catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

							}
							
							if(requestTypeList.getItems() != null && requestTypeList.getItems().size() > 0){
								for(LeaveType c : requestTypeList.getItems()){

									if (!c.getImageUrl().equals("")) {

										String[] temp = c.getImageUrl().split("/");
										if (!(new File(FrontEngine.mediaDirectory, temp[temp.length - 1].toString())).exists()) {
											FrontEngine.getInstance().downloadFile(c.getImageUrl());
										}
									}

								}
							}

							result = "success";

						}else{
							// The existing cache is kept here, and requestTypesLoaded is still set
							// in onResult.
							result = "errorNoData";
						}

					}else{
						errorBody = root.getJSONObject("error");
						messages = errorBody.getJSONArray("messages");
						result = "error";
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object s) {
			onResult((String) s);
		}

		protected void onResult(String result){

			requestTypesLoaded = true;
			
			super.onPostExecute(result);
		}
	}
	
	
	/**
	 * Fetches the team hierarchy's "levels" array into teammembershierarchy.ser and publishes it
	 * through the teamHierarchy field for HierarchyImageTask.
	 */
	private class TeamHierarchyTask extends AsyncTask {

		DocumentList hierarchy;
		JSONArray levels;
		JSONArray messages;
		JSONObject root, errorBody;
		String result = "", response = "";
		File cacheFile;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return process((String[]) params);
		}

		protected String process(String... params) {
			
			cacheFile = new File(context.getFilesDir(), "teammembershierarchy.ser");
			
			String[] headers = new String[] { "Content-Type","application/json" , "Authorization",FrontEngine.authorization};

			response = FrontEngine.getInstance().getText(params[0],headers, context);

			if(response.equals("errorConnection")){
				result = "errorConnection";
			}
			else{
				try {

					root =  new JSONObject(response);

					if(!root.has("error")){

						levels = root.getJSONArray("levels");

						if(levels.length() > 0){

							hierarchy= new DocumentList(levels);

							if(cacheFile.exists()) {
								cacheFile.delete();
							}

							try {
								ObjectFiles.writeStringToFile(new Gson().toJson(hierarchy), cacheFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							// Written on the worker thread and read only by HierarchyImageTask,
							// which onResult starts after this method returns.
							teamHierarchy = hierarchy;
							
							result = "success";

						}else{
							
							// An empty levels array deletes the cache, so SetupTask's cache reads
							// later find no hierarchy file.
							if(cacheFile.exists()) {
								cacheFile.delete();
							}
							
							result = "errorNoData";
							
						}

					}else{
						errorBody = root.getJSONObject("error");
						messages = errorBody.getJSONArray("messages");
						result = "error";
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object s) {
			onResult((String) s);
		}

		protected void onResult(String result){
			
			// The image task starts for every result; it does nothing when teamHierarchy is still
			// null or empty.
			super.onPostExecute(result);
			
			// An empty String[] satisfies the cast in HierarchyImageTask's doInBackground; that
			// task reads no parameters.
			new HierarchyImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
			
			// Set before the image task finishes, so the redirect does not wait for profile
			// pictures.
			hierarchyLoaded = true;
		}
	}
	
	/**
	 * Fetches the client list, installs its items in FrontEngine with setComments, caches it in
	 * clients.ser and downloads missing images.
	 */
	private class ClientsTask extends AsyncTask {

		LeaveList clientList;
		JSONArray dataArray;
		JSONArray messages;
		JSONObject root, errorBody;
		String result = "", response = "";
		File cacheFile;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return process((String[]) params);
		}

		protected String process(String... params) {
			
			cacheFile = new File(context.getFilesDir(), "clients.ser");
			
			String[] headers = new String[] { "Content-Type","application/json" , "Authorization",FrontEngine.authorization};

			response = FrontEngine.getInstance().getText(params[0],headers, context);

			if(response.equals("errorConnection")){
				result = "errorConnection";
			}
			else{
				try {

					root =  new JSONObject(response);

					if(!root.has("error")){

						dataArray = root.getJSONArray("data");

						if(dataArray.length() > 0){

							clientList = new LeaveList(dataArray);

							// FrontEngine receives the items before the cache is written, so they
							// are in memory even if the file write fails.
							FrontEngine.getInstance().setComments(clientList.getItems());
							
							

							if(cacheFile.exists()) {
								cacheFile.delete();
							}

							try {
								ObjectFiles.writeStringToFile(new Gson().toJson(clientList), cacheFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							

							for(Workspace c : clientList.getItems()){
								
								// Null or empty image URLs are skipped, since split would fail on
								// null.
								if(c.getImageUrl() != null && !c.getImageUrl().equals("")){

									String[] temp = c.getImageUrl().split("/");
									if (!(new File(FrontEngine.mediaDirectory, temp[temp.length - 1].toString())).exists()) {
										FrontEngine.getInstance().downloadFile(c.getImageUrl());
									}
								}
							}
							
							result = "success";

						}else{
							
							// An empty list deletes the cache and installs an empty list, so old
							// clients do not linger in memory or on disk.
							if(cacheFile.exists()) {
								cacheFile.delete();
							}
							
							FrontEngine.getInstance().setComments(new ArrayList<Workspace>());
							
							result = "errorNoData";
						}

					}else{
						errorBody = root.getJSONObject("error");
						messages = errorBody.getJSONArray("messages");
						result = "error";
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object s) {
			onResult((String) s);
		}

		protected void onResult(String result){
			
			clientsLoaded = true;
			
			super.onPostExecute(result);
		}
	}
	
	
	/**
	 * Fetches segments into segments.ser; nothing is installed in memory here, and an empty data
	 * array keeps the old cache.
	 */
	private class SegmentsTask extends AsyncTask {

		ReminderList segmentList;
		JSONArray dataArray;
		JSONArray messages;
		JSONObject root, errorBody;
		String result = "", response = "";
		File cacheFile;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return process((String[]) params);
		}

		protected String process(String... params) {
			
			cacheFile = new File(context.getFilesDir(), "segments.ser");
			
			String[] headers = new String[] { "Content-Type","application/json" , "Authorization",FrontEngine.authorization};

			response = FrontEngine.getInstance().getText(params[0],headers, context);

			if(response.equals("errorConnection")){
				result = "errorConnection";
			}
			else{
				try {

					root =  new JSONObject(response);

					if(!root.has("error")){

						dataArray = root.getJSONArray("data");

						if(dataArray.length() > 0){

							segmentList = new ReminderList(dataArray);
							
							if(cacheFile.exists()) {
								cacheFile.delete();
							}

							try {
								ObjectFiles.writeStringToFile(new Gson().toJson(segmentList), cacheFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							result = "success";

						}else{
							result = "errorNoData";
						}

					}else{
						errorBody = root.getJSONObject("error");
						messages = errorBody.getJSONArray("messages");
						result = "error";
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object s) {
			onResult((String) s);
		}

		protected void onResult(String result){
			
			segmentsLoaded = true;
			
			super.onPostExecute(result);
		}
	}

	
	/**
	 * Fetches notification counts for the current user and caches them in notificationscount.ser.
	 * Offline, a cached file makes the result "success" and no cache gives "errorNoData";
	 * notificationsLoaded is set either way.
	 */
	private class NotificationsCountTask extends AsyncTask {

		NotificationCount notificationCounts;
		JSONArray messages;
		JSONObject root, errorBody;
		String result = "", response = "";
		File cacheFile;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return process((String[]) params);
		}

		protected String process(String... params) {
			
			cacheFile = new File(context.getFilesDir(), "notificationscount.ser");

			String[] headers = new String[] { "Content-Type","application/json" , "Authorization",FrontEngine.authorization};

			response = FrontEngine.getInstance().getText(params[0],headers, context);

			if(response.equals("errorConnection")){

				if(cacheFile.exists()){
					try {
						String s = (String) ObjectFiles.readObjectFromFile(cacheFile);
						notificationCounts = new Gson().fromJson(s, NotificationCount.class);
						
					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					result = "success";
				}
				else
					result = "errorNoData";

			}
			else{
				try {

					root =  new JSONObject(response);

					if(!root.has("error")){

						// The whole response object is the payload; there is no data wrapper as in
						// the list tasks.
						notificationCounts = new NotificationCount(root);

						if(cacheFile.exists()) {
							cacheFile.delete();
						}

						try {
							ObjectFiles.writeStringToFile(new Gson().toJson(notificationCounts), cacheFile);
						} catch (NotSerializableException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

						result = "success";

					}else{
						errorBody = root.getJSONObject("error");
						messages = errorBody.getJSONArray("messages");
						result = "error";
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object s) {
			onResult((String) s);
		}

		protected void onResult(String result){
			
			notificationsLoaded = true;
			
			super.onPostExecute(result);
		}
	}
	
	
	/**
	 * Fetches the birthday list, names it with the response's date string, installs it with
	 * setPoll, caches it in birthdays.ser and downloads missing pictures. Offline, the cached list
	 * is installed instead.
	 */
	private class BirthdaysTask extends AsyncTask {

		ItemList2 birthdayList;
		JSONArray users;
		JSONArray messages;
		JSONObject root, errorBody;
		String result = "", response = "";
		File cacheFile;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return process((String[]) params);
		}

		protected String process(String... params) {
			
			cacheFile = new File(context.getFilesDir(), "birthdays.ser");
			
			String[] headers = new String[] { "Content-Type","application/json" , "Authorization",FrontEngine.authorization};

			response = FrontEngine.getInstance().getText(params[0],headers, context);

			if(response.equals("errorConnection")){
				
				if(cacheFile.exists()){
					try {
						String s = (String) ObjectFiles.readObjectFromFile(cacheFile);
						birthdayList = new Gson().fromJson(s, ItemList2.class);
						
						// Installed only when the cached file is read successfully; a read failure
						// leaves FrontEngine unchanged but the result is still "success".
						FrontEngine.getInstance().setPoll(birthdayList);
						
					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					result = "success";
				}
				else
					result = "errorNoData";
			}
			else{
				try {

					// The error check applies to the data object, so a response without a "data"
					// object throws here and the task returns "".
					root =  new JSONObject(response).getJSONObject("data");

					if(!root.has("error")){
						
						users = root.getJSONArray("users");
						String date = root.getString("date");

						if(users.length() > 0){

							birthdayList = new ItemList2(users);
							// The list carries the date string from the response, so the cached
							// copy keeps it as well.
							birthdayList.setName(date);
							
							FrontEngine.getInstance().setPoll(birthdayList);
							
							if(cacheFile.exists()) {
								cacheFile.delete();
							}

							try {
								ObjectFiles.writeStringToFile(new Gson().toJson(birthdayList), cacheFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							if(birthdayList.getItems() != null && birthdayList.getItems().size() > 0){
								for(Profile p : birthdayList.getItems()){
									
									if(!p.getPictureUrl().equals("")){
										
										String[] temp = p.getPictureUrl().split("/");
										if (!(new File(FrontEngine.mediaDirectory, temp[temp.length - 1].toString())).exists()) {
											FrontEngine.getInstance().downloadFile(p.getPictureUrl());
										}
									}
								}
							}
							
							result = "success";
							
						}else{
							result = "errorNoData";
						}

					}else{
						errorBody = root.getJSONObject("error");
						messages = errorBody.getJSONArray("messages");
						result = "error";
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object s) {
			onResult((String) s);
		}

		protected void onResult(String result){
			
			birthdaysLoaded = true;
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Fetches handbooks, whose "data" is a JSON object rather than an array, into handbooks.ser;
	 * an empty object deletes the cache.
	 */
	private class HandbooksTask extends AsyncTask {

		DateKeyedList handbookList;
		JSONObject root,dataObject, errorBody;
		JSONArray messages;
		
		String result = "", response = "";
		File cacheFile;
		
		@Override
		protected Object doInBackground(Object[] params) {
			return process((String[]) params);
		}

		protected String process(String... params) {
			
			cacheFile = new File(context.getFilesDir(), "handbooks.ser");

			String[] headers = new String[] { "Content-Type","application/json" , "Authorization",FrontEngine.authorization};

			response = FrontEngine.getInstance().getText(params[0],headers, context);

			if(response.equals("errorConnection")){
				result = "errorConnection";
			}
			else{
				try {

					root =  new JSONObject(response);

					if(!root.has("error")){

						dataObject = root.getJSONObject("data");

						// length counts keys, so "{}" counts as no data.
						if(dataObject.length() > 0){

							handbookList = new DateKeyedList(dataObject);

							if(cacheFile.exists()) {
								cacheFile.delete();
							}

							try {
								ObjectFiles.writeStringToFile(new Gson().toJson(handbookList), cacheFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							result = "success";

						}else{
							result = "errorNoData";
							
							if(cacheFile.exists()) {
								cacheFile.delete();
							}
							
						}

					}else{
						errorBody = root.getJSONObject("error");
						messages = errorBody.getJSONArray("messages");
						result = "error";
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object s) {
			onResult((String) s);
		}

		protected void onResult(String result){
			
			handbooksLoaded = true;
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Fetches the knowledge base as a keyed object into knowledgebase.ser, reads it back once, and
	 * deletes the cache when the object is empty.
	 */
	private class KnowledgeBaseTask extends AsyncTask {

		MapKeyedList knowledgeList;
		JSONObject root,dataObject, errorBody;
		JSONArray messages;
		
		String result = "", response = "";
		File cacheFile;
		
		@Override
		protected Object doInBackground(Object[] params) {
			return process((String[]) params);
		}

		protected String process(String... params) {
			
			cacheFile = new File(context.getFilesDir(), "knowledgebase.ser");
			
			String[] headers = new String[] { "Content-Type","application/json" , "Authorization",FrontEngine.authorization };

			response = FrontEngine.getInstance().getText(params[0],headers, context);

			if(response.equals("errorConnection")){
				result = "errorConnection";
			}
			else{
				try {

					root =  new JSONObject(response);

					if(!root.has("error")){

						dataObject = root.getJSONObject("data");
						
						if(dataObject.length() > 0){

							knowledgeList = new MapKeyedList(dataObject);

							if(cacheFile.exists()) {
								cacheFile.delete();
							}

							try {
								ObjectFiles.writeStringToFile(new Gson().toJson(knowledgeList), cacheFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							if(cacheFile.exists()) {

								try {
									String s = (String) ObjectFiles.readObjectFromFile(cacheFile);
									knowledgeList = new Gson().fromJson(s, MapKeyedList.class);
								} catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

							}
							
							result = "success";

						}else{
							result = "errorNoData";
							
							if(cacheFile.exists()) {
								cacheFile.delete();
							}
							
						}

					}else{
						errorBody = root.getJSONObject("error");
						messages = errorBody.getJSONArray("messages");
						result = "error";
						
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object s) {
			onResult((String) s);
		}

		protected void onResult(String result){
			
			knowledgeLoaded = true;
			
			super.onPostExecute(result);
		}
	}
	
	
	/**
	 * Fetches helpdesk entries into helpdesk.ser and downloads missing entry images. It is the one
	 * list task started with execute(), so it runs on the serial executor.
	 */
	private class HelpdeskTask extends AsyncTask {

		NoticeList helpdeskList;
		JSONObject root,errorBody;
		JSONArray dataArray,messages;
		
		String result = "", response = "";
		File cacheFile;
		
		@Override
		protected Object doInBackground(Object[] params) {
			return process((String[]) params);
		}

		protected String process(String... params) {
			
			cacheFile = new File(context.getFilesDir(), "helpdesk.ser");
			
			String[] headers = new String[] { "Content-Type","application/json" , "Authorization",FrontEngine.authorization };

			response = FrontEngine.getInstance().getText(params[0],headers, context);

			if(response.equals("errorConnection")){
				result = "errorConnection";
			}
			else{
				try {

					root =  new JSONObject(response);

					if(!root.has("error")){

						dataArray = root.getJSONArray("data");
						
						if(dataArray.length() > 0){

							helpdeskList = new NoticeList(dataArray);


							if(cacheFile.exists()) {
								cacheFile.delete();
							}

							try {
								ObjectFiles.writeStringToFile(new Gson().toJson(helpdeskList), cacheFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							if(cacheFile.exists()) {

								try {
									String s = (String) ObjectFiles.readObjectFromFile(cacheFile);
									helpdeskList = new Gson().fromJson(s, NoticeList.class);
								} catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

							}
							
							// getItems comes from the re-read copy; a failed read leaves the list
							// built from the response in place.
							if(helpdeskList.getItems().size() > 0){
								for(Helpdesk h : helpdeskList.getItems()){
									
									if(!h.getImageUrl().equals("")){
										
										String[] temp = h.getImageUrl().split("/");
										if (!(new File(FrontEngine.mediaDirectory, temp[temp.length - 1].toString())).exists()) {
											FrontEngine.getInstance().downloadFile(h.getImageUrl());
										}
									}
								}
							}
							
							result = "success";

						}else{
							result = "errorNoData";
							
							if(cacheFile.exists()) {
								cacheFile.delete();
							}
							
						}

					}else{
						errorBody = root.getJSONObject("error");
						messages = errorBody.getJSONArray("messages");
						result = "error";
						
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object s) {
			onResult((String) s);
		}

		protected void onResult(String result){

			helpdeskLoaded = true;
			
			super.onPostExecute(result);
		}
	}

	
	
	/**
	 * Walks the hierarchy loaded by TeamHierarchyTask, records the ids of employees whose
	 * supervisor code matches the current user's external code in FrontEngine.readIds, and
	 * downloads any missing member pictures.
	 */
	private class HierarchyImageTask extends AsyncTask {
		
		String result = "", status = "";

		@Override
		protected Object doInBackground(Object[] params) {
			return process((String[]) params);
		}

		protected String process(String... params) {
					
			
			// Does nothing when TeamHierarchyTask produced no hierarchy.
			if(teamHierarchy != null && teamHierarchy.getItems().size() > 0){
				
				for(Roster r: teamHierarchy.getItems()){

											
					for (Employee employee: r.getMembers()) {

						// An empty external code skips matching, so members with an empty
						// supervisor code are never counted as this user's reports.
						if(!FrontEngine.getInstance().getProfile().getExternalCode().equals("")){
							if (FrontEngine.getInstance().getProfile().getExternalCode().equals(employee.getSupervisorCode())) {

								// Employee ids arrive as strings; Integer.parseInt throws
								// NumberFormatException for a non-numeric id.
								FrontEngine.readIds.add(Integer.parseInt(employee.getId()));
							}
						}

						
						if(employee.getPictureUrl() != null && !employee.getPictureUrl().equals("")){
							String[] temp = employee.getPictureUrl().split("/");
							if (!(new File(FrontEngine.mediaDirectory, temp[temp.length - 1].toString())).exists()) {
								FrontEngine.getInstance().downloadFile(employee.getPictureUrl());
							}
						}

					}

				}
								

			}
						
			// result is never assigned, so the task always returns "".
			return result;
		}

	}
	
	/**
	 * Asks the audit log which modules changed since TIME_STAMP and refetches only those. Results
	 * are success, nodata, error, or errorConnection, which a JSON failure also gives.
	 */
	private class SetupTask extends AsyncTask {

		/**
		 * Holds the module entries listed by the log endpoint; only read in onResult when the
		 * result is "success".
		 */
		ShiftList moduleList;
		JSONArray dataArray;
		JSONArray messages;
		JSONObject root, errorBody;
		String result = "", response = "";
		/**
		 * Handles on the two caches SetupTask reads back directly when their modules have not
		 * changed.
		 */
		File hierarchyFile, clientsFile;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return process((String[]) params);
		}

		protected String process(String... params) {
			
			hierarchyFile = new File(context.getFilesDir(), "teammembershierarchy.ser");
			clientsFile = new File(context.getFilesDir(), "clients.ser");
			
			String[] headers = new String[] { "Content-Type","application/json" , "Authorization",FrontEngine.authorization};

			response = FrontEngine.getInstance().getText(params[0],headers, context);

			// A connection failure leads onResult to open MainActivity at once with cached data.
			if(response.equals("errorConnection")){
				result = "errorConnection";
			}
			else{
				try {

					root =  new JSONObject(response);

					if(!root.has("error")){

						dataArray = root.getJSONArray("data");

						// Only a non-empty list moves TIME_STAMP forward, to the current GMT time
						// minus 120 seconds, so the next query's window overlaps this one by two
						// minutes; "nodata" leaves the stamp unchanged.
						if(dataArray.length() > 0){
							
							// set the time stamp...
							prefsEditor.putString("TIME_STAMP", appUtils.getGmtTimeMinusSeconds(120)).commit();

							moduleList = new ShiftList(dataArray);
							
							result = "success";

						}else{
							result = "nodata";
						}

					}else{
						errorBody = root.getJSONObject("error");
						messages = errorBody.getJSONArray("messages");
						result = "error";
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure is treated like a lost connection, so cached data is used
					// instead of showing an error.
					result = "errorConnection";
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object s) {
			onResult((String) s);
		}

		protected void onResult(String result){
			
			// Has no effect, as in the other tasks; the branches below do the work.
			super.onPostExecute(result);
			
			// Collects every module name, so the checks after the loop can mark unchanged modules
			// as loaded straight away.
			ArrayList<String> moduleNames = new ArrayList<String>();
			
			if(result.equals("success")){
				
				for(int i =0; i < moduleList.getItems().size(); i++){
					
					moduleNames.add(moduleList.getItems().get(i).getModule());
					
					// Each entry starts its task, so a module listed twice starts two fetches of
					// the same list.
					switch (moduleList.getItems().get(i).getModule()) {
					// No member-list fetch exists; memberListLoaded is set true after the loop in
					// every case.
					case "member_list":
						break;
					case "hand_books":
						
						String handbooksurl = FrontEngine.apiBaseUrl + "handbook/list?pagination=0";
						
						new HandbooksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { handbooksurl });
						break;
					case "knowledge_base":
						
						String kbUrl = FrontEngine.apiBaseUrl + "knowledge-base/list?pagination=0&is_backend=0";
						
						new KnowledgeBaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { kbUrl });
						break;
					// Both module names refetch the same client list.
					case "observation_employee_list":
					case "clients":
						
						String urlString3 = FrontEngine.apiBaseUrl + "observation/client/list?pagination=0";
						
						new ClientsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { urlString3 });
						break;
					case "observation_segments":
						
						String urlString2 = FrontEngine.apiBaseUrl + "observation/segment/list?pagination=0";
						
						new SegmentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { urlString2 });
						
						break;
						
					case "team_hierarchy":
						
						String urlStringHier = FrontEngine.apiBaseUrl + "team/hierarchy/view-by-unit";
						
						new TeamHierarchyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { urlStringHier });
						
						break;
					case "helpdesk":
						
						String urlString = FrontEngine.apiBaseUrl + "helpdesk/list?pagination=0";
						
						// Uses the serial executor, like the helpdesk fetch in LoginTask.
						new HelpdeskTask().execute(new String[] { urlString });
						
						break;
						
					case "request_types":
						
						String urlString4 = FrontEngine.apiBaseUrl + "request/type/list?pagination=0";
						
						new RequestTypesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { urlString4 });
						
						break;
						
					case "badges":
						
						String urlString5 = FrontEngine.apiBaseUrl + "badge/list?pagination=0";
						
						new AwardsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { urlString5 });
						
						break;	
						
					case "company":
						String urlString6 = FrontEngine.apiBaseUrl + "business/view?id=" + FrontEngine.getInstance().getProfile().getBusinessId();
						
						new CompanyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { urlString6 });
						
						break;
					default:
						break;
					}

				}
				
				
				// A module with no log entry is marked loaded at once; a refetched module's own
				// onResult sets its flag when its request ends.
				if(!moduleNames.contains("badges")){
					badgesLoaded = true;
				}
				if(!moduleNames.contains("request_types")){
					requestTypesLoaded = true;
				}
				if(!moduleNames.contains("observation_segments")){
					segmentsLoaded = true;
				}
				if(!moduleNames.contains("member_list")){
					memberListLoaded = true;
				}
				if(!moduleNames.contains("helpdesk")){
					helpdeskLoaded = true;
				}
				// An unchanged hierarchy is rebuilt from its cache only to recompute
				// FrontEngine.readIds; no pictures are downloaded on this path.
				if(!moduleNames.contains("team_hierarchy")){
					
					if(hierarchyFile.exists()) {

						DocumentList hierarchy = null;
						try {
							String s = (String) ObjectFiles.readObjectFromFile(hierarchyFile);
							hierarchy = new Gson().fromJson(s, DocumentList.class);
						} catch (NotSerializableException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						if(hierarchy != null){
							for(Roster r: hierarchy.getItems()){


								for (Employee employee: r.getMembers()) {

									if(!FrontEngine.getInstance().getProfile().getExternalCode().equals("")){
										if (FrontEngine.getInstance().getProfile().getExternalCode().equals(employee.getSupervisorCode())) {

											FrontEngine.readIds.add(Integer.parseInt(employee.getId()));
										}
									}

								}

							}							
						}
					}
					
					hierarchyLoaded = true;
				}
				
				// Unchanged clients are installed from their cache, so FrontEngine holds a list
				// even though nothing was fetched.
				if(!moduleNames.contains("clients")){
					
					if(clientsFile.exists()) {

						LeaveList clients = null;
						try {
							String s = (String) ObjectFiles.readObjectFromFile(clientsFile);
							clients = new Gson().fromJson(s, LeaveList.class);
						} catch (NotSerializableException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

						FrontEngine.getInstance().setComments(clients.getItems());
					}
				
				
					
					clientsLoaded = true;
				}

				if(!moduleNames.contains("hand_books")){
					handbooksLoaded = true;
				}
				
				if(!moduleNames.contains("knowledge_base")){
					knowledgeLoaded = true;
				}
				
				// An unchanged company and its theme come from company.ser so screens after the
				// redirect have them.
				if(!moduleNames.contains("company")){
					
					if(companyFile.exists()) {

						try {
							String s = (String) ObjectFiles.readObjectFromFile(companyFile);
							company = new Gson().fromJson(s, Organization.class);
						} catch (NotSerializableException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}


						FrontEngine.getInstance().setCompany(company);
						FrontEngine.getInstance().setSession(company.getThemeDetail());

					}
					
					companyLoaded = true;
				}
				
				
				memberListLoaded = true;
				
				
				// The redirect still waits for BirthdaysTask and NotificationsCountTask, whose
				// flags LoginTask reset, and for any fetch started above.
				startHomeRedirectCheck();
					
			}
			
			else if(result.equals("nodata")){
				
				// Nothing changed since the stamp: company, hierarchy ids and clients all come
				// from their caches, and every flag except birthdays and notifications is set
				// here.
				if(companyFile.exists()) {

					try {
						String s = (String) ObjectFiles.readObjectFromFile(companyFile);
						company = new Gson().fromJson(s, Organization.class);
					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}


					FrontEngine.getInstance().setCompany(company);
					FrontEngine.getInstance().setSession(company.getThemeDetail());

				}
				
				if(hierarchyFile.exists()) {

					DocumentList hierarchy = null;
					try {
						String s = (String) ObjectFiles.readObjectFromFile(hierarchyFile);
						hierarchy = new Gson().fromJson(s, DocumentList.class);
					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					if(hierarchy != null){
						for(Roster r: hierarchy.getItems()){
							
							for (Employee employee: r.getMembers()) {

								if(!FrontEngine.getInstance().getProfile().getExternalCode().equals("")){
									if (FrontEngine.getInstance().getProfile().getExternalCode().equals(employee.getSupervisorCode())) {

										FrontEngine.readIds.add(Integer.parseInt(employee.getId()));
									}
								}

							}
							
						}							
					}
				}
				
				if(clientsFile.exists()) {

					LeaveList clients = null;
					try {
						String s = (String) ObjectFiles.readObjectFromFile(clientsFile);
						clients = new Gson().fromJson(s, LeaveList.class);
					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					FrontEngine.getInstance().setComments(clients.getItems());
				}
			
				
				badgesLoaded = true;

				requestTypesLoaded = true;

				segmentsLoaded = true;

				hierarchyLoaded = true;

				companyLoaded = true;

				memberListLoaded = true;

				handbooksLoaded = true;
				
				knowledgeLoaded = true;

				helpdeskLoaded = true;
				
				clientsLoaded = true;
				
				// The check still waits for the birthday and notification fetches that LoginTask
				// started.
				startHomeRedirectCheck();
			
			}
			    			
			else if(result.equals("errorConnection")){
				
				// The log could not be read, so cached data is installed and MainActivity opens
				// immediately without waiting for any flag.
				if(companyFile.exists()) {

					try {
						String s = (String) ObjectFiles.readObjectFromFile(companyFile);
						company = new Gson().fromJson(s, Organization.class);
					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					FrontEngine.getInstance().setCompany(company);
					FrontEngine.getInstance().setSession(company.getThemeDetail());

				}
				
				if(hierarchyFile.exists()) {

					DocumentList hierarchy = null;
					try {
						String s = (String) ObjectFiles.readObjectFromFile(hierarchyFile);
						hierarchy = new Gson().fromJson(s, DocumentList.class);
					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(hierarchy != null){
						for(Roster r: hierarchy.getItems()){
							
							
							for (Employee employee: r.getMembers()) {

								if(!FrontEngine.getInstance().getProfile().getExternalCode().equals("")){
									if (FrontEngine.getInstance().getProfile().getExternalCode().equals(employee.getSupervisorCode())) {

										FrontEngine.readIds.add(Integer.parseInt(employee.getId()));
									}
								}

							}
							
						}							
					}
				}
				
				if(clientsFile.exists()) {

					LeaveList clients = null;
					try {
						String s = (String) ObjectFiles.readObjectFromFile(clientsFile);
						clients = new Gson().fromJson(s, LeaveList.class);
					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					FrontEngine.getInstance().setComments(clients.getItems());
				}
				

				// A pending notification is not consulted on this path; MainActivity always opens
				// on the activity feed.
				FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
				
					Intent intent=new Intent(getActivity(),MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
				
			}
			
			else if(result.equals("error")){
				
				try {
					// This path starts no redirect check: the alert shows over the login panel.
					FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert", messages.get(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Stops the circle ripple and slides the logo up, so the form shows beneath the
				// alert.
				hideSplashCircles();
			}
		}
	}

	
	
	/**
	 * Posts the device token with the current authorization header; the response map is kept but
	 * nothing reads it.
	 */
	private class DeviceTokenTask extends AsyncTask {

        HashMap<String, String> tokens;
        
        @Override
        protected Object doInBackground(Object[] args) {
            return process((String[]) args);
        }

        protected String process(String... args) {
            
            String[] headers = new String[] { "Content-Type","application/json" , "Authorization",FrontEngine.authorization};
            tokens = FrontEngine.getInstance().postRequest(args[0],args[1], headers, context);

            // Returning null makes onPostExecute pass null to onResult, which the (String) cast
            // accepts and onResult ignores.
            return null;
        }

        @Override
        protected void onPostExecute(Object s) {
            onResult((String)s);
        }

        protected void onResult(String result){
        }
        
    }

	/**
	 * Schedules a check that starts at once and repeats every 500 ms on the Timer thread, posting
	 * each run to the UI thread, where the tasks' onResult methods set the flags. Once all ten
	 * gating flags are true it maps any pending notification to the fragment MainActivity should
	 * open and starts MainActivity in a fresh task.
	 */
	public void startHomeRedirectCheck(){

		try {

			TimerTask task = new TimerTask() {
				public void run() {

					// A detached fragment has no activity, so the tick is skipped and the check
					// runs again on the next tick.
					if(getActivity() != null){

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								
								if(badgesLoaded && requestTypesLoaded && segmentsLoaded && helpdeskLoaded && hierarchyLoaded && companyLoaded && birthdaysLoaded && memberListLoaded 
										&& clientsLoaded && notificationsLoaded && !navigated ){
								
									// Set before starting the activity, so the ticks that keep
									// firing afterwards cannot launch MainActivity a second time.
									navigated = true;

					    			forgotPasswordText.setVisibility(View.GONE);
	
					    			// Each recognised request type sets one pending flag and a
					    			// fragment name; any other type falls back to
					    			// ActivityFeedsFragment.
					    			if(FrontEngine.hasNewFeeds) {
									

										// Integer.valueOf needs lastRequestType to hold a decimal
										// integer string and throws NumberFormatException
										// otherwise.
										int n = Integer.valueOf(FrontEngine.lastRequestType);
										Log.d("","FrontEngine.NotificationAction : "+n);
										
										if (n == AppConstants.REQUEST_CODE_1201) {
											FrontEngine.hasPendingIdeas = true;
											FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
										} else if (n == AppConstants.REQUEST_CODE_1001) {
											FrontEngine.hasPendingIssues = true;
											FrontEngine.feedsFragmentName = "RequestsFragment";
										} else if (n == AppConstants.REQUEST_CODE_1101) {
											Log.d("", "notifi testing - fragment splash view id :"+FrontEngine.lastRequestId);
											 
											
											FrontEngine.hasPendingRequests = true;
											FrontEngine.feedsFragmentName = "DiscussionsFragment";
										} else if (n == AppConstants.REQUEST_CODE_1102) {

											FrontEngine.hasPendingRequests = true;
											FrontEngine.feedsFragmentName = "DiscussionsFragment";
										} else if (n == AppConstants.REQUEST_CODE_1103){


                                            FrontEngine.hasPendingRequests = true;
                                            FrontEngine.feedsFragmentName = "DiscussionsFragment";
                                        } else if (n == AppConstants.REQUEST_CODE_1104){


                                            FrontEngine.hasPendingRequests = true;
                                            FrontEngine.feedsFragmentName = "DiscussionsFragment";
                                        } else if (n == AppConstants.REQUEST_CODE_1002) {
											FrontEngine.hasPendingIssues = true;
											FrontEngine.feedsFragmentName = "RequestsFragment";
										} else if (n == AppConstants.REQUEST_CODE_1105) {
											FrontEngine.hasPendingDiscussions = true;
											FrontEngine.feedsFragmentName = "HelpDeskFragment";
										} else if (n == AppConstants.REQUEST_CODE_1106) {
											FrontEngine.hasPendingDiscussions = true;
											FrontEngine.feedsFragmentName = "HelpDeskFragment";
										} else if (n == AppConstants.REQUEST_CODE_1107) {
											FrontEngine.hasPendingDiscussions = true;
											FrontEngine.feedsFragmentName = "HelpDeskFragment";
										} else if (n == AppConstants.REQUEST_CODE_1108) {
											FrontEngine.hasPendingObservations = true;
											FrontEngine.feedsFragmentName = "KnowledgeBaseFragment";
										} else if (n == AppConstants.REQUEST_CODE_1302) {
											FrontEngine.hasPendingComments = true;
											FrontEngine.feedsFragmentName = "IdeasFragment";
										} else if (n == AppConstants.REQUEST_CODE_1301) {
											FrontEngine.hasPendingAnnouncements = true;
											FrontEngine.feedsFragmentName = "IdeasFragment";
										} else if (n == AppConstants.REQUEST_CODE_1110) {

											// The two observation codes set hasPendingKnowledge,
											// hasPendingPosts and notificationsEnabled to opposite
											// values but open the same ObservationFragment.
											FrontEngine.hasPendingKnowledge = false;
											FrontEngine.hasPendingPosts = true;
											FrontEngine.notificationsEnabled = false;

											FrontEngine.feedsFragmentName = "ObservationFragment";

										}else if (n == AppConstants.REQUEST_CODE_1109) {
											
											FrontEngine.hasPendingKnowledge = true;
											FrontEngine.hasPendingPosts = false;
											FrontEngine.notificationsEnabled = true;

											FrontEngine.feedsFragmentName = "ObservationFragment";
										}
										else {
											FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
										}
									}
									else {
										FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
									}
									
					    			Intent intent=new Intent(getActivity(),MainActivity.class);
					    			// Clearing the task removes the splash activity, so Back from
					    			// MainActivity leaves the app.
					    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					    			startActivity(intent);
									getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

									
								}
								
							
							}
						});

					}			


				}
			};
			// A zero delay makes the first check run at once; a period of 500 ms means navigation
			// lags the last finished task by up to half a second.
			timer.schedule(task, 0, 500);

		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Works like startHomeRedirectCheck with the same ten flags, but it is used after a full fetch
	 * and opens the welcome screen instead of MainActivity.
	 */
	public void startWelcomeRedirectCheck(){

		try {

			TimerTask task = new TimerTask() {
				public void run() {

					if(getActivity() != null){

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								
								if(badgesLoaded && requestTypesLoaded && segmentsLoaded && helpdeskLoaded && hierarchyLoaded && companyLoaded && birthdaysLoaded && memberListLoaded
										&& clientsLoaded && notificationsLoaded && !navigated){
									
									// The wake lock is released only once every gating fetch has
									// finished.
									FrontEngine.getInstance().releaseWakeLock();
									
									forgotPasswordText.setVisibility(View.GONE);
									
									appUtils.refresh();
									
									// again set the time stamp...
									prefsEditor.putString("TIME_STAMP", appUtils.getGmtTimeMinusSeconds(120)).commit();
									// With TIME_STAMP now stored, the next start with saved
									// credentials takes SetupTask's incremental path in
									// LoginTask.onResult; navigated is set before startActivity so
									// a later tick cannot open a second welcome screen.
									navigated = true;
									
									Intent intent = new Intent(getActivity(), ActivityWelcomeEmployee.class);	
									// CLEAR_TOP alone keeps the splash activity in the task,
									// unlike the MainActivity launches, which clear the task.
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
									
								}
								
							
							}
						});

					}


				}
			};
			// Uses the same shared timer and 500 ms period as startHomeRedirectCheck.
			timer.schedule(task, 0, 500);

		} catch (NullPointerException e) {
			e.printStackTrace();
		}catch (Exception e){
		    e.printStackTrace();
        }
		
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
