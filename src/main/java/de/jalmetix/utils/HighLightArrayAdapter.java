package de.jalmetix.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Spinner adapter whose drop-down list marks the selected entry with a grey background. The
 * selection is the one RMSpinner passes on, or the checked entry of the drop-down list.
 */
public class HighLightArrayAdapter<T> extends ArrayAdapter<T> {

	private static final int HIGHLIGHT_COLOR = Color.LTGRAY;

	private int mSelectedPosition = -1;

	public HighLightArrayAdapter(Context context, int layoutResId) {
		super(context, layoutResId);
	}

	public void setSelectedPosition(int position) {
		mSelectedPosition = position;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = super.getDropDownView(position, convertView, parent);
		boolean selected = (position == mSelectedPosition)
				|| (parent instanceof ListView && ((ListView) parent).isItemChecked(position));
		view.setBackgroundColor(selected ? HIGHLIGHT_COLOR : Color.TRANSPARENT);
		return view;
	}
}
