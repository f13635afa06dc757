/*
 * Full-screen, swipeable view of a track's photos that opens at the position chosen in the grid,
 * with a button to delete the photo shown. onCreateView reads TRACK_ID and
 * GALLERY_ADAPTER_POSITION, fills the shared images list, attaches the pager and jumps to that
 * position. The delete button passes the current pager index to
 * RMTrackDetailsV2.showImageDeletionDialog. updateUI rebuilds the list, re-attaches the adapter
 * while keeping the position where it can, and pops the back stack once no photos are left.
 * resetImagePaths reads mViewPager and adapter, so it may run only after onCreateView has created
 * both.
 */
package de.jalmetix.utils;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.etiennelawlor.imagegallery.library.adapters.FullScreenImageGalleryAdapter;
import com.etiennelawlor.imagegallery.library.view.TouchImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.XLContentFileArray;
import de.jalmetix.tracker.RMTrackDetailsV2;

import java.util.ArrayList;

public class FragmentGalleryImage extends RMFragment implements FullScreenImageGalleryAdapter.FullScreenImageLoader {
	private static final String TAG = FragmentGalleryImage.class.getName();
	//UI Elements
	private ViewPager mViewPager;
	private Button mButtonDelete;
	private FullScreenImageGalleryAdapter adapter;
	private TrackManagerAPI trackManagerAPI;
	private int trackId = TrackManagerAPI.getInvalidTrackId();
	private ArrayList<String> images = new ArrayList<>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		//retrieve specific trackId
		if(getArguments() != null) {
			trackId = getArguments().getInt("TRACK_ID", TrackManagerAPI.getInvalidTrackId());
		}
		// Must be set before resetImagePaths below, which queries it for the track's images.
		this.trackManagerAPI = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
		
		//get XML-Layout
		RMLayoutInflater rmLayoutInflater = RMLayoutInflater.from(inflater.getContext());
		View galleryImage = rmLayoutInflater.inflate(R.layout.fragment_gallery_image, container, false);
		mViewPager = galleryImage.findViewById(R.id.vp);
		mButtonDelete = galleryImage.findViewById(R.id.b_delete);
		mButtonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The pager index counts only valid images, the same way the grid does.
				int itemPosition = mViewPager.getCurrentItem();
				RMTrackDetailsV2.showImageDeletionDialog(FragmentGalleryImage.this, trackId, itemPosition);
			}
		});
		
		//init viewPager
		adapter = new FullScreenImageGalleryAdapter(images);
		adapter.setFullScreenImageLoader(this);
		// The pager has no adapter yet, so the restore position read inside is 0; resetImagePaths
		// also attaches the adapter itself.
		resetImagePaths();
		mViewPager.setAdapter(adapter);
		// Jumps to the photo tapped in the grid; an absent key gives 0, the first photo.
		mViewPager.setCurrentItem(getArguments().getInt("GALLERY_ADAPTER_POSITION"));
		
		return galleryImage;
	}
	
	@Override
	public void loadFullScreenImage(ImageView iv, String imageUrl, int dimension, LinearLayout bgLinearLayout) {
		//sets a maximum size for the picture
		iv.setMaxHeight((dimension * 4 / 5) * 16 / 9);
		iv.setMaxWidth((dimension * 4 / 5) / 2);
		//display images
		CommonUtils.getImageLoader().displayImage(imageUrl, iv, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String s, View view) {
			
			}
			
			@Override
			public void onLoadingFailed(String s, View view, FailReason failReason) {
			
			}
			
			@Override
			public void onLoadingComplete(String s, View view, Bitmap bitmap) {
				// Resets to 1x zoom centred on the image once the bitmap arrives, so a newly
				// loaded page does not open zoomed in.
				if(iv instanceof TouchImageView) {
					((TouchImageView) iv).setZoom(1f, 0.5f, 0.5f, iv.getScaleType());
				}
			}
			
			@Override
			public void onLoadingCancelled(String s, View view) {
			
			}
		});
	}
	
	@Override
	public void updateUI() {
		super.updateUI();
		resetImagePaths();
		//if no picture is left, just return to gallery
		if(images.isEmpty()) {
			// Returns to the grid once the last photo is gone.
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}
	
	private void resetImagePaths() {
		//before resetting get the left position of viewPager in order to restore it.
		int restorePosition = mViewPager.getCurrentItem();
		images.clear();
		if(trackManagerAPI.trackExists(trackId)) {
			XLContentFileArray trackImages = trackManagerAPI.getImages(trackId);
			if(!trackImages.isEmpty()) {
				for(int i = 0; i < trackImages.size(); i++) {
					if(trackImages.get(i)
								  .isValid()) {
						images.add("file://" + trackImages.get(i)
														  .getPathString());
					}
				}
			}
		}
		adapter.notifyDataSetChanged();
		// Re-attaching the adapter makes the pager build every page again from the new list.
		mViewPager.setAdapter(adapter);
		//since a view pager adapter is reset, the current position is not kept...
		if(restorePosition < images.size()) {
			mViewPager.setCurrentItem(restorePosition);
		} else if(restorePosition > 0) {
			mViewPager.setCurrentItem(restorePosition - 1);
		}
	}
}
