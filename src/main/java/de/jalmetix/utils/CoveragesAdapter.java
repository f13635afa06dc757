/*
 * Lists coverage regions as expandable rows, each holding a table of downloadable map coverages
 * and, for purchased regions with an outline, one topo map row. setCoverageRegion rebuilds a
 * ViewHolder's child rows from the offline coverage API and keeps them in memory. They are only
 * put into the table by expand(), so a row counts as expanded exactly when its table has children.
 * A region starts expanded when one of its coverages has downloaded bytes, when it has a topo
 * custom selection, or when the list has fewer than two regions. A tapped child row starts a
 * coverage download or opens the topo download dialog, chosen by the type of the row's tag.
 */
package de.jalmetix.utils;

import android.content.res.Resources;
import android.graphics.RectF;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.jalmetix.main.RMActivity;
import de.jalmetix.main.RMCoverages;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.OfflineCoverageAPI;
import de.jalmetix.scarpedAPI.UIntArray;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CoveragesAdapter extends ArrayAdapter<RMCoverages.CoverageRegion> {
    private final ArrayList<RMCoverages.CoverageRegion> coverageRegions;
    private RMActivity mActivity;
    private RMLayoutInflater mInflater;
    private Resources res;
    private ScarpedApp scarpedApp = ScarpedApp.getInstance();
    /**
     * Loaded once per adapter from the outline files under the persistent path. A region gets a
     * topo row only if its name is a key here.
     */
    private HashMap<String, RectF> regionName2RegionRect = CommonUtils.getRegionNameToRegionRectMap(new File(scarpedApp.getPersistentsPath() + "outlines/"));
    private OfflineCoverageAPI offlineCoverageAPI;
    private DynamicRegionsAPI dynamicRegionsAPI;

    public CoveragesAdapter(RMActivity activity, ArrayList<RMCoverages.CoverageRegion> coverageRegions) {
        super(activity, 0);

        this.mActivity = activity;
        res = mActivity.getResources();
        dynamicRegionsAPI = scarpedApp.getScarpedApp().getDynamicRegionsAPI();
        offlineCoverageAPI = scarpedApp.getScarpedApp().getOfflineCoverageAPI();

        this.coverageRegions = coverageRegions;
        mInflater = RMLayoutInflater.from(activity);
    }

    public class ViewHolder {
        public final TextView tv_title;
        private ImageView iv_indicator;
        public final TableLayout tl_coverages;

        /**
         * Child rows keyed by coverage id. Insertion order follows the API's id order, and
         * expand() adds the rows in that same order.
         */
        public final LinkedHashMap<Long, CoverageViewHolder> mapCoverageViews = new LinkedHashMap<Long, CoverageViewHolder>();
        public CoverageViewHolder topoMapCoverageView;
        private TextView noMapsCoverageView;
        /**
         * The ViewHolder of the expandable region row. Its child rows are created detached and
         * only enter tl_coverages through expand().
         */
        private RMCoverages.CoverageRegion coverageRegion;

        public ViewHolder(View view) {
            tv_title = (TextView)view.findViewById(R.id.tv_title);
            tl_coverages = (TableLayout)view.findViewById(R.id.tl_coverages);
            iv_indicator = (ImageView)view.findViewById(R.id.iv_icon_indicator);

        }

        public void setCoverageRegion(RMCoverages.CoverageRegion coverageRegion) {
            this.coverageRegion = coverageRegion;

            iv_indicator.setImageResource(R.drawable.icon_arrow_coverages_right);
            tv_title.setText(Html.fromHtml(coverageRegion.title));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Gives the title a margin of 5 dp on every side, converted to pixels.
            lp.setMargins((int)CommonUtils.convertDpToPixel(5), (int)CommonUtils.convertDpToPixel(5), (int)CommonUtils.convertDpToPixel(5), (int)CommonUtils.convertDpToPixel(5));

            tv_title.setLayoutParams(lp);
            tv_title.setTextSize(CommonUtils.convertPixelsToDp(res.getDimension(R.dimen.text_size_medium)));
            tv_title.setGravity(Gravity.LEFT);

            // The holder may be recycled from another region, so every old row and reference is
            // dropped first. Otherwise old rows would stay visible and isExpanded would still
            // report true.
            tl_coverages.removeAllViews();
            mapCoverageViews.clear();
            topoMapCoverageView = null;
            noMapsCoverageView = null;

            UIntArray coverageIDs = offlineCoverageAPI.getCoverageIndicesForAssociatedRegion(coverageRegion.regionName);
            boolean expand = false;

            for (int coverageNumber = 0; coverageNumber < coverageIDs.size(); coverageNumber++) {
                long id = coverageIDs.get(coverageNumber);
                // Each coverage gets its own inflated row, not yet attached to the table.
                CoverageViewHolder coverageViewHolder = new CoverageViewHolder(tl_coverages, coverageRegion.regionName);
                mapCoverageViews.put(id, coverageViewHolder);

                // The checkbox mirrors availability, and the status label offers "delete" for an
                // available coverage and "download" otherwise.
                coverageViewHolder.checkbox.setChecked(offlineCoverageAPI.isCoverageAvailable(id));
                if (coverageViewHolder.tv_status != null) {
                    coverageViewHolder.tv_status.setText(CommonUtils.translateString(coverageViewHolder.checkbox.isChecked() ? "delete" : "download"));
                }

                coverageViewHolder.tv_title.setText(Html.fromHtml(offlineCoverageAPI.getCoverageName(id)));

                BigInteger size = offlineCoverageAPI.getCoverageSize(id);
                CommonUtils.DisplayableSize displayableSize = new CommonUtils.DisplayableSize(size);
                coverageViewHolder.tv_size_value.setText(Integer.toString(displayableSize.value));
                coverageViewHolder.tv_size_unit.setText(displayableSize.unit);

                // A Long tag marks a coverage row; the click listener tells it apart from the
                // String tag of the topo row.
                coverageViewHolder.tableRow.setTag(id);

                // A coverage only forces expansion if it has left NotDownloaded and has received
                // more than zero bytes.
                if (offlineCoverageAPI.getCoverageStatus(id) != OfflineCoverageAPI.CoverageStatus.NotDownloaded) {
                    if (offlineCoverageAPI.getCoverageBytesDownloaded(id).compareTo(new BigInteger("0")) > 0) {
                        expand = true;
                    }
                }
            }

            // With no coverages, a hint text takes the place of the rows. It too is shown only
            // once the region is expanded.
            if (coverageIDs.size() == 0) {
                noMapsCoverageView = new TextView(mActivity);
                noMapsCoverageView.setText(CommonUtils.translateString("manage_coverages_activate_first"));
            }

            RectF coverageRect = regionName2RegionRect.get(coverageRegion.regionName);
            // The topo row needs both a purchase and an outline rectangle for the region name; if
            // either is missing, no topo row exists.
            if (coverageRegion.isPurchase() && coverageRect != null) {
                topoMapCoverageView = new CoverageViewHolder(tl_coverages, coverageRegion.regionName);
                String title = CommonUtils.translateString("offline_coverage_topo");
                RMCustomSelection selection = RMCustomSelections.Companion.getSelectionByRegionName(coverageRegion.regionName);

                // With a saved custom selection, the estimated size is computed and shown, and a
                // completed download fills the bar. The title gains the maximum zoom, so 15 gives
                // "(15)" after the title, and the region is expanded.
                if (selection != null) {
                    RMTopoCoveragesHelper.TopoCoverageView topoCoverageView = new RMTopoCoveragesHelper.TopoCoverageView(topoMapCoverageView.progressBar, topoMapCoverageView.checkbox, topoMapCoverageView.tv_status, topoMapCoverageView.tv_size_value, topoMapCoverageView.tv_size_unit);
                    RMTopoDownloadsManager.Companion.calculateEstimate(selection);
                    selection.setDisplayableSize(new CommonUtils.DisplayableSize(RMTopoDownloadsManager.Companion.getEstimatedSizeinBytes(selection)));
                    topoCoverageView.updateSize(selection.getDisplayableSize());
                    if (selection.getDownloadStatus().equals(RMDownloadStatus.Completed)) {
                        topoCoverageView.updateProgress(100, 100);
                        topoCoverageView.updateSize(selection.getDisplayableSize());
                    }
                    title = title + " (" + Integer.toString(selection.getMaxZoom()) + ")";
                    expand = true;
                }
                topoMapCoverageView.tv_title.setText(title);
                // The region name as tag lets the click listener tell this row from coverage rows
                // and match it with its region.
                topoMapCoverageView.tableRow.setTag(coverageRegion.regionName);
            }

            if (expand) {
                expand();
            }
        }


        public boolean isExpanded() {
            // Expansion state is not stored; it is read from whether the table has children.
            return (tl_coverages.getChildCount() > 0);
        }

        public void expand() {

            // If the indicator is not visible, neither expand nor collapse does anything. The
            // isExpanded check stops the rows from being added twice.
            if (iv_indicator.getVisibility() == View.VISIBLE && !isExpanded()) {
                iv_indicator.setImageResource(R.drawable.icon_arrow_coverages_down);

                if (noMapsCoverageView != null) {
                    tl_coverages.addView(noMapsCoverageView);
                }

                // The hint text, the coverage rows and then the topo row are added in that order;
                // in practice only one of the first two exists.
                for (Map.Entry<Long, CoverageViewHolder> entry : mapCoverageViews.entrySet()) {
                    tl_coverages.addView(entry.getValue().tableRow);
                }

                if (topoMapCoverageView != null) {
                    tl_coverages.addView(topoMapCoverageView.tableRow);
                }
            }
        }

        public void collapse() {

            if (iv_indicator.getVisibility() == View.VISIBLE && isExpanded()) {
                // The holders stay in mapCoverageViews, so expanding again adds the same row views
                // back without rebuilding them.
                tl_coverages.removeAllViews();

                iv_indicator.setImageResource(R.drawable.icon_arrow_coverages_right);
            }
        }

        /**
         * Toggles between the two states; it is not attached as a listener here.
         */
        public void onClick() {
            if (isExpanded()) {
                collapse();
            }
            else {
                expand();
            }
        }

    }

    public class CoverageViewHolder {
        public final TextView tv_title;
        public final ProgressBar progressBar;
        public final TextView tv_size_value;
        public final TextView tv_size_unit;
        public final TextView tv_status;
        public final CheckBox checkbox;

        public final TableRow tableRow;

        /**
         * regionName is captured for the click listener so that a topo click can find the custom
         * selection of its own region.
         */
        public CoverageViewHolder(TableLayout tl_coverages, final String regionName) {
            tableRow = (TableRow)mInflater.inflate(R.layout.rm_coverages_list_item, tl_coverages, false);
            checkbox = (CheckBox)tableRow.findViewById(R.id.checkbox);
            tv_title = (TextView)tableRow.findViewById(R.id.tv_title);
            progressBar = (ProgressBar)tableRow.findViewById(R.id.progressBar);
            tv_size_value = (TextView)tableRow.findViewById(R.id.tv_size_value);
            tv_size_unit = (TextView)tableRow.findViewById(R.id.tv_size_unit);
            tv_status = (TextView)tableRow.findViewById(R.id.tv_status);

            progressBar.setMax(RMCoverageAdapter.MAX_PROGRESS);

            tableRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object coverageId = view.getTag();
                    // The tag decides the action. A Long starts the coverage download and
                    // registers the activity for progress updates; a String opens the topo dialog.
                    if (coverageId instanceof Long) {
                        // scarped
                        ScarpedApp.getDownloadCoverageObject(offlineCoverageAPI.getCoverageID((Long)coverageId)).execute(mActivity);
                        // The activity must implement DownloadUpdateListener, or this cast throws.
                        ScarpedApp.registerCoverageDownloadUpdateListener((DownloadUpdateListener) mActivity);
                    }
                    else if (coverageId instanceof String) {
                        // topo
                        if (regionName.equals(coverageId) && RMCustomSelections.Companion.containsSelection(regionName)) {
                            new DialogTopoCoverageDownload(mActivity, regionName, RMCustomSelections.Companion.getCustomSelection(regionName).getRegionRectF());
                        }
                        else {
                            new DialogTopoCoverageDownload(mActivity, regionName, new RMTopoCoveragesHelper.TopoCoverageView(progressBar, checkbox, tv_status, tv_size_value, tv_size_unit));
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getCount() {
        return coverageRegions.size();
    }

    @Override
    public RMCoverages.CoverageRegion getItem(int position) {
        return coverageRegions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final RMCoverages.CoverageRegion coverageRegion = getItem(position);

        // Because && binds tighter than ||, a region is invalid if it does not qualify for
        // download, or if it is not a purchase and has no coverage indices.
        if (!coverageRegion.qualifiesForDownload()
                || !coverageRegion.isPurchase() && offlineCoverageAPI.getCoverageIndicesForAssociatedRegion(coverageRegion.regionName).size() == 0) {
            // Invalid regions are allowed only with the name "" or "customSelection"; any other
            // name throws.
            if (!coverageRegion.regionName.equals("") && !coverageRegion.regionName.equals("customSelection")) {
                throw new RuntimeException("Invalid CoverageRegion found!");
            }
        }

        final ViewHolder holder;
        final View view;
        if (convertView == null) {
            view = mInflater.inflate(R.layout.rm_coverages_list_row, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        else {
            // recycle existing view
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }
        // The row's id is reset on every bind because a recycled view still holds the id of the
        // position it showed before.
        view.setId(position);
        holder.setCoverageRegion(coverageRegion);
        // With one region or none, the row is always opened, so its coverages show without a tap.
        if (getCount() < 2) {
            holder.expand();
        }

        return view;
    }
}
