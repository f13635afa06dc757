/*
 * Shows the registration layout only; initialize does not call super.initialize.
 */
package de.jalmetix.ds.main;

import android.os.Bundle;

import de.jalmetix.dssbase.R;

public class DSRegistration extends DSActivity {

	@Override
	public void initialize(Bundle savedInstanceState) {
		setContentView(R.layout.ds_registration);		
	}
}
