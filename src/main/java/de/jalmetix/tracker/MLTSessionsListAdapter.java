/*
 * Adapts the track manager's list of multi-live-tracking session ids to list rows. Each row shows
 * a session's id, its participant count and the time span its tracks cover. getCount and getItem
 * read the id array afresh on each call. getView recycles rows through a ViewHolder stored as the
 * view tag, then fills it via setSessionID. onClick handles check boxes whose tag holds a track id
 * and passes their checked state to ScarpedApp.
 */
package de.jalmetix.tracker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.GeodCoordFloat;
import de.jalmetix.scarpedAPI.IntArray;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MLTSessionsListAdapter extends BaseAdapter implements View.OnClickListener {
    static final String TAG = MLTSessionsListAdapter.class.getCanonicalName();

    private final RMLayoutInflater mInflater;
    private final Context mCtx;
    private final TrackManagerAPI trackManagerAPI = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();

    private final int colorTextStandard = ScarpedApp.getInstance().getResources().getColor(R.color.standard_text);
    private final int colorTextNotSynced = ScarpedApp.getInstance().getResources().getColor(R.color.track_unsynced);
    private final SimpleDateFormat mDateFormatter;
      
    public MLTSessionsListAdapter(Context ctx) {
        mCtx = ctx;
        mInflater = RMLayoutInflater.from(mCtx);
        mDateFormatter = new SimpleDateFormat(CommonUtils.translateString("trackingDateFormatDetailed"));
    }

    @Override
    public int getCount() {
        return (int)trackManagerAPI.getMultiLiveTrackingSessionIdsArray().size();
    }

    @Override
    public Object getItem(int position) {
        return trackManagerAPI.getMultiLiveTrackingSessionIdsArray().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when sessions are added or removed.
        return position;
    }

    private class ViewHolder {
    	public final TextView tvSessionID;
    	public final TextView tvNumParticipants;
    	public final TextView tvDateStart;
    	public final TextView tvDateEnd;
        private ArrayList<TextView> textViews = new ArrayList<>();
        
        ViewHolder(final View view) {
        	tvSessionID = (TextView)view.findViewById(R.id.tvSessionID);
        	tvNumParticipants = (TextView)view.findViewById(R.id.tvNumParticipants);
        	tvDateStart = (TextView) view.findViewById(R.id.tvStart);
        	tvDateEnd = (TextView)view.findViewById(R.id.tvEnd); 
            // Gathers every TextView below the row for setTextColor; the four named fields are
            // looked up by id separately.
            if (view instanceof ViewGroup)
                collectTextViews((ViewGroup) view);
        }

        /**
         * The participant count is the number of track ids in the session. The shown span runs
         * from the earliest first-sample time to the latest last-sample time among its tracks.
         */
        public void setSessionID(long sessionID) {
        	IntArray session = trackManagerAPI.getMultiLiveTrackingSession(sessionID);
        	    
        	tvSessionID.setText(Long.toString(sessionID));
        	tvNumParticipants.setText(Long.toString(session.size()));
        	long dateMin = -1;
        	long dateMax = -1;
        	
        	for (int i = 0; i < session.size(); i++) {
        		int trackID = session.get(i);
				long date0 = trackManagerAPI.getFirstSample(trackID, new GeodCoordFloat());
				long date1 = trackManagerAPI.getLastSample(trackID, new GeodCoordFloat());
				// A track counts only if neither its first nor its last sample time is -1.
				// Example: tracks with (100, 200), (-1, 300) and (50, 150) give dateMin 50 and
				// dateMax 200, and the second track is skipped.
				if((date0 != -1) && (date1 != -1)) {
					if(dateMin == -1) {
						dateMin = date0;
						dateMax = date1;
					} else {
						dateMin = Math.min(dateMin, date0);
						dateMax = Math.max(dateMax, date1);
					}
				}			
			}
        	
            // Clearing both fields when no track qualified keeps a recycled row from showing
            // another session's dates.
            if (dateMin >= 0) {
                Date dStart = new Date(dateMin);
                Date dEnd = new Date(dateMax);
                tvDateStart.setText(mDateFormatter.format(dStart));
                tvDateEnd.setText(mDateFormatter.format(dEnd));
            }
            else {
                tvDateStart.setText("");
                tvDateEnd.setText("");
            }
        }

        /**
         * Walks the hierarchy depth first. A TextView subclass such as CheckBox is collected and
         * not searched further.
         */
        private void collectTextViews(ViewGroup v) {
            for (int i = 0; i < v.getChildCount(); i++) {
                View potentialTextView = v.getChildAt(i);
                if (potentialTextView instanceof TextView)
                    textViews.add((TextView) potentialTextView);
                else
                    if (potentialTextView instanceof ViewGroup)
                        collectTextViews((ViewGroup) potentialTextView);
            }
        }

        public void setTextColor(int color) {
            for (TextView tv : textViews) {
                tv.setTextColor(color);
            }
        }
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        ViewHolder vh;

        if (v == null) {
            // A new row gets its ViewHolder once; recycled rows reuse the one stored in their tag.
            v = mInflater.inflate(R.layout.rm_mlt_session_row, null);
            vh = new ViewHolder(v);
            v.setTag(vh);
        }
        else {
            vh = (ViewHolder) v.getTag();
        }
        // getItem must return a Long here, or the cast throws ClassCastException.
        vh.setSessionID((Long)getItem(position));
        return v;
    }

    @Override
    public void onClick(View v) {
        // The clicked view must be a CheckBox tagged with an Integer track id; a view with no tag
        // is ignored.
        final CheckBox cb = (CheckBox) v;
        Integer trackID = (Integer) v.getTag();	        
        if (trackID != null) {
        	ScarpedApp.setTrackVisible(trackID, cb.isChecked());
        }
    }
}
