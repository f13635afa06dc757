/*
 * Shows a grid of a track's photos and opens a full-screen pager for the one tapped. onCreateView
 * reads the track id from the arguments and builds a three- or four-column grid over the shared
 * images list. It then fills that list from the track manager. updateUI shows the take-photo
 * button only while this track is the one being recorded, and reloads the list. The adapter holds
 * the same list instance, so resetImagePaths refills it in place and then notifies the adapter. A
 * tap passes the track id and the list position to FragmentGalleryImage, which rebuilds the list
 * with the same filter so the positions line up.
 */
package de.jalmetix.utils;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.etiennelawlor.imagegallery.library.adapters.ImageGalleryAdapter;
import com.etiennelawlor.imagegallery.library.util.ImageGalleryUtils;
import com.etiennelawlor.imagegallery.library.view.GridSpacesItemDecoration;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.XLContentFileArray;

import java.util.ArrayList;

public class FragmentGallery extends RMFragment implements
																ImageGalleryAdapter.OnImageClickListener,
																ImageGalleryAdapter.ImageThumbnailLoader {
	private static final String TAG = FragmentGallery.class.getName();
	private TrackManagerAPI trackManagerAPI = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
	/**
	 * Defaults to the invalid id, which also keeps the take-photo button hidden in updateUI.
	 */
	private int trackId = TrackManagerAPI.getInvalidTrackId();
	//UI Elements
	private RecyclerView mRecyclerView;
	private Button mBtnTakeTrackPhoto;
	private ImageGalleryAdapter adapter;
	/**
	 * Shared with the adapter by reference; it is only cleared and refilled, never replaced, so
	 * the adapter always sees the current paths.
	 */
	private ArrayList<String> images = new ArrayList<>();
	
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		if(getArguments() != null) {
			// Runs whenever arguments exist, so it overwrites an id given through setTrackId, with
			// the invalid id if the key is absent.
			trackId = getArguments().getInt("TRACK_ID", TrackManagerAPI.getInvalidTrackId());
		}
		//get XML-Layout
		RMLayoutInflater rmLayoutInflater = RMLayoutInflater.from(inflater.getContext());
		View gallery = rmLayoutInflater.inflate(R.layout.fragment_gallery, container, false);
		mBtnTakeTrackPhoto = gallery.findViewById(R.id.btnTakeTrackPhoto);
		mRecyclerView = gallery.findViewById(R.id.rv);
		
		// Four columns in landscape and three in portrait; the spacing decoration gets the same
		// count so the gutters match the grid.
		int numOfColumns = ImageGalleryUtils.isInLandscapeMode(getActivity()) ? 4 : 3;
		
		//init recyclerView
		mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), numOfColumns));
		// A 2 dp gap, converted to pixels for the current screen density.
		mRecyclerView.addItemDecoration(new GridSpacesItemDecoration(ImageGalleryUtils.dp2px(getActivity(), 2), numOfColumns));
		
		adapter = new ImageGalleryAdapter(images);
		adapter.setOnImageClickListener(this);
		adapter.setImageThumbnailLoader(this);
		mRecyclerView.setAdapter(adapter);
		
		// Runs after the adapter is attached so the notify inside reaches it; updateUI then sets
		// the button and reloads the list once more.
		resetImagePaths();
		updateUI();
		return gallery;
	}
	
	
	@Override
	public void updateUI() {
		super.updateUI();
		int currentlyRecordingTrackId = trackManagerAPI.getCurrentlyRecordingTrack();
		int invalidTrackId = TrackManagerAPI.getInvalidTrackId();
		if(mBtnTakeTrackPhoto != null) {
			// The second check keeps the button hidden when both ids are the invalid id.
			if(trackId == currentlyRecordingTrackId && trackId != invalidTrackId) {
				mBtnTakeTrackPhoto.setVisibility(View.VISIBLE);
			} else {
				mBtnTakeTrackPhoto.setVisibility(View.GONE);
			}
		}
		resetImagePaths();
	}
	
	@Override
	public void loadImageThumbnail(ImageView iv, String imageUrl, int dimension) {
		// Caps the thumbnail at half the size the adapter passes, so 300 gives a 150 px limit.
		iv.setMaxHeight(dimension / 2);
		iv.setMaxWidth(dimension / 2);
		CommonUtils.getImageLoader()
				   .displayImage(imageUrl, iv);
	}
	
	@Override
	public void onImageClick(int position) {
		FragmentGalleryImage fragmentGalleryImage = new FragmentGalleryImage();
		Bundle arguments = new Bundle();
		arguments.putInt("TRACK_ID", trackId);
		// The position indexes the valid-only list, and FragmentGalleryImage rebuilds its list
		// with the same filter, so the index points at the same photo.
		arguments.putInt("GALLERY_ADAPTER_POSITION", position);
		fragmentGalleryImage.setArguments(arguments);
		// Uses replace together with the back stack, so Back returns to this grid.
		getFragmentManager().beginTransaction()
				.replace(R.id.fragmentContent, fragmentGalleryImage)
				.addToBackStack("detail")
				.commit();
	}
	
	private void resetImagePaths() {
		images.clear();
		// Invalid entries are skipped, so list positions can differ from indices in the track's
		// raw image array.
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
		// Null until onCreateView has built the adapter, in case updateUI runs earlier.
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	//sets the trackId, use this if no bundle is available
	public void setTrackId(int id) {
		this.trackId = id;
	}
	
}
