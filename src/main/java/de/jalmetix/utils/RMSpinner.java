/*
 * Overrides both setSelection variants. Each one records, before the change, whether the position
 * is already selected, then calls selectionSet. selectionSet passes the position to a
 * HighLightArrayAdapter. For a re-selection it calls the OnItemSelectedListener itself, because a
 * spinner does not report a selection that does not change.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * Spinner that reports a selection also when the entry chosen is the one already selected, and
 * tells a HighLightArrayAdapter which entry is selected.
 */
public class RMSpinner extends AppCompatSpinner {

	public RMSpinner(Context context) {
		super(context);
	}

	public RMSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RMSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setSelection(int position) {
		// This must be read before super.setSelection; afterwards the position would always equal
		// the selected one.
		boolean same = (position == getSelectedItemPosition());
		super.setSelection(position);
		selectionSet(position, same);
	}

	@Override
	public void setSelection(int position, boolean animate) {
		boolean same = (position == getSelectedItemPosition());
		super.setSelection(position, animate);
		selectionSet(position, same);
	}

	private void selectionSet(int position, boolean same) {
		if (getAdapter() instanceof HighLightArrayAdapter) {
			((HighLightArrayAdapter<?>) getAdapter()).setSelectedPosition(position);
		}
		if (same && getOnItemSelectedListener() != null) {
			// The listener receives the view and id of the item that is now selected, which is the
			// one at position.
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}
}
