/*
 * Loads a page named by the intent's URL extra into a WebView with JavaScript, DOM storage and a
 * bridge exposed to the page as "AndroidAPI". A path without a known scheme is treated as a local
 * HTML file under the persistent path, picked for the device language. onResume reads cookies
 * before loading, and onPause blanks the page and dumps cookies, so cookies are restored and saved
 * around each visible period. onNewIntent swaps the stored intent so that the following onResume
 * loads the new URL. Back moves through the page history before leaving the screen.
 */
package de.jalmetix.ds.main;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import de.jalmetix.dssbase.R;
import de.jalmetix.main.RMWebView;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.XLContentUtils;

import java.math.BigInteger;
import java.util.Locale;

public class DSWebView extends DSActivity {

	private static final String TAG = "DSWebView";

	private WebView mWebView;

	/**
	 * Kept apart from getIntent so that onResume and the bridge methods read the intent last set
	 * by onNewIntent.
	 */
	private Intent mIntent;

	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);

		setContentView(R.layout.ds_webview);

		mIntent = getIntent();

		mWebView = (WebView) findViewById(R.id.webview);
		
		mWebView.setWebViewClient(new RMWebView.RMWebViewClient(this, true));

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		// This setting exists only from Honeycomb on; pinch zoom stays enabled while the on-screen
		// zoom buttons are hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mWebView.getSettings().setDisplayZoomControls(false);

		// The bridge gets the WebView's parent so ready() can remove the overlay from it; that
		// parent must be a ViewGroup for the cast in ready().
		mWebView.addJavascriptInterface(new JavaScriptInterface(
				this,
				(View) mWebView.getParent()),
				"AndroidAPI");
		
		mWebView.getSettings().setDomStorageEnabled(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// make sure cookies are available
		XLContentUtils.readCookies();
		
		// onResume needs a URL extra.
		String url = mIntent.getExtras().getString("URL");
		String urlPrefix = "";
		// check for schema prefix to determine if there is a path to a local asset
		if (!url.startsWith("http://") && 
				!url.startsWith("https://") && 
				!url.startsWith("file://") && 
				!url.startsWith("content://"))
			urlPrefix = "file://";
		
		// enhance path with access to local assets
		if (urlPrefix.equals("file://")) {
			Locale locale = Locale.getDefault();
			String language = locale.getLanguage();
			language = language.toLowerCase();
			url = 	
				ScarpedApp.getInstance().getScarpedApp().
				getInternationalizationAPI().
				findBestFittingFileLocalization(
						ScarpedApp.getInstance().getPersistentsPath() + "html/" + url,
						language);
			url = urlPrefix + url;							
		}
		
		String postData = mIntent.getExtras().getString("POST_DATA");
		// Without POST_DATA the page is loaded with a GET; otherwise the data is sent as the POST
		// body, encoded with the platform default charset.
		if (postData == null) {
			Log.i(TAG, "Open URL: " + url);
			mWebView.loadUrl(url);
		}
		else {
			mWebView.postUrl(url, postData.getBytes());
		}
		// Transparency is on unless the intent sets the extra to false.
		if (mIntent.getBooleanExtra("Transparency", true))
			mWebView.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Both references are updated because onResume reads mIntent, and the onResume that
		// follows reloads with the new URL.
		setIntent(intent);
		mIntent = intent;
		
		super.onNewIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		// Blanking the page stops its scripts and media while paused; onResume loads the URL
		// again.
		mWebView.loadUrl("about:blank");
		
		// make sure to save all cookies
		XLContentUtils.dumpCookies();
		
		super.onPause();
	}

	/**
	 * The page calls these methods as AndroidAPI.name(...); they run on a WebView background
	 * thread, not the UI thread.
	 */
	private class JavaScriptInterface {
		View mRootView;

		/**
		 * The context argument is not kept.
		 */
		JavaScriptInterface(Context c, View rootView) {
			mRootView = rootView;
		}

		@JavascriptInterface
		public void log(String msg) {
			Log.i(TAG, "Message from Web App: " + msg);
		}

		@JavascriptInterface
		public void ready(String msg) {
			// View changes must happen on the UI thread, so the overlay removal is posted to the
			// root view.
			mRootView.post(new Runnable() {
				public void run() {
					View v = mRootView.findViewById(R.id.webview_overlay);
					((ViewGroup) mRootView).removeView(v);
				}
			});
			Log.i(TAG, msg);
		}

		@JavascriptInterface
		public String getLocale() {
			return Locale.getDefault().getLanguage().toLowerCase();
		}

		@JavascriptInterface
		public String getStartPoint() {
			// Returns null when the intent has no "start" extra; getEndPoint behaves the same for
			// "end".
			return mIntent.getStringExtra("start");
		}

		@JavascriptInterface
		public String getEndPoint() {
			return mIntent.getStringExtra("end");
		}
	}

	/**
	 * Returns null when the extra is absent or is not a BigInteger, in which case the cast
	 * exception is caught and logged.
	 */
	private BigInteger getShapeId() {
		BigInteger shapeID = null;
		try {
			shapeID = (BigInteger)mIntent.getExtras().get("SHAPE_ID");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		return shapeID;
	}

	private BigInteger getShapeRenderableID() {
		BigInteger shapeRenderableID = null;
		try {
			shapeRenderableID = (BigInteger)mIntent.getExtras().get("SHAPE_RENDERABLE_ID");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		// Falls back to the shape database, mapping SHAPE_ID to a renderable id, when no
		// SHAPE_RENDERABLE_ID extra is given.
		if (shapeRenderableID == null) {
			BigInteger shapeID = getShapeId();
			if (shapeID != null)
				shapeRenderableID = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI()
					.getShapeRenderableIDFromShapeID(shapeID);
		}

		return shapeRenderableID;
	}

	private String getURL() {
		return mIntent.getExtras().getString("URL");		
	}
	
	private String getTitleFromIntent() {
		return mIntent.getStringExtra("ACTIVITY_TITLE");
	}
	
	@Override
	public void onBackPressed() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
