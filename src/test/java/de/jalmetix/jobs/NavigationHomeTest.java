package de.jalmetix.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.jalmetix.ds.main.DSRootView;
import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.dssbase.R;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.ScarpedApp;

/** Job 4, DS part: the home screen's top view shows the current region's weather and lift counts from the feeds. */
@RunWith(RobolectricTestRunner.class)
public class NavigationHomeTest {

    @Before
    public void freshDSState() throws Exception {
        AppRun.freshDSState();
    }

    @Test
    public void topViewShowsTemperatureAndOpenLiftsOfTheFeeds() throws Exception {
        Activity home = AppRun.start();
        assertTrue(home instanceof DSRootView);
        assertTrue(DSUtils.getCurrentRegionID() == 0);

        File store = ScarpedApp.getInstance().getScarpedApp().getServerStoreDir();
        AppRun.write(new File(store, "ds/weather.json"), "[{\"regionId\": 0, \"name\": \"Dolomiti\", \"mountainWeatherCode\": 1, \"mountainTemperature\": -7.4,"
                + " \"mountainWindSpeed\": 10, \"mountainSnowDepth\": 120, \"valleyTemperature\": 2, \"valleyWindSpeed\": 5, \"valleySnowDepth\": 40, \"forecast\": []}]");
        AppRun.write(new File(store, "ds/lifts.json"), "["
                + "{\"id\": 1, \"regionId\": 0, \"skiresortRID\": 10, \"pid\": 101, \"name\": \"A\", \"number\": \"1\", \"state\": \"opened\"},"
                + "{\"id\": 2, \"regionId\": 0, \"skiresortRID\": 10, \"pid\": 102, \"name\": \"B\", \"number\": \"2\", \"state\": \"closed\"},"
                + "{\"id\": 3, \"regionId\": 0, \"skiresortRID\": 11, \"pid\": 103, \"name\": \"C\", \"number\": \"3\", \"state\": \"opened\"},"
                + "{\"id\": 4, \"regionId\": 6, \"skiresortRID\": 12, \"pid\": 104, \"name\": \"D\", \"number\": \"4\", \"state\": \"opened\"}]");

        TextView temperature = home.findViewById(R.id.TextMountainTemperature);
        TextView lifts = home.findViewById(R.id.TextOpenTotalLifts);
        try {
            AppRun.until("the feeds on the top view", 15000,
                    () -> "-7".contentEquals(temperature.getText()) && "2 / 3".contentEquals(lifts.getText()));
        } catch (AssertionError e) {
            throw new AssertionError(temperature.getText() + " | " + lifts.getText() + " | weather " + DSUtils.getRegionWeatherData(0)
                    + " lifts " + DSUtils.getRegionLiftData(0).size() + " store " + store);
        }
    }
}
