/*
 * Lists region ids as rows showing a preview image, a name with the last known sync size, purchase
 * state and an active-region highlight. When Config.SHOW_MAP_COVERAGE_IN_REGION_LISTS is set,
 * getCount, getItem and getView all treat position 0 as an extra map-overview row placed before
 * the stored regions. That row maps to the invalid region index. mActiveRegion starts as the API's
 * active region and can be changed through setSelection. Images come from files under the app's
 * persistent images folder and are loaded through the shared ImageLoader.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;

import java.math.BigInteger;

public class RMRegionAdapter extends ArrayAdapter<Long> {
	
	private final static String TAG = "RMRegionAdapter";
	private RMLayoutInflater mInflater;
	/**
	 * Starts as the invalid index; the constructor replaces it with the API's active region.
	 */
	private long mActiveRegion = DynamicRegionsAPI.getInvalidRegionIndex();
	private final ScarpedApp app = ScarpedApp.getInstance();
	/**
	 * Field initializers run after the super constructor, so getContext() is already set at this
	 * point.
	 */
	int colorActiveBackground = getContext().getResources().getColor(R.color.buttonBackground);
	private String imagesURI;
	
	private final DynamicRegionsAPI dynamicRegionsAPI;
	
	public RMRegionAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
		mInflater = RMLayoutInflater.from(context);
		
		dynamicRegionsAPI = app.getScarpedApp().getDynamicRegionsAPI();
		mActiveRegion = dynamicRegionsAPI.getActiveRegion();
		
		// File URL of the images folder; image names are appended to it, e.g. imagesURI +
		// "topokarte.jpg".
		imagesURI = "file://" + app.getScarpedApp().getPersistentsPath() + "images/";
	}
	
	public void setSelection(long region) {
		mActiveRegion = region;
	}
	
	@Override
	public int getCount() {
		// Adds one row for the overview when the flag is on, e.g. 3 regions give a count of 4.
		return super.getCount()+(Config.SHOW_MAP_COVERAGE_IN_REGION_LISTS?1:0);
	}
	
	@Override
	public Long getItem(int position) {
		// With the overview row on, adapter positions are shifted by one. Position 0 gives the
		// invalid index and position 2 gives stored item 1.
		if(Config.SHOW_MAP_COVERAGE_IN_REGION_LISTS) {
			if(position==0)
				return DynamicRegionsAPI.getInvalidRegionIndex();
			return super.getItem(position-1);
		}
		return super.getItem(position);
	}
	
	@Override
	public void insert(Long object, int index) {
		// Indexes count in stored items, not shifted adapter positions. Any index past the end is
		// clamped, so the region is appended.
		if(index>super.getCount()) {
			super.insert(object, super.getCount());
		} else {
			super.insert(object, index);
		}
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final ViewHolder holder;
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.rm_dynamic_region_row, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The overview row only exists at position 0 when the flag is set. Otherwise position 0 is
		// an ordinary region.
		if(Config.SHOW_MAP_COVERAGE_IN_REGION_LISTS&&position==0) {
			// true hides the status group and enables the texts, whatever the config says about
			// status.
			holder.setVisibility(true);
			holder.setTextColor(true);
			// A recycled row may still carry the active-region colour, so the background is reset.
			holder.background.setBackgroundColor(Color.TRANSPARENT);
			holder.regionText.setText(CommonUtils.translateString("open_map_overview"));
			
			ImageLoader imageLoader = CommonUtils.getImageLoader();
			
			// A failed load shows the fallback drawable. resetViewBeforeLoading(false) leaves the
			// previous image in place while loading.
			DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.sixteentonine).resetViewBeforeLoading(false).build();
			
			ImageView regionImage = holder.regionImage;
			String url = imagesURI+"topokarte.jpg";
			// The "no image" text is hidden before each load, and only the failure callback shows
			// it again.
			holder.textNoImage.setVisibility(View.INVISIBLE);
			final ViewHolder viewHolder = holder;
			imageLoader.displayImage(url, regionImage, options, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// when image loading fails
					viewHolder.textNoImage.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// when image is loaded and set to ImageView                    	
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
			return convertView;
		} else {
			holder.setVisibility(false);
			// Position is mapped through getItem, so the overview offset is applied here.
			long regionID = getItem(position);
			
			ActivateRegionSyncSizeUtils.getSyncSizeForRegionAsync(regionID);
			ImageView regionImage = holder.regionImage;
			
			// A boolean stored per region id under the Activateable key sets whether this row's
			// texts are enabled.
			boolean isActiveRegionOrNotUpdatable = PreferenceKeys.get(PreferenceKeys.LastSyncSizeForRegionIndexActivateable, Long.toString(regionID));
			
			holder.setTextColor(isActiveRegionOrNotUpdatable);
			
			String regionImageName = dynamicRegionsAPI.getRegionImageName(regionID);
			String urlLoc = imagesURI+regionImageName;
			ImageLoader imageLoader = CommonUtils.getImageLoader();
			DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.sixteentonine).resetViewBeforeLoading(false).build();
			holder.textNoImage.setVisibility(View.INVISIBLE);
			final ViewHolder viewHolder = holder;
			imageLoader.displayImage(urlLoc, regionImage, options, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// when image loading fails
					viewHolder.textNoImage.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// when image is loaded and set to ImageView
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
			
			SpannableStringBuilder rowText = new SpannableStringBuilder(Utils.getRegionDisplayName(regionID));
			// A positive stored size is appended in display units, e.g. "Name (12MB)" when it
			// converts to value 12 and unit "MB". Zero or less adds nothing and is logged only
			// when the Activateable flag is false.
			long size = PreferenceKeys.get( PreferenceKeys.LastSyncSizeForRegionIndex, Long.toString(regionID));
			
			if(size>0){
				CommonUtils.DisplayableSize displayableSize = new CommonUtils.DisplayableSize( new BigInteger( Long.toString(size) ) );
				rowText.append(" (").append(Integer.toString(displayableSize.value)).append(displayableSize.unit).append(")");
			} else if (!isActiveRegionOrNotUpdatable) {
				Log.d(TAG, rowText.toString() + " can't find size...");
			}
			
			holder.regionText.setText(rowText);
			
			boolean paid = app.isRegionPurchased(regionID);
			boolean trial = app.isTrialRegion(regionID);
			// Every non-active row is reset to transparent, so a recycled row keeps no stale
			// highlight.
			if (regionID == mActiveRegion) {
				holder.background.setBackgroundColor(colorActiveBackground);
				
			} else {
				holder.background.setBackgroundColor(Color.TRANSPARENT);
			}
			// The checkbox counts trial regions the same as purchased ones.
			holder.regionBought.setChecked(paid||trial);
			
			// Price and download icon start hidden for each bind. The price view stays GONE in
			// this method even though its text is set below.
			holder.regionPriceView.setVisibility(View.GONE);
			holder.regionDownloadIcon.setVisibility(View.GONE);
			
			if (!paid && !trial) {
				// Unowned regions show the download icon only when the app reports them
				// purchaseable, and always hide the checkbox.
				if (app.isRegionPurchaseable(regionID))
					holder.regionDownloadIcon.setVisibility(View.VISIBLE);
				holder.regionBought.setVisibility(View.GONE);
				holder.regionPriceView.setText(ScarpedApp.getInstance().getRegionPriceString(regionID));
			} else {
				holder.regionBought.setVisibility(View.VISIBLE);
			}
		}
		
		return convertView;
	}
	
	private static class ViewHolder {
		public final TextView regionText;
		public final TextView regionPriceView;
		public final ImageView regionDownloadIcon;
		public final CheckBox regionBought;
		public final View viewGroupImage;
		public final View viewGroupRegionStatus;
		public final ImageView regionImage;
		public final ViewGroup background;
		public final TextView textNoImage;
		
		public ViewHolder(View convertView) {
			regionImage = (ImageView)convertView.findViewById(R.id.regionPreviewImageView);
			regionBought = (CheckBox)convertView.findViewById(R.id.regionBought);
			regionText = (TextView)convertView.findViewById(R.id.regionTextView);
			regionPriceView = (TextView)convertView.findViewById(R.id.price);
			regionDownloadIcon = (ImageView)convertView.findViewById(R.id.downloadIcon);
			background = (ViewGroup)convertView.findViewById(R.id.backgroundView);
			textNoImage = (TextView)convertView.findViewById(R.id.regionNoImageText);
			viewGroupImage = convertView.findViewById(R.id.vg_image);
			viewGroupRegionStatus = convertView.findViewById(R.id.vg_region_status);
		}
		
		/**
		 * The status group is hidden for the overview row or when status display is off in the
		 * config, and shown otherwise.
		 */
		public void setVisibility(boolean overview) {
			if(overview||!Config.SHOW_STATUS_IN_REGION_LISTS) {
				viewGroupRegionStatus.setVisibility(View.GONE);
			} else {
				viewGroupRegionStatus.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Toggles the enabled state of the three texts instead of setting colours directly.
		 */
		public void setTextColor(boolean active) {
			regionText.setEnabled(active);
			regionPriceView.setEnabled(active);
			textNoImage.setEnabled(active);
		}
	}
}
