/*
 * Shows HTML in one WebView, or in a ViewPager of WebViews for "multipage_" URLs, and adds map
 * buttons when launched for a shape. initialize copies saved state back into the launching intent.
 * onResume then picks a layout from the HAS_BUTTON extra, parses the URL extra and calls
 * configureWebView, either directly or through WebViewPagerAdapter.instantiateItem.
 * RMWebViewClient sends special links to other apps. RMWebChromeClient hosts popup windows and
 * file pickers, whose results come back through onActivityResult. JavaScriptInterface exposes
 * intent values to page scripts. Of the request callbacks, only the login results do anything:
 * they close a login page once the user is logged in.
 */
package de.jalmetix.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ToggleButton;

import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.PageIndicator;

import de.jalmetix.interfaces.IRequestCallbackListener;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.ActionResponse;
import de.jalmetix.scarpedAPI.ActionResult;
import de.jalmetix.scarpedAPI.FilterExpression;
import de.jalmetix.scarpedAPI.GetSharesResponse;
import de.jalmetix.scarpedAPI.GroupActionResponse;
import de.jalmetix.scarpedAPI.GroupsActionResponse;
import de.jalmetix.scarpedAPI.LoggedInState;
import de.jalmetix.scarpedAPI.LoginResult;
import de.jalmetix.scarpedAPI.RegistrationResult;
import de.jalmetix.scarpedAPI.ResetResult;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeIDArray;
import de.jalmetix.scarpedAPI.ShapeObject;
import de.jalmetix.scarpedAPI.ShareActionResponse;
import de.jalmetix.scarpedAPI.StringArray;
import de.jalmetix.scarpedAPI.UIDActionResponse;
import de.jalmetix.scarpedAPI.UpdateShareActionResponse;
import de.jalmetix.scarpedAPI.Vector3fArray;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.RMNetworkReceiver;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.XLContentUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.StringTokenizer;

public class RMWebView extends RMActivity implements MenuItem.OnMenuItemClickListener,IRequestCallbackListener {
	private static final String TAG = RMWebView.class.getName();
	/**
	 * User agent string applied to every WebView and popup window configured by this class.
	 */
	public static String USER_AGENT_FAKE;
	private ViewGroup webViewFrame;
	private Button btnShowInMap;
	private View vgFlyToStart;
	private Button btnFlyToStart;
	private ToggleButton tbtnSelectTour;
	private View vgShowInMap;
	private View vgSelectTour;
	/**
	 * Layout resource currently set as content view, 0 before the first onResume; compared in
	 * onResume so a layout is inflated only when the kind of page changes.
	 */
	private int currentContentViewRes = 0;
	/**
	 * Chrome client whose pending upload callback onActivityResult completes; each chooser entry
	 * point stores its own instance here so the result reaches the client that asked, including
	 * popup clients.
	 */
	private RMWebChromeClient mWebChromeClient;
	/**
	 * Set by onActivityResult after a file-chooser result so the next configureWebView skips
	 * loadUrl and keeps the page that requested the upload; that skip clears it again.
	 */
	private boolean mDontReload = false;
	/**
	 * Whether http/https links stay inside the WebView; read from LOAD_HTTP_INTERNALLY only when
	 * onResume inflates a new layout.
	 */
	private boolean mLoadInternally;
	private ShapeDatabaseAPI shapeDatabaseAPI;
	/**
	 * URL extra with any "multipage_N:" prefix stripped; may contain "##N##" for the page index,
	 * and is compared with the login URL to detect the login page.
	 */
	private String mBaseURL;
	/**
	 * Intent all extras are read from; onNewIntent replaces it, and saved-state values are written
	 * back into it.
	 */
	private Intent mIntent;
	private boolean currMapMode;
	/**
	 * Root of the current layout, handed to each RMWebViewClient so it can toggle the offline
	 * text.
	 */
	private View mRootView;
	/**
	 * Set by takeScreenshot when the WebView first looks drawable; the capture only happens on a
	 * later attempt that still finds the view ready, so readiness must hold across one 100 ms
	 * retry.
	 */
	private boolean readyForScreenshot = false;
	/**
	 * Number of pages to display. Usual value is 1. If {@code mPageCount > 1} the page indicator is shown
	 */
	private int mPageCount = 1;
	/** Current ViewPager page. */
	private int mCurrentItemAtOnPause = 0;
	/**
	 * Adapter for the multipage layout; null for the single-page layout and after onPause detaches
	 * it, in which case getWebView falls back to R.id.rm_webview.
	 */
	private WebViewPagerAdapter mAdapter;

	/**
	 * mUploadMessage holds the single-URI callback of the openFileChooser overloads,
	 * mUploadMessages the URI-array callback of onShowFileChooser; onActivityResult completes
	 * whichever is non-null, checking mUploadMessage first.
	 */
	public static class RMWebChromeClient extends WebChromeClient {
		public ValueCallback<Uri> mUploadMessage;
		public ValueCallback<Uri[]> mUploadMessages;
		private Activity act;
		/**
		 * Frame that receives popup WebViews; when null, popups are shown inside an AlertDialog
		 * instead.
		 */
		private ViewGroup mWebViewFrame;
		private WebView mWebviewPop;
		private android.app.AlertDialog popupDialog;

		public RMWebChromeClient(Activity a) {
			this.act = a;
		}

		public RMWebChromeClient(Activity a, ViewGroup mWebViewFrame) {
			this.act = a;
			this.mWebViewFrame = mWebViewFrame;
		}

