/*
 * Shows and edits a coordinate as whole degrees plus decimal minutes for latitude and longitude.
 * updateUI splits the static CoordinatesInput.sCoordinate into signed integer degrees and unsigned
 * minutes with three decimals, carrying into the degrees when the minutes round up to 60.
 * getInputCoordinate reverses this by adding the minutes divided by 60 with the sign of the degree
 * field. Only the minute fields get the decimal-separator handling, and the degree fields are
 * written as integers.
 */
package de.jalmetix.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mapbox.mapboxsdk.geometry.LatLng;

import de.jalmetix.interfaces.ICoordinatesInput;
import de.jalmetix.main.CoordinatesInput;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.utils.RMFragment;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.Utils;

import java.text.NumberFormat;

/**
 * Fragment for inputting degrees and minutes.
 */
public class CoordinatesInputFragmentGM extends RMFragment implements ICoordinatesInput {

    private EditText mEtLat;
    private EditText mEtLon;
    private EditText mEtLatMin;
    private EditText mEtLonMin;

    private static final String TAG = CoordinatesInputFragmentGM.class.getName();

    public CoordinatesInputFragmentGM() {
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Inflating through a ContextThemeWrapper applies MyCoordinatesInputTheme to the inflated
        // views.
        LayoutInflater li = RMLayoutInflater.from(new ContextThemeWrapper(inflater.getContext(), R.style.MyCoordinatesInputTheme));
        View rootView = li.inflate(R.layout.fragment_geod_min, container, false);

        mEtLat = (EditText) rootView.findViewById(R.id.etLat);
        mEtLon = (EditText) rootView.findViewById(R.id.etLon);
        mEtLatMin = (EditText) rootView.findViewById(R.id.etLatMin);
        mEtLonMin = (EditText) rootView.findViewById(R.id.etLonMin);

        Utils.fixDecimalSeperatorInput(mEtLatMin);
        Utils.fixDecimalSeperatorInput(mEtLonMin);

        Utils.ensureZero(mEtLat);
        Utils.ensureZero(mEtLatMin);

        Utils.ensureZero(mEtLon);
        Utils.ensureZero(mEtLonMin);

        updateUI();

        return rootView;
    }

    public void onStart() {
        super.onStart();
        mEtLat.requestFocus();
        ScarpedApp.showSoftInput(mEtLat);
    }

    /**
     * Fill controls with the coordinate stored in CoordinatesInput.
     */
    @Override
    public void updateUI() {
        super.updateUI();

        // The field checks make this a no-op until onCreateView has created all four fields.
        if (CoordinatesInput.sCoordinate != null
                && mEtLat != null
                && mEtLon != null
                && mEtLatMin != null
                && mEtLonMin != null) {
            // Degrees truncate toward zero and minutes come from the absolute fraction, so the
            // sign lives only in the degree field. Minutes are rounded to three decimals before
            // splitting, so a value that rounds up to 60.000 carries into the degrees: 48.9999999
            // gives 59.999994, rounded to 60.0, so iLat becomes 49 and dLatMin 0. latDegreeCarry
            // holds that carry (0 or 1) and is taken back out of the minutes; 48.5 gives 48 and
            // 30.000.
            int iLat = (int) CoordinatesInput.sCoordinate.getLatitude();
            int latDegreeCarry;
            double dLatMin = Math.abs(CoordinatesInput.sCoordinate.getLatitude()) % 1.0 * 60.0;
            dLatMin = Math.round(dLatMin * 1000.0) / 1000.0;
            iLat = iLat + (CoordinatesInput.sCoordinate.getLatitude() < 0 ? -1 : 1) * (int) (dLatMin / 60.0);
            latDegreeCarry = (int) (dLatMin / 60.0 % 60.0);
            dLatMin = dLatMin - latDegreeCarry * 60;

            // Longitude follows the same steps as latitude, e.g. -11.25 gives -11 degrees and
            // 15.000 minutes.
            int iLon = (int) CoordinatesInput.sCoordinate.getLongitude();
            int lonDegreeCarry;
            double dLonMin = Math.abs(CoordinatesInput.sCoordinate.getLongitude()) % 1.0 * 60.0;
            dLonMin = Math.round(dLonMin * 1000.0) / 1000.0;
            iLon = iLon + (CoordinatesInput.sCoordinate.getLongitude() < 0 ? -1 : 1) * (int) (dLonMin / 60.0);
            lonDegreeCarry = (int) (dLonMin / 60.0 % 60.0);
            dLonMin = dLonMin - lonDegreeCarry * 60;

            // An int cannot hold minus zero, so for a coordinate between -1 and 0 the minus is
            // added to the text: -0.5 shows as -0 with 30.000 minutes.
            mEtLat.setText((iLat == 0 && CoordinatesInput.sCoordinate.getLatitude() < 0 ? "-" : "") + String.format("%d", iLat));
            mEtLon.setText((iLon == 0 && CoordinatesInput.sCoordinate.getLongitude() < 0 ? "-" : "") + String.format("%d", iLon));

            // Minutes are written with three decimals in the default locale, which matches the
            // NumberFormat parse in getInputCoordinate.
            mEtLatMin.setText(String.format("%02.03f", dLatMin));
            mEtLonMin.setText(String.format("%02.03f", dLonMin));
        }
    }

    /**
     * Get entered coordinates.
     *
     * @return entered coordinates, null in case of parse error.
     */
    @Override
    public LatLng getInputCoordinate() {
        double lat;
        double lon;
        try {
            // A default-locale NumberFormat parses the leading number of each field. A field
            // without one throws ParseException, which is logged, and the method returns null
            // instead of a partial coordinate.
            NumberFormat numberFormat = NumberFormat.getInstance();
            lat = numberFormat.parse(mEtLat.getText().toString()).doubleValue();
            lon = numberFormat.parse(mEtLon.getText().toString()).doubleValue();

            // Minutes are multiplied by the sign of the degrees so they move the value away from
            // zero: -48 and 30 give -48.5, while 48 and 30 give 48.5.
            lat += Math.copySign(1.0, lat) * (numberFormat.parse(mEtLatMin.getText().toString()).doubleValue()) / 60.0;
            lon += Math.copySign(1.0, lon) * (numberFormat.parse(mEtLonMin.getText().toString()).doubleValue()) / 60.0;
            return new LatLng(lat, lon);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }


}
