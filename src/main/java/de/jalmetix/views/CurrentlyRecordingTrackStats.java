/*
 * A horizontal readout of speed and altitude for the track that is currently being recorded. It
 * inflates its layout into itself, fetches the track manager once, and subscribes to app-wide
 * track callbacks only while attached to a window. On attach and on every new sample of the
 * recording track, it rewrites both labels as a translated format applied to the value, followed
 * by a space and the unit. The other track callbacks do nothing.
 */
package de.jalmetix.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.jalmetix.interfaces.ITrackChangeCallback;
import de.jalmetix.main.RMActivity;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.tracker.RMTrackLog;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.RMImageButton;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.TrackSample;
import de.jalmetix.utils.Utils;

public class CurrentlyRecordingTrackStats extends LinearLayout implements ITrackChangeCallback
{
	private TextView tvSpeed;
	private TextView tvAlt;
	private RMImageButton ibStats;
	private String UnitAltitude;
	private String UnitSpeed;
    private TrackManagerAPI trackManagerAPI;

	public CurrentlyRecordingTrackStats(Context context)
	{
		super(context);
		init(context);
	}

    public CurrentlyRecordingTrackStats(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public CurrentlyRecordingTrackStats(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CurrentlyRecordingTrackStats(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Each constructor ends here. The unit strings get a leading space so they can be appended
     * directly after the formatted number, for example value text plus " " plus the translated
     * km/h unit.
     */
    private void init(Context context)
    {
        UnitSpeed=" "+CommonUtils.translateString("unit_km_h");
        UnitAltitude=" "+CommonUtils.translateString("unit_meter");
        trackManagerAPI=ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();

        View view = RMLayoutInflater.from(context).inflate(R.layout.mapview_currently_recording_track, this);
        tvSpeed=(TextView)view.findViewById(R.id.tvSpeedValueUnit);
        tvAlt=(TextView)view.findViewById(R.id.tvAltitudeValueUnit);
        ibStats=(RMImageButton)view.findViewById(R.id.btnTrackStats);
        // The stats button is optional in the layout; when present, a tap is sent to whichever
        // activity is in the foreground.
        if(ibStats!=null)
        {
            ibStats.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    RMActivity.getForegroundActivity().actionTrackStats(v);
                }
            });
            ibStats.setImageDrawable(Utils.createStateListDrawable("icon_tab_track_stats"));
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Registering here and unregistering in onDetachedFromWindow keeps callbacks limited to
        // the time the view is on screen.
        ScarpedApp.getInstance().registerTrackChangeListener(this);

        int curTrackId=trackManagerAPI.getCurrentlyRecordingTrack();
        // Fills the labels immediately rather than waiting for the next sample. When nothing is
        // recording, the labels are left unchanged.
        if(curTrackId!=TrackManagerAPI.getInvalidTrackId())
        {
            RMTrackLog track=Utils.getTrack(curTrackId);
            tvSpeed.setText(String.format(CommonUtils.translateString("trackingFormatSpeed"), track.getCurrentSpeedInKmH())+UnitSpeed);
            tvAlt.setText(String.format(CommonUtils.translateString("trackingFormatAltitude"), track.getAltitudeInM())+UnitAltitude);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        ScarpedApp.getInstance().unregisterTrackChangeListener(this);
    }

    @Override
	public void onTrackAdded(int trackId)
    {
    }

    @Override
	public void onTrackRemoved(int trackId)
    {
    }

    @Override
	public void onTrackSampleAdded(int trackId, TrackSample sample)
	{
		// Samples for any other track are ignored, so the readout follows only the track being
		// recorded right now.
		if(trackId==trackManagerAPI.getCurrentlyRecordingTrack())
        {
            //update speed and altitude readout
            RMTrackLog track=Utils.getTrack(trackId);
            tvSpeed.setText(String.format(CommonUtils.translateString("trackingFormatSpeed"), track.getCurrentSpeedInKmH())+UnitSpeed);
            tvAlt.setText(String.format(CommonUtils.translateString("trackingFormatAltitude"),track.getAltitudeInM())+UnitAltitude);
        }
    }

    @Override
    public void onTrackMetaDataChanged(int iTrackID)
    {
    }

    @Override
	public void onTracksChanged()
	{
		
	}

    @Override
    public void onTracksImageRenderingChanged()
    {
    }
}
