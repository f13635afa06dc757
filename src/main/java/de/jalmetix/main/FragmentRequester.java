package de.jalmetix.main;

import android.support.v4.app.Fragment;

/**
 * Implemented by the activity or parent fragment that hosts a LayoutContainerFragment.
 */
public interface FragmentRequester {

    /**
     * Supplies the fragment to be shown inside a container.
     *
     * @return fragment
     */
    Fragment getFragment();
}
