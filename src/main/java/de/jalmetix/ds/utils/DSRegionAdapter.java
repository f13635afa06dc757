/*
 * Drives an expandable list with one group row per stored region index. The category string
 * (Weather, Lifts or Webcams) decides what the children show: per-sub-region forecast strips,
 * lifts or ski circuits, or webcam names. Rows are recycled through view holders kept in each
 * view's tag, and each holder's setPosition(s) reloads data from DSUtils for the row it now shows.
 * For a valid region, child 0 is a select-region row, and getChildId shifts the other positions
 * down by one so holders index data from zero. Lift and webcam holders turn that flat index into a
 * sub-region plus an inner index by subtracting each sub-region's size in turn.
 */
package de.jalmetix.ds.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import de.jalmetix.dssbase.R;
import de.jalmetix.external.QuickLinkFactory;
import de.jalmetix.scarpedAPI.DSForecastDateCodesArray;
import de.jalmetix.scarpedAPI.DSLift;
import de.jalmetix.scarpedAPI.DSOpenState;
import de.jalmetix.scarpedAPI.DSRegionLiftData;
import de.jalmetix.scarpedAPI.DSRegionLiftsDataArray;
import de.jalmetix.scarpedAPI.DSRegionWeatherData;
import de.jalmetix.scarpedAPI.DSRegionWeatherDataArray;
import de.jalmetix.scarpedAPI.DSRegionWebcamData;
import de.jalmetix.scarpedAPI.DSRegionWebcamDataArray;
import de.jalmetix.scarpedAPI.DSSkiCircuit;
import de.jalmetix.scarpedAPI.DSWebcam;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.TimerTask;

public class DSRegionAdapter extends BaseExpandableListAdapter {

    private static final String TAG = "DSRegionAdapter";

    /**
     * Static, so every adapter instance shares the same formatter objects; each constructor call
     * sets their time zone to UTC again.
     */
    private static SimpleDateFormat fullWeekDayFormat;
    private static SimpleDateFormat shortHourMinFormat;
    private static SimpleDateFormat skiCircuitUpdateDateFormat;
    /**
     * Keyed by the recycled group row view; getGroupView looks up the task for a reused row and
     * cancels it before binding the row to a new position.
     */
    private HashMap<View, TimerTask> mConvertView2TimerTask = new HashMap<View, TimerTask>();
    /**
     * Group position i maps to element i; getRegionId converts an element to the ID used with
     * DSUtils through the dynamic regions API sort index.
     */
    private List<Long> regionIndices;
    private final DynamicRegionsAPI dynamicRegionsAPI;
    /**
     * Compared against DSUtils.DSCategory constant names in every category branch; a null category
     * makes getGroupCount return 0, so no rows are requested.
     */
    private String category;

    /**
     * Compared with the raw region index in getGroupView to highlight the current region's row;
     * the invalid index is replaced in the constructor.
     */
    private long mActiveRegion = DynamicRegionsAPI.getInvalidRegionIndex();

    static {
        // "EEEE" gives the full weekday name for each forecast column, and "H:mm" gives lift
        // opening times without a leading zero on the hour.
        fullWeekDayFormat = new SimpleDateFormat("EEEE");
        shortHourMinFormat = new SimpleDateFormat("H:mm");

        // The pattern is read from a string resource through the application instance, so that
        // instance must exist when this class is first loaded.
        skiCircuitUpdateDateFormat = new SimpleDateFormat(ScarpedApp.getInstance().getString(
                R.string.DSDateFormatSkiCircuitUpdateDate));
    }

    private Activity context;
    private RMLayoutInflater mInflater;

