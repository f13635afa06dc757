package de.jalmetix.ds.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.dssbase.R;
import de.jalmetix.scarpedAPI.ChallengeStats;
import de.jalmetix.scarpedAPI.DSRegionLiftData;
import de.jalmetix.scarpedAPI.DSRegionLiftsDataArray;
import de.jalmetix.scarpedAPI.DSRegionWeatherData;
import de.jalmetix.scarpedAPI.DSRegionWeatherDataArray;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.XLContentUtils;

/**
 * DSLauncherTopView represents an abstraction of the top part of the DSLauncher view including
 * current weather, username, mountain temperature, height meters and distance in the current week
 * and total/opened lifts in the currently selected region.
 */
public class DSLauncherTopView {
    private static final String TAG = "DSLauncherTopView";
    private final static ScarpedApp scarpedApp = ScarpedApp.getInstance();

    private final View topView;
    private final DSRootView rootView;

    private ImageView mIconWeather;

    private TextView mTextMountainTemperature;
    private TextView mTextUsername;
    private TextView mTextHeightMeterWeek;
    private TextView mTextDistanceWeek;
    private TextView mTextOpenTotalLifts;

    private View mGroupChallenge;
    private View mGroupChallengeLoggedOut;
    private View mGroupPurchase;
    
    private DSRegionWeatherData regionWeatherData;
    private DSRegionLiftsDataArray regionLiftDataArray;

    /**
     * Constructs an DSLauncherTopView object with the given DSRootView root view and the results
     * of inflating the top view of the DSLauncher view.
     *
     * @param rootView main DSRootView instance
     * @param topView DSLauncher top view, a children of the root view
     * @see DSRootView
     */
    public DSLauncherTopView(DSRootView rootView, View topView) {
        this.topView = topView;
        this.rootView = rootView;

        mIconWeather = (ImageView) topView.findViewById(R.id.IconWeather);
        mTextMountainTemperature = (TextView) topView.findViewById(R.id.TextMountainTemperature);
        mTextUsername = (TextView) topView.findViewById(R.id.TextUsername);
        mTextHeightMeterWeek = (TextView) topView.findViewById(R.id.TextHeightMeterWeek);
        mTextDistanceWeek = (TextView) topView.findViewById(R.id.TextDistanceKmWeek);
        mTextOpenTotalLifts = (TextView) topView.findViewById(R.id.TextOpenTotalLifts);
        mGroupChallenge = topView.findViewById(R.id.GroupChallenge);
        mGroupChallengeLoggedOut = topView.findViewById(R.id.GroupChallengeLoggedOut);
        mGroupPurchase = topView.findViewById(R.id.GroupPurchase);
    }

    /**
     * Updates weather data (i.e. icon and mountain temperature), the challenge values of the
     * logged in user and lifts data (i.e. open and total) for the given region. If the region is
     * not valid, an unknown weather icon and zero lifts are shown.
     */
    public void updateValues(int currentRegionID){
        DSRegionWeatherDataArray weatherDataArray = DSUtils.getRegionWeatherData(currentRegionID);

        // weather data
        if (!DSUtils.isValidRegionID(currentRegionID) || weatherDataArray == null || weatherDataArray.size() <= 0 || currentRegionID < 0) {
            mIconWeather.setImageResource(R.drawable.icon_weather_unknown);
            mTextMountainTemperature.setText("…");
        } else {
            regionWeatherData = weatherDataArray.get(0);
            mIconWeather.setImageResource(DSUtils.getWeatherIconResId(regionWeatherData.getMountainWeatherCode(), true));
            mTextMountainTemperature.setText(Integer.valueOf(Math.round(regionWeatherData.getMountainTemperature())).toString());
        }

        mGroupPurchase.setVisibility(View.GONE);

        // Is user logged in?
        boolean loggedIn = XLContentUtils.loggedIn();

        mGroupChallengeLoggedOut.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        mGroupChallenge.setVisibility(loggedIn ? View.VISIBLE : View.GONE);

        if (loggedIn) {
            ChallengeStats challengeStats = XLContentUtils.getChallengeStats();

            mTextUsername.setText(XLContentUtils.getLoggedInFirstName() + " " +
                    XLContentUtils.getLoggedInLastName() +
                    (XLContentUtils.getLoggedInUsername().isEmpty() ? "" : " (" + XLContentUtils.getLoggedInUsername() + ")"));
            mTextHeightMeterWeek.setText(challengeStats.getDescent().toString() + " " +
                    scarpedApp.getString(R.string.unit_meter));
            mTextDistanceWeek.setText(Long.valueOf(Math.round(challengeStats.getDistance().doubleValue() / 1000d)).toString() + " " +
                    scarpedApp.getString(R.string.unit_km));
        }

        // region lifts data
        long totalLifts = 0;
        long totalOpenLifts = 0;

        if (DSUtils.isValidRegionID(currentRegionID)) {
            // calculate total lifts and total open lifts of all lift categories
            regionLiftDataArray = DSUtils.getRegionLiftData(currentRegionID);
        
            for (int i = 0; i < regionLiftDataArray.size(); i++) {
                DSRegionLiftData regionLiftData = regionLiftDataArray.get(i);

                totalOpenLifts += regionLiftData.getOpenLiftCount();
                totalLifts += regionLiftData.getLifts().size();
            }
        }

        mTextOpenTotalLifts.setText(Long.valueOf(totalOpenLifts).toString() + " / " +
                Long.valueOf(totalLifts).toString());
    }
}
