/*
 * Shows offline coverage entries as rows with an HTML-formatted name, a download progress bar, an
 * availability checkbox and a status icon. The same position indexes both the adapter's items and
 * the OfflineCoverageAPI's coverages, and each row reads its live state from the API on every
 * bind.
 */
package de.jalmetix.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.OfflineCoverageAPI;
import de.jalmetix.scarpedAPI.OfflineCoverageAPI.CoverageStatus;

import java.util.List;

public class RMCoverageAdapter extends ArrayAdapter<CoverageData> {

	/**
	 * Scale of the progress bar: downloaded bytes divided by total size, times this value. For
	 * example, 2.5 MB of 10 MB gives 0.25 and a progress of 2500.
	 */
	public static final int	MAX_PROGRESS = 10000;
	
	private RMLayoutInflater mInflater;
	private OfflineCoverageAPI offlineCoverageAPI;

	public RMCoverageAdapter(Context context, int resource, int textViewResourceId, List<CoverageData> objects) {
		super(context, resource, textViewResourceId, objects);

		mInflater = RMLayoutInflater.from(context);
		this.offlineCoverageAPI = ScarpedApp.getInstance().getScarpedApp().getOfflineCoverageAPI();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CoverageData item = getItem(position);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.rm_coverage_list_row, null);

			ViewHolder coverageViewHolder = new ViewHolder(convertView);
			// The holder is stored in the tag only when a row is inflated, so recycled rows reuse
			// their looked-up child views.
			convertView.setTag(coverageViewHolder);

		}
		convertView.setId(position);

		final ViewHolder vH = (ViewHolder) convertView.getTag();
		vH.textView.setText(Html.fromHtml(item.getName()));

		if (this.offlineCoverageAPI.getCoverageStatus(position).equals(CoverageStatus.Downloading)) {

			double factor = this.offlineCoverageAPI.getCoverageBytesDownloaded(position).doubleValue() / this.offlineCoverageAPI.getCoverageSize(position).doubleValue();
			int progress = (int) (MAX_PROGRESS * factor);

			vH.progressBar.setProgress(progress);
			vH.progressBar.setVisibility(View.VISIBLE);

		} else {
			// Rows are recycled, so the bar must be hidden explicitly whenever the coverage is not
			// downloading.
			vH.progressBar.setVisibility(View.GONE);
		}

		vH.downloadComplete.setChecked(this.offlineCoverageAPI.isCoverageAvailable(position));

		CoverageStatus coverageStatus = this.offlineCoverageAPI.getCoverageStatus(position);
		if (coverageStatus.equals(CoverageStatus.Outdated)) {
			vH.status_icon.setImageResource(R.drawable.icon_coverage_outdated);
		}
		else if (coverageStatus.equals(CoverageStatus.Dead)) {
			vH.status_icon.setImageResource(R.drawable.icon_coverage_dead);
		}
		else {
			// Clears any icon left from an earlier use of the row when the status is neither
			// outdated nor dead.
			vH.status_icon.setImageBitmap(null);
		}

		return convertView;
	}

	private class ViewHolder {

		public TextView textView;
		public ImageView status_icon;
		public CheckBox downloadComplete;
		public ProgressBar progressBar;

		public ViewHolder(View baseView) {
			this.textView = (TextView) baseView.findViewById(R.id.rm_coverage_row_name);
			this.status_icon = (ImageView)baseView.findViewById(R.id.coverage_status_icon);
			this.downloadComplete = (CheckBox)baseView.findViewById(R.id.checkboxDownloadComplete);
			this.progressBar =  (ProgressBar)baseView.findViewById(R.id.progressBarCoverageDownload);
			// Setting the maximum here makes the bar's range match the MAX_PROGRESS scale used in
			// getView.
			this.progressBar.setMax(MAX_PROGRESS);
		}
	}
}
