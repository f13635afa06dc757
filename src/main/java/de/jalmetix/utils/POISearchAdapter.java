/*
 * Builds each row of a POI hit list from a SearchData, colouring the query words in the name and
 * loading the icon through Utils.loadImage. setQueryString splits the query into lower-case words
 * once, and getView reuses those words for every row it draws. A row is inflated with
 * RMLayoutInflater only when no recycled view is passed in.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import de.jalmetix.package_placeholder.R;

/**
 * List of POI search hits: name (R.id.name) with the words of the query highlighted, and icon
 * (R.id.icon).
 */
public class POISearchAdapter extends ArrayAdapter<POISearcher.SearchData> {

	/**
	 * Row layout, inflated in getView whenever there is no view to recycle.
	 */
	private final int mLayoutResId;
	private final int mHighlightColor;
	/**
	 * Lower-case words of the current query; an empty array means no highlighting at all.
	 */
	private String[] mQueryStrings = new String[0];

	public POISearchAdapter(Context context, int layoutResId, List<POISearcher.SearchData> objects) {
		super(context, layoutResId, objects);
		mLayoutResId = layoutResId;
		mHighlightColor = ScarpedApp.getInstance().getResources().getColor(R.color.highlighted_text);
	}

	/**
	 * The words to highlight (case ignored).
	 */
	public void setQueryString(String queryString) {
		// Example: "  Hütte Alm " becomes "hütte alm", then {"hütte", "alm"}. The emptiness check
		// matters because splitting "" gives one empty word, which would match at index 0 of every
		// name.
		String query = (queryString == null) ? "" : queryString.toLowerCase().trim();
		mQueryStrings = query.isEmpty() ? new String[0] : query.split("\\s+");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = (convertView != null) ? convertView : RMLayoutInflater.from(getContext()).inflate(mLayoutResId, parent, false);
		POISearcher.SearchData item = getItem(position);
		String name = (item.name == null) ? "" : item.name;

		TextView nameView = (TextView) view.findViewById(R.id.name);
		if (nameView != null) {
			SpannableString text = new SpannableString(name);
			String lowerName = name.toLowerCase();
			// Only the first occurrence of each word gets a span, and spans of different words may
			// overlap. Example: name "Alm Hütte" with word "alm" colours characters 0 to 3.
			for (String word : mQueryStrings) {
				int start = lowerName.indexOf(word);
				if (start >= 0) {
					text.setSpan(new ForegroundColorSpan(mHighlightColor), start, start + word.length(), 0);
				}
			}
			nameView.setText(text);
		}
		ImageView iconView = (ImageView) view.findViewById(R.id.icon);
		if (iconView != null) {
			Utils.loadImage(iconView, item.icon);
		}
		return view;
	}
}
