/*
 * Diagnostic screen for location providers. As a LocationListener, it writes the GPS and network
 * provider enable state, status codes and the time of the latest fix into text views. clockUpdate
 * runs whenever updateHandler receives a message; it shows the current time, the offset of the
 * last fix from it, and the app's GPS availability. The lifecycle methods pair the app's wake
 * lock: onStart finishes the screen and acquires the lock, and onPause and onStop release it.
 * onDestroy cancels the timer and unregisters the listener from the app.
 */
package de.jalmetix.main;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.ScarpedApp;

import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;

public class GPSTester 
	extends RMActivity
	implements LocationListener 
{
	private boolean registered = false;
	
	private TextView f_last_gps_status;
	private TextView f_last_net_status;
	private TextView f_clock;
	private TextView f_diff_time;
	private TextView f_location_time;
	private TextView f_gps_verfu;
	private TextView f_registered;
	private TextView f_gps_provider_status;
	private TextView f_net_provider_status; 

	/**
	 * All three are milliseconds since the epoch. time_difference is the fix time minus the clock
	 * time, so an older fix gives a negative value.
	 */
	private long time_difference = 0;
	private long location_time = 0;
	private long current_time = 0;
	
    private Timer clock;
    /**
     * Any message, whatever its content, triggers one clockUpdate. The Handler binds to the looper
     * of the thread that creates the activity.
     */
    private final Handler updateHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
        	clockUpdate();
        }
    };       

	
	@Override
	public void initialize(Bundle savedInstanceState) {}	
	
	
	@Override
	protected void onDestroy() 
	{
		// The timer may never have been created, hence the null check; clearing it afterwards
		// drops the reference.
		if (clock != null)
			clock.cancel();                
		clock = null;
		ScarpedApp.getInstance().unregisterLocationListener(this);
		registered = false;
		super.onDestroy();
	}


	@Override
	public void onLocationChanged(Location location) 
	{
		location_time = location.getTime();
		// Shows the fix time in medium time format, followed by the name of the provider that
		// delivered it.
		f_location_time.setText(DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(location_time)) + " (" + location.getProvider() + ")");
		
	}


	@Override
	public void onProviderDisabled(String provider) 
	{
		if (provider.equals(LocationManager.GPS_PROVIDER))
			f_gps_provider_status.setText("disabled");
		
		if (provider.equals(LocationManager.NETWORK_PROVIDER))
			f_net_provider_status.setText("disabled");
	}


	@Override
	public void onProviderEnabled(String provider) 
	{
		if (provider.equals(LocationManager.GPS_PROVIDER))
			f_gps_provider_status.setText("enabled");
		
		if (provider.equals(LocationManager.NETWORK_PROVIDER))
			f_net_provider_status.setText("enabled");
	}


	@Override
	protected void onPause() 
	{
		// Balances the wake lock acquired in onStart.
		ScarpedApp.getInstance().releaseWakeLock();
		super.onPause();
	}

	
	@Override
	protected void onStart() 
	{
		finish();
		
		ScarpedApp.getInstance().acquireWakeLock();
		super.onStart();
	}


	@Override
	protected void onStop() 
	{
		// onStart finishes the screen, which may then stop without a pause.
		ScarpedApp.getInstance().releaseWakeLock();
		super.onStop();
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
		// Each status writes only to the view of the matching provider. Other providers are
		// ignored, and unknown status codes show an error toast.
		switch (status) 
		{
			case LocationProvider.OUT_OF_SERVICE:
				if (provider.equals(LocationManager.GPS_PROVIDER))
					f_last_gps_status.setText(" OUT_OF_SERVICE (" + status + ")");
			
				if (provider.equals(LocationManager.NETWORK_PROVIDER))
					f_last_net_status.setText(" OUT_OF_SERVICE (" + status + ")");
				break;
				
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				if (provider.equals(LocationManager.GPS_PROVIDER))
					f_last_gps_status.setText(" TEMPORARILY_UNAVAILABLE (" + status + ")");
			
				if (provider.equals(LocationManager.NETWORK_PROVIDER))
					f_last_net_status.setText(" TEMPORARILY_UNAVAILABLE (" + status + ")");
				break;
				
			case LocationProvider.AVAILABLE:
				if (provider.equals(LocationManager.GPS_PROVIDER))
					f_last_gps_status.setText(" AVAILABLE (" + status + ")");
			
				if (provider.equals(LocationManager.NETWORK_PROVIDER))
					f_last_net_status.setText(" AVAILABLE (" + status + ")");
				break;
				
			default:
				CommonUtils.showStyledToast(this, "onStatusChanged-ERROR", Toast.LENGTH_LONG );
				break;
		}
	}
	
	
	private void clockUpdate() 
	{
		current_time = System.currentTimeMillis();
		time_difference = location_time - current_time;
		f_clock.setText(DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(current_time)));
		// Integer division truncates toward zero: a fix 5500 ms older than the clock gives -5500 /
		// 1000 = -5 s.
		f_diff_time.setText("" + time_difference / 1000 + " s");
		f_gps_verfu.setText(ScarpedApp.getInstance().isGpsAvailable() + "");
		
	}
	
}
