/*
 * Shows one webcam chosen by region id, sub-region index and webcam index from the intent, and
 * closes the screen when the data or an index does not exist. An iFrame webcam is handed to an
 * external viewer through an ACTION_VIEW intent, and the screen then finishes. Other types load
 * into the WebView, where a Timer reloads the page every reloadDelay milliseconds until onPause
 * cancels it.
 */
package de.jalmetix.ds.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.dssbase.R;
import de.jalmetix.main.RMWebView;
import de.jalmetix.scarpedAPI.DSRegionWebcamDataArray;
import de.jalmetix.scarpedAPI.DSWebcam;
import de.jalmetix.scarpedAPI.DSWebcamType;
import de.jalmetix.scarpedAPI.DSWebcamsArray;

import java.util.Timer;
import java.util.TimerTask;

public class DSWebcamActivity extends DSActivity {
	
	private static final String TAG = "DSWebcam";
	private int regionID;
	private int subRegionIndex;
	private int webcamIndex;

	private DSWebcam webcam;

	private WebView webview;
	private Timer timer;
	/**
	 * 300000 ms is five minutes, used both as the first delay and as the repeat period.
	 */
	private long reloadDelay = 300000;

	@Override
	public void initialize(Bundle savedInstanceState) {
	    super.initialize(savedInstanceState);
		setContentView(R.layout.ds_webcam);
		
		this.webview = (WebView)findViewById(R.id.webview);
		webview.setWebViewClient(new RMWebView.RMWebViewClient(this, false));
		
		webview.setWebChromeClient(new WebChromeClient());
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			webview.getSettings().setDisplayZoomControls(false);
		if (getIntent().getBooleanExtra("Transparency", true))
			webview.setBackgroundColor(getResources().getColor(android.R.color.transparent));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Unlike the list screen, there is no fallback to the current region; absent extras give
		// 0.
		this.regionID = getIntent().getIntExtra("DS_REGION_ID", 0);
		this.subRegionIndex = getIntent().getIntExtra("DS_SUBREGION_INDEX", 0);
		this.webcamIndex = getIntent().getIntExtra("DS_WEBCAM_INDEX", 0);
		
		DSRegionWebcamDataArray webcamDataArray = DSUtils.getRegionWebcamData(this.regionID);
		// An index equal to the size counts as out of range, so the screen closes.
		if ((webcamDataArray == null) || (subRegionIndex >= webcamDataArray.size())) {
			finish();
			return;
		}
		DSWebcamsArray webcams = webcamDataArray.get(this.subRegionIndex).getWebcams();
		if (webcamIndex >= webcams.size()) {
			finish();
			return;
		}

		this.webcam = webcams.get(webcamIndex);
		
		String url = webcam.getUrl();
		if (webcam.getType().equals(DSWebcamType.iFrame)) {			
			if (url.trim().isEmpty()) {
				Toast.makeText(this, R.string.NoURL, Toast.LENGTH_SHORT).show();
			} else {
				// The stored value may be an HTML snippet: `<iframe src="X" width="1">` splits on
				// quotes into `<iframe src=`, `X`, ..., so url becomes X; with fewer than three
				// tokens the string is used as it is.
				String[] tokens = url.split("\"");
				if (tokens.length >= 3) {
					url = tokens[1];
				}
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			// Runs for both iFrame branches, so an empty URL shows the toast and then closes the
			// screen.
			finish();
		} else {
			if (webcam.getType().equals(DSWebcamType.Feratel))
				url = "http://webtv.feratel.com/webtv/?cam=" + webcam.getId();
			// subtitle is the inherited field, here set to the webcam's name.
			this.subtitle = webcam.getName();
			Log.i(TAG, "Open URL: " + url);
			webview.getSettings().setDomStorageEnabled(true);
			webview.loadUrl(url);
			
			// A new timer is made on each resume; the previous one was cancelled in onPause.
			timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					// The timer runs on its own thread; the WebView is only touched on the main thread.
					webview.post(new Runnable() {
						public void run() {
							webview.reload();
						}
					});
					
				}
			}, reloadDelay, reloadDelay);
			
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// timer stays null if onResume never reached the WebView branch.
		if (timer != null)
			timer.cancel();
	}

}
