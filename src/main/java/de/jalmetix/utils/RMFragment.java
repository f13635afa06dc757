package de.jalmetix.utils;

import android.support.v4.app.Fragment;

/**
 * Base fragment; updateUI is a no-op hook that subclasses override to refresh their views.
 */
public class RMFragment extends Fragment
{

	public void updateUI() {
		// Override this method in subclasses to implement the UI update.
	}
}
