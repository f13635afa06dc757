/*
 * Binds RowData search results to list rows: name, category, icon, and a distance to the user.
 * Name, category and icon are set right away. The distance for each bind runs on a new thread,
 * which reads the user's real position if present and the virtual one otherwise. That thread posts
 * its text back to the UI thread. Each task is stored as the distance view's tag, so a result is
 * shown only if its row has not been bound again since.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.GeodCoordDouble;
import de.jalmetix.scarpedAPI.NavigationAPI;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;

import java.math.BigInteger;
import java.util.List;

public class RMResultAdapter extends ArrayAdapter<RowData> {

	private RMLayoutInflater mInflater;
	private NavigationAPI mNavAPI;
	private ShapeDatabaseAPI mShapeAPI;
	
	public RMResultAdapter(Context context, int resource, int textViewResourceId,
			List<RowData> current) {
		super(context, resource, textViewResourceId, current);
		this.mInflater = RMLayoutInflater.from(context);
		
		mNavAPI = ScarpedApp.getInstance().getScarpedApp().getNavigationAPI();
		mShapeAPI = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
	}


	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final RowData current = getItem(position);
		
		final ViewHolder holder;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.rm_custom_list_row, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.getName().setText(current.getName());
		holder.getCategory().setText(current.getCategory());
		
		
		TextView distance = holder.getDistance();
		// A new thread starts on every bind, including rebinds of recycled rows. Setting the tag
		// marks this task as the current one for the view.
		BackgroundThread task = new BackgroundThread(distance, current.getID());
		distance.setTag(task);
		new Thread(task).start();
		
		
		ImageView icon = holder.getIcon();
		CommonUtils.getImageLoader().displayImage("file://" + current.getIcon(),icon);
		
		return convertView;
	}
	
	
	private class ViewHolder{
		private ViewGroup mRow;
		private TextView mName = null;
		private TextView mCategory = null;
		private ImageView mIcon = null;
		private TextView mDistance;
		
		/**
		 * Views are found by child position, not id. Child 0 must be the icon and child 1 a group
		 * holding name, category and distance in that order.
		 */
		public ViewHolder(View row){
			mRow = (ViewGroup)row;
			mIcon = (ImageView)mRow.getChildAt(0);
			ViewGroup tmp = (ViewGroup)mRow.getChildAt(1);
			mName = (TextView)tmp.getChildAt(0);
			mCategory = (TextView)tmp.getChildAt(1);
			mDistance = (TextView)tmp.getChildAt(2);
		}
		
		public TextView getName(){
			return mName;
		}
		
		public ImageView getIcon(){
			return mIcon;
		}
		
		public TextView getCategory(){
			return mCategory;
		}
		
		public TextView getDistance(){
			return mDistance ;
		}
	}
	
	private class BackgroundThread implements Runnable{
		
		private TextView mTextView;
		private BigInteger mID;
		
		public BackgroundThread(TextView tv, BigInteger ID){
			mTextView = tv;
			mID = ID;
		}
		
		public void run() {
			
			double dist;
			GeodCoordDouble pos;
			double height;
			// The real user position is used when the app has one; otherwise the virtual position
			// and height are used.
			if(ScarpedApp.getInstance().hasUserPosition()){
				pos = mNavAPI.getUserPosition();
				height = mNavAPI.getUserPositionHeight();
			} else{
				pos = mNavAPI.getVirtualUserPosition();
				height = mNavAPI.getVirtualUserPositionHeight();
			}
			dist = mShapeAPI.calcDistance(mID, pos, height);

			// The distance is divided by 1000 before formatting, e.g. 2500 becomes 2.5.
			dist /=1000;
			
			
			final double dist2 = dist;
			mTextView.post(new Runnable() {
				@Override
				public void run() {
					 // If the row was rebound, its tag now holds a newer task, and this older
					 // result is dropped.
					 if (mTextView.getTag() == BackgroundThread.this) {
						 mTextView.setText(String.format(CommonUtils.translateString("distance_to_poi"), dist2));
					 }
					 // runs on UI thread
					}
			});
			
			
		}
		
	}
}
