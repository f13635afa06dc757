/*
 * Shows the screen for buying more topo map coverage, with its purchase button disabled and
 * labelled as coming soon. While the screen is resumed it is registered as a purchase listener,
 * and a completed purchase refreshes the text through updateUI. The message is built from a format
 * string filled with a bracketed price-not-found text.
 */
package de.jalmetix.main;

import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.PurchaseCompletedListener;
import de.jalmetix.utils.ScarpedApp;

import org.onepf.oms.appstore.googleUtils.Inventory;

public class TopoCoveragesPurchase extends RMActivity implements PurchaseCompletedListener {
	@SuppressWarnings("unused")
	private static final String TAG = TopoCoveragesPurchase.class.getName();

	private TextView tv_main;
	private Button bt_activate;
	private Resources res;

	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		setContentView(R.layout.rm_coverages_topomaps_purchase);
		tv_main = ((TextView) findViewById(R.id.tv_text_main));
		bt_activate = ((Button) findViewById(R.id.bt_purchase));
		res = ScarpedApp.getInstance().getResources();

		bt_activate.setEnabled(false);
		bt_activate.setText(CommonUtils.translateString("ComingSoon"));
	}

	@Override
	protected void onResume() {
		super.onResume();
    	// Registration lasts only from onResume to onPause, so purchase callbacks reach only a
    	// visible screen.
    	ScarpedApp.registerPurchaseCompletedListener(this);
    	updateUI();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ScarpedApp.unregisterPurchaseCompletedListener(this);

	}

	@Override
	public void updateUI() {
		super.updateUI();
        // For example, if the price-not-found text is "n/a", the value inserted into the format is
        // "(n/a)".
        String priceString = "(" + CommonUtils.translateString("priceNotFound") + ")";

   		Inventory inventory = ScarpedApp.getInstance().getInventory();
		if (inventory != null) {
			inventory.getSkuDetails("more_topomaps");
		}

		tv_main.setText(String.format(CommonUtils.translateString("manage_coverages_more_topomaps_text"), priceString));
	}

	@Override
	public void onCompleted(boolean paidVersion) {
		updateUI();
	}

	@Override
	public void onCancelled() {
	}
}
