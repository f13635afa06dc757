/*
 * Activity that shows the details of one dynamic region: preview image, description, price, and
 * the buy, select and coverage buttons. The region comes from the intent extra "regionIndex", and
 * the page finishes if that extra holds the invalid index. onResume registers the purchase and
 * connection listeners, and updateUI recomputes the button states and coverageIndex before
 * download progress is checked. onStop unregisters these listeners and the download listener. A
 * finished purchase leads to selectRegion, which activates the region at once if the page is in
 * the foreground and otherwise defers this to onPostResume. Coverage download callbacks drive a
 * progress bar scaled to MAX_PROGRESS.
 */
package de.jalmetix.main;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import de.jalmetix.interfaces.IConnectionChangeListener;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.OfflineCoverageAPI;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.DownloadUpdateListener;
import de.jalmetix.utils.PurchaseCompletedListener;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScaleToWidthImageView;
import de.jalmetix.utils.ScarpedApp;

public class RMDynamicRegion extends RMActivity implements PurchaseCompletedListener, DownloadUpdateListener, IConnectionChangeListener {
	private static final String TAG="RMDynamicRegion";
	
	public final static String demoRegionSuffix = "Demo"; 
	
	/**
	 * Marks "no region given"; compared against the intent extra in initialize and onResume.
	 */
	private static final long defRegionIndex = DynamicRegionsAPI.getInvalidRegionIndex();
	
	private long regionIndex = DynamicRegionsAPI.getInvalidRegionIndex();
	/**
	 * -1 means the region has no offline coverage or updateUI has not looked it up yet; every
	 * coverage call first checks this.
	 */
	private int coverageIndex = -1;

	private ScaleToWidthImageView previewImage;
	private TextView description, price, featureList, coverageDisclaimer;
	private Button buyRegionButton, selectRegionButton, toggleCoverageButton;
	private DynamicRegionsAPI dynRegAPI;
	private OfflineCoverageAPI offCovAPI;
	private Handler mHandler;
	private ProgressBar progressBarCoverageDownload;
	/**
	 * Progress bar maximum, giving a resolution of one ten-thousandth of the download.
	 */
	private final int MAX_PROGRESS = 10000;


    /**
     * Set when a region activation is requested while this activity is not in the foreground; read
     * in onPostResume.
     */
    private boolean mScheduledActivation = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag already holds while the base class runs its
		// creation steps.
		forceNotOverLockScreen = true;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		setContentView(R.layout.rm_dynamic_region_view);
		
		regionIndex = getIntent().getLongExtra("regionIndex", defRegionIndex);
		
