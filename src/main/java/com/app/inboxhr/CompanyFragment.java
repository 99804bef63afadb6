/*
 * Shows a business profile: a list header with the name, intro, logo and cover, followed by rows
 * built by CompanyListAdapter. onCreateView builds the views and starts CompanyLoadTask. In the
 * background, the task either reads the company JSON cached in company.ser or fetches
 * business/view for the profile's business id, caches it, stores it in FrontEngine and downloads
 * any missing images. onPostExecute then fills the header and list on the UI thread. The fragment
 * and task share the company field and the isDestroyed flag, which keeps the task from touching
 * views after onDestroy.
 */
package com.app.inboxhr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.CompanyListAdapter;
import com.app.inboxhr.model.Organization;
import com.app.inboxhr.model.Section;
import com.app.inboxhr.model.SectionBlock;
import com.google.gson.Gson;
import com.menu.listener.CompanyMenuListener;
import com.squareup.picasso.Picasso;

import app.serial.ObjectFiles;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyFragment extends BaseFragment {
	View rootView;
	ListView listView;
	CompanyListAdapter adapter;
	TextView nameText,descText;
	View headerView;
	RelativeLayout mainBackground;
	ImageView logoImage,coverImage,spinner,colorBar;
	BlurRelativeLayout headerBackground;
	/**
	 * Points to company.ser in the app files directory; it is written as a Gson JSON string and
	 * read back as a String object.
	 */
	File cacheFile;
	TextView noMoreText;
	Organization company;
	/**
	 * Replaced in onCreateView by the profile's business id before the request URL is built from
	 * it.
	 */
	int memberId = 1;
	/**
	 * Set by onDestroy; the load task checks it at the end of doInBackground and again at the
	 * start of onPostExecute.
	 */
	boolean isDestroyed = false;
	
	/**
	 * Called from onPreExecute, so the message and spinner appear before the background work
	 * starts.
	 */
	public void showLoading(){
		noMoreText.setText("Loading. Please wait.");
		noMoreText.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.VISIBLE);
		spinner.startAnimation(spinAnimation);
	}
	public void hideLoading(){
		noMoreText.setVisibility(View.GONE);
		spinner.clearAnimation();
		spinner.setVisibility(View.INVISIBLE);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		activity = getActivity();
		FrontEngine.feedsFragmentName = "CompanyFragment";
		rootView = inflater.inflate(R.layout.fragment_company, container, false);
		memberId = FrontEngine.getInstance().getProfile().getBusinessId();
		
		((MainActivity) getActivity()).setToolbarTitle("Company");
		cacheFile = new File(getActivity().getFilesDir(), "company.ser");
		listView = (ListView)rootView.findViewById(R.id.company_listview);
		mainBackground = (RelativeLayout)rootView.findViewById(R.id.main_bg);
		headerView = getActivity().getLayoutInflater().inflate(R.layout.company_list_header, null);
		memberId = FrontEngine.getInstance().getProfile().getBusinessId();
		headerBackground = (BlurRelativeLayout)headerView.findViewById(R.id.main_bg_header);
		nameText = (TextView)headerView.findViewById(R.id.company_name);
		colorBar = (ImageView)headerView.findViewById(R.id.color_bar);
		descText = (TextView)headerView.findViewById(R.id.company_desc); 
		logoImage = (ImageView)headerView.findViewById(R.id.company_logo);
		noMoreText = (TextView)rootView.findViewById(R.id.no_more_records);
		noMoreText.setTypeface(lightTypeface);
		noMoreText.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
		spinner = (ImageView)rootView.findViewById(R.id.spinner);
		spinner.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
		
		coverImage = (ImageView)headerView.findViewById(R.id.company_cover);
		nameText.setTypeface(boldTypeface);
		descText.setTypeface(lightTypeface);
		nameText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
		descText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
		mainBackground.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
		colorBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
		// Added here, before any adapter is set, so the header occupies list position 0.
		listView.addHeaderView(headerView);
		String apiUrl = FrontEngine.apiBaseUrl+"business/view?id="+memberId;
		// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queueing
		// behind them on the default serial executor.
		new CompanyLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{apiUrl});
		
		((MainActivity)getActivity()).setCompanyListener(new CompanyMenuListener() {			
			@Override
			public void onCompanyMenuSelected() {
				// Position 1 is the first adapter row, just below the header at position 0.
				listView.setSelection(1);
			}
		});
		rootView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		isDestroyed = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	private class CompanyLoadTask extends AsyncTask<String, String, String> {
		/**
		 * result becomes "errorNoData" if JSON parsing throws, so onPostExecute hides the loading
		 * text and spinner.
		 */
		String result = "", responseBody = "";
		JSONObject jsonResponse,dataJson,errorJson;
		/**
		 * Kept on the task so that onPostExecute can show the first server message.
		 */
		JSONArray errorMessages;
		
		@Override
        protected String doInBackground(String... apiUrl) {
			// A cached copy is used instead of requesting the server again
			if(cacheFile.exists()==true){
				responseBody = "errorConnection";
			}else{
				String[] authHeader = {"Content-Type","application/json","Authorization",FrontEngine.authorization};
				responseBody = FrontEngine.getInstance().getText(apiUrl[0],authHeader,activity);
			}
			
			// Reached on a cache hit or when getText reports no connection; if no cache file
			// exists, the result is errorNoData.
			if(responseBody.equals("errorConnection")) {
				if(cacheFile.exists()==true){
					String companyStr = "";
					try {
						// Read or parse failures are only logged, and company keeps its earlier
						// value; on a first load that is null, which gives errorNoData.
						companyStr= (String) ObjectFiles.readObjectFromFile(cacheFile);
						company = new Gson().fromJson(companyStr, Organization.class);
					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					FrontEngine.getInstance().setCompany(company);
					result = (company != null) ? "success" : "errorNoData";
				}else{
					result = "errorNoData";
				}
			}else{
				try {
					jsonResponse = new JSONObject(responseBody);
					// A response without an "error" key is treated as the company object itself,
					// and an empty object gives errorNoData.
					if(jsonResponse.has("error")==false){
						dataJson = jsonResponse;
						if(dataJson.length()>0) {
							company = new Organization(dataJson);
							FrontEngine.getInstance().setCompany(company);
							// The old cache is deleted before writing, so a failed write does not
							// leave the previous copy behind.
							if(cacheFile.exists()==true){
								cacheFile.delete();
							}
							
							try {
								String serializedCompany = new Gson().toJson(company);
								ObjectFiles.writeStringToFile(serializedCompany, cacheFile);
								
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// The company is replaced by the copy read back from the cache, so the
							// screen shows the same Gson round-tripped object that a cached load
							// would.
							if(cacheFile.exists()==true){
								String companyStr = "";
								try {
									companyStr= (String) ObjectFiles.readObjectFromFile(cacheFile);
									company = new Gson().fromJson(companyStr, Organization.class);
								} catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							// An image URL is skipped when it is empty or when the media directory
							// already holds a file with the name getLastSplitPart derives from it;
							// otherwise downloadFile is called. The logo, the cover, every section
							// image and every block image go through this same check.
							if(company.getLogoUrl().equals("")==false){
								File potLogo = new File(FrontEngine.mediaDirectory,utils.getLastSplitPart(company.getLogoUrl(),"/"));
								if(potLogo.exists()==false){
									FrontEngine.getInstance().downloadFile(company.getLogoUrl());
								}
							}
							if(company.getCoverUrl().equals("")==false){
								File potCover = new File(FrontEngine.mediaDirectory,utils.getLastSplitPart(company.getCoverUrl(),"/"));
								if(potCover.exists()==false){
									FrontEngine.getInstance().downloadFile(company.getCoverUrl());
								}
							}
							if(company.getSections().size()>0){
								for(Section section:company.getSections()){
									if(section.getImages().size()>0){
										for(int c=0;c<section.getImages().size();c++){
											if(section.getImages().get(c).equals("")==false){
												File potImg = new File(FrontEngine.mediaDirectory,utils.getLastSplitPart(section.getImages().get(c),"/"));
												if(potImg.exists()==false){
													FrontEngine.getInstance().downloadFile(section.getImages().get(c));
												}
											}
										}
									}
									if(section.getBlocks().size()>0){
										for(SectionBlock block:section.getBlocks()){
											if(block.getImage().equals("")==false){
												File potImg = new File(FrontEngine.mediaDirectory,utils.getLastSplitPart(block.getImage(),"/"));
												if(potImg.exists()==false){
													FrontEngine.getInstance().downloadFile(block.getImage());
												}
											}
										}
									}
								}
							}
							
							result = "success";
						}
						else {
							result = "errorNoData";
						}
					}else{
						// Only the messages array is kept; a missing "error" object or "messages"
						// array throws JSONException and gives errorNoData.
						errorJson = jsonResponse.getJSONObject("error");
						errorMessages = errorJson.getJSONArray("messages");
						result = "error";
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					result = "errorNoData";
				}
			}
			// An empty result after onDestroy leads onPostExecute to skip all view updates.
			if(isDestroyed){
				result = "";
			}
			return result;
        }
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Checked again here because the fragment can be destroyed between doInBackground
			// returning and this UI-thread call.
			if(isDestroyed){
				return;
			}
			if(!result.equals("")){
			hideLoading();
			}
			if(result.equals("success")){
				if(spinAnimation.hasEnded()==false){
					spinner.clearAnimation();
					spinner.setVisibility(View.GONE);
				}
				listView.setVisibility(View.VISIBLE);
				noMoreText.setVisibility(View.GONE);
				nameText.setText(company.getName());
				descText.setText(company.getIntro());
				String logoFileName = utils.getLastSplitPart(company.getLogoUrl(),"/");
				File potLogo = new File(FrontEngine.mediaDirectory,logoFileName);
				File potLogoFallBack = new File(getActivity().getFilesDir(),logoFileName);
				// Checks the media directory first, then the app's files directory. If neither has the
				// logo, the logo placeholder is shown and the cover is loaded from the media directory.
				if(potLogo.exists()){
					Bitmap bMap = BitmapFactory.decodeFile(potLogo.getAbsolutePath());
					logoImage.setImageBitmap(utils.toCircleBitmap(bMap,true,false));
					Picasso.with(getActivity()).load(new File(FrontEngine.mediaDirectory,utils.getLastSplitPart(company.getCoverUrl(),"/"))).placeholder(R.mipmap.company_image_placeholder).error(R.mipmap.company_image_placeholder).into(coverImage);
				}else if(potLogoFallBack.exists()==true){
					Bitmap bMap = BitmapFactory.decodeFile(potLogoFallBack.getAbsolutePath());
					logoImage.setImageBitmap(utils.toCircleBitmap(bMap,true,false));
					Picasso.with(getActivity()).load(new File(getActivity().getFilesDir(),utils.getLastSplitPart(company.getCoverUrl(),"/"))).placeholder(R.mipmap.company_image_placeholder).error(R.mipmap.company_image_placeholder).into(coverImage);
				}else{
					logoImage.setImageResource(R.mipmap.company_profile_logo_placeholder);
					Picasso.with(getActivity()).load(new File(FrontEngine.mediaDirectory,utils.getLastSplitPart(company.getCoverUrl(),"/"))).placeholder(R.mipmap.company_image_placeholder).error(R.mipmap.company_image_placeholder).into(coverImage);
				}

				// The adapter gets the loaded company and the fragment manager and builds the rows
				// below the header.
				adapter = new CompanyListAdapter(getActivity(), company,getFragmentManager());
				adapter.notifyDataSetChanged();
				listView.setAdapter(adapter);
			}else if(result.equals("errorConnection")) {
				noMoreText.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				spinner.setVisibility(View.GONE);
			}else if(result.equals("errorNoData")) {
				noMoreText.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				spinner.setVisibility(View.GONE);
			}else if(result.equals("error")){
				noMoreText.setVisibility(View.GONE);
				spinner.setVisibility(View.GONE);
				try {
					FrontEngine.getInstance().showAlertDialog(getActivity(),"Alert",errorMessages.get(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}
	}
}
