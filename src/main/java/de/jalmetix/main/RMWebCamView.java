package de.jalmetix.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.ExternalUtils;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.math.BigInteger;

/**
 * One webcam image, loaded from the "URL" extra and reloaded every minute while the screen is in
 * front; the subtitle is the name of the webcam shape ("SHAPE_ID"). A webcam the flavour shows
 * in its own screen (ExternalUtils.getWebcamIntent) is handed over to that screen.
 */
public class RMWebCamView extends RMActivity {

	private static final long RELOAD_DELAY_MILLIS = 60000;

	private ImageViewTouch mImageView;
	private String mUrl;
	private final Handler mHandler = new Handler();
	private final Runnable mReload = new Runnable() {
		@Override
		public void run() {
			loadImage();
			mHandler.postDelayed(this, RELOAD_DELAY_MILLIS);
		}
	};

	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		mUrl = getIntent().getStringExtra("URL");

		Intent externalIntent = ExternalUtils.getWebcamIntent(mUrl);
		if (externalIntent != null) {
			startActivity(externalIntent);
			finish();
			return;
		}

		mImageView = new ImageViewTouch(this, null);
		mImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		((ViewGroup) findViewById(R.id.content_frame)).addView(mImageView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onResume() {
		super.onResume();
		BigInteger shapeID = (BigInteger) getIntent().getSerializableExtra("SHAPE_ID");
		if (shapeID != null) {
			subtitle = shapeDatabaseAPI.getShapeObject(shapeID).getName();
			adjustActionBar();
		}
		if (mImageView != null) {
			mHandler.post(mReload);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mReload);
	}

	/** Not cached, so every load fetches the current picture; the last one stays until it arrives. */
	private void loadImage() {
		CommonUtils.getImageLoader().displayImage(mUrl, mImageView, new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.cacheOnDisk(false)
				.resetViewBeforeLoading(false)
				.showImageOnFail(R.drawable.sixteentonine)
				.build());
	}
}
