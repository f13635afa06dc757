/*
 * Shows store products (SkuDetails) as list rows, one per adapter item. getView fills a reused
 * ViewHolder with the SKU, title, price, description and purchase state. It also derives a price
 * per day from the price string and the SKU suffix. The row's buy button sends its holder's
 * current SKU to ScarpedApp.purchaseItem, so whichever product a recycled row shows last is the
 * one bought.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import de.jalmetix.main.RMActivity;
import de.jalmetix.package_placeholder.R;

import java.text.NumberFormat;
import java.text.ParseException;

import org.onepf.oms.appstore.googleUtils.SkuDetails;

/**
 * ArrayAdapter over SkuDetails whose rows are inflated by hand, so the resource id passed to super
 * is 0.
 */
public class RMPurchaseableAdapter extends ArrayAdapter<SkuDetails> {
	
	static final String SKU_PRO = "de.jalmetix.everest.offline_1m";
	
	private RMLayoutInflater mInflater;
	
	public RMPurchaseableAdapter(Context context) {
		super(context, 0);
		mInflater = RMLayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A null item builds no row, and null is returned instead of a view.
		final SkuDetails thisPurchase = getItem(position);

		if(thisPurchase == null) {
			return null;
		}
		
		final ViewHolder holder;
		
		// New rows are inflated and given a holder in their tag. Recycled rows reuse the holder
		// from their tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.rm_purchaseable_row, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		
		// setSKU must run before getSKU and getSKUSuffix below, because it stores the SKU and
		// derives the suffix they return.
		holder.setSKU(thisPurchase.getSku());
		holder.setTitle(thisPurchase.getTitle());
		String skuPrice = thisPurchase.getPrice();
		holder.setPrice(skuPrice);
		
		// Only SKU_PRO takes its description from the translation key. Every other product shows
		// the store's own description.
		if( holder.getSKU().equals(SKU_PRO)){
			holder.setDescription(CommonUtils.translateString("purchase_pro_description_text"));
		}else {
			holder.setDescription(thisPurchase.getDescription());
		}
		
		// The checkbox shows the app's own purchase record, not anything stored in SkuDetails.
		holder.setBought( ScarpedApp.getInstance().isSKUPurchased(thisPurchase.getSku()) );
		
		// price per day
		String[] priceSplit = skuPrice.split("\\s+");
		// The price must split on whitespace into exactly a number and a currency, e.g. "9,00 €".
		// Other shapes get no per-day price here. With a parsed price of 9.0 and a suffix that
		// converts to 30 days, 0.3 is passed on together with "€".
		if( priceSplit.length == 2 ){
			String value = priceSplit[0];
			String currency = priceSplit[1];
			try {
				// Parsing uses the default locale's NumberFormat, so the decimal separator must
				// match the device locale.
				float price = NumberFormat.getInstance().parse(value).floatValue();
				int days = Utils.convertSKUSuffixToDays( holder.getSKUSuffix());
				holder.setPricePerDay( price / days, currency);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return convertView;
	}
	
	/*
	 * Holds views for each row of the list
	 */
	private static class ViewHolder {

		private ViewGroup mRow;
		/**
		 * Any of these views may be absent from the layout, so each setter below checks for null
		 * before use.
		 */
		private final TextView mTitle, mPrice, mDescription, mPricePerDay;
		private final Button mBtnSubscribe;
		private String SKU;
		private String SKU_suffix;
		private final CheckBox mBought;

		/*
		 * Sets the views from the layout file immediately so we don't have to
		 * keep finding them every time the row is recycled. Also saves object
		 * overhead.
		 */
		public ViewHolder(View row) {
			mRow = (ViewGroup) row;
			
			mTitle = (TextView) mRow
					.findViewById(R.id.purchaseTitle);
			mPrice = (TextView) mRow
					.findViewById(R.id.purchasePrice);
			
			mDescription = (TextView) mRow
					.findViewById(R.id.purchaseDescription);
			
			mBought = (CheckBox) mRow
					.findViewById(R.id.purchaseBought);
			
			mPricePerDay = (TextView) mRow
					.findViewById(R.id.tvPricePerDay);
			
			mBtnSubscribe = (Button) mRow.findViewById(R.id.btnPurchase);
			if( mBtnSubscribe != null){
				mBtnSubscribe.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// SKU is read when the click happens, not when the listener is created, so
						// a recycled row buys its latest SKU.
						ScarpedApp.getInstance().purchaseItem(RMActivity.getForegroundActivity(), SKU);
					}
				});
			}

		}
		
		/**
		 * Strips the consumable prefix to get the suffix. "de.jalmetix.consumable_10" gives
		 * "10", and "de.jalmetix.consumable_subscription_30_x" gives "30". A SKU without the
		 * prefix, such as SKU_PRO, is kept whole.
		 */
		public void setSKU(String sku){// e.g. "de.jalmetix.consumable_10"
			SKU = sku;
			SKU_suffix = sku.replace("de.jalmetix.consumable_", "");
			if (SKU_suffix.startsWith("subscription_")) {
				SKU_suffix = SKU_suffix.replace("subscription_", "");
				int idx = SKU_suffix.indexOf('_');
				if (idx >= 0) {
					SKU_suffix = SKU_suffix.substring(0, idx);
				}
			}
			
		}
		
		public String getSKU(){
			return SKU;
		}
		
		public String getSKUSuffix(){
			return SKU_suffix;
		}
		
		public void setTitle(String title) {
			// The greedy regex removes everything from the first whitespace plus "(" to the last
			// ")". For example, "Pro (Everest App)" becomes "Pro".
			if( mTitle != null)
				mTitle.setText(title.replaceFirst("\\s\\(.*\\)", "")); // cut out the app name in brackets
		}
		
		public void setPrice(String price) {
			if( mPrice != null)
				mPrice.setText(price);
		}
		
		public void setPricePerDay(float price, String priceString) {
			if( mPricePerDay != null){
				// The translated format string gets the per-day float first and the currency text
				// second.
				String value = String.format(CommonUtils.translateString("format_price_per_day"), price, priceString);
				mPricePerDay.setText(value);
			}
		}
		
		public void setDescription(String description) {
			if(mDescription != null) { mDescription.setText(description);}
		}
		
		public void setBought(Boolean bought) {
			if(mBought != null) { mBought.setChecked(bought); }
		}

	}

}
