/*
 * Builds the card list for one organization's profile. The constructor takes the organization's
 * sections, getItemViewType maps each section's type string to one of four card layouts, and
 * getView inflates and fills the matching layout. Colours come from the session held by
 * FrontEngine, and images are read from local files through Picasso, with placeholders as
 * fallback. The holder, typefaces and background drawable are adapter fields overwritten on each
 * inflation, so they describe only the row built most recently. List and carousel cards are
 * rebuilt on every call, while photo and text cards reuse a recycled row and rebind only its data.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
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
import com.app.inboxhr.model.Organization;
import com.app.inboxhr.model.Section;
import com.app.inboxhr.model.SectionBlock;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Renders one organization's sections as cards in a ListView, using one of four layouts per
 * section type. A row is built and fully populated when no recycled view is passed in, and list
 * and carousel rows are always rebuilt. Other recycled rows are rebound through the holder stored
 * in the view tag.
 */
public class CompanyListAdapter extends BaseAdapter {

    Activity activity;
    AppUtils utils;
    Organization companyProfile;
    ArrayList<Section> sections;
    /**
     * Holder of the row currently being built or rebound; it is shared across calls, so it is only
     * meaningful inside a single getView call.
     */
    CompanyViewHolder holder;
    FragmentManager fragmentManager;

    /**
     * Both typefaces are loaded from assets again each time a row is inflated and are then applied
     * to that row's text views.
     */
    Typeface boldFont;
    Typeface lightFont;


    /**
     * Bordered card background created fresh for each inflated row: its fill is the session's main
     * background colour and its 3-pixel stroke is the separator colour. In a carousel row the same
     * drawable backs both the outer and the inner layout.
     */
    GradientDrawable backgroundDrawable;


    public CompanyListAdapter(Activity context, Organization dataObj, FragmentManager fragmentM) {
        activity = context;
        companyProfile = dataObj;

        // The row count and order follow this list, kept as returned by getSections.
        sections = companyProfile.getSections();
        utils = new AppUtils();

        fragmentManager = fragmentM;
    }

    public Section getSection(int position){
        // Indexes the list directly, so a position outside 0 to getCount() - 1 throws
        // IndexOutOfBoundsException.
        return sections.get(position);
    }


    /**
     * Only the fields for the row's own layout are assigned; for example, a text card's holder
     * sets card3Root, card3Heading and card3Desc and leaves the rest null. The founder fields are
     * repointed for each block while a list card is built, so afterwards they refer to the last
     * block's views.
     */
    private class CompanyViewHolder {

        private TextView companyHeading;
        private TextView cardHeading;
        private TextView card3Heading;
        private TextView card2Text;
        private TextView card3Desc;
        private TextView card4Heading;
        private TextView card4Desc;
        private ImageView card2Image;


        private TextView founderName;
        private TextView founderDesignation;
        private TextView founderDesc;

        private ImageView founderImage;


        private View founderFooterBar;

        private LinearLayout card2Root;
        private LinearLayout card3Root;
        private LinearLayout card4Root;
        private LinearLayout card4MainBg;

        private ViewPager carouselPager;

        private LinearLayout founderRoot;

        private LinearLayout mainBgLayout;

        LinearLayout cardListLayout;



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
        // Row ids are positions, so an id names a place in the list rather than a particular
        // section.
        return position;
    }

    @Override
    public int getViewTypeCount(){
        // Must agree with getItemViewType, whose results run from 0 to 3, so that ListView keeps a
        // separate recycling pool per card layout and only hands back a convertView of the same
        // type.
        return 4;
    }