		/**
		 * Stores the callback, registers this client with the activity so onActivityResult can
		 * find it, and opens a chooser for any openable content under REQUEST_CHOOSE_FILE.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			mUploadMessage = uploadMsg;
			// Needed because a popup's client is a different instance from the one
			// configureWebView created.
			if (act instanceof RMWebView) ((RMWebView) act).mWebChromeClient = this;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			act.startActivityForResult(Intent.createChooser(i, "File Chooser"),
					PreferenceKeys.REQUEST_CHOOSE_FILE);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType) {
			mUploadMessage = uploadMsg;
			if (act instanceof RMWebView) ((RMWebView) act).mWebChromeClient = this;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			act.startActivityForResult(
					Intent.createChooser(i, "File Browser"),
					PreferenceKeys.REQUEST_CHOOSE_FILE);
		}

		/**
		 * Same again; both acceptType and capture are ignored.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			mUploadMessage = uploadMsg;
			if (act instanceof RMWebView) ((RMWebView) act).mWebChromeClient = this;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			act.startActivityForResult(Intent.createChooser(i, "File Chooser"),
					PreferenceKeys.REQUEST_CHOOSE_FILE);
		}

		/**
		 * Builds a WebView for a window the page asked to open, with http loaded internally and no
		 * root view, places it in the frame or a dialog, and hands it to the opener through the
		 * WebViewTransport in resultMsg. Returning true tells WebView the window exists.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			mWebviewPop = new WebView(view.getContext());
			mWebviewPop.setWebViewClient(new RMWebViewClient(this.act, true));
			mWebviewPop.setWebChromeClient(new RMWebChromeClient(this.act, this.mWebViewFrame));
			mWebviewPop.getSettings().setJavaScriptEnabled(true);
			// Third-party cookies are enabled here on the opening view; the popup itself gets the
			// same setting further down.
			if (android.os.Build.VERSION.SDK_INT >= 21)
				CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
			mWebviewPop.getSettings().setUserAgentString(USER_AGENT_FAKE);
			mWebviewPop.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
			if (mWebViewFrame != null) {
				mWebViewFrame.addView(mWebviewPop);
			} else {
				popupDialog = new AlertDialog.Builder(this.act, R.style.MyAlertDialogTheme).create();
				popupDialog.setTitle("");
				popupDialog.setView(mWebviewPop);
				popupDialog.show();
				// Clearing these flags after show lets the soft keyboard open for text fields
				// inside the dialog-hosted page.
				popupDialog.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			if (android.os.Build.VERSION.SDK_INT >= 21)
				cookieManager.setAcceptThirdPartyCookies(mWebviewPop, true);

			// The popup is connected to the opener only once sendToTarget delivers the message
			// carrying it.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(mWebviewPop);
			resultMsg.sendToTarget();
			return true;
		}

		@Override
        public void onCloseWindow(WebView window) {
            // Each cleanup step has its own try because only one hosting path was used, so either
            // the frame or the dialog is null and must not stop the remaining steps.
            try {
            	mWebViewFrame.removeView(mWebviewPop);
            } catch (Exception ex) {}
			try {
				mWebviewPop.destroy();
				mWebviewPop = null;
			} catch (Exception ex) {}
			try {
				popupDialog.dismiss();
				popupDialog = null;
			} catch (Exception ex){}
		}

		/**
		 * Returning true commits to invoking filePathCallback later, which onActivityResult does
		 * with the chooser result.
		 */
		@Override
		public boolean onShowFileChooser(WebView webView,
				ValueCallback<Uri[]> filePathCallback,
				WebChromeClient.FileChooserParams fileChooserParams) {
			mUploadMessages = filePathCallback;
			if (act instanceof RMWebView) ((RMWebView) act).mWebChromeClient = this;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			act.startActivityForResult(Intent.createChooser(i, "File Chooser"),
					PreferenceKeys.REQUEST_CHOOSE_FILE);
			return true;
		}
	}

	/**
	 * Decides which URLs leave the WebView, shows or hides the loading overlay and the offline
	 * text, and closes the activity when its first page was diverted to an external protocol.
	 */
	public static class RMWebViewClient extends WebViewClient {
		/**
		 * Set by onReceivedError and reset on each page start; while set, onPageFinished keeps the
		 * WebView as the error handler left it.
		 */
		private boolean loadingFailed = false;
		/**
		 * Set whenever shouldOverrideUrlLoading runs during a load and reset on each page start,
		 * so onPageFinished knows a URL was diverted.
		 */
		private boolean overrideHandled = false;
		private boolean isFirstPage = true;
		/**
		 * Prefixes including the colon, e.g. "mailto:"; "http:" and "https:" are added only when
		 * http is not loaded internally.
		 */
		private HashSet<String> overriddenProtocols = new HashSet<String>();
		private Activity act;
		private final View mRootView;

		public RMWebViewClient(Activity a, boolean loadHttpInternally) {
			this(a, loadHttpInternally, null);
		}

		public RMWebViewClient(Activity a, boolean loadHttpInternally, View rootView) {
			this.act = a;
			this.overriddenProtocols.add("mailto:");
			this.overriddenProtocols.add("market:");
			if (!loadHttpInternally) {
				this.overriddenProtocols.add("http:");
				this.overriddenProtocols.add("https:");
			}
			this.mRootView = rootView;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The overlay is looked up through the activity here, whereas onPageStarted searches
			// the WebView's parent.
			if (view.getParent() != null) {
				View webViewOverlay = act.findViewById(R.id.webview_overlay);
				if (webViewOverlay != null) {
					webViewOverlay.setVisibility(View.GONE);
				}
			}
			if (!loadingFailed) {
				view.setVisibility(View.VISIBLE);
				if (view.getParent() instanceof View && mRootView != null) {
					View offlineText = mRootView.findViewById(R.id.offlinetext);
					if (offlineText != null) {
						offlineText.setVisibility(View.INVISIBLE);
					}
				}
			}
			// Clearing history on the first page makes Back leave the activity instead of
			// returning to an earlier document. If that first load was diverted to an overridden
			// protocol, the activity closes. Example: "market:details" gives protocolIndex 6,
			// substring "market:", found in the set, so finish runs.
			if (isFirstPage) {
				view.clearHistory();
                int protocolIndex = url.indexOf(':');
                if (overrideHandled && protocolIndex != -1 && overriddenProtocols.contains(url.substring(0, protocolIndex + 1))) {
                    act.finish();
                }
			}
			isFirstPage = false;
			super.onPageFinished(view, url);
		}

