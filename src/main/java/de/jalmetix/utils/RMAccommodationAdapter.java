/*
 * Adapts a list of AccommodationData into rows showing a thumbnail, name, address, phone and URL.
 * getView inflates or reuses a row, marks it with the item's ID and fills it through a ViewHolder.
 * The ViewHolder loads the thumbnail asynchronously from the app's local images folder via the
 * shared ImageLoader and resizes the drawable once loading completes.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.jalmetix.package_placeholder.R;

import java.math.BigInteger;
import java.util.List;

public class RMAccommodationAdapter extends ArrayAdapter<AccommodationData> {
	private static final String TAG = "RMAccommodationAdapter";

	private RMLayoutInflater mInflater;
	protected static ImageLoader mImageLoader = CommonUtils.getImageLoader();
	/**
	 * Image filenames are appended to this, giving a file URI into the images folder under the
	 * app's persistents path.
	 */
	protected static final String sBaseImageURI = "file://" + ScarpedApp.getInstance().getPersistentsPath() + "images/";

	public RMAccommodationAdapter(Context context, int resource, int textViewResourceId, List<AccommodationData> objects) {
		super(context, resource, textViewResourceId, objects);

		mInflater = RMLayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ScarpedApp.getInstance().getApplicationContext().getResources();
		AccommodationData item = getItem(position);
		BigInteger id = item.getID();

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.rm_accommodation_list_row, null);
		} else if (convertView.getId() == id.intValue()) {
			return convertView;
		}
		// Setting the view ID records which item the row now shows, so the check above can match
		// it next time.
		convertView.setId(id.intValue());

		// The holder is not stored in the row's tag, so every rebind looks the child views up
		// again.
		ViewHolder holder = new ViewHolder(convertView);

		String imagePath = sBaseImageURI + item.getImageFilename();
		holder.setImageURI(imagePath);

		holder.setName(item.getName());
		holder.setAddress(item.getAddress());
		holder.setPhone(item.getPhone());
		holder.setURL(item.getURL());

		return convertView;

	}

	/**
	 * Also acts as the image loading listener; only the completion callback does anything with the
	 * loaded bitmap.
	 */
	static private class ViewHolder implements ImageLoadingListener {
		private ViewGroup mRow;
		private ImageView mImageThumbnail;
		private TextView mName;
		private TextView mAddress;
		private TextView mAddressPhoneDivider;
		private TextView mPhone;
		private TextView mURL;

		public ViewHolder(View row) {
			mRow = (ViewGroup) row;
			mImageThumbnail = (ImageView) mRow.findViewById(R.id.ImageThumbnail);
			mName = (TextView) mRow.findViewById(R.id.TextName);
			mAddress = (TextView) mRow.findViewById(R.id.TextAddress);
			mAddressPhoneDivider = (TextView) mRow.findViewById(R.id.TextAddressPhoneDivider);
			mPhone = (TextView) mRow.findViewById(R.id.TextPhone);
			mURL = (TextView) mRow.findViewById(R.id.TextURL);
		}

		public void setImageURI(String imagePath) {
			mImageLoader.displayImage(imagePath, mImageThumbnail, this);
		}

		public void setName(String name) {
			mName.setText(name);
		}
		
		public void setAddress(String address) {
			mAddress.setText(address);
			updateAddressPhoneDivider();
		}

		public void setPhone(String phone) {
			mPhone.setText(phone);
			updateAddressPhoneDivider();
		}
		
		/**
		 * The divider shows only when address and phone are both non-empty. Because getView calls
		 * setPhone after setAddress, the state left by setPhone is the final one.
		 */
		private void updateAddressPhoneDivider() {
			if (mAddress.getText().length() != 0 && mPhone.getText().length() != 0)
				mAddressPhoneDivider.setVisibility(View.VISIBLE);
			else
				mAddressPhoneDivider.setVisibility(View.GONE);
		}

		private void setURL(String URL) {
			mURL.setText(URL);
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			ImageView imageView = (ImageView) view;

			int newHeight =  imageView.getHeight();
			// Scales the drawable to the view's current height and keeps its aspect ratio. For
			// example, a 200 by 400 pixel image in a view 100 pixels high gives a factor of 0.25
			// and bounds of 50 by 100.
			float scaleFactor = ((float) newHeight) / loadedImage.getHeight();
			
			Rect newBounds = new Rect(0, 0, (int)(scaleFactor * loadedImage.getWidth()), newHeight);
			imageView.getDrawable().setBounds(newBounds);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	}
}