    // Card layout by section type; unknown types are shown as plain text cards
    @Override
    public int getItemViewType(int position) {
        // Each comparison calls equals on the type string, so a section whose type is null throws
        // NullPointerException here. For example, "photo_text" gives 1 and "video" falls through
        // to 2.
        int cardType = sections.get(position).getType().equals("list") ? 0 :
                sections.get(position).getType().equals("photo_text") ? 1 :
                        sections.get(position).getType().equals("text") ? 2 :
                                sections.get(position).getType().equals("carousel") ? 3 : 2;

        return cardType;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int viewType = getItemViewType(position);
        final Section section = getSection(position);


        // List cards (0) append one child view per block, and carousel cards (3) install a fresh
        // pager adapter, so both are built from scratch even when a recycled view is passed.
        // Reusing a list card would keep the previous section's entries alongside the new ones.
        if(convertView == null || viewType == 0 || viewType == 3) {

            // The drawable is created before the layout branches so every card type gets the same
            // bordered background.
            backgroundDrawable = new GradientDrawable();
            backgroundDrawable.setColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            backgroundDrawable.setStroke(3, FrontEngine.getInstance().getSession().getSeparatorColor());

            holder = new CompanyViewHolder();
            boldFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
            lightFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");

            FrontEngine.getInstance().getSession().getMainTextColor();

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            if(viewType == 0){

                // Inflated without a parent, so the XML root's layout_ attributes are dropped and
                // ListView assigns default row layout parameters.
                convertView = inflater.inflate(R.layout.company_list_card_1_listview, null);

                holder.mainBgLayout = (LinearLayout) convertView.findViewById(R.id.main_bg_ll);

                holder.companyHeading = (TextView) convertView.findViewById(R.id.company_heading);

                holder.cardListLayout = (LinearLayout) convertView.findViewById(R.id.company_list_card_ll);


                // setBackground exists only from API 16, so older versions fall back to the
                // deprecated setBackgroundDrawable; this is why getView suppresses deprecation
                // warnings.
                if (Build.VERSION.SDK_INT < 16) {
                    holder.mainBgLayout.setBackgroundDrawable(backgroundDrawable);
                } else {
                    holder.mainBgLayout.setBackground(backgroundDrawable);
                }


                holder.companyHeading.setTypeface(lightFont);
                holder.companyHeading.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

                // The row root gets the plain main background while the inner layout carries the
                // bordered drawable.
                convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());


            }else if(viewType == 1){
                convertView = inflater.inflate(R.layout.company_list_card_2, null);

                holder.card2Root = (LinearLayout) convertView.findViewById(R.id.main_bg);

                holder.cardHeading = (TextView) convertView.findViewById(R.id.heading);
                holder.card2Text = (TextView) convertView.findViewById(R.id.card_2_text);
                holder.card2Image= (ImageView) convertView.findViewById(R.id.card_2_image);


                holder.card2Text.setTypeface(lightFont);
                holder.cardHeading.setTypeface(lightFont);

                holder.cardHeading.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
                holder.card2Text.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

                convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

                if (Build.VERSION.SDK_INT < 16) {
                    holder.card2Root.setBackgroundDrawable(backgroundDrawable);
                } else {
                    holder.card2Root.setBackground(backgroundDrawable);
                }

            }else if(viewType == 2){
                convertView = inflater.inflate(R.layout.company_list_card_3, null);

                holder.card3Root = (LinearLayout) convertView.findViewById(R.id.main_bg);

                holder.card3Heading = (TextView) convertView.findViewById(R.id.card_3_heading);
                holder.card3Desc = (TextView) convertView.findViewById(R.id.card_3_desc);

                holder.card3Heading.setTypeface(lightFont);
                holder.card3Desc.setTypeface(lightFont);

                holder.card3Heading.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
                holder.card3Desc.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

                convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

                if (Build.VERSION.SDK_INT < 16) {
                    holder.card3Root.setBackgroundDrawable(backgroundDrawable);
                } else {
                    holder.card3Root.setBackground(backgroundDrawable);
                }

            }else if(viewType == 3){
                convertView = inflater.inflate(R.layout.company_list_card_4, null);

                holder.card4Root = (LinearLayout) convertView.findViewById(R.id.main_bg);
                holder.card4MainBg = (LinearLayout) convertView.findViewById(R.id.main_bg_1);
                holder.card4Heading = (TextView) convertView.findViewById(R.id.card_4_heading);
                holder.card4Desc = (TextView) convertView.findViewById(R.id.card_4_desc);

                holder.carouselPager = (ViewPager) convertView.findViewById(R.id.card_4_viewpager);

                holder.card4Heading.setTypeface(lightFont);
                holder.card4Desc.setTypeface(lightFont);

                holder.card4Heading.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
                holder.card4Desc.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

                convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

                if (Build.VERSION.SDK_INT < 16) {
                    holder.card4Root.setBackgroundDrawable(backgroundDrawable);
                    holder.card4MainBg.setBackgroundDrawable(backgroundDrawable);
                } else {
                    holder.card4Root.setBackground(backgroundDrawable);
                    holder.card4MainBg.setBackground(backgroundDrawable);
                }
            }




            // Second pass: it fills the freshly inflated card with this section's data. It runs
            // only on the build path, and the recycled path below has its own, smaller binding.
            if(viewType == 0){
                holder.companyHeading.setText(section.getHead());
                ArrayList<SectionBlock> founders = section.getBlocks();

                // Each block becomes its own inflated entry, appended to cardListLayout in block
                // order; with zero blocks the card shows only its heading.
                if(founders.size() > 0){
                    LayoutInflater inflater2 = (LayoutInflater) activity.getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE);

                    for(int i =0; i<founders.size(); i++){

                        // Styling is applied per entry because each entry is a new view; the
                        // holder's founder fields point at it only for this iteration.
                        View layout1 = inflater2.inflate(R.layout.company_list_card_1, null);

                        holder.founderRoot = (LinearLayout) layout1.findViewById(R.id.main_bg);

                        holder.founderImage = (ImageView) layout1.findViewById(R.id.founder_1_image);
                        holder.founderName = (TextView) layout1.findViewById(R.id.founder_1_name);
                        holder.founderDesc = (TextView) layout1.findViewById(R.id.founder_1_desc);
                        holder.founderDesignation = (TextView) layout1.findViewById(R.id.founder_1_designation);
                        holder.founderFooterBar = layout1.findViewById(R.id.founder_1_footer_bar);

                        holder.founderName.setTypeface(boldFont);
                        holder.founderDesc.setTypeface(lightFont);
                        holder.founderDesignation.setTypeface(lightFont);

                        holder.founderName.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                        holder.founderDesc.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
                        holder.founderDesignation.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

                        holder.founderFooterBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

                        holder.founderRoot.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

                        // no separator below the last entry
                        if((i+1) == founders.size())
                            holder.founderFooterBar.setVisibility(View.GONE);

                        holder.cardListLayout.addView(layout1);

                        holder.founderName.setText(founders.get(i).getTitle());
                        holder.founderDesignation.setText(founders.get(i).getSubtitle());
                        holder.founderDesc.setText(founders.get(i).getDescription());

                        // The image path is turned into a file name by utils.getLastSplitPart with
                        // "/". The file is looked up first in FrontEngine.mediaDirectory, then in
                        // the app's files directory. If neither file exists, the placeholder is
                        // set directly without a Picasso request.
                        String fileName = utils.getLastSplitPart(founders.get(i).getImage(), "/");
                        File mediaFileURI = new File(FrontEngine.mediaDirectory, fileName);
                        File storageURI = new File(activity.getFilesDir(), fileName);

                        if(mediaFileURI.exists()){
                            Picasso.with(activity)
                                    .load(mediaFileURI)
                                    .placeholder(R.mipmap.user_image_placeholder)
                                    .error(R.mipmap.user_image_placeholder)
                                    .into(holder.founderImage);
                        }else if(storageURI.exists()){
                            Picasso.with(activity)
                                    .load(storageURI)
                                    .placeholder(R.mipmap.user_image_placeholder)
                                    .error(R.mipmap.user_image_placeholder)
                                    .into(holder.founderImage);
                        }else{
                            holder.founderImage.setImageResource(R.mipmap.user_image_placeholder);
                        }
                    }
                }

            }else if(viewType == 1){
                holder.cardHeading.setText(section.getHead());
                holder.card2Text.setText(section.getDescription());

                // A photo_text section must have at least one image entry, because the first one
                // is read unconditionally. The lookup order matches the founder images but uses
                // the company placeholder.
                String fileName = utils.getLastSplitPart(section.getImages().get(0), "/");
                File mediaFileURI = new File(FrontEngine.mediaDirectory, fileName);
                File storageURI = new File(activity.getFilesDir(), fileName);

                if(mediaFileURI.exists()){
                    Picasso.with(activity)
                            .load(mediaFileURI)
                            .placeholder(R.mipmap.company_image_placeholder)
                            .error(R.mipmap.company_image_placeholder)
                            .into(holder.card2Image);
                }else if(storageURI.exists()){
                    Picasso.with(activity)
                            .load(storageURI)
                            .placeholder(R.mipmap.company_image_placeholder)
                            .error(R.mipmap.company_image_placeholder)
                            .into(holder.card2Image);
                }else{
                    holder.card2Image.setImageResource(R.mipmap.company_image_placeholder);
                }

            }else if(viewType == 2){
                // Text cards, including those for unrecognised section types, show only the
                // heading and the description.
                holder.card3Heading.setText(sections.get(position).getHead());
                holder.card3Desc.setText(sections.get(position).getDescription());
            }else if(viewType == 3){
                holder.card4Heading.setText(sections.get(position).getHead());
                holder.card4Desc.setText(sections.get(position).getDescription());

                int carouselImageCount = section.getImages().size();

                // A new CarouselPagerAdapter over this section's image list is installed each time
                // a carousel card is built.
                holder.carouselPager.setAdapter(new CarouselPagerAdapter(activity, section.getImages()));

                // negative page margin so neighbouring pages peek in, scaled by screen width
                if(FrontEngine.pendingCount > 1080){
                    // The bounds are checked from largest down and the first match wins. For
                    // example, a value of 1200 gives -156, exactly 1080 gives -110, 900 gives
                    // -100, and 800 or less gives -50.
                    holder.carouselPager.setPageMargin(-156);
                }else if(FrontEngine.pendingCount == 1080){
                    holder.carouselPager.setPageMargin(-110);
                }else if(FrontEngine.pendingCount > 800){
                    holder.carouselPager.setPageMargin(-100);
                }else{
                    holder.carouselPager.setPageMargin(-50);
                }
                // The offscreen limit and the starting page depend on the image count. With 5
                // images, 5 / 2 is integer division giving 2, Math.ceil leaves it at 2, and the
                // pager opens on index 2, the middle page. With 4 images it also opens on index 2;
                // with 2 images it opens on index 1.
                if(carouselImageCount > 2){
                    holder.carouselPager.setOffscreenPageLimit(3);

                    int currenPos = (int) Math.ceil(carouselImageCount / 2);
                    holder.carouselPager.setCurrentItem(currenPos);
                }else if(carouselImageCount == 2){
                    holder.carouselPager.setOffscreenPageLimit(2);
                    holder.carouselPager.setCurrentItem(1);
                }else{
                    holder.carouselPager.setOffscreenPageLimit(1);
                    holder.carouselPager.setCurrentItem(1);
                }

            }


