package de.jalmetix.main;

import android.os.Bundle;

import de.jalmetix.package_placeholder.R;

/**
 * Settings screen: hosts RMPreferenceFragment in the content frame of the base container.
 */
public class RMPreferenceFragmentActivity extends RMActivity {

	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.content_frame, new RMPreferenceFragment())
					.commit();
		}
	}
}
