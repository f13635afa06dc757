/*
 * Shows every store product that is not a subscription, each in an RMPurchaseableAdapter row, with
 * a message line above the list. onResume registers for purchase results, draws the inventory
 * already cached and asks the store for a fresh one. The store's answer comes back through
 * onCompleted, which rebuilds the list with updateUI. updateUI orders the products by SKU and
 * composes the message from the demo flag and from whether any products exist.
 */
package de.jalmetix.main;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.PurchaseCompletedListener;
import de.jalmetix.utils.RMPurchaseableAdapter;
import de.jalmetix.utils.ScarpedApp;

import java.util.TreeMap;

import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

/**
 * In-app purchases (without subscriptions, which ActivitySubscriptions offers): every product of
 * the store's inventory in a RMPurchaseableAdapter row with its buy button. FEATURE_NOT_IN_DEMO
 * (a feature asked for a purchase) shows the matching message above the list.
 */
public class RMPurchase extends RMActivity implements PurchaseCompletedListener {

	private ListView mListView;
	private TextView mTVMessage;
	private RMPurchaseableAdapter mPurchaseableAdapter;

	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		setContentView(R.layout.rm_downloads);
		mListView = (ListView) findViewById(android.R.id.list);
		mTVMessage = new TextView(this);
		((ViewGroup) mListView.getParent()).addView(mTVMessage, 0);
		mPurchaseableAdapter = new RMPurchaseableAdapter(this);
		mListView.setAdapter(mPurchaseableAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ScarpedApp.registerPurchaseCompletedListener(this);
		updateUI();
		// The store's answer arrives through onCompleted.
		scarpedApp.queryInventoryAsync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering in onPause, paired with the registration in onResume, stops store results
		// from updating a paused screen.
		ScarpedApp.unregisterPurchaseCompletedListener(this);
	}

	@Override
	public void updateUI() {
		super.updateUI();
		// This returns while initialize has not yet created the adapter.
		if (mPurchaseableAdapter == null) {
			return;
		}
		// ordered by SKU
		TreeMap<String, SkuDetails> products = new TreeMap<String, SkuDetails>();
		Inventory inventory = scarpedApp.getInventory();
		if (inventory != null) {
			for (SkuDetails skuDetails : inventory.getSkuMap().values()) {
				// Null entries and SKUs starting with "subscription_" are dropped; a duplicate SKU
				// would replace the earlier entry in the map.
				if (skuDetails != null && !skuDetails.getSku().startsWith("subscription_")) {
					products.put(skuDetails.getSku(), skuDetails);
				}
			}
		}
		mPurchaseableAdapter.clear();
		// TreeMap values come in ascending SKU order, so the rows are alphabetical by SKU.
		mPurchaseableAdapter.addAll(products.values());

		String message = "";
		if (getIntent().getBooleanExtra("FEATURE_NOT_IN_DEMO", false)) {
			message = CommonUtils.translateString("featureNotInDemo");
		}
		if (products.isEmpty()) {
			// With the demo flag and no products, the message has two lines; with only one of
			// these it has one line, and with neither the text is empty.
			message = (message.isEmpty() ? "" : message + "\n") + CommonUtils.translateString("purchaseNotAvailable");
		}
		mTVMessage.setText(message);
	}

	@Override
	public void onCompleted(boolean newPurchase) {
		updateUI();
	}

	/**
	 * A cancelled purchase changes nothing, so the list stays as it is.
	 */
	@Override
	public void onCancelled() {
	}
}