		/**
		 * Only a host lookup failure, typically being offline, swaps the WebView for the offline
		 * text; all other codes just mark the load as failed.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			loadingFailed = true;
			switch (errorCode) {
			case WebViewClient.ERROR_FILE_NOT_FOUND:
			case WebViewClient.ERROR_UNKNOWN:
				break;
			case WebViewClient.ERROR_HOST_LOOKUP:
				view.setVisibility(View.GONE);
				if (mRootView != null) {
					View offlineText = mRootView.findViewById(R.id.offlinetext);
					if (offlineText != null) {
						offlineText.setVisibility(View.VISIBLE);
					}
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Per-load flags reset here so each navigation is judged on its own errors and
			// overrides.
			loadingFailed = false;
			overrideHandled = false;
			if (view.getParent() != null) {
				View webViewOverlay = ((View) view.getParent()).findViewById(R.id.webview_overlay);
				if (webViewOverlay != null) {
					webViewOverlay.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * Returning true stops WebView from loading the URL; false lets it load internally. The
		 * OAuth checks come first, so provider login pages open the app login URL in the system
		 * browser rather than generic https handling. With SHOWCASE_VERSION most external launches
		 * are suppressed, but the URL is still swallowed.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			overrideHandled = true;
			if (url.startsWith("https://accounts.google.com") && url.contains("/oauth")) {
				if (!Config.SHOWCASE_VERSION) {
					// Redirect to system's browser
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ScarpedApp.getInstance().getScarpedApp().getLoginUrl()));
					act.startActivity(intent);
				}
				return true;
			}
			else if (url.startsWith("https://") && url.contains("facebook.com") && url.contains("/oauth")) {
				if (!Config.SHOWCASE_VERSION) {
					// Redirect to system's browser
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ScarpedApp.getInstance().getScarpedApp().getLoginUrl()));
					act.startActivity(intent);
				}
				return true;
			}
			// Opens the e-mail address given in 'url' in the OS default mail client
			else if (url.startsWith("mailto:")) {
				if (!Config.SHOWCASE_VERSION) {
					Intent intent = new Intent(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse(url));
					act.startActivity(intent);
				}
				return true;
			} else if (url.startsWith("market:")) {
				if (!Config.SHOWCASE_VERSION) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					act.startActivity(intent);
				}
				return true;
			} else if ((url.startsWith("http:") && overriddenProtocols.contains("http:"))
					|| (url.startsWith("https:") && overriddenProtocols.contains("https:"))) {
				if (!Config.SHOWCASE_VERSION) {
					// Redirect to system's browser
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					act.startActivity(intent);
				}
				return true;
			} else if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				act.startActivity(intent);

				return true;
			} else if (url.contains("://www.amazon.de/") || url.contains("://itunes.apple.com/") || url.contains("://play.google.com/store/")) {
				// Redirect to system's browser
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				act.startActivity(intent);
				return true;
			} else if ((url.endsWith(".pdf")) && (act instanceof RMActivity)) {
				ScarpedApp.openPDF((RMActivity)act, Uri.parse(url));
				return true;
			} else if (url.startsWith("subscribe://")) {
				String sku = url.substring("subscribe://".length());
				int hashOffset = sku.indexOf('?');
				if (hashOffset >= 0) {
					sku = sku.substring(0, hashOffset);
				}
				sku = ScarpedApp.getSubscriptionSKU(sku);
				ScarpedApp.getInstance().purchaseItem(act, sku);
				return true;
			} else if (url.startsWith("rmdss:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				act.startActivity(intent);
				return true;
			}
			return false;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Delegates to the String overload so all URL rules live in one place.
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			// Delegates so subresource requests follow the same rmdss handling as the String
			// overload.
			return shouldInterceptRequest(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// This runs for every request, not only navigations, so an rmdss resource also
			// launches an intent; returning null leaves the request to WebView.
			if (url.startsWith("rmdss:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				act.startActivity(intent);
				return null;
			}
			return super.shouldInterceptRequest(view, url);
		}
	}

	/**
	 * Single-page layouts use page index 0.
	 */
	@SuppressWarnings("deprecation")
	private void configureWebView(WebView wv) {
		configureWebView(wv, 0);
	}

	@SuppressLint("NewApi")
	private void configureWebView(WebView wv, int pageIndex){
		webViewFrame = (ViewGroup)findViewById(R.id.webview_frame);
		// ENABLE_ZOOM, default true, drives the wide viewport and the built-in zoom controls
		// together.
		final boolean zoom = mIntent.getBooleanExtra("ENABLE_ZOOM", true);
		wv.setVisibility(View.VISIBLE);
		wv.setWebViewClient(new RMWebViewClient(this, mLoadInternally, mRootView));
		mWebChromeClient = new RMWebChromeClient(this, webViewFrame);
		wv.setWebChromeClient(mWebChromeClient);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setUseWideViewPort(zoom);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setBuiltInZoomControls(zoom);
		// The dimension is a scale factor; e.g. 1.2 becomes setTextZoom(120), a percentage.
		wv.getSettings().setTextZoom(Math.round(PreferenceKeys.getFloatFromResources(R.dimen.text_zoom_scale) * 100));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			wv.getSettings().setDisplayZoomControls(false);
		}
		// Exposed to page scripts as "AndroidAPI"; the WebView's parent is passed as root so
		// ready() can remove the overlay from it.
		wv.addJavascriptInterface(new JavaScriptInterface(this, (View)wv.getParent(), getIntent()), "AndroidAPI");
		wv.getSettings().setDomStorageEnabled(true);
		wv.getSettings().setAppCachePath(ScarpedApp.getInstance().getExternalFilesDir("webcache").toString());
		wv.getSettings().setAppCacheEnabled(Config.WEBVIEW_CACHE_ENABLED);
		wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		wv.getSettings().setUserAgentString(USER_AGENT_FAKE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);

