package de.jalmetix.utils;

import android.support.v4.app.Fragment;

/**
 * Empty fragment for tabs whose content is shown outside the tab host.
 */
public class NoOpFragment extends Fragment {
}
