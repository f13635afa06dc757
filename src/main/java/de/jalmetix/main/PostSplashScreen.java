/*
 * Post-splash activity that inflates its layout, gives both stacked image views the same offset
 * (0.5, 1), hands them to the app so it loads the session's splash images into them, then locks
 * itself.
 */
package de.jalmetix.main;

import android.os.Bundle;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.utils.ImageViewExtended;
import de.jalmetix.utils.ScarpedApp;

public class PostSplashScreen extends RMActivity {
	public static final String TAG="de.jalmetix.main.PostSplashScreen";
	
	private ImageViewExtended background, overlay;
	
	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		
		setContentView(R.layout.postsplashscreen);
		background = (ImageViewExtended) findViewById(R.id.background);
		overlay = (ImageViewExtended) findViewById(R.id.overlay);
		
		background.setOffset(0.5f, 1);
		overlay.setOffset(0.5f, 1);
		
		ScarpedApp.loadSplashImageForSession(background, overlay);

		lockActivity();
	}

}