            // The holder is stored on the row only after binding, so a recycled photo or text row
            // brings back the holder made for its own layout.
            convertView.setTag(holder);

        }else{

            // Reached only for photo and text cards, since list and carousel cards always take the
            // build path. Only data is rebound here, because fonts, colours and backgrounds were
            // set when the row was inflated.
            holder = (CompanyViewHolder) convertView.getTag();

            if(viewType == 0){
                holder.companyHeading.setText(section.getHead());
            }else if(viewType == 1){
                holder.cardHeading.setText(section.getHead());
                holder.card2Text.setText(section.getDescription());

                String fileName = utils.getLastSplitPart(section.getImages().get(0), "/");
                File mediaFileURI = new File(FrontEngine.mediaDirectory, fileName);
                File storageURI = new File(activity.getFilesDir(), fileName);

                if(mediaFileURI.exists()){
                    Picasso.with(activity)
                            .load(mediaFileURI)
                            .placeholder(R.mipmap.company_image_placeholder)
                            .error(R.mipmap.company_image_placeholder)
                            .into(holder.card2Image);
                }else if(storageURI.exists()){
                    Picasso.with(activity)
                            .load(storageURI)
                            .placeholder(R.mipmap.company_image_placeholder)
                            .error(R.mipmap.company_image_placeholder)
                            .into(holder.card2Image);
                }else{
                    // The recycled image view may still have a Picasso load pending from its
                    // previous section; cancelling it stops that load from replacing the
                    // placeholder set next.
                    Picasso.with(activity).cancelRequest(holder.card2Image);
                    holder.card2Image.setImageResource(R.mipmap.company_image_placeholder);
                }

            }else if(viewType == 2){
                holder.card3Heading.setText(sections.get(position).getHead());
                holder.card3Desc.setText(sections.get(position).getDescription());
            }else if(viewType == 3){
                holder.card4Heading.setText(sections.get(position).getHead());
                holder.card4Desc.setText(sections.get(position).getDescription());
            }
        }

        return convertView;
    }

}
