/*
 * Shows the community selection layout, whose two click handlers open the performance check and
 * the challenge screens.
 */
package de.jalmetix.ds.main;

import android.os.Bundle;
import android.view.View;

import de.jalmetix.dssbase.R;
import de.jalmetix.external.QuickLinkFactory;

public class CommunitySelection extends DSActivity {
    @Override
    public void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);
        setContentView(R.layout.ds_community_selection);
    }

    /**
     * The action constant comes from the imported external factory, while the start call goes
     * through the utils factory with an empty third argument.
     */
    public void actionPerformanceCheck(View view) {
        de.jalmetix.utils.QuickLinkFactory.startActivity(CommunitySelection.this, QuickLinkFactory.IntentActionDSPerformanceCheck, "");
    }

    public void actionChallenge(View view) {
        de.jalmetix.utils.QuickLinkFactory.startActivity(CommunitySelection.this, QuickLinkFactory.IntentActionChallenge, "");
    }
}
