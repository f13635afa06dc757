/*
 * Binds each coverage region in a list to one row that shows its title, its total size, a
 * downloaded switch and a progress bar. getView inflates a row only when there is no view to
 * recycle, and keeps a ViewHolder in the row's tag. For every position the holder is re-bound
 * through setCoverageRegion. A tap on a row is passed to the region bound last to that holder.
 */
package de.jalmetix.utils;

import android.content.res.Resources;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import de.jalmetix.main.RMActivity;
import de.jalmetix.main.RMCoverages;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.OfflineCoverageAPI;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * Adapter over a caller-owned list of regions; getCount and getItem read that list directly, so
 * changes to it show up on the next redraw.
 */
@SuppressWarnings("FieldCanBeLocal")
public class CoverageAdapterSingleRow extends ArrayAdapter<RMCoverages.CoverageRegion> {

    private final ArrayList<RMCoverages.CoverageRegion> mCoverageRegions;
    private final RMActivity mActivity;
    private final RMLayoutInflater mInflater;
    private final Resources res;
    private final DynamicRegionsAPI dynamicRegionsAPI;
    private final OfflineCoverageAPI offlineCoverageAPI;
    private final ScarpedApp scarpedApp = ScarpedApp.getInstance();

    public CoverageAdapterSingleRow(final RMActivity activity, final ArrayList<RMCoverages.CoverageRegion> coverageRegions) {
        super(activity, 0);
        mActivity = activity;
        res = mActivity.getResources();
        dynamicRegionsAPI = scarpedApp.getScarpedApp().getDynamicRegionsAPI();
        offlineCoverageAPI = scarpedApp.getScarpedApp().getOfflineCoverageAPI();

        mCoverageRegions = coverageRegions;
        mInflater = RMLayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return mCoverageRegions.size();
    }

    @Override
    public RMCoverages.CoverageRegion getItem(int position) {
        return mCoverageRegions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled convertView already carries its ViewHolder, so rebinding only swaps the data
        // and skips both inflating and the findViewById lookups.
        final RMCoverages.CoverageRegion coverageRegion = getItem(position);
        final ViewHolder holder;
        final View view;
        if (convertView == null) {
            view = mInflater.inflate(R.layout.rm_coverage_list_single_row, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            // recycle existing view
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // The row's id is reset on every bind because a recycled view still holds the id of the
        // position it showed before.
        view.setId(position);
        holder.setCoverageRegion(coverageRegion);
        return view;
    }

    public class ViewHolder {
        /**
         * Rebound on every getView; the click listener reads this field when the tap happens, not
         * when the holder is built.
         */
        private RMCoverages.CoverageRegion mCoverageRegion;
        public final TextView tvName;
        public final ProgressBar progressBar;
        public final TextView tvSize;
        public final Switch downloaded;

        public ViewHolder(final View view) {
            tvName = ((TextView) view.findViewById(R.id.tvName));
            progressBar = ((ProgressBar) view.findViewById(R.id.progressBar));
            tvSize = ((TextView) view.findViewById(R.id.tvSize));
            downloaded = ((Switch) view.findViewById(R.id.switchDownloaded));
            // All progress values below are scaled to this same maximum.
            progressBar.setMax(RMCoverageAdapter.MAX_PROGRESS);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For a recycled holder this calls the region it was bound to last, not the
                    // one it was created for.
                    mCoverageRegion.handleClick();
                }
            });
        }

        public void setCoverageRegion(RMCoverages.CoverageRegion coverageRegion) {
            mCoverageRegion = coverageRegion;
            tvName.setText(Html.fromHtml(coverageRegion.title));
            // A region with no coverage ids is shown greyed out, with "-" as its size and no
            // progress bar.
            boolean enabled = !mCoverageRegion.getCoverageIDs().isEmpty();
            if (enabled) {
                long totalSize = coverageRegion.getTotalSize();
                // The long total is passed through its decimal string because DisplayableSize is
                // built from a BigInteger.
                CommonUtils.DisplayableSize size = new CommonUtils.DisplayableSize(new BigInteger(Long.toString(totalSize)));
                tvSize.setText(Integer.toString(size.value) + " " + size.unit);

                boolean isDownloaded = coverageRegion.isDownloaded();
                downloaded.setChecked(isDownloaded);
                // A downloaded region hides the bar whatever its status is.
                if (isDownloaded) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    long totalSizeDownloaded = coverageRegion.getTotalSizeDownloaded();
                    OfflineCoverageAPI.CoverageStatus combinedStatus = coverageRegion.getCombinedStatus();
                    // The bar shows once bytes have arrived or while a download runs. A paused
                    // partial download keeps its bar, drawn with the inactive drawable.
                    progressBar.setVisibility(totalSizeDownloaded > 0 || combinedStatus == OfflineCoverageAPI.CoverageStatus.Downloading ? View.VISIBLE : View.GONE);
                    progressBar.setProgressDrawable(combinedStatus == OfflineCoverageAPI.CoverageStatus.Downloading
                            ? res.getDrawable(R.drawable.progress_bar_color)
                            : res.getDrawable(R.drawable.progress_bar_color_inactive));
                    // The double cast makes the division fractional before the cast to int. For
                    // example, 250 of 1000 bytes gives a quarter of MAX_PROGRESS.
                    progressBar.setProgress((int) (totalSizeDownloaded * (double) RMCoverageAdapter.MAX_PROGRESS / totalSize));
                }
            } else {
                tvSize.setText("-");
                progressBar.setVisibility(View.GONE);
                downloaded.setChecked(false);
            }
            // Enabled state is set in both branches, so a recycled row never keeps the state of
            // its previous region.
            tvName.setEnabled(enabled);
            tvSize.setEnabled(enabled);
            downloaded.setEnabled(enabled);
        }
    }
}