    /**
     * Resolves the active region from the current region ID and sets all three shared formatters
     * to UTC, so dates print as UTC wall-clock values whatever the device zone is.
     */
    public DSRegionAdapter(Activity conxt, List<Long> regionIndices, String category) {
        this.context = conxt;
        this.regionIndices = regionIndices;
        this.category = category;
        this.mInflater = RMLayoutInflater.from(conxt);
        dynamicRegionsAPI = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
        mActiveRegion = DSUtils.getRegionIndex(DSUtils.getCurrentRegionID());
        fullWeekDayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        shortHourMinFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        skiCircuitUpdateDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Each constant's ordinal is what getChildType returns, and getChildTypeCount returns the
     * number of constants, so the list keeps a separate recycle pool per constant; adding one
     * changes both.
     */
    protected enum ChildType {
        Default, SelectRegion
    };

    /**
     * Caches the group row's views plus summary data prefetched for the region at its position; a
     * recycled row calls setPosition so that data matches the new position.
     */
    private class GroupViewHolder {
        private ViewGroup mRow;
        private int position;

        public ImageView circleImage;
        public TextView displayName;
        public TextView circleNumber;
        public View backgroundView;
        public View highlightView;

        public ImageView rowIcon;

        public View liftsOverview;
        public TextView textOpenLifts;
        /**
         * Set only in the Lifts category for a valid region ID; getGroupView shows the open-lifts
         * overview when this is non-null.
         */
        private Pair<Long, Long> openTotalLifts;

        public View weatherOverview;
        public TextView textSnowHeight;

        public DSRegionWeatherData regionData;
        public DSRegionWeatherDataArray regionWeatherDataArray;
        public DSForecastDateCodesArray dateCodes;

        public DSRegionLiftsDataArray regionLiftsDataArray;

        public GroupViewHolder(int pos, View row) {
            mRow = (ViewGroup) row;

            circleImage = (ImageView) mRow.findViewById(R.id.CircleImageView);
            displayName = (TextView) mRow.findViewById(R.id.DisplayNameTextView);
            circleNumber = (TextView) mRow.findViewById(R.id.CircleNumberTextView);
            backgroundView = mRow.findViewById(R.id.backgroundView);
            highlightView = mRow.findViewById(R.id.highlightView);

            rowIcon = (ImageView) mRow.findViewById(R.id.RowIcon);

            liftsOverview = mRow.findViewById(R.id.LiftsOverview);
            textOpenLifts = (TextView) mRow.findViewById(R.id.TextOpenLifts);

            weatherOverview = mRow.findViewById(R.id.WeatherOverview);
            textSnowHeight = (TextView) mRow.findViewById(R.id.TextSnowHeight);

            setPosition(pos);
        }

        /**
         * For a valid region ID, the Lifts category first sums lift counts, and then every
         * category takes the first weather entry. getGroupView treats a non-null regionData as
         * "region has data" in all three categories, including Lifts and Webcams.
         */
        public void setPosition(int pos) {
            this.position = pos;

            // reload data
            int regionId = getRegionId(position);

            if (DSUtils.isValidRegionID(regionId)) {

                // prefetch some data
                if (category.equals(DSUtils.DSCategory.Lifts.name())) {
                    regionLiftsDataArray = DSUtils.getRegionLiftData(regionId);

                    long openLifts = 0;
                    long totalLifts = 0;
                    // Adds open lifts and list sizes across sub-regions, e.g. 2 open of 4 and 3
                    // open of 6 give the pair (5, 10).
                    for (int i = 0; i < regionLiftsDataArray.size(); i++) {
                        DSRegionLiftData rldata = regionLiftsDataArray.get(i);
                        openLifts += rldata.getOpenLiftCount();
                        totalLifts += rldata.getLifts().size();
                    }
                    openTotalLifts = new Pair<Long, Long>(openLifts, totalLifts);
                }

                // prefetch some data
                regionWeatherDataArray = DSUtils.getRegionWeatherData(getRegionId(position));
                // Only the first weather entry feeds the group row; an empty array leaves
                // regionData and dateCodes null, and getGroupView then hides the row icon and
                // overview.
                if (regionWeatherDataArray.size() > 0) {
                    regionData = regionWeatherDataArray.get(0);
                    dateCodes = regionData.getForecastDateCodes();
                } else {
                    regionData = null;
                    dateCodes = null;
                }
            } else {
                regionData = null;
                dateCodes = null;
            }

        }

        public Pair<Long, Long> getOpenTotalLifts() {
            return openTotalLifts;
        }

    }

    /**
     * Holder for the select-region child row. It stores itself as the button's tag, so code that
     * only has the button can read the region ID through getTag.
     */
    public class SelectRegionChildViewHolder {
        private ViewGroup mRow;
        private Button buttonSelectRegion;
        private int regionID;

        public SelectRegionChildViewHolder(int regionID, View row) {
            mRow = (ViewGroup) row;
            buttonSelectRegion = (Button) mRow.findViewById(R.id.ButtonSelectRegion);
            buttonSelectRegion.setTag(this);
            setRegionID(regionID);
        }

        public void setRegionID(int regionID) {
            this.regionID = regionID;
        }

        public int getRegionID() {
            return regionID;
        }
    }

    /**
     * Holder for one weather child row, which shows one sub-region's forecast; the forecast
     * columns are rebuilt in getChildView on every bind.
     */
    private class WeatherChildrenViewHolder {
        private ViewGroup mRow;

        private int childPosition;
        private int groupPosition;

        public DSRegionWeatherData regionData;
        public DSRegionWeatherDataArray regionWeatherDataArray;
        public DSForecastDateCodesArray dateCodes;
        public TextView textRegionSubname;
        public LinearLayout llChildren;
        public View containerRegionSubname;

        public WeatherChildrenViewHolder(int groupPosition, int childPosition, View row) {
            mRow = (ViewGroup) row;

            textRegionSubname = (TextView) mRow.findViewById(R.id.TextSubRegionName);
            containerRegionSubname = mRow.findViewById(R.id.TextSubRegionNameContainer);
            llChildren = (LinearLayout) mRow.findViewById(R.id.LLchildren);

            setPositions(groupPosition, childPosition);
        }

        /**
         * childPosition is the already-shifted index from getChildId and is used directly in the
         * weather array. For a valid region the child count is size + 1 with the select row at 0,
         * so shifted indices run from 0 to size - 1.
         */
        public void setPositions(int groupPosition, int childPosition) {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;

            int regionID = getRegionId(groupPosition);
            regionWeatherDataArray = DSUtils.getRegionWeatherData(regionID);
            regionData = regionWeatherDataArray.get(childPosition);
            dateCodes = regionData.getForecastDateCodes();
        }
    }

    /**
     * Holder for one lift row; the group's lifts are spread over several sub-region lists, and
     * setPositions picks the list and the index inside it.
     */
    public class LiftChildrenViewHolder {
        private ViewGroup mRow;

        public DSRegionLiftsDataArray regionLiftsArray;
        public DSRegionLiftData regionLiftData;
        public String subRegionTitle;

        private int childPosition;
        /**
         * Index inside regionLiftData's lift list; 0 marks the first lift of a sub-region, which
         * getChildView uses to show the sub-region header.
         */
        private int innerChildPosition;
        private int groupPosition;
        public ViewGroup viewGroupRegionSubname;
        public TextView textSubRegionTitle;
        public ImageView iconOpenState;
        public TextView textLiftNumber;
        public TextView textLiftTitle;
        public TextView textLiftOpenTimes;
        public TextView textLiftType;
        public TextView textLiftInfoText;
        public ImageView iconLiftType;
        public TextView textCapacity;

        public LiftChildrenViewHolder(int groupPosition, int childPosition, View row) {

            mRow = (ViewGroup) row;

            viewGroupRegionSubname = (ViewGroup) mRow.findViewById(R.id.TextSubRegionNameContainer);
            textSubRegionTitle = (TextView) mRow.findViewById(R.id.TextSubRegionName);

            iconOpenState = (ImageView) mRow.findViewById(R.id.IconOpenState);
            textLiftNumber = (TextView) mRow.findViewById(R.id.TextLiftNumber);
            textLiftTitle = (TextView) mRow.findViewById(R.id.TextLiftName);
            textLiftOpenTimes = (TextView) mRow.findViewById(R.id.TextLiftOpenTimes);
            textLiftType = (TextView) mRow.findViewById(R.id.TextLiftType);
            textLiftInfoText = (TextView) mRow.findViewById(R.id.TextLiftInfoText);

            iconLiftType = (ImageView) mRow.findViewById(R.id.IconLiftType);
            textCapacity = (TextView) mRow.findViewById(R.id.TextCapacity);

            setPositions(groupPosition, childPosition);
        }

        /**
         * Walks the sub-regions and subtracts each lift count until the index falls inside one.
         * For example, with sub-regions of 3 and 5 lifts, index 4 is not below 3, so it becomes 1;
         * 1 is below 5, so lift 1 of the second sub-region is chosen together with that ski
         * resort's name.
         */
        public void setPositions(int groupPosition, int childPosition) {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;

            int regionID = getRegionId(groupPosition);
            regionLiftsArray = DSUtils.getRegionLiftData(regionID);

            // iterate data
            innerChildPosition = childPosition;
            for (int i = 0; i < regionLiftsArray.size(); i++) {
                regionLiftData = regionLiftsArray.get(i);
                if (innerChildPosition < regionLiftData.getLifts().size()) {
                    subRegionTitle = DSUtils.getSkiresortName(regionLiftData.getSkiresortRID());
                    break;
                } else {
                    innerChildPosition -= regionLiftData.getLifts().size();
                }
            }
        }

        /**
         * Valid only after setPositions has found the sub-region holding the index; it reads the
         * lift at the inner index.
         */
        public DSLift getLift() {
            return regionLiftData.getLifts().get(innerChildPosition);
        }

    }

    /**
     * Holder for one ski circuit row; circuits are a single flat list per region, so no inner
     * mapping is needed.
     */
    public class SkiCircuitViewHolder {
        private ViewGroup mRow;
        private int childPosition;
        private int groupPosition;

        public DSSkiCircuit skiCircuit;

        public ImageView iconOpenState;
        public TextView textSkiCircuitTitle;
        public TextView textSkiCircuitUpdateDate;
        public TextView textSkiCircuitInfoText;
        public View viewSkiCircuitColor;
        public TextView textSkiCircuitColor;

        public SkiCircuitViewHolder(int groupPosition, int childPosition, View row) {
            mRow = (ViewGroup) row;

            iconOpenState = (ImageView) mRow.findViewById(R.id.IconOpenState);
            textSkiCircuitTitle = (TextView) mRow.findViewById(R.id.TextCircuitName);
            textSkiCircuitUpdateDate = (TextView) mRow.findViewById(R.id.TextCircuitUpdateTime);
            textSkiCircuitInfoText = (TextView) mRow.findViewById(R.id.TextCircuitInfo);
            viewSkiCircuitColor = mRow.findViewById(R.id.ViewCircuitColor);
            textSkiCircuitColor = (TextView) mRow.findViewById(R.id.TextCircuitColor);

            setPositions(groupPosition, childPosition);
        }

        /**
         * The position indexes the list from DSUtils.getSkiCircuits for the group's region
         * directly.
         */
        public void setPositions(int groupPosition, int childPosition) {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;

            skiCircuit = DSUtils.getSkiCircuits(getRegionId(groupPosition)).get(childPosition);
        }
    }

    /**
     * Holder for one webcam row. Unlike the other holders, it writes its own text views in
     * setPositions, so getChildView needs no further binding.
     */
    public class WebcamChildrenViewHolder {
        private int childPosition;
        private int groupPosition;
        private ViewGroup mRow;

        private int innerGroupPosition;
        private int innerChildPosition;

        public DSRegionWeatherDataArray regionWeatherDataArray;
        public DSRegionWebcamDataArray regionWebcamDataArray;
        public ViewGroup viewGroupRegionSubname;
        public TextView textSubRegionTitle;
        public TextView textName;

        public WebcamChildrenViewHolder(int groupPosition, int childPosition, View row) {
            mRow = (ViewGroup) row;

            viewGroupRegionSubname = (ViewGroup) mRow.findViewById(R.id.TextSubRegionNameContainer);
            textSubRegionTitle = (TextView) mRow.findViewById(R.id.TextSubRegionName);

            textName = (TextView) mRow.findViewById(R.id.TextName);

            setPositions(groupPosition, childPosition);
        }

        /**
         * The flat index is mapped only when there is more than one webcam data entry; otherwise
         * entry 0 is used at childPosition. For example, entries with 2 and 3 webcams map index 2
         * to entry 1, webcam 0. That is the first webcam of a sub-region, so the header shows the
         * weather entry with the same index, if that entry exists.
         */
        public void setPositions(int groupPosition, int childPosition) {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;

            int regionID = getRegionId(groupPosition);
            regionWeatherDataArray = DSUtils.getRegionWeatherData(regionID);
            regionWebcamDataArray = DSUtils.getRegionWebcamData(regionID);

            // iterate data
            innerGroupPosition = 0;
            innerChildPosition = childPosition;
            if (regionWebcamDataArray.size() > 1) {
                while (innerGroupPosition < regionWebcamDataArray.size()) {
                    DSRegionWebcamData webcamData = regionWebcamDataArray
                            .get(innerGroupPosition);
                    if (innerChildPosition < webcamData.getWebcams().size())
                        break;
                    innerChildPosition -= webcamData.getWebcams().size();
                    innerGroupPosition ++;
                }

                if ((innerChildPosition == 0) && (innerGroupPosition < regionWeatherDataArray.size())) {
                    // text for sub region name, only if more than 1 entries
                    DSRegionWeatherData weatherData = regionWeatherDataArray.get(innerGroupPosition);
                    textSubRegionTitle.setText(weatherData.getName());
                    viewGroupRegionSubname.setVisibility(View.VISIBLE);
                } else {
                    textSubRegionTitle.setText("");
                    viewGroupRegionSubname.setVisibility(View.GONE);
                }
            } else {
                textSubRegionTitle.setText("");
                viewGroupRegionSubname.setVisibility(View.GONE);
            }

            DSWebcam webcam = getWebcam();
            textName.setText(webcam.getName());
        }

        /**
         * Reads the webcam at the pair of indices mapped by setPositions.
         */
        public DSWebcam getWebcam() {
            return regionWebcamDataArray.get(innerGroupPosition).getWebcams().get(innerChildPosition);
        }

        /**
         * Passes the region ID and the mapped entry and webcam indices, not the flat child
         * position.
         */
        public void showWebcam() {
            QuickLinkFactory.showWebcamView(context, getRegionId(this.groupPosition), innerGroupPosition, innerChildPosition);
        }
    }

    /**
     * Returns the group's region index whatever the child position is.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return regionIndices.get(groupPosition);
    }

    /**
     * For Default rows this returns the data index rather than a unique ID: for a valid region the
     * select row at 0 is skipped, so child 3 gives 2. getChildView casts this to int. Select rows
     * get -1.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        ChildType childType = ChildType.values()[getChildType(groupPosition, childPosition)];
        if (childType.equals(ChildType.Default)) {
            return DSUtils.isValidRegionID(getRegionId(groupPosition)) ? childPosition - 1 : childPosition ;
        }

        return -1;
    }

    /**
     * Dispatches first on child type and then on category. The list hands back a convertView only
     * from rows of the same child type, but in Lifts both ski circuit and lift rows are Default,
     * so those branches check the tag's class and inflate a new view if it is the wrong holder.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        ChildType childType = ChildType.values()[getChildType(groupPosition, childPosition)];

        int regionID = getRegionId(groupPosition);
        if (childType.equals(ChildType.SelectRegion)) {

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.ds_regionselection_select_region_child, null);
                convertView.setTag(new SelectRegionChildViewHolder(regionID, convertView));
            } else {
                ((SelectRegionChildViewHolder) convertView.getTag()).setRegionID(regionID);
            }

        } else {

            // Zero-based data index with the select row already removed; every holder below
            // receives this value, never the raw child position.
            int innerChildPosition = (int) getChildId(groupPosition, childPosition);

            if (category.equals(DSUtils.DSCategory.Weather.name())) {

                WeatherChildrenViewHolder weatherChildrenViewHolder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.ds_regionselection_weather_children,
                            null);

                    weatherChildrenViewHolder = new WeatherChildrenViewHolder(groupPosition,
                            innerChildPosition, convertView);
                    convertView.setTag(weatherChildrenViewHolder);
                } else {
                    weatherChildrenViewHolder = (WeatherChildrenViewHolder) convertView.getTag();

                    weatherChildrenViewHolder.setPositions(groupPosition, innerChildPosition);
                }

                // text for sub region name, only if more than 1 entries
                if (weatherChildrenViewHolder.regionWeatherDataArray.size() > 1) {
                    weatherChildrenViewHolder.textRegionSubname
                            .setText(weatherChildrenViewHolder.regionData.getName());
                    weatherChildrenViewHolder.containerRegionSubname
                            .setVisibility(View.VISIBLE);
                } else
                    weatherChildrenViewHolder.containerRegionSubname
                            .setVisibility(View.GONE);

                // Recycled rows still hold the previous position's columns, so they are cleared
                // first. Then one column is added per date code, each with weight 1.0 so they
                // share the width equally, and a divider goes before every column except the
                // first.
                weatherChildrenViewHolder.llChildren.removeAllViews();
                for (int i = 0; i < (int) weatherChildrenViewHolder.dateCodes.size(); i++) {

                    View oneRow = mInflater.inflate(R.layout.ds_regionselection_weather_child, null);

                    ImageView weatherIcon = (ImageView) oneRow.findViewById(R.id.IconWeather);
                    TextView textWeekday = (TextView) oneRow.findViewById(R.id.TextWeekday);

                    textWeekday.setText(fullWeekDayFormat.format(weatherChildrenViewHolder.dateCodes
                            .get(i).getFirst()));
                    weatherIcon.setImageResource(DSUtils.getWeatherIconResId(weatherChildrenViewHolder.dateCodes
                            .get(i).getSecond()));

                    LayoutParams lp = new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
                    oneRow.setLayoutParams(lp);

                    if (i > 0) {
                        LinearLayout divider = (LinearLayout) mInflater.inflate(
                                R.layout.ds_regionselection_weather_child_divider, null);
                        final float scale = context.getResources().getDisplayMetrics().density;
                        LayoutParams llLayoutParams = new LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                        // Converts 10 dp to pixels, and adding 0.5 before truncating rounds to the
                        // nearest pixel; at density 2.0 this gives 20 px.
                        int verticalPadding = (int) (10 * scale + 0.5f);
                        divider.setPadding(0, verticalPadding, 0, verticalPadding);
                        divider.setLayoutParams(llLayoutParams);
                        weatherChildrenViewHolder.llChildren.addView(divider);
                    }

                    weatherChildrenViewHolder.llChildren.addView(oneRow);
                }
            } else if (category.equals(DSUtils.DSCategory.Lifts.name())) {

                // Ski-circuit regions list their circuits instead of lifts; both use Default rows,
                // hence the instanceof check before reusing a holder.
                if (DSUtils.isSkiCircuitRegion(regionID)) {
                    SkiCircuitViewHolder skiCircuitViewHolder;
                    if ((convertView == null)
                            || !(convertView.getTag() instanceof SkiCircuitViewHolder)) {

                        convertView = mInflater.inflate(
                                R.layout.ds_regionselection_lift_skicircuit_child, null);
                        skiCircuitViewHolder = new SkiCircuitViewHolder(groupPosition,
                                innerChildPosition, convertView);
                        convertView.setTag(skiCircuitViewHolder);
                    } else {
                        skiCircuitViewHolder = (SkiCircuitViewHolder) convertView.getTag();
                        skiCircuitViewHolder.setPositions(groupPosition, innerChildPosition);
                    }

                    // Only the state opened shows the open icon; every other state shows the
                    // closed icon.
                    skiCircuitViewHolder.iconOpenState
                            .setImageResource(skiCircuitViewHolder.skiCircuit.getState().equals(
                                    DSOpenState.opened) ? R.drawable.icon_lift_open
                                    : R.drawable.icon_lift_closed);
                    skiCircuitViewHolder.textSkiCircuitTitle.setText(skiCircuitViewHolder.skiCircuit
                            .getTitle()
                            + " - "
                            + skiCircuitViewHolder.skiCircuit.getColorString().toUpperCase());
                    skiCircuitViewHolder.textSkiCircuitUpdateDate
                            .setText(skiCircuitUpdateDateFormat
                                    .format(skiCircuitViewHolder.skiCircuit.getUpdateDate()));
                    skiCircuitViewHolder.textSkiCircuitInfoText
                            .setText(skiCircuitViewHolder.skiCircuit.getInfo_text());
                    // The info line is hidden when the text is empty, so a recycled row does not
                    // keep a blank line from an earlier circuit.
                    skiCircuitViewHolder.textSkiCircuitInfoText
                            .setVisibility(skiCircuitViewHolder.textSkiCircuitInfoText.getText()
                                    .length() == 0 ? View.GONE : View.VISIBLE);
                    DSUtils.setSkiCircuitIcon(skiCircuitViewHolder.viewSkiCircuitColor,
                            skiCircuitViewHolder.textSkiCircuitColor,
                            skiCircuitViewHolder.skiCircuit.getColorKey(),
                            skiCircuitViewHolder.skiCircuit.getColorString());
                } else {
                    LiftChildrenViewHolder liftChildrenViewHolder;
                    if ((convertView == null)
                            || !(convertView.getTag() instanceof LiftChildrenViewHolder)) {

                        convertView = mInflater.inflate(R.layout.ds_regionselection_lift_child,
                                null);

                        liftChildrenViewHolder = new LiftChildrenViewHolder(groupPosition,
                                innerChildPosition, convertView);
                        convertView.setTag(liftChildrenViewHolder);
                    } else {
                        liftChildrenViewHolder = (LiftChildrenViewHolder) convertView.getTag();

                        liftChildrenViewHolder.setPositions(groupPosition, innerChildPosition);
                    }

                    // The sub-region header goes only above the first lift of each sub-region, as
                    // found by setPositions.
                    if (liftChildrenViewHolder.innerChildPosition == 0) {
                        liftChildrenViewHolder.textSubRegionTitle
                                .setText(liftChildrenViewHolder.subRegionTitle);
                        liftChildrenViewHolder.viewGroupRegionSubname
                                .setVisibility(View.VISIBLE);
                    } else {
                        liftChildrenViewHolder.viewGroupRegionSubname
                                .setVisibility(View.GONE);
                    }

                    DSLift lift = liftChildrenViewHolder.getLift();
                    DSUtils.setLiftIcon(liftChildrenViewHolder.iconOpenState, null, lift);
                    liftChildrenViewHolder.textLiftNumber.setText("n. " + lift.getNumber());
                    liftChildrenViewHolder.textLiftTitle.setText(lift.getName());
                    liftChildrenViewHolder.textLiftOpenTimes
                            .setText(String.format(context
                                            .getString(R.string.DSFormatLiftOpenTimes),
                                    shortHourMinFormat.format(lift.getOpenStart()),
                                    shortHourMinFormat.format(lift.getOpenEnd())));

                    // The open-times line is hidden when start and end are equal.
                    liftChildrenViewHolder.textLiftOpenTimes
                            .setVisibility(lift.getOpenStart().equals(lift.getOpenEnd()) ? View.GONE
                                    : View.VISIBLE);

                    liftChildrenViewHolder.textLiftType.setText(lift.getTypeName());
                    liftChildrenViewHolder.textLiftInfoText.setText(lift.getInfoText());
                    liftChildrenViewHolder.textLiftInfoText
                            .setVisibility(liftChildrenViewHolder.textLiftInfoText.getText()
                                    .length() == 0 ? View.GONE : View.VISIBLE);

                    liftChildrenViewHolder.iconLiftType.setImageResource(DSUtils
                            .getLiftTypeIconResId(lift.getTypeCode()));
                    // A capacity of zero is shown as empty text rather than "0".
                    Long capacity = lift.getCapacity();
                    liftChildrenViewHolder.textCapacity.setText(capacity == 0 ? "" : capacity
                            .toString());
                }

            } else if (category.equals(DSUtils.DSCategory.Webcams.name())) {
                // No binding follows here because WebcamChildrenViewHolder.setPositions already
                // fills the name and header.
                WebcamChildrenViewHolder viewHolder;
                if (convertView == null) {
                    convertView = mInflater.inflate(
                            R.layout.ds_regionselection_webcam_children, null);
                    viewHolder = new WebcamChildrenViewHolder(groupPosition, innerChildPosition,
                            convertView);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (WebcamChildrenViewHolder) convertView.getTag();

                    viewHolder.setPositions(groupPosition, innerChildPosition);
                }
            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // number of sub regions plus one item for the region selection
        int regionID = getRegionId(groupPosition);
        // Ski-circuit regions have no select row, so the count is just the number of circuits.
        if (category.equals(DSUtils.DSCategory.Lifts.name())) {
            if (DSUtils.isSkiCircuitRegion(regionID)) {
                return 0 + (int) DSUtils.getSkiCircuits(regionID).size();
            } else {
                // One select row for a valid region plus every lift of every sub-region, e.g.
                // sub-regions with 3 and 5 lifts give 9.
                int count = DSUtils.isValidRegionID(regionID) ? 1 : 0;
                DSRegionLiftsDataArray regionData = DSUtils.getRegionLiftData(regionID);
                if (regionData.size() > 0) {
                    for (int i = 0; i < regionData.size(); i++) {
                        DSRegionLiftData regionLiftData = regionData.get(i);
                        count += regionLiftData.getLifts().size();
                    }
                }
                return count;
            }
        } else if (category.equals(DSUtils.DSCategory.Weather.name())) {

            // A valid region with 3 weather sub-regions gives 4 rows, the select row first; an
            // invalid region gives none.
            return DSUtils.isValidRegionID(regionID) ?
                    (int) DSUtils.getRegionWeatherData(regionID).size()
                            + 1
                    : 0;
        } else if (category.equals(DSUtils.DSCategory.Webcams.name())) {
            // As in Weather, one select row plus every webcam of the region, and 0 for an invalid
            // region.
            return DSUtils.isValidRegionID(regionID) ?  DSUtils.getWebcamCount(getRegionId(groupPosition)) + 1 : 0;
        }

        return 0;
    }

    /**
     * Group rows read their data by position through GroupViewHolder, so no group object is
     * supplied.
     */
    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        // The counts come from DSUtils rather than from the size of regionIndices, and group
        // positions still index that list, so it must hold at least that many entries; Lifts adds
        // the ski circuit count.
        if (category == null) {
            return 0;
        }

        if (category.equals(DSUtils.DSCategory.Lifts.name())) {
            return DSUtils.getRegionCount() + DSUtils.getSkiCircuitCount();
        } else {
            return DSUtils.getRegionCount();
        }
    }

