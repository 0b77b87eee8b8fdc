/*
 * Binds Feed entries to list rows that show the author, a date and destination line, the message
 * and a photo loaded through Universal Image Loader. The three-argument constructor keeps the
 * signed-in member id from the "AccountInfo" preferences. Rows whose Mid matches that id get an
 * edit icon, which opens an ActionSheet with edit and delete choices and reports the choice to the
 * hosting activity. refreshDataList swaps the backing list and asks the list view to redraw.
 */
package com.galrovel.gcd3000.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.activity.FeedActivity;
import com.galrovel.gcd3000.data.Feed;
import com.galrovel.gcd3000.util.Tool;

import java.util.ArrayList;

public class FeedAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Feed> mFeedList;
	private ProgressBar mProgressBar;
	/**
	 * Stays null with the two-argument constructor. feed.Mid.equals(null) is then false, so no row
	 * shows the edit icon, provided feed.Mid itself is not null.
	 */
	private String sMid;
	
	public FeedAdapter(Context context, ArrayList<Feed> feedList){
		mContext = context;
		mFeedList = feedList;
		Tool.setImageLoader(context);
	}
	
	public FeedAdapter(Context context, ArrayList<Feed> feedList, ProgressBar progressBar){
		mContext = context;
		mFeedList = feedList;
		mProgressBar = progressBar;
		SharedPreferences preference = context.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
		sMid = preference.getString("mid", "");
		Tool.setImageLoader(context);
	}
	
	public void refreshDataList(ArrayList<Feed> feedList){
		mFeedList = feedList;
		// The new list replaces the stored reference; it is not merged into the old list.
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (mFeedList != null ? mFeedList.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewTag tag;
		
		final Feed feed = mFeedList.get(position);
		
		if(convertView == null){
			convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.listview_item_feeds, parent, false);
			tag = new ViewTag();
			tag.TvName = (TextView) convertView.findViewById(R.id.tv_Name);
			tag.TvDateTimeLocation = (TextView) convertView.findViewById(R.id.tv_DateTime);
			tag.TvMessage = (TextView) convertView.findViewById(R.id.tv_Message);
			tag.ImgPhoto = (ImageView) convertView.findViewById(R.id.img_Picture);
			tag.ImgEdit  = (ImageView) convertView.findViewById(R.id.img_edit);
			convertView.setTag(tag);
		}
		else
		{
			tag = (ViewTag) convertView.getTag();
		}

		// set listView item data
		tag.TvName.setText(feed.Name);
		StringBuilder sBuilder = new StringBuilder(feed.DateTime);
		// Joins the two fields with five spaces. For example, DateTime "A" and Destination "B"
		// give "A     B".
		sBuilder.append("     ").append(feed.Destination);
		tag.TvDateTimeLocation.setText(sBuilder);
		tag.TvMessage.setText(feed.Message);
		if (feed.Mid.equals(sMid)){
			tag.ImgEdit.setVisibility(View.VISIBLE);
			tag.ImgEdit.setTag(feed);
			tag.ImgEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					
					// show action sheet
					ActionSheet.createBuilder(mContext, ((FeedActivity)mContext).getSupportFragmentManager())
			        .setCancelButtonTitle(mContext.getResources().getString(R.string.tv_cancel))
			        .setOtherButtonTitles(mContext.getResources().getString(R.string.action_edit)
			        		, mContext.getResources().getString(R.string.action_delete))
			        .setCancelableOnTouchOutside(true)
			        .setListener((ActionSheet.ActionSheetListener)mContext)
			        .show();
				}
			});			
		}else{
			// The icon must be hidden here because a recycled row may still be VISIBLE, with its
			// listener, from an earlier row owned by this member.
			tag.ImgEdit.setVisibility(View.GONE);
		}
		
		// The options are built on every bind. The placeholder shows while the image loads, which
		// also replaces the previous row's picture on a recycled view, and images are cached in
		// memory and on disk.
		DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.placeholder)
		.cacheInMemory(true)  //cache in memory
		.cacheOnDisk(true)   //cache on disk
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED) //scale the image to exactly fit the view
		.build();
		ImageLoader.getInstance().displayImage(feed.PhotoUrl, tag.ImgPhoto, imageOptions);

		return convertView;
	}

	class ViewTag{ 
		public TextView TvName;
		public TextView TvDateTimeLocation;
		public TextView TvMessage;
		public ImageView ImgPhoto;
		public ImageView ImgEdit;
	}
}
