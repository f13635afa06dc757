/*
 * A lazily created singleton subclass of Universal Image Loader's ImageLoader. For http and https
 * URIs it adds a fallback drawable to be shown when loading fails. The drawable is loaded once,
 * when the class initializes, from the application's persistent path. If that file cannot be read,
 * createFromPath yields null and no fallback is added.
 */
package de.jalmetix.utils;

import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

public class RMImageLoader extends ImageLoader {
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile RMImageLoader instance;

	private static Drawable notFoundDrawable = Drawable.createFromPath(ScarpedApplicationSingletonWrapper.scarpedApplication().getPersistentsPath() +
																	   "images/icon_not_found.png");

	public static RMImageLoader getInstance() {
		if (instance == null) {
			synchronized (RMImageLoader.class) {
				if (instance == null) {
					instance = new RMImageLoader();
				}
			}
		}
		return instance;
	}


	@Override
	public void displayImage(String uri, ImageAware imageAware, DisplayImageOptions options, ImageSize targetSize, ImageLoadingListener listener,
							 ImageLoadingProgressListener progressListener) {
		// Only remote URIs get the fallback. Other URIs pass their options through unchanged.
		if ((uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"))) {
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			if (options != null) {
				// Copies the caller's options into a new builder before overriding the failure
				// image, so the caller's options object is not modified.
				builder.cloneFrom(options);
			}
			if (notFoundDrawable != null) {
				builder.showImageOnFail(notFoundDrawable);
			}
			options = builder.build();
		}
		super.displayImage(uri, imageAware, options, targetSize, listener, progressListener);
	}

}
