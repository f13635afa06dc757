/*
 * Turns orientation sensor events into a smoothed device bearing and pitch and pushes them to one
 * listener. Each rotation-vector event, or each accelerometer event once a magnetometer reading
 * exists, yields a rotation matrix. Azimuth and pitch are derived from that matrix relative to the
 * current display rotation and passed through per-axis WindowMeanAngle filters into mDegrees.
 * Every sensor or location callback then runs updateYawPitchRow, which corrects the azimuth to
 * true north when a location is known. It moves the reported values in mLastValues toward that
 * target at a speed scaled by the time since the previous dispatch. Nothing is reported before the
 * first rotation matrix is computed.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

//==============================================================================================================================================================
public class YawPitchRollProvider implements SensorEventListener, LocationListener
  {

    //=== Inner Interface ==========================================================================================================================================
    public interface ChangeEventListener
      {

        /**
         * Receives the eased bearing in degrees, and only when Config.ENABLED_SHOW_BEARING is set.
         */
        void onBearingChanged(double azimuth);
        /**
         * Receives the eased values in degrees on each update: bearing, pitch reduced modulo 180,
         * and roll, which stays 0.
         */
        void onYawPitchRollChanged(double bearing,double pitch,double roll);

      }

    //=== Public Attributes ========================================================================================================================================
    public static final String                        TAG               = YawPitchRollProvider.class.getName();

    //=== Private Attributes  ======================================================================================================================================
    private static final double                       accelerationFactor  = 1.0d;
    /**
     * Per-axis speed update is speed += 1.0 * gap - 0.5 * speed, so under a constant gap the speed
     * settles at twice that gap. Starting from 0, a 10° gap gives 10, and a following 4° gap gives
     * 10 + 4 - 5 = 9.
     */
    private static final double                       decelerationFactor  = 0.5d;
    private ChangeEventListener                       mChangeEventListener;
    private int                                       mOrientation      = 1;    // ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == 1
    private Location                                  mLocation;
    /**
     * Values last sent to the listener. NaN in slot 0 means nothing was sent yet, and the first
     * update copies the target in directly.
     */
    private double[]                                  mLastValues       = new double[]{Double.NaN,Double.NaN,Double.NaN};
    /**
     * Per-axis speed in degrees per second, carried across updates.
     */
    private double[]                                  mSpeeds           = new double[]{0.0d,0.0d,0.0d};
    /**
     * Set after each dispatch. The first update takes the copy path and so never reads the -1.
     */
    private long                                      mLastChangeDispatchedAt   = -1;
    /**
     * The constructor replaces this with the azimuth, pitch and roll filters in that order. Only
     * the first two receive values.
     */
    private WindowMeanAngle[]                         mRadians          = new WindowMeanAngle[3];
    /**
     * Latest filtered magnetic azimuth and pitch in degrees. Slot 0 stays NaN until a rotation
     * matrix exists, which holds back updateYawPitchRow.
     */
    private double[]                                  mDegrees          = new double[]{Double.NaN,Double.NaN,Double.NaN};
    private WindowMeanAngle mAzimuthRadians;
    private WindowMeanAngle mPitchRadians;
    private WindowMeanAngle mRollRadians;
    /**
     * Row-major 3x3 rotation matrix, written by SensorManager.
     */
    private float[]                                   mMatrixR          = new float[9];
    private float[]                                   mMatrixI          = new float[9];
    /**
     * Sensor buffers, each sized from the first event of its type.
     */
    private float[]                                   mValuesAccelerometer;
    private float[]                                   mValuesMagneticField;
    private float[]                                   mRotationQuaternion;


    //=== Constructors =============================================================================================================================================
    private void setInterfaceOrientation(int aUIScreenOrientation)
      {
        if(mOrientation != aUIScreenOrientation)
          {
            mOrientation = aUIScreenOrientation;
          }
      }

    //==============================================================================================================================================================
    public YawPitchRollProvider(Context context,int numberOfFrames,double smoothFactor,int minTime)
      {
        // Each axis gets its own filter over numberOfFrames samples.
        mAzimuthRadians = new WindowMeanAngle(numberOfFrames);
        mPitchRadians   = new WindowMeanAngle(numberOfFrames);
        mRollRadians    = new WindowMeanAngle(numberOfFrames);
        mRadians        = new WindowMeanAngle[] { mAzimuthRadians,mPitchRadians,mRollRadians };
      }

    //==============================================================================================================================================================
    public YawPitchRollProvider(Context aContext)
      {
        // Defaults to filters of 20 samples.
        this(aContext,20,0.5d,50);
      }

    // Get/Set Methods for Interface --------------------------------------------------------------
    public ChangeEventListener  getChangeEventListener() { return(mChangeEventListener); }
    public void                 setChangeEventListener(ChangeEventListener aNewChangeEventListener) { mChangeEventListener = aNewChangeEventListener; }

    //=== OnSensorChanged ==========================================================================================================================================
    @Override
      public void onSensorChanged(SensorEvent event)
      {
        // Readings are copied into owned arrays because the event's values array may be reused
        // once the callback returns.
        switch(event.sensor.getType())
          {
            case Sensor.TYPE_MAGNETIC_FIELD:
              if(mValuesMagneticField == null)
                {
                  mValuesMagneticField = new float[event.values.length];
                }
              System.arraycopy(event.values,0,mValuesMagneticField,0,event.values.length);
              break;
            case Sensor.TYPE_ACCELEROMETER:
              if(mValuesAccelerometer == null)
                {
                  mValuesAccelerometer = new float[event.values.length];
                }
              System.arraycopy(event.values,0,mValuesAccelerometer,0,event.values.length);
              break;
            case Sensor.TYPE_ROTATION_VECTOR:
              if(mRotationQuaternion == null)
                {
                  mRotationQuaternion = new float[event.values.length];
                }
              System.arraycopy(event.values,0,mRotationQuaternion,0,event.values.length);
              break;
          }
        boolean myIsMatrixSet = false; // flag when rotation matrix is retrieved
        // A rotation-vector event yields the matrix directly. The accelerometer path runs only on
        // accelerometer events after a magnetometer reading exists, and getRotationMatrix returns
        // false when it cannot build a matrix, for example in free fall. A magnetometer event
        // alone never recomputes the matrix.
        if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
          {
            SensorManager.getRotationMatrixFromVector(mMatrixR,mRotationQuaternion);
            myIsMatrixSet = true;
          }
        else if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && mValuesAccelerometer != null && mValuesMagneticField != null)
            {
              myIsMatrixSet = SensorManager.getRotationMatrix(mMatrixR,mMatrixI,mValuesAccelerometer,mValuesMagneticField); // get matrix using accelerometer and magnetometer
            }
        // if we are ready
        if(myIsMatrixSet)
          {
            // Display rotation is read for every new matrix, so the azimuth follows screen turns.
            WindowManager myWindowManager = (WindowManager)ScarpedApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
            int myRotation = myWindowManager.getDefaultDisplay().getRotation();
            double myCoordinateX = 0.0d;
            double myCoordinateY = 0.0d;
            // Each case picks a different pair of matrix elements, with signs, so the angle is
            // measured against the screen's current orientation.
            switch(myRotation)
              {
                case Surface.ROTATION_90:
                  myCoordinateX = mMatrixR[4];
                  myCoordinateY = -mMatrixR[1];
                  break;
                case Surface.ROTATION_180:
                  myCoordinateX = mMatrixR[3];
                  myCoordinateY = -mMatrixR[0];
                  break;
                case Surface.ROTATION_270:
                  myCoordinateX = -mMatrixR[4];
                  myCoordinateY = mMatrixR[1];
                  break;
                case Surface.ROTATION_0:
                  myCoordinateX = -mMatrixR[3];
                  myCoordinateY = mMatrixR[0];
                  break;
                default:
                  /* Do Nothing on false case */
                  break;
              }
            // Azimuth in radians from the screen-relative horizontal components, smoothed and converted to degrees
            mDegrees[0] = Math.acos(myCoordinateY / Math.sqrt(myCoordinateX * myCoordinateX + myCoordinateY * myCoordinateY));
            // acos alone covers 0 to π, and the sign of X extends it to the full circle; X = -1
            // with Y = 0 gives -π/2.
            if(myCoordinateX < 0)
              {
                mDegrees[0] = -mDegrees[0];
              }
            // The filter works in radians and returns an atan2 result in (-π, π].
            mDegrees[0] = Math.toDegrees(mRadians[0].putValue(mDegrees[0]));
            // Maps into (0, 360]: -90 becomes 270 and 0 becomes 360.
            if(mDegrees[0] <= 0)
              {
                mDegrees[0] += + 360.0d;
              }
            // Since π - acos(-a) equals acos(a), this is the angle between the device z-axis,
            // taken from the matrix's third column, and world up. It reads 0 when the device lies
            // face up and 90 when it stands upright.
            mDegrees[1] = Math.PI - Math.acos(- mMatrixR[8] / Math.sqrt(mMatrixR[8] * mMatrixR[8] + mMatrixR[5] * mMatrixR[5] + mMatrixR[2] * mMatrixR[2]));
            mDegrees[1] = Math.toDegrees(mRadians[1].putValue(mDegrees[1]));
            mDegrees[2] = 0; // roll is not implemented
          }
        // Runs on every sensor event, including those that built no new matrix, so the eased
        // values keep moving toward the last target.
        this.updateYawPitchRow();
      }

    //=== OnLocationChanged ========================================================================================================================================
    @Override
      public void onLocationChanged(Location location)
      {
        // Stores the fix for the true-north correction and dispatches at once; nothing is sent
        // before the first azimuth exists.
        mLocation = location;
        this.updateYawPitchRow();
      }

    //==============================================================================================================================================================
    @Override
      public void onAccuracyChanged(Sensor sensor,int accuracy)
      {

      }

    //==============================================================================================================================================================
    private void updateYawPitchRow()
      {

        // No target exists until the first rotation matrix.
        if(Double.isNaN(mDegrees[0])) return;

        // Works on a copy so that the true-north correction never feeds back into the magnetic
        // azimuth kept in mDegrees.
        double[] myDegrees = mDegrees.clone();

        if(mLocation == null)
          {
            // Without a fix the magnetic azimuth is used unchanged, and this warning is logged on
            // every update.
            Log.w(TAG,"Location is NULL bearing is not true north!");
          }
        else
          {
            // The sum can leave (0, 360], as in 358 + 3 = 361. Against a last value of 1, the
            // shortest-way check below turns that 360° gap into a 0° gap.
            myDegrees[0] = this.getBearingForLocation(mLocation);
          }

        // init values
        if(Double.isNaN(mLastValues[0]))
          {
            for(int i = 0; i < 3; i++)
              {
                mLastValues[i] = myDegrees[i];
              }
          }
        else
          {
            double myDiff;
            double myDirection;
            for(int i = 0; i < 3; i++)
              {
                // check if delta between angles is > 180 degrees, then use other direction (e.g. from 355 to 4 degrees)
                // direction
                // find out the direction we would adjust the smoothedvalue to it's realvalue faster
                myDiff = myDegrees[i] - mLastValues[i];

                if(myDiff < 0)
                  {
                    myDirection = -1;
                  }
                else
                  {
                    myDirection = 1;
                  }

                myDiff = Math.abs(myDiff);

                if(myDiff > 180)
                  {
                    myDiff      = 360 - myDiff;
                    myDirection = myDirection * -1;
                  }

                // The step on the following line is speed times the seconds since the last
                // dispatch, so a speed of 9 after 50 ms moves the value 0.45°.
                mSpeeds[i] += accelerationFactor * myDiff - decelerationFactor * mSpeeds[i];

                // Change the last value in the correct direction with the absolutSpeed - Deceleration = number of degree to change
                // in last cycle within a second
                mLastValues[i] += myDirection * mSpeeds[i] * ((System.currentTimeMillis() - mLastChangeDispatchedAt) / 1000.0d);
              }

            // Wraps the azimuth back into (0, 360] by one full turn.
            if(mLastValues[0] <= 0)
              {
                mLastValues[0] += 360.0d;
              }
            else if(mLastValues[0] > 360.0d)
              {
                mLastValues[0] -= 360.0d;
              }

            // Java's remainder keeps the sign: 190 becomes 10 and -5 stays -5.
            mLastValues[1] %= 180;
          }

        // Both callbacks get the eased values, not the raw target.
        if(mChangeEventListener != null)
          {
            if(Config.ENABLED_SHOW_BEARING)
              {
                mChangeEventListener.onBearingChanged(mLastValues[0]);
              }
            mChangeEventListener.onYawPitchRollChanged(mLastValues[0],mLastValues[1],mLastValues[2]);
          }

        // The timestamp is taken after the listener returns, so the next step measures the time
        // between dispatches.
        mLastChangeDispatchedAt = System.currentTimeMillis();
      }

    //==============================================================================================================================================================
    private double getBearingForLocation(Location location)
      {
        // Declination, positive toward east, converts the magnetic azimuth to true north for this
        // fix.
        return mDegrees[0] + this.getGeomagneticField(location).getDeclination();
      }

    //==============================================================================================================================================================
    private GeomagneticField getGeomagneticField(Location location)
      {
        // A new field model is built on each call from the fix and the current time, since
        // declination depends on both place and date.
        return new GeomagneticField((float)location.getLatitude(),(float)location.getLongitude(),(float)location.getAltitude(),System.currentTimeMillis());
      }

    //==============================================================================================================================================================
    @Override
      public void onProviderDisabled(String provider)
      {

      }

    //==============================================================================================================================================================
    @Override
      public void onProviderEnabled(String provider)
      {

      }

    //==============================================================================================================================================================
    @Override
      public void onStatusChanged(String provider,int status,Bundle extras)
      {

      }

    //==============================================================================================================================================================
    private static float easeInOut(float time,float begin,float change,float duration)
      {
        // Cubic ease-in-out. Time is rescaled to half-durations, and the first half follows begin
        // + change/2 · t³, so duration 2 with time 0.5 gives begin + 0.0625 · change.
        if((time /= duration / 2) < 1)
          {
            return(change / 2.0f * time * time * time + begin);
          }
        // The second half mirrors the curve: time 1 of 2 gives the midpoint begin + change/2, and
        // time 2 gives begin + change.
        return(change / 2.0f * ((time -= 2.0f) * time * time + 2.0f) + begin);
      }

  }
