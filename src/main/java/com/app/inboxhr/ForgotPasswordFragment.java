/*
 * Lets a user request a password reset by email and then return to the login screen. In
 * onCreateView, pressing Enter or Done in the email field validates the address and starts
 * ForgotPasswordTask. The task posts a JSON body with the email to user/forgot-password off the
 * main thread and disables the back button while it runs. It turns the response into an outcome
 * string, and onPostExecute shows the result through showAlert. The back button and the OK of the
 * success dialog both replace the splash_fragment container with a new SplashFragment, after
 * setting FrontEngine.isRefreshing.
 */
package com.app.inboxhr;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment extends BaseFragment {

	TextView backButton;

	ImageView backgroundImage;

	CustomEditText emailEdit;

	TextView emailField;

	Animation fadeAnimation = null;

	/**
	 * Holds the address read when the editor action fires; this is the value sent in the request
	 * body.
	 */
	String emailText;

	/**
	 * Builds a full-screen, non-cancelable dialog from alert_dialog_layout whose only exit is the
	 * OK text; navigateToLogin decides whether OK just dismisses it or also navigates back to the
	 * splash fragment.
	 */
	public void showAlert(final Context context, String heading, String message, final boolean navigateToLogin){

		Typeface boldTypeface = Typeface.createFromAsset(context.getAssets(),
				"Univers-Bold.otf");
		Typeface lightTypeface = Typeface.createFromAsset(context.getAssets(),
				"Univers-Light.otf");


		final Dialog dialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar); 
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		dialog.getWindow().setBackgroundDrawable(  
				new ColorDrawable(Color.TRANSPARENT));  
		// With cancel disabled, the back key cannot close the dialog, so the OK handler below is
		// the only way out.
		dialog.setCancelable(false); 
		dialog.setContentView(R.layout.alert_dialog_layout);
		TextView headingField=(TextView)dialog.findViewById(R.id.dialog_required_signin_text);
		headingField.setTypeface(boldTypeface);

		// An empty heading hides the heading view instead of leaving a blank line; its text is
		// still set below.
		if(heading.equals("")){
			headingField.setVisibility(View.GONE);
		}
		TextView messageField=(TextView)dialog.findViewById(R.id.dialog_required_signin_send);
		messageField.setTypeface(lightTypeface);

		TextView continueText=(TextView)dialog.findViewById(R.id.dialog_tasbeeh_continue);
		continueText.setTypeface(lightTypeface);

		headingField.setText(heading);
		messageField.setText(message);
		continueText.setText("OK");
		dialog.show();
		continueText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Taken after a successful request: the dialog is dismissed first, then the same
				// transaction as the back button runs, including the back stack entry.
				if(navigateToLogin){

					dialog.dismiss();
					FrontEngine.isRefreshing = true;
					final FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right,
							R.anim.slide_in_right, R.anim.slide_out_left);
					transaction.replace(R.id.splash_fragment, new SplashFragment(), "fragment");
					transaction.addToBackStack(null);
					transaction.commit();
					
				}else{
					dialog.dismiss();
				}
			}


		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_forgot_password, container, false);

		// activity comes from BaseFragment and is the context ForgotPasswordTask passes to the
		// network check and postRequest.
		activity = this.getActivity();

		backgroundImage = (ImageView) view.findViewById(R.id.splash_bg);
		backButton = (TextView) view.findViewById(R.id.welcome_forgot_password);
		emailEdit = (CustomEditText) view.findViewById(R.id.forgot_email);
		emailField = (TextView) view.findViewById(R.id.forgot_question);

		fadeAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_up_bg);
		backgroundImage.startAnimation(fadeAnimation);

		emailField.setTypeface(typefaceLight);
		emailEdit.setTypeface(typefaceLight);
		emailEdit.requestFocus();
		backButton.setTypeface(typefaceLight);
		backButton.setVisibility(View.VISIBLE);
		backButton.setEnabled(true);
		backButton.setText("Back to Login");

		// Gaining focus sets both text and hint to the color_white resource.
		emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					emailEdit.setTextColor(getActivity().getResources()
							.getColor(R.color.color_white));

					emailEdit.setTextColor(getActivity().getResources()
							.getColor(R.color.color_white));

					emailEdit.setHintTextColor(getActivity().getResources()
							.getColor(R.color.color_white));
				}
			}
		});

		// Every change to the text reapplies white to text and hint; the before and after
		// callbacks do nothing.
		emailEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				emailEdit.setTextColor(getActivity().getResources()
						.getColor(R.color.color_white));

				emailEdit.setHintTextColor(getActivity().getResources()
						.getColor(R.color.color_white));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {   

			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
				// Matches a key event with the Enter key code, or the Done action, which can
				// arrive with a null event, hence the null check.
				if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {

					emailText = emailEdit.getText().toString();

					// An empty field and a malformed address get the same invalid-email alert;
					// only an address that passes appUtils.isValidEmail reaches the request.
					if(emailText.equals("")){
						FrontEngine.getInstance().showAlertDialog((getActivity()),
								"Alert", getResources().getString(R.string.alert_invlaid_emailAddress));
					}else{
						if(!appUtils.isValidEmail(emailText)){
							FrontEngine.getInstance().showAlertDialog((getActivity()),
									"Alert", getResources().getString(R.string.alert_invlaid_emailAddress));

						}else{

							JSONObject obj = new JSONObject();
							try {
								obj.put("email", emailText);

							} catch (JSONException e) {
								e.printStackTrace();
							}

							// The first argument is the path handed to postRequest, the second the
							// serialized object with its single email key.
							new ForgotPasswordTask().execute("user" + "/"
									+ "forgot-password", obj.toString());
						}
					}
				} 
				// Returning false leaves the action unconsumed, so the default editor handling
				// still runs after the request is started.
				return false;
			}
		});


		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				FrontEngine.isRefreshing = true;
				final FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right,
						R.anim.slide_in_right, R.anim.slide_out_left);
				transaction.replace(R.id.splash_fragment, new SplashFragment(), "fragment");
				transaction.addToBackStack(null);
				transaction.commit();

			}
		});

		return view;
	}

	/**
	 * The outcome is success or error depending on an error key in the body, errorConnection with
	 * no network or when postRequest reports it, and error2 for any other status. It stays the
	 * initial empty string if JSON parsing throws before it is set.
	 */
	private class ForgotPasswordTask extends AsyncTask<String, String, String> {

		String status = "";

		HashMap<String, String> responseMap;

		JSONObject responseJson;
		String outcome = "";
		String code = "";
		String data = "";
		String extra = "";
		JSONArray messages;

		@Override
		protected String doInBackground(String... param) {
			// The network check comes first, so no request is made offline and that path yields
			// errorConnection directly.
			if(FrontEngine.getInstance().isNetworkAvailable(activity)){

				String headerArray[] = {"Content-Type", "application/json"};
				responseMap = FrontEngine.getInstance().postRequest(param[0], param[1], headerArray, activity);

				// postRequest returns a map whose status key picks the branch below and whose data
				// key holds the raw response body.
				status = responseMap.get("status");
				code = responseMap.get("code");
				data = responseMap.get("data");

				try {
					if(status.equals("success")){ 
						responseJson = new JSONObject(data);

						// Both branches read the top-level messages array; only the presence of an
						// error key separates error from success.
						if(responseJson.has("error")){
							messages = responseJson.getJSONArray("messages");
							outcome = "error";
						}
						else{
							messages = responseJson.getJSONArray("messages");
							outcome = "success";

						}
					}else if (status.equals("errorConnection")){

						outcome = "errorConnection";
					}
					else{
						outcome = "error2";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				outcome = "errorConnection";
			}
			return outcome;

		}

		protected void onPreExecute(){
			super.onPreExecute();

			// The back button doubles as the progress label and is disabled so the user cannot
			// leave while the request runs.
			backButton.setVisibility(View.VISIBLE);
			backButton.setText("Please wait..");
			backButton.setEnabled(false);
		}

		@Override
		protected void onPostExecute(final String outcome) {

			// On success the back button is hidden, so the dialog's OK, which navigates to login,
			// is the way back.
			if(outcome.equals("success")){
				backButton.setVisibility(View.GONE);
				backButton.setEnabled(true);
				showAlert(getActivity(),"Alert ", getResources().getString(R.string.forget_password_success), true);					
			}else{					
				if(outcome.equals("errorConnection")){
					backButton.setVisibility(View.VISIBLE);
					backButton.setText("Back to Login");
					backButton.setEnabled(true);
					showAlert(getActivity(),"Alert", getResources().getString(R.string.alert_network_conn), false);

				}else{
					backButton.setVisibility(View.VISIBLE);
					backButton.setText("Back to Login");
					backButton.setEnabled(true);

					try {
						// messages is still null when the body was never parsed (error2, or a
						// parse failure), so a generic network alert is shown; otherwise the first
						// server message is displayed.
						if(messages == null){
							showAlert(getActivity(),"Alert", getResources().getString(R.string.alert_network_conn), false);
						}else{
							showAlert(getActivity(),"Alert ", messages.get(0).toString(), false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}					

				}
			}    
			super.onPostExecute(outcome);
		}	
	}
}
