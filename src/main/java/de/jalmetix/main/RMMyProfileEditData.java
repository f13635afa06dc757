/*
 * Activity that, after the base RMActivity initialization, only sets the profile edit data layout.
 */
package de.jalmetix.main;

import android.os.Bundle;

import de.jalmetix.package_placeholder.R;

public class RMMyProfileEditData extends RMActivity {

    @Override
    public void initialize(Bundle savedInstanceState) {

        super.initialize(savedInstanceState);

        setContentView(R.layout.rm_ski_amade_my_profile_edit_data);
    }

}
