/*
 * Subscription purchase screen. Each resume rebuilds an adapter of subscription SKUs from the
 * billing inventory, ordered by their length in days. It then inflates the layout page chosen by
 * mPageIndex and attaches the adapter to it. While the screen is visible it listens for completed
 * purchases, and it closes once full features are activated.
 */
package de.jalmetix.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.PurchaseCompletedListener;
import de.jalmetix.utils.RMPurchaseableAdapter;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.Utils;

import java.util.Map;
import java.util.TreeMap;

import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class ActivitySubscriptions extends RMActivity implements PurchaseCompletedListener{
	
	static final String TAG = "de.jalmetix.main.ActivitySubscriptions";
	
	private ListView mListView;
	private RMPurchaseableAdapter mPurchaseableAdapter;
	private TextView mTVMessage;
	private ImageView mIVSubscriptions;
	/**
	 * Selects the layout named rm_activity_subscriptions_<index>; actionNext advances it.
	 */
	private int mPageIndex = 0; // switch between different subscriptions layouts

	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
	}
    
    private void selectPage(int pageIndex) {
        
        // The layout is looked up by name, so page 1 resolves
        // "<package>:layout/rm_activity_subscriptions_1".
        int resID = this.getResources().getIdentifier(this.getPackageName() + ":layout/rm_activity_subscriptions_" + Integer.toString(pageIndex), null, null);
        this.setContentView(resID);
        
        mListView = (android.widget.ListView) this.findViewById(android.R.id.list);
        // Each page layout may omit the list, the text or the image, so each view is null-checked
        // before use.
        if (mListView != null) {
            mListView.setAdapter(mPurchaseableAdapter);
        }

        mTVMessage = (TextView) this.findViewById(R.id.tvMainText);
        if (mTVMessage != null) {
            Intent intent = getIntent();
            // The FEATURE_NOT_IN_DEMO intent extra switches the message to the
            // "subscriptions_text_notindemo" string key.
            boolean isFeatureNotInDemo = intent.getBooleanExtra("FEATURE_NOT_IN_DEMO", false);
            String subsText = CommonUtils.translateString(isFeatureNotInDemo ? "subscriptions_text_notindemo" : "subscriptions_text");
            mTVMessage.setText(subsText);
        }

        mIVSubscriptions = (ImageView) this.findViewById(R.id.ivSubscriptions);
        if (mIVSubscriptions != null) {
            String lang = Utils.getLanguageCode();
            // German uses img/premium_tabelle.png under the persistents path, and every other
            // language uses premium_tabelle_eng.png.
            String resIdent = "file://" + ScarpedApp.getInstance().getPersistentsPath() + "img/premium_tabelle";
            if (!lang.equals("de")) {
                resIdent += "_eng";
            }
            resIdent += ".png";
        	CommonUtils.getImageLoader().displayImage(resIdent, mIVSubscriptions);
        }

    }
    
	@Override
	protected void onResume() {
		super.onResume();
        mPurchaseableAdapter = new RMPurchaseableAdapter(this); // rebuilt on every resume

        scarpedApp.queryInventoryAsync();
        // If the inventory is null, no SKU is added and the list stays empty.
        Inventory inventory = scarpedApp.getInventory();
        
        // datastructure to order subscriptions by their length in days
        TreeMap<Integer, SkuDetails> subscriptions = new TreeMap<Integer, SkuDetails>();

        if (inventory != null) {
        	Map<String, SkuDetails> skuDetailsMap = inventory.getSkuMap();
            for (SkuDetails skuDetails: skuDetailsMap.values()) {
                if (skuDetails != null && skuDetails.getSku().startsWith("subscription_")) {
                	// The suffix is cut at its first underscore, so "subscription_X_Y" yields "X".
                	String skuSuffix = skuDetails.getSku().replace("subscription_", "");
                	int idx = skuSuffix.indexOf('_');
                	if (idx >= 0) {
                		skuSuffix = skuSuffix.substring(0, idx);
                	}
                	// A SKU is kept only if it equals the SKU that getSubscriptionSKU returns for
                	// its suffix. Two SKUs mapping to the same day count share one key, so the
                	// later one replaces the earlier.
                	if (skuDetails.getSku().equals(ScarpedApp.getSubscriptionSKU(skuSuffix))) {
                		subscriptions.put(Utils.convertSKUSuffixToDays(skuSuffix), skuDetails);
                	}
                }
            }
        }
        
        // add each subscription to adapter
        for (SkuDetails skuDetails: subscriptions.values()) {
        	// TreeMap values iterate in ascending key order, so the shortest subscription is
        	// listed first.
        	mPurchaseableAdapter.add(skuDetails);
        }
        
        // The page is selected after the adapter is filled, so the list receives the newly built
        // adapter.
        selectPage(mPageIndex);
        
        // This registration is paired with the unregistration in onPause, so purchase callbacks
        // arrive only while the screen is in the foreground.
        ScarpedApp.registerPurchaseCompletedListener(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
        ScarpedApp.unregisterPurchaseCompletedListener(this);
	}

	public void actionNext(View view) {
		// Each step re-inflates the whole content view through selectPage and reattaches the
		// current adapter.
		mPageIndex++;
        selectPage(mPageIndex);
	}

	@Override
	public void onCompleted(boolean purchaseSuccessful) {
        // The screen closes when full features are active, whatever purchaseSuccessful says.
        if (scarpedApp.fullFeaturesActivated()) {
            ActivitySubscriptions.this.finish();
		}
	}

	@Override
	public void onCancelled() {
	}
}