		/* die View ist nur im Zusammenhang mit einer Region sinnvoll, deshalb Abbruch, wenn keine Region uebergeben wird */ 
		if (	regionIndex == defRegionIndex) { 
			finish();
		} else {
			dynRegAPI = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
			offCovAPI = ScarpedApp.getInstance().getScarpedApp().getOfflineCoverageAPI();

			previewImage = (ScaleToWidthImageView) findViewById(R.id.image);
			Point size = new Point();
			getWindowManager().getDefaultDisplay().getSize(size);
			// The shorter screen side caps the image width, e.g. 1080 on a 1080x1920 screen, so
			// the image fits in portrait and landscape.
			int smallerDimension = Math.min(size.x, size.y);
			
			previewImage.setMinimumWidth((int) (smallerDimension));
			previewImage.setMaxWidth((int) (smallerDimension));
			
			price = (TextView) findViewById(R.id.price);
			featureList = (TextView) findViewById(R.id.featureList);
			description = (TextView) findViewById(R.id.description);

			buyRegionButton = (Button) findViewById(R.id.buyRegion);
			selectRegionButton = (Button) findViewById(R.id.selectRegion);
			toggleCoverageButton = (Button) findViewById(R.id.toggleCoverage);
			
			coverageDisclaimer = (TextView) findViewById(R.id.coverageDisclaimer);
						
			String descriptionText = "regionPurchaseText";
			
			// Demo regions get their own description text key.
			if (dynRegAPI.isDemoRegion(regionIndex)) {
				descriptionText ="regionPurchaseDemoText";
			}
			
			// The translated string is parsed as HTML, so markup in the translation is rendered.
			description.setText(Html.fromHtml(CommonUtils.translateString(descriptionText)));
			
			
			progressBarCoverageDownload = (ProgressBar) findViewById(R.id.progressBarCoverageDownload);
			progressBarCoverageDownload.setMax(MAX_PROGRESS);
		
			mHandler = new Handler();
			
			//constrain the image height to the size of the view controller and register a listener for future changes
			final View root = findViewById(R.id.root);
			// Before the first layout the root can measure 0; the listener below applies the cap
			// again after every layout pass.
			previewImage.setMaxWidth(Math.min(root.getHeight(), root.getWidth()));
			if (root != null)
				root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						previewImage.setMaxWidth(Math.min(root.getHeight(), root.getWidth()));
					}
				});
		}
	}
	
	protected void startDownloadUpdates() {
		// Registers only while a download is running; onStopped and onStop unregister it.
		if (coverageIndex != -1 && offCovAPI.getCoverageStatus(coverageIndex).equals(OfflineCoverageAPI.CoverageStatus.Downloading))
			ScarpedApp.registerCoverageDownloadUpdateListener(this);
	}
	
	@Override
	protected void onResume() {
		/* wenn man von einer Region auf eine andere Regions-Unterseite wechseln will, dann muss der Index aktualisiert werden */
		long lidx = getIntent().getLongExtra("regionIndex", RMDynamicRegion.defRegionIndex);
		if (lidx != regionIndex) {
			regionIndex = lidx;
		}
		
		if (regionIndex == defRegionIndex) {
			finish();
		}
		
		super.onResume();

		// Registered on every resume and removed in onStop, so callbacks arrive only while the
		// page is started.
		ScarpedApp.registerPurchaseCompletedListener(this);
		ScarpedApp.registerConnectionChangeListener(this);

		// updateUI looks up coverageIndex, which the two calls below need.
		updateUI();
		updateDownloadProgress();
		startDownloadUpdates();
	}

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Carries out the activation that selectRegion put off while this activity was not in
        // front.
        if (mScheduledActivation)
        	selectRegion(null);
            mScheduledActivation = false;
    }
	
	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Mirrors the registrations made in onResume and startDownloadUpdates.
		ScarpedApp.unregisterCoverageDownloadUpdateListener(this);
		ScarpedApp.unregisterPurchaseCompletedListener(this);
		ScarpedApp.unregisterConnectionChangeListener(this);
	}

	/**
	 * Three cases: a region not yet bought and not a trial region offers a trial dialog, but only
	 * if no trial has started; otherwise nothing happens. A bought or trial region is activated
	 * now or deferred.
	 */
	public void selectRegion(View v) {
		final ScarpedApp scarpedApp = ScarpedApp.getInstance();

		if(!scarpedApp.isRegionPurchased(regionIndex) && !scarpedApp.isTrialRegion(regionIndex))
		{
			if(!scarpedApp.hasRegionTrialStarted())
			{
				getResources();
			    // Use the Builder class for convenient dialog construction
			    Builder builder = new Builder(this);
			    final RMActivity activity = this;
			    builder.setMessage(CommonUtils.translateString("region_trial_text"))
			           .setTitle(CommonUtils.translateString("testRegion"))
			           .setCancelable(true)
			           .setPositiveButton(CommonUtils.translateString("okLabel"), new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	   
									String revenueString = dynRegAPI.getRegionName(regionIndex);
									/* GA - log region name */
									HitBuilders.ScreenViewBuilder event = new HitBuilders.ScreenViewBuilder();
									// Custom dimension 1 carries the region name with the
									// screen-view hit.
									event.setCustomDimension(1, revenueString);
									ScarpedApp.getInstance().getAnalyticsTracker().send(event.build());
			            	   
			            	   
			            	   // Its return value is ignored; the call is made with true before
			            	   // the UI is refreshed to show the new state.
			            	   ScarpedApp.getInstance().isRegionInTrialPeriod(regionIndex, true);
			            	   ((RMActivity) activity).updateUI();
			               }
			           }).setNegativeButton(CommonUtils.translateString("abort"), new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			                   // User cancelled the dialog
			               }
			           });
	
			    builder.show();
			}
		}
		else {
			// When a purchase callback arrives while another activity is in front, activation
			// waits until this page is shown again.
			if(!equals(RMActivity.getForegroundActivity())){
				mScheduledActivation = true;
			}
			else {
                // The activation runs as an async task; progress visibility is updated at once.
                new ScarpedApp.ActivateRegionTask(regionIndex, this, null, null).execute();
                updateDownloadProgress();
			}
		}
	}

	public void toggleCoverage(View notUsed) 
	{	
		// Without coverage for this region the button does nothing.
		if (coverageIndex == -1)
			return;

		// Open the downloads section
		QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionCoverages, CommonUtils.translateString("coverages_downloads"));
	}

	public void buyRegion(View v) {
		ScarpedApp.getInstance().buyRegion(this, regionIndex);
	}

	private void updateDownloadProgress()
	{
		// Visibility changes only when coverage is known; otherwise it is left as it was.
		if (coverageIndex != -1 ) 
		{
			if(offCovAPI.getCoverageStatus(coverageIndex).equals(OfflineCoverageAPI.CoverageStatus.Downloading)) 
			{
				progressBarCoverageDownload.setVisibility(View.VISIBLE);
			}
			else {
				progressBarCoverageDownload.setVisibility(View.GONE);
			}
		}	
	}

	@Override
	public void updateUI() {
		// The preview is loaded once; later refreshes keep the image already shown.
		if (previewImage.getDrawable() == null)
		CommonUtils.getImageLoader().displayImage(
				"file://" + ScarpedApp.getInstance().getPersistentsPath()
						+ "images/"
						+ dynRegAPI.getRegionDetailImageName(regionIndex),
				previewImage);

		// UI stuff
		price.setText(ScarpedApp.getInstance().getRegionPriceString(regionIndex));

		// An empty price string counts as "no price", which hides the price and the buy button
		// below.
		boolean isRegionPriced=price.getText().length()!=0;
		
		final ScarpedApp scarpedApp = ScarpedApp.getInstance();
		
		boolean isRegionPurchased = scarpedApp.isRegionPurchased(regionIndex);
		boolean hasTrialRegionExpired = scarpedApp.isTrialRegion(regionIndex);
		boolean isFirstStart = !scarpedApp.hasRegionTrialStarted();
		
		price.setText(ScarpedApp.getInstance().getRegionPriceString(regionIndex));
		
		if (!scarpedApp.isRegionPurchaseable(regionIndex) || isRegionPurchased || !isRegionPriced) {
			price.setVisibility(View.GONE);
			// On first start the button stays INVISIBLE and keeps its space; otherwise GONE
			// collapses it.
			buyRegionButton.setVisibility(isFirstStart ? View.INVISIBLE : View.GONE);
		} else {
			price.setVisibility(View.VISIBLE);
			buyRegionButton.setVisibility(View.VISIBLE);					
		}
	
		// Select and coverage buttons show for bought regions, for regions where isTrialRegion is
		// true, and before any trial has started.
		if (isRegionPurchased || hasTrialRegionExpired || isFirstStart) {
			selectRegionButton.setVisibility(View.VISIBLE);
			toggleCoverageButton.setVisibility(View.VISIBLE);
			coverageDisclaimer.setVisibility(View.GONE);
		} else {
			selectRegionButton.setVisibility(View.INVISIBLE);
			toggleCoverageButton.setVisibility(View.GONE);
			coverageDisclaimer.setVisibility(View.GONE);
		}
		
		if (!isRegionPurchased) {
			// The trial label shows only when no trial has started and this region is not a trial
			// region.
			if (isFirstStart && !hasTrialRegionExpired) {
				selectRegionButton.setText(CommonUtils.translateString("testRegion"));
			} else {
				selectRegionButton.setText(CommonUtils.translateString("selectRegion"));
			}
		} else {
			selectRegionButton.setText(CommonUtils.translateString("selectRegion"));
		}
		
		// Refreshed on every update, so later coverage checks use the current index.
		coverageIndex = scarpedApp.getOfflineCoverageIndex(regionIndex);
		if (coverageIndex != -1) {
			toggleCoverageButton.setText(CommonUtils.translateString("manageCoverages"));
			coverageDisclaimer.setVisibility(View.GONE);
		} else {
			// With no coverage the button is hidden even if it was made visible above.
			toggleCoverageButton.setVisibility(View.GONE);
			coverageDisclaimer.setVisibility(View.GONE);
		}
		
		ActionBar ab = getSupportActionBar();
		if (ab != null)ab.setSubtitle(dynRegAPI.getRegionTitle(regionIndex));
	}

	@Override
	public void onCompleted(boolean success) { // callback sent by ScarpedApp when a purchase has finished
		if (success) {
			this.selectRegion(null); // automatically select the active region if purchase successfully completed
		} else {
			updateUI();
		}
	}
	
	@Override
	public void onUpdate() {
		// Fraction downloaded times MAX_PROGRESS, e.g. 25 MB of 100 MB gives 0.25 × 10000 = 2500.
		if (offCovAPI.getCoverageStatus(coverageIndex).equals(OfflineCoverageAPI.CoverageStatus.Downloading)) {
			final double absoluteDownloadSize = offCovAPI.getCoverageSize(coverageIndex).doubleValue(); 
			double downloaded = offCovAPI.getCoverageBytesDownloaded(coverageIndex).doubleValue();
			
			progressBarCoverageDownload.setProgress(	(int) (downloaded / absoluteDownloadSize * MAX_PROGRESS));
		}
	}

	@Override
	public void onStarted(long coverageIndex) {
		// Ignores download events for other coverages.
		if (coverageIndex == this.coverageIndex) {
			updateUI();
			progressBarCoverageDownload.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onStopped(long coverageIndex) {
		if (coverageIndex == this.coverageIndex) {
			// Stops progress callbacks and refreshes the buttons once this region's download ends.
			ScarpedApp.unregisterCoverageDownloadUpdateListener(this);
			updateUI();
			progressBarCoverageDownload.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDisconnected() {
		
	}

	@Override
	public void onCancelled() {
		
	}

	@Override
	public void onMobileConnected() {
		// Queries the store inventory again whenever a mobile or Wi-Fi connection returns.
		ScarpedApp.getInstance().queryInventoryAsync();
		
	}

	@Override
	public void onWiFiConnected() {
		ScarpedApp.getInstance().queryInventoryAsync();
		
	}

}
