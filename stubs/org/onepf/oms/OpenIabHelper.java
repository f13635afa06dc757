// Stand-in for OpenIAB's OpenIabHelper (org.onepf.oms), which no registry serves.
// No store can be reached, so no purchase flow is ever started and no activity result belongs to it.
package org.onepf.oms;

import android.content.Intent;

public class OpenIabHelper {

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
