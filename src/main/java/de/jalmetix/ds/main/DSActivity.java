/*
 * Base activity for the DS screens that looks up the shared toolbar once the parent has
 * initialized.
 */
package de.jalmetix.ds.main;

import android.os.Bundle;
import android.view.View;

import de.jalmetix.dssbase.R;
import de.jalmetix.main.RMActivity;

public class DSActivity extends RMActivity {
    /**
     * May be null, so subclasses such as DSLogin check it before use.
     */
    protected View mTopBar;

    @Override
    public void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);
        mTopBar=findViewById(R.id.llToolbar);
    }
}
