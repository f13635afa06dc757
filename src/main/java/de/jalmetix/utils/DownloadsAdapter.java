/*
 * Shows download filenames from a shared sorted set as rows with a short name, online size,
 * checksum status and progress bar, all read from preferences and the download tracker when a row
 * is bound. Alongside normal view recycling it keeps a map from each filename to weak references
 * of the rows now showing it. updateProgress uses that map to refresh one file's rows without
 * redrawing the whole list.
 */
package de.jalmetix.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.collect.Iterables;

import de.jalmetix.package_placeholder.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class DownloadsAdapter extends BaseAdapter {
	private static final String TAG = "de.jalmetix.utils.DownloadsAdapter";
	private RMLayoutInflater mInflater;
	private final TreeSet<String> mFilenames;
	/**
	 * Weak references let rows that the list discards be collected; dead entries are pruned in
	 * updateViewsMap and updateProgress.
	 */
	private final HashMap<String, ArrayList<WeakReference<View>>> mViews = new HashMap<String, ArrayList<WeakReference<View>>>();
	
	public DownloadsAdapter(Activity activity, TreeSet<String> _filenames) {
		mInflater = RMLayoutInflater.from(activity);
		mFilenames = _filenames;
	}

	@Override
	public int getCount() {
		return mFilenames.size();
	}

	@Override
	public Object getItem(int position) {
		// Walks the sorted set up to the index, so position 2 of {a, b, c} yields c.
		return Iterables.get(mFilenames, position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        String filename;

        if (convertView == null) {
        	convertView = mInflater.inflate(R.layout.rm_downloads_list_row, null);
        	holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        filename = (String) getItem(position);
        holder.update(filename);
        
        // A recycled row is moved from its previous filename to this one, so later progress
        // updates reach the row that now shows the file.
        updateViewsMap(filename, convertView);
        
        return convertView;        
	}

	// Drops stale or reused view references and registers the view for the given file.
	private void updateViewsMap(String _filename, View _v) {
		ArrayList<WeakReference<View>> rlist;
		ArrayList<WeakReference<View>> elist;
		ArrayList<WeakReference<View>> tlist;
		ArrayList<String> klist = new ArrayList<String>();
		View v;
		
		// Cleared references and any earlier entry for this exact view are removed from every
		// list, compared by identity. Removals are collected and applied after iterating, because
		// changing a collection inside its own loop throws ConcurrentModificationException.
		for (Map.Entry<String, ArrayList<WeakReference<View>>> e : mViews.entrySet()) {
			rlist = e.getValue();
			elist = new ArrayList<WeakReference<View>>();
			for (WeakReference<View> r : rlist) {
				v = r.get();
				if (v == _v || v == null) {
					elist.add(r);
				}
			}
			rlist.removeAll(elist);
			if (rlist.isEmpty()) klist.add(e.getKey());
		}
		
		mViews.keySet().removeAll(klist);
		
		tlist = mViews.get(_filename);
		if (tlist == null) {
			tlist = new ArrayList<WeakReference<View>>();
			mViews.put(_filename, tlist);
		}
		tlist.add(new WeakReference<View>(_v));
	}
	
	/**
	 * Does nothing until a row for filename has been bound; otherwise it updates each live row and
	 * prunes collected references, removing the key once none are left.
	 */
	public void updateProgress(String filename, boolean visible, float progress) {
		ArrayList<WeakReference<View>> rlist = mViews.get(filename);
		ViewHolder holder;
		View view;
		
		if (rlist != null) {
			ArrayList<WeakReference<View>> elist = new ArrayList<WeakReference<View>>();
			for (WeakReference<View> r : rlist) {
				view = r.get();
				if (view != null) {
					Log.d(TAG, view.toString() + ": " + Boolean.toString(visible) + " - " + Float.toString(progress));
					holder = (ViewHolder) view.getTag();
					holder.updateProgress(visible, progress);
				} else {
					elist.add(r);
				}
			}
			
			rlist.removeAll(elist);
			if (rlist.isEmpty()) {
				mViews.remove(filename);
			}
		}
	}
	
	private class ViewHolder {
		private final TextView tvName;
		private final TextView tvStatus;
		private final TextView tvSize;
		private final ProgressBar pbProgress;
		
		ViewHolder(View _v) {
			tvName = (TextView) _v.findViewById(R.id.tvName);
			tvStatus = (TextView) _v.findViewById(R.id.tvStatus);
			tvSize = (TextView) _v.findViewById(R.id.tvSize);
			pbProgress = (ProgressBar) _v.findViewById(R.id.pbProgress);
			// Progress is kept in ten-thousandths, so 0.2537 becomes 2537 in updateProgress.
			pbProgress.setMax(10000);
		}
		
		public void update(String filename) {
			String localSum;
			String onlineSum;
			String shortName;
			int pos;
			float progress;
			BigInteger onlineSizeBig;
			long lastCheck;
			long onlineSize;
			CommonUtils.DisplayableSize displayableSize;

			// Strips the directory and only the last extension, so /maps/area.tar.gz shows as
			// area.tar.
			shortName = new File(filename).getName();
			pos = shortName.lastIndexOf('.');
			if (pos >= 0) {
				shortName = shortName.substring(0, pos);
			}
			tvName.setText(shortName);

			lastCheck = PreferenceKeys.get(PreferenceKeys.FileSizeOnlineLastCheck, filename);
			// Zero means no online check is recorded, so the row is greyed out with blank size and
			// status.
			if (lastCheck == 0) {
				tvName.setEnabled(false);
				tvStatus.setEnabled(false);
				tvSize.setEnabled(false);
				tvStatus.setText("");
				tvSize.setText("");
			} else {
				tvName.setEnabled(true);
				tvStatus.setEnabled(true);
				tvSize.setEnabled(true);

				onlineSize = PreferenceKeys.get(PreferenceKeys.FileSizeOnline, filename);
				if (onlineSize < 0) { // info missing
					tvSize.setText("?");
				} else {
					onlineSizeBig = new BigInteger(Long.toString(onlineSize));            
					displayableSize = new CommonUtils.DisplayableSize(onlineSizeBig);
					tvSize.setText(Integer.toString(displayableSize.value) + ' ' + displayableSize.unit);
				}

				localSum = PreferenceKeys.get(PreferenceKeys.FileMD5SumLocal, filename);
				if (localSum.isEmpty()) {
					tvStatus.setText("");
				} else {
					onlineSum = PreferenceKeys.get(PreferenceKeys.FileMD5SumOnline, filename);
					// A matching or unknown online sum shows a check mark; only a known, differing
					// sum shows the update notice.
					if (onlineSum.equals(localSum) || onlineSum.isEmpty()) {
						tvStatus.setText("\u2713");
					} else {
						tvStatus.setText(CommonUtils.translateString("updateAvailable"));
					}
				}
			}
			progress = NetworkDownloads.getProgress(filename);
			// The bar shows only for tracker values within 0..1; other values are clamped, so -1
			// hides the bar at 0.
			updateProgress(progress >= 0 && progress <= 1, Math.max(Math.min(1, progress), 0));
		}

		public void updateProgress(boolean visible, float progress) {
			pbProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
			pbProgress.setProgress((int) (progress * 10000.0f));
		}
	}
}