		// Inline CONTENT takes precedence over any URL extra.
		String contentStr = mIntent.getStringExtra("CONTENT");
		if(contentStr != null) {
			if (contentStr.isEmpty()){
				finish();
			}
			wv.loadData(contentStr, "text/html; charset=UTF-8", null);
		} else if(mBaseURL != null) {
			/* "##N##" is replaced with the page index, supporting multiple HTML documents
			 */
			String url = mBaseURL.replace("##N##", Integer.toString(pageIndex));
			// A relative name resolves first to a localized copy under the persistents "html/"
			// folder if that file exists, else to the HTML base URL, with an offline message when
			// disconnected.
			if (!(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://") || url.startsWith("content://"))) {
				// Try to find local (predownloaded) copy of requested URL
				String filePath = ScarpedApp.getInstance().getScarpedApp().getInternationalizationAPI().findBestFittingFileLocalization(ScarpedApp.getInstance().getPersistentsPath() + "html/" + url, Locale.getDefault().getLanguage().toLowerCase());
				if (new File(filePath).exists()){
					url = "file://" + filePath;
				} else {
					url = ScarpedApp.getInstance().getScarpedApp().getHtmlBaseUrl() + url;
					if (ScarpedApp.getCurrentNetworkState() == RMNetworkReceiver.STATE.DISCONNECTED) {
						CommonUtils.presentMessage(CommonUtils.translateString("webview_poi_offline_message"), false);
					}
				}
			}

			// A local PDF is handed to openPDF and the activity closes instead of showing it.
			if (url.startsWith("file://") && url.endsWith(".pdf")) {
			    ScarpedApp.openPDF(this, Uri.parse(url));
			    finish();
			} else {
				Log.i(TAG, "Open URL: " + url);
				if (!mDontReload) {
					// Fresh clients right before loading let RMWebViewClient's first-page and
					// failure flags start from their defaults for this load.
					mWebChromeClient = new RMWebChromeClient(this, webViewFrame);
					wv.setWebChromeClient(mWebChromeClient);
					wv.setWebViewClient(new RMWebViewClient(this, mLoadInternally, mRootView));
					wv.loadUrl(url);
				} else {
					mDontReload = false;
				}
				// take screenshot if a screenshot of the webpage should be taken
				if (mIntent.getBooleanExtra("TAKE_SCREENSHOT", false)){
					CommonUtils.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							takeScreenshotAction(null);
						}
					}, 100);
				}
			}
		}

		// Transparency defaults to true.
		if(mIntent.getBooleanExtra("Transparency", true)){
			wv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void initialize(Bundle savedInstanceState) {
		// The three extras restored below are read later from mIntent, not from the bundle, so
		// they are copied back into it.
		super.initialize(savedInstanceState);
		mIntent = getIntent();
		if (savedInstanceState != null) {
			mIntent.putExtra("HAS_BUTTON", savedInstanceState.getBoolean("HAS_BUTTON"));
			mIntent.putExtra("SHAPE_RENDERABLE_ID", (BigInteger) savedInstanceState.get("SHAPE_RENDERABLE_ID"));
			mIntent.putExtra("ENABLE_ZOOM", savedInstanceState.getBoolean("ENABLE_ZOOM"));
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true when the preference has never been stored.
		currMapMode = prefs.getBoolean("CURRENT_MAP_MODE", true);
		shapeDatabaseAPI = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Mirrors the keys read back in initialize and onRestoreInstanceState.
		outState.putBoolean("HAS_BUTTON", mIntent.getBooleanExtra("HAS_BUTTON",false));
		BigInteger shapeId = null;
		// getExtras and the cast sit in a try because extras may be absent or hold another type;
		// both cases end at the zero default below.
		try{
			shapeId = (BigInteger) mIntent.getExtras().get("SHAPE_RENDERABLE_ID");
		} catch (Exception e) {
			Log.e(TAG,e.getMessage());
		}
		// by default it can't be null cause if it is no shapeid then convert it to 0 , just like the default value of bundle.getlong() is 0
		if (shapeId == null) shapeId = new BigInteger("0");
		outState.putSerializable("SHAPE_RENDERABLE_ID",shapeId);
		outState.putBoolean("ENABLE_ZOOM", mIntent.getBooleanExtra("ENABLE_ZOOM", true));
		super.onSaveInstanceState(outState);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Writes the same keys as initialize, so either restore path leaves mIntent consistent.
		if (savedInstanceState != null) {
			mIntent.putExtra("HAS_BUTTON", savedInstanceState.getBoolean("HAS_BUTTON"));
			mIntent.putExtra("SHAPE_RENDERABLE_ID", (BigInteger) savedInstanceState.get("SHAPE_RENDERABLE_ID"));
			mIntent.putExtra("ENABLE_ZOOM", savedInstanceState.getBoolean("ENABLE_ZOOM"));
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		invalidateOptionsMenu();
		// subtitle comes from the superclass and is translated from ACTIVITY_TITLE.
		subtitle = CommonUtils.translateString(mIntent.getStringExtra("ACTIVITY_TITLE"));
		boolean subtitleAvailable = (subtitle != null) && (!subtitle.isEmpty());
		boolean isShapeFlyable = false;
		// Check if webview is called with RenderableID - Show FlyToStart only in this case
		// if intent has been started from content, there should a SHAPE_RENDERABLE_ID that is needed for flying to location
		boolean containsShapeColumn = mIntent.getBooleanExtra("HAS_BUTTON",false);
		boolean newViewCreated = false;
		if (containsShapeColumn) {
			// SHAPE_ID is the key for database lookups; SHAPE_RENDERABLE_ID is only stored for map
			// and sharing use.
			BigInteger shapeId = (BigInteger)mIntent.getExtras().get("SHAPE_ID");
			if (shapeId != null) {
				// If no subtitle has been specified in intent, at least show the shape's search categories in header 
				StringArray categories = shapeDatabaseAPI.listSearchCategoriesContainingShape(shapeId);
				if (!subtitleAvailable) {
					subtitle = "";
				}
				// With no subtitle given, the categories build a list such as "Name A, Name B",
				// the separator added from the second entry on.
				for (int i = 0; i < categories.size(); i++) {
					String categoryId = categories.get(i);
					if (!subtitleAvailable) {
						subtitle += ((i > 0) ? ", " : "") + shapeDatabaseAPI.translateSearchCategoryName(categoryId);
					}
				}
				// Ignore shape if has only one point, i.e. only flying to a location works
				if (!isShapeFlyable) {
					// Enable FlyToStartButton if Shape represents a course, i.e., not only one point
					Vector3fArray points = new Vector3fArray();
					// getShapeGeometry fills points; more than one point marks a route, which
					// enables FlyToStart and tour selection; a single point leaves only ShowInMap
					// via setVisibilityFlyToStart.
					shapeDatabaseAPI.getShapeGeometry(shapeId, points);
					if (points.size() > 1) {
						isShapeFlyable = true;
					}
				}
			}
			// Layout and button listeners are set up once per layout kind. The listeners read
			// extras at click time, so an intent delivered through onNewIntent is still honored.
			if (currentContentViewRes != R.layout.rm_extended_webview) {
				// Shape object related WebView -> loads extended layout
				setContentView(R.layout.rm_extended_webview);
				mRootView = findViewById(R.id.rm_root_layout);
				currentContentViewRes = R.layout.rm_extended_webview;
				newViewCreated = true;
				
				vgShowInMap = findViewById(R.id.vgShowInMap);
				btnShowInMap = (Button) findViewById(R.id.btnShowInMap);
				if (btnShowInMap != null) {
					btnShowInMap.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ScarpedApp.getInstance().setLastShapeObject((BigInteger) mIntent.getExtras().get("SHAPE_RENDERABLE_ID"));
							ScarpedApp.flyToShape(RMWebView.this, (BigInteger) mIntent.getExtras().get("SHAPE_ID"), null);
						}
					});
				}

				vgFlyToStart = findViewById(R.id.vgFlyToStart);
				btnFlyToStart = (Button) findViewById(R.id.btnFlyToStart);
				if (vgFlyToStart != null) {
					if (Config.ONLY_SHOW_FLYTO_START_BUTTON) {
						if (vgShowInMap != null)
							vgShowInMap.setVisibility(View.GONE);
					}
				}
				if (btnFlyToStart != null) {
					btnFlyToStart.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Flying requires a connection; isConnectionEstablished is asked with
							// true.
							if (ScarpedApp.getInstance().isConnectionEstablished(true)) {
								ScarpedApp.getInstance().setLastShapeObject((BigInteger)mIntent.getExtras().get("SHAPE_RENDERABLE_ID"));
								
								// If current shape is an extension of another shape,
								// fly to the related POI and permanently highlight both POIs
								ShapeObject shapeObject = shapeDatabaseAPI.getShapeObject((BigInteger) mIntent.getExtras().get("SHAPE_ID"));
								if (shapeObject.hasAttribute("assoc_shps")) {
									// Example: assoc_shps "12,15" ORs filters fu_db_id == "12" and
									// "15" onto the FilterExpression(false) seed; the matched ids
									// plus the current shape are then highlighted permanently.
									StringTokenizer tok = new StringTokenizer(shapeObject.getAttributeValue("assoc_shps"), ",");
									FilterExpression idFilter = new FilterExpression(false);
									while (tok.hasMoreTokens()) {
										idFilter = idFilter.FilterOr(shapeDatabaseAPI.filterByAttributeValueEquals("fu_db_id", tok.nextToken()));
									}
									ShapeIDArray extShapeIds = shapeDatabaseAPI.filterShapes(idFilter);
									ArrayList<BigInteger> poisToHighlight = new ArrayList<BigInteger>();
									for (int i = 0; i < extShapeIds.size(); i++) {
										poisToHighlight.add(extShapeIds.get(i));
									}
									poisToHighlight.add((BigInteger) mIntent.getExtras().get("SHAPE_ID"));
									ScarpedApp.setPermantentlySelectedShapeIDs(poisToHighlight);
								}

								// Fly to current Shape and jump into it
								ScarpedApp.flyToShape(RMWebView.this, (BigInteger) mIntent.getExtras().get("SHAPE_ID"), null, true);
							}
						}
					});
				}
			}
			// Runs on every resume, outside the layout guard, so tour visibility and the toggle
			// reflect the current shape and selection.
			vgSelectTour = findViewById(R.id.vgSelectTour);
			tbtnSelectTour = (ToggleButton) findViewById(R.id.btnSelectTour);
			if (vgSelectTour != null) {
				if (isShapeFlyable && Config.ENABLED_SELECT_TOUR) {
					vgSelectTour.setVisibility(View.VISIBLE);
				} else {
					vgSelectTour.setVisibility(View.GONE);;
				}
			}
			if (tbtnSelectTour != null) {
				// Checked only when this page's shape is the one the app currently has selected.
				tbtnSelectTour.setChecked(shapeId != null && shapeId.equals(ScarpedApp.getSelectedShapeID()));
				tbtnSelectTour.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// SHAPE_ID is read again at click time because the intent may have been
						// replaced since the listener was set.
						BigInteger shapeId = (BigInteger)mIntent.getExtras().get("SHAPE_ID");
						if (tbtnSelectTour.isChecked()) {
							ScarpedApp.setSelectedShapeID(shapeId);
						} else {
							ScarpedApp.setSelectedShapeID(null);
						}
					}
				});
			}
		}
		else {
			if (currentContentViewRes != R.layout.rm_webview) {
				// Static webview (help, terms of service, ...) -> loads default layout
				setContentView(R.layout.rm_webview);
				mRootView = findViewById(R.id.rm_root_layout);
				currentContentViewRes = R.layout.rm_webview;
				newViewCreated = true;
			}
		}
		// Refreshed only with a new layout, so later resumes keep the earlier setting.
		if (newViewCreated) {
			mLoadInternally = getIntent().getBooleanExtra("LOAD_HTTP_INTERNALLY", true);
		}

		// Cookies are read before any load; onPause dumps them again.
		XLContentUtils.readCookies();

		if (mIntent.getStringExtra("CONTENT") != null) {
			// CONTENTs are always displayed on only one page
			mPageCount = 1;
		} else {
			// Enable multiple page navigable webpages, e.g. multiple HTML documents
			mBaseURL = mIntent.getStringExtra("URL");
			// Example: "multipage_3:page##N##.html" has ':' at 11, so substring(10, 11) is "3",
			// mPageCount is 3 and mBaseURL becomes "page##N##.html". If parsing throws, mPageCount
			// stays 0 and the prefix is kept.
			if (mBaseURL != null && mBaseURL.startsWith("multipage_")) {
				// Here, n pages can be defined explicitely using "URL=multipage_$N$:" as prefix
				// Additionally, all N HTML documents have to contain "##N##" as placeholders
				// for their page indices:
				// e.g. http://pages.example/page(##N##).html?lang=es
				mPageCount = 0;
				try {
					int offset = mBaseURL.indexOf(':');
					mPageCount = Integer.parseInt(mBaseURL.substring(10, offset));
					mBaseURL = mBaseURL.substring(offset + 1);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		}

		// The layout decides the mode: only the pager layout has R.id.hints_dialog.
		ViewPager viewPager = (ViewPager)findViewById(R.id.hints_dialog);
		if(viewPager == null) { // only one page -> no ViewPager
			configureWebView((WebView)findViewById(R.id.rm_webview));
		} else {
			View pageIndicator = findViewById(R.id.pageIndicator);
			// The indicator is hidden for exactly one page.
			pageIndicator.setVisibility((mPageCount == 1? View.GONE : View.VISIBLE));
			// The adapter's constructor attaches itself to the pager; the page saved in onPause is
			// then restored.
			mAdapter = new WebViewPagerAdapter(this, viewPager);
			((PageIndicator)pageIndicator).setViewPager(viewPager);
			// Set current item:
			viewPager.setCurrentItem(mCurrentItemAtOnPause);
		}

		setVisibilityFlyToStart(isShapeFlyable);
		adjustActionBar();

		// Only the login page listens for request callbacks; onStop unregisters.
		if (isLoginWebView()) {
			scarpedApp.registerRequestCallbackListener(this);
		}
	}

	protected boolean isLoginWebView() {
		// Compares the stripped base URL, so it is false before onResume has set mBaseURL.
		return mBaseURL != null && mBaseURL.equals(scarpedApp.getScarpedApp().getLoginUrl());
	}

	@Override
	protected void initViews() {
		super.initViews();
		// With USE_BORDER off, whichever border views exist are hidden.
		if (!Config.USE_BORDER) {
			if (mVBorderLeft != null) {
				mVBorderLeft.setVisibility(View.GONE);
			}
			if (mVBorderRight != null) {
				mVBorderRight.setVisibility(View.GONE);
			}
		}
	}

	WebView getWebView() {
		// In pager mode this returns the current page through a weak reference, so it can be null
		// if that page is not instantiated or was collected.
		if(mAdapter == null) { // only one page -> no ViewPager
			return (WebView)findViewById(R.id.rm_webview);
		}
		return mAdapter.getWebView(mAdapter.mViewPager.getCurrentItem());
	}

	protected void setVisibilityFlyToStart(boolean visibility) {
		if (vgFlyToStart != null) {
			vgFlyToStart.setVisibility((visibility) ? View.VISIBLE : View.GONE);
		}
		// When the shape is not a route, ShowInMap is forced visible even if
		// ONLY_SHOW_FLYTO_START_BUTTON hid it earlier; for a route it is left as it was.
		if ((visibility == false) && (vgShowInMap != null)) {
			vgShowInMap.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Stupid workaround to display a ToggleButton in same height as Button
		if (btnShowInMap != null && tbtnSelectTour != null) {
			// Button heights are 0 until laid out, so the height is copied only once the window
			// has measured it.
			if (btnShowInMap.getHeight() != 0) {
				ViewGroup.LayoutParams layoutParams = tbtnSelectTour.getLayoutParams();
				layoutParams.height = btnShowInMap.getHeight();
				tbtnSelectTour.setLayoutParams(layoutParams);
			}
			
			tbtnSelectTour.setTop(btnShowInMap.getTop());
		}
	}

	@Override
	protected void onPause() {
		// Cookies are dumped for every page except the login page.
		if (mBaseURL != null && !mBaseURL.equals(scarpedApp.getScarpedApp().getLoginUrl())) {
			XLContentUtils.dumpCookies();
		}

		ViewPager viewPager = (ViewPager)findViewById(R.id.hints_dialog);
		if(viewPager == null) { // only one page -> no ViewPager
			WebView webView = (WebView)findViewById(R.id.rm_webview);
			// The page is blanked on pause unless an upload is pending, because the chooser result
			// returns to this same page.
			if (webView != null && (mWebChromeClient == null || (mWebChromeClient.mUploadMessage == null && mWebChromeClient.mUploadMessages == null))) {
				webView.loadUrl("about:blank");
			}
		} else {
			View pageIndicator = findViewById(R.id.pageIndicator);
			// The current page is remembered and the adapter detached, so onResume rebuilds all
			// pages and restores the position.
			mCurrentItemAtOnPause = viewPager.getCurrentItem();
			mAdapter = null;
			viewPager.setAdapter(mAdapter);
		}
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		// Later onResume calls read the new intent's extras.
		mIntent = intent;
		super.onNewIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Unregisters unconditionally, including for non-login pages that never registered.
		scarpedApp.unregisterRequestCallbackListener(this);
		super.onStop();
	}

	public boolean takeScreenshot(final Intent shareIntent){
		// Two-phase readiness: the first attempt that finds the view sized and not dirty only sets
		// readyForScreenshot and retries 100 ms later; a later attempt captures if still ready.
		// Returns true only when this call captured, false for a retry or a write failure.
		WebView webView = getWebView();

		if(webView != null && webView.getWidth() != 0 && webView.getHeight() != 0 && !webView.isDirty() && readyForScreenshot){
			Bitmap bitmap = null;
			
			bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);

			webView.draw(c);
			// Each capture overwrites the same temp/description.png in the external cache.
			final String pathToFolder = ScarpedApp.getInstance().getExternalCacheDir()+"/temp";
			final String pathToFile =  ScarpedApp.getInstance().getExternalCacheDir()+"/temp/description.png";
			File folderFile = null;
			File pictureFile = null;

			try {
				folderFile = new File(pathToFolder);
				folderFile.mkdirs();
				pictureFile = new File(pathToFile);
				pictureFile.createNewFile();
				FileOutputStream fOut1 = new FileOutputStream(pictureFile);
				BufferedOutputStream bos = new BufferedOutputStream(fOut1, 8192);
				// PNG is lossless, so the quality value 92 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 92, bos);
				bos.flush();
				bos.close();
				fOut1.close();
			}

			catch (IOException e) {
				e.printStackTrace();
				bitmap.recycle();
				return false;
			}

			bitmap.recycle();
			bitmap = null;

			ArrayList<String> files = new ArrayList<String>();
			files.add(pathToFile);

			mIntent.putStringArrayListExtra("DESCRIPTION_FILEPATH_STRING_ARRAY", files);	
			// Removing TAKE_SCREENSHOT keeps a later configureWebView on resume from capturing
			// again.
			mIntent.removeExtra("TAKE_SCREENSHOT");
			readyForScreenshot = false;
			// Without shareIntent the share flow starts from mIntent, which now carries the file
			// list.
			if(shareIntent == null){
				QuickLinkFactory.startShareActivity(this, mIntent);
			}else {
				shareIntent.putStringArrayListExtra("DESCRIPTION_FILEPATH_STRING_ARRAY", files);
				startActivity(shareIntent);
			}
			return true;
		}else{
			if(webView != null && webView.getWidth() != 0 && webView.getHeight() != 0 && !webView.isDirty()){
				readyForScreenshot = true;
			}else{
				readyForScreenshot = false;
			}

			// Try until webView is ready
			CommonUtils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					takeScreenshot(shareIntent);	
				}
			}, 100);
		}
		return false;
	}

	/**
	 * The View parameter lets layouts use this as an onClick handler.
	 */
	public void takeScreenshotAction(View view) {
		takeScreenshot(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The share button offers one option; choosing index 0 opens a share-shape intent with
		// ADD_SCREENSHOT set; other items go to the superclass.
		if (item.getItemId() == R.id.shareButton) {
			Builder alertDialogBuilder = new Builder(this);
			ArrayList<String> itemList = new ArrayList<String>();
			itemList.add(CommonUtils.translateString("MapView"));
			alertDialogBuilder.setTitle(CommonUtils.translateString("ShareOnFacebook"));
			alertDialogBuilder.setItems(itemList.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//MapView
					if(which == 0){
						Intent intent = QuickLinkFactory.generateShareShapeIntent(RMWebView.this, getShapeRenderableID(), getTitleFromIntent(), getURL());
						intent.putExtra("ADD_SCREENSHOT", true);
						startActivity(intent);
					}
				}
			});

			alertDialogBuilder.show();

			return true;
		}
		return super.onMenuItemClick(item);
	}
	
	/**
	 * Returns the shape RenderableID from the intent. If it does not exist, it gets the RenderableID from the id of the shape.
	 * @return The shape RenderableID.
	 */
	private BigInteger getShapeRenderableID() {
		BigInteger shapeId = null;
		try{
			shapeId = (BigInteger) mIntent.getSerializableExtra("SHAPE_RENDERABLE_ID");
		} catch (Exception e) {
			Log.e(TAG,e.getMessage());
		}
		
		// A 0 stored by onSaveInstanceState is non-null, so the database fallback only runs when
		// the extra is fully absent; returns null when SHAPE_ID is also missing.
		if (shapeId == null) {
			BigInteger id = getShapeId();
			if (id != null) {
				shapeId = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI().getShapeRenderableIDFromShapeID(id);
			}
		}
		return shapeId;
	}
	
	/**
	 * Returns the id of a shape from the intent. If it does not exist, it returns <code>null</code>
	 * @return The shape id (<code>BigInteger</code>).
	 */
	private BigInteger getShapeId() {
		BigInteger shapeId = null;
		try{
			// A value of another type is caught and logged, and null is returned.
			shapeId = (BigInteger) mIntent.getSerializableExtra("SHAPE_ID");
		} catch (Exception e) {
			Log.e(TAG,e.getMessage());
		}
		return shapeId;
	}

	/**
	 * Returns the URL from the intent.
	 * @return the url
	 */
	private String getURL() {
		return mIntent.getStringExtra("URL");
	}
	
	private String getTitleFromIntent(){
		return mIntent.getStringExtra("ACTIVITY_TITLE");
	}

	@Override
	public void onBackPressed(){
		WebView webView = getWebView();
		// Page history is walked first; the first page clears its history, so Back from it leaves
		// the activity.
		if(webView!= null && webView.canGoBack()){
			webView.goBack();
		}
		else{
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Results are consumed only when a chooser callback is pending; otherwise the superclass
		// handles them.
		if (requestCode == PreferenceKeys.REQUEST_CHOOSE_FILE && mWebChromeClient != null) {
			if (mWebChromeClient.mUploadMessage != null || mWebChromeClient.mUploadMessages != null) {
				Uri result = null;
				// A cancelled or empty result passes null to the single-URI callback.
				if(intent != null && resultCode == Activity.RESULT_OK) {
					result = intent.getData();
				}

				if (mWebChromeClient.mUploadMessage != null) {
					mWebChromeClient.mUploadMessage.onReceiveValue(result);
					mWebChromeClient.mUploadMessage = null;
				}
				else {
					// Lollipop
					mWebChromeClient.mUploadMessages.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
					// Clearing the callbacks lets WebView open another chooser later and tells
					// onPause uploads are done.
					mWebChromeClient.mUploadMessages = null;
				}
				// The resume that follows must not reload the page that receives the file.
				mDontReload = true;
			}
			else {
				super.onActivityResult(requestCode, resultCode, intent);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	public static class JavaScriptInterface {
		private final Intent mIntent;
		View mRootView;

		public JavaScriptInterface(Context c, View rootView, Intent i) {
			mRootView = rootView;
			mIntent = i;
		}

		@JavascriptInterface
		public void log(final String message) {
			Log.i(TAG, "Message from Web App: " + message);
		}

		@JavascriptInterface
		public void ready(final String dataAsset) {
			// The overlay must be a direct child of the root view, here the WebView's parent, for
			// removeView to find it.
			mRootView.post(new Runnable() {
				public void run() {
					final View overlay = mRootView.findViewById(R.id.webview_overlay);
					final ViewGroup vg = (ViewGroup)mRootView;
					vg.removeView(overlay);
				}
			});
			Log.i(TAG, dataAsset);
		}
		
		@JavascriptInterface
		public String getLocale() {
			return Locale.getDefault().getLanguage().toLowerCase();
		}

		@JavascriptInterface
		public String getStartPoint() {
			// start and end are null when the launching intent lacks them.
			return mIntent.getStringExtra("start");
		}

		@JavascriptInterface
		public String getEndPoint() {
			return mIntent.getStringExtra("end");
		}
	}

	/**
	 * Non-static so it can read mPageCount and call configureWebView. It keeps a weak reference
	 * per page, filled as pages are instantiated.
	 */
	protected class WebViewPagerAdapter extends PagerAdapter implements IconPagerAdapter {
		private Activity mContext;
		/**
		 * mPageCount is only a capacity hint; the constructor adds one null reference per page so
		 * instantiateItem can set by position.
		 */
		private ArrayList<WeakReference<WebView>> mWebViews = new ArrayList<WeakReference<WebView>>(mPageCount);
		/** ViewPager this adapter is attached to. */
		private ViewPager mViewPager;
		public WebViewPagerAdapter(FragmentActivity context, ViewPager pager) {
			mContext = context;
			for (int i = 0; i < mPageCount; i++) {
				mWebViews.add(new WeakReference<WebView>(null));
			}
			mViewPager = pager;
			mViewPager.setAdapter(this);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the inflated view itself.
			return view == (View)object;
		}
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View)object);
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View pager = RMLayoutInflater.from(container.getContext()).inflate(R.layout.webview_pageview, container, false);
			// Inflated without attaching, then added explicitly so the page object returned is the
			// page view itself.
			container.addView(pager);
			WebView webView = (WebView)pager.findViewById(R.id.rm_webview);
			mWebViews.set(position, new WeakReference<WebView>(webView));
			configureWebView(webView, position);
			return pager;
		}

		@Override
		public int getIconResId(int index) {
			// Example: with 3 pages, index 0 gets first, 2 gets last, 1 gets middle; a single page
			// gets first.
			if(index == 0) {
				return R.drawable.indicator_icon_selector_first;
			} else if(index == getCount() - 1) {
				return R.drawable.indicator_icon_selector_last;
			} else {
				return R.drawable.indicator_icon_selector_middle;
			}
		}

		@Override
		public int getCount() {
			return mPageCount;
		}

		public WebView getWebView(int position) {
			// Null for an out-of-range position as well as for a collected or never-created page.
			if(mWebViews.size() > position) {
				return mWebViews.get(position).get();
			}
			return null;
		}
	}

	/**
	 * The request callbacks not tied to login are no-ops; only onLoginResult and onLoggedInResult
	 * act.
	 */
	@Override
	public void onSendPositionResponse(ActionResponse response) {
	}

	@Override
	public void onUpdatePositionsResponse(long requestId) {
	}
	
	@Override
	public void onRetrieveSharesResponse(GetSharesResponse response) {
	}

	@Override
	public void onTrackRemovalResponse(ActionResult response) {
	}
	
	@Override
	public void onUpdateShareResponse(UpdateShareActionResponse response) {
	}
	
	@Override
	public void onShareTrackResponse(ShareActionResponse response) {
	}
	
	@Override
	public void onLoginResult(LoginResult result) {
		// Both a fresh login and an existing session count as success.
		if (result.equals(LoginResult.LOGIN_OKAY) || result.equals(LoginResult.ALREADY_LOGGED_IN)) {
			onSuccess();
		}
	}
	
	@Override
	public void onLoggedInResult(LoggedInState result) {
		if (result.equals(LoggedInState.LoggedIn)) {
			onSuccess();
		}
	}

	private void onSuccess() {
		// Acts only on the login page. ON_SUCCESS_INTENT is removed before starting it so a second
		// success callback does not start it again.
		if (isLoginWebView()) {
			Intent onSuccessIntent = getIntent().getParcelableExtra("ON_SUCCESS_INTENT");
			if (onSuccessIntent != null) {
				getIntent().removeExtra("ON_SUCCESS_INTENT");
				startActivity(onSuccessIntent);
			}
			finish();
		}
	}

	@Override
	public void onResetResult(ResetResult result) {
	}
	
	@Override
	public void onLogoutResult(ActionResult result) {
	}

	@Override
	public void onRegistrationResult(RegistrationResult result) {
	}

	@Override
	public void onGroupActionResponse(GroupActionResponse response) {
	}
	
	@Override
	public void onGroupsActionResponse(GroupsActionResponse response) {
	}
	
	@Override
	public void onUIDActionResponse(UIDActionResponse response) {
	}
}