    /**
     * Returns the stored index unchanged, unlike getRegionId, which converts it.
     */
    public long getRegionIndex(int groupPosition) {
        return regionIndices.get(groupPosition);
    }

    /**
     * This value is the ID passed to every DSUtils lookup here, and it is also the number drawn in
     * each group row's circle.
     */
    public int getRegionId(int groupPosition) {
        return dynamicRegionsAPI.getSortIndex(regionIndices.get(groupPosition));
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Reuses or creates the row's holder, cancels any task kept for the row, then draws the
     * circle, name, number, active highlight and background before the summary for the current
     * category.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        GroupViewHolder groupViewHolder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.ds_regionselection_group_row, null);
            groupViewHolder = new GroupViewHolder(groupPosition, convertView);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
            groupViewHolder.setPosition(groupPosition);
        }

        TimerTask oldTimerTask = mConvertView2TimerTask.get(convertView);
        if (oldTimerTask != null) {
            oldTimerTask.cancel();
        }

        long regionIndex = regionIndices.get(groupPosition);

        // A new circle bitmap is created on every bind, in the highlight colour.
        Bitmap circleBM = Utils.getCircleBitmap(25, 2.5f, convertView.getResources()
                .getColor(R.color.ds_highlightColor));
        groupViewHolder.circleImage.setImageBitmap(circleBM);

        groupViewHolder.displayName.setText(Utils.getRegionDisplayName(regionIndex, true));
        groupViewHolder.circleNumber.setText(Integer.toString(dynamicRegionsAPI.getSortIndex(regionIndex)));
        groupViewHolder.circleNumber.setTextColor(convertView.getResources().getColor(
                R.color.ds_highlightColor));


        // Compares raw region indices, not region IDs, with the active region resolved in the
        // constructor.
        if (regionIndex == mActiveRegion) {
            groupViewHolder.highlightView.setBackgroundResource(R.color.buttonBackground);
        } else {
            groupViewHolder.highlightView.setBackgroundResource(R.color.backgroundDarken);
        }
        groupViewHolder.displayName.setTextColor(context.getResources().getColor(R.color.standard_text));

        DSUtils.setBackgroundBitmapDrawable(groupViewHolder.backgroundView, regionIndex);

        // The row icon shows today's weather from the first date code and is hidden when there are
        // none; the overview shows the mountain snow depth with the centimetre unit.
        if (category.equals(DSUtils.DSCategory.Weather.name())) {

            if (groupViewHolder.regionData != null) {

                if (groupViewHolder.dateCodes.size() > 0) {
                    groupViewHolder.rowIcon.setImageResource(DSUtils
                            .getWeatherIconResId(groupViewHolder.dateCodes.get(0).getSecond()));
                    groupViewHolder.rowIcon.setVisibility(View.VISIBLE);
                } else {
                    groupViewHolder.rowIcon.setVisibility(View.GONE);
                }

                groupViewHolder.weatherOverview.setVisibility(View.VISIBLE);
                groupViewHolder.textSnowHeight.setText(groupViewHolder.regionData
                        .getMountainSnowDepthCentiMeters()
                        + " "
                        + this.context.getString(R.string.unit_centimeter));
            } else {
                groupViewHolder.rowIcon.setVisibility(View.GONE);

                groupViewHolder.weatherOverview.setVisibility(View.GONE);
            }

        } else if (category.equals(DSUtils.DSCategory.Lifts.name())) {
            // The row icon is always hidden for Lifts. The lift overview depends on the prefetched
            // weather entry as well as on the lift counts, so a region without weather data shows
            // no lift count.
            if (groupViewHolder.regionData != null) {

                groupViewHolder.rowIcon.setImageBitmap(null);
                groupViewHolder.rowIcon.setVisibility(View.GONE);

                // prefetched data, check if there is open lift data and display
                Pair<Long, Long> openTotalLifts = groupViewHolder.getOpenTotalLifts();
                if (openTotalLifts != null) {
                    // number of open lifts
                    groupViewHolder.textOpenLifts.setText(String.format(
                            context.getString(R.string.OpenLiftsValue),
                            openTotalLifts.first, openTotalLifts.second));
                    groupViewHolder.liftsOverview.setVisibility(View.VISIBLE);
                } else {
                    groupViewHolder.liftsOverview.setVisibility(View.GONE);
                }

            } else {
                groupViewHolder.rowIcon.setVisibility(View.GONE);

                groupViewHolder.liftsOverview.setVisibility(View.GONE);
            }

        } else if (category.equals(DSUtils.DSCategory.Webcams.name())) {
            // The webcam icon appears only when the region has a weather entry, which setPosition
            // loads for every category.
            if (groupViewHolder.regionData != null) {

                groupViewHolder.rowIcon.setImageResource(R.drawable.icon_webcam);
                groupViewHolder.rowIcon.setVisibility(View.VISIBLE);
            } else {
                groupViewHolder.rowIcon.setVisibility(View.GONE);
            }
        }


        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {

        // Only child 0 of a valid region is the select row; getChildId and getChildrenCount rely
        // on the same rule to reserve and skip that slot.
        if (DSUtils.isValidRegionID(getRegionId(groupPosition))
                && childPosition == 0) {
            return ChildType.SelectRegion.ordinal();
        }

        return ChildType.Default.ordinal();
    }

    @Override
    public int getChildTypeCount() {
        // The number of ChildType constants, so the list keeps one recycle pool for each row kind.
        return ChildType.values().length;
    }
}
