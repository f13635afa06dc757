package de.jalmetix.testsupport;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow replaces the framework's TabHost logic (the first tab added is not selected, no change
 * is reported, the tab widget stays empty); these empty shadows, named in robolectric.properties, let the framework's
 * TabHost run as on a device.
 */
public final class FrameworkTabs {
    private FrameworkTabs() {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
