/*
 * Shows and edits a coordinate as whole degrees, whole minutes and decimal seconds for latitude
 * and longitude. updateUI turns the absolute fractional degree of the static
 * CoordinatesInput.sCoordinate into total seconds and rounds them to a thousandth. It then splits
 * that into minutes and seconds, with any carry going into the degrees. getInputCoordinate
 * recombines the six fields, giving every part the sign of the degree field. Only the seconds
 * fields get the decimal-separator handling.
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
 * Fragment for inputting degrees, minutes and seconds.
 */
public class CoordinatesInputFragmentGMS extends RMFragment implements ICoordinatesInput {

    private EditText mEtLat;
    private EditText mEtLon;
    private EditText mEtLatMin;
    private EditText mEtLonMin;
    private EditText mEtLatSec;
    private EditText mEtLonSec;

    private static final String TAG = CoordinatesInputFragmentGMS.class.getName();

    public CoordinatesInputFragmentGMS() {
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        LayoutInflater li = RMLayoutInflater.from(new ContextThemeWrapper(inflater.getContext(), R.style.MyCoordinatesInputTheme));
        View rootView = li.inflate(R.layout.fragment_geod_min_sec, container, false);

        mEtLat = (EditText) rootView.findViewById(R.id.etLat);
        mEtLon = (EditText) rootView.findViewById(R.id.etLon);
        mEtLatMin = (EditText) rootView.findViewById(R.id.etLatMin);
        mEtLonMin = (EditText) rootView.findViewById(R.id.etLonMin);
        mEtLatSec = (EditText) rootView.findViewById(R.id.etLatSec);
        mEtLonSec = (EditText) rootView.findViewById(R.id.etLonSec);

        Utils.fixDecimalSeperatorInput(mEtLatSec);
        Utils.fixDecimalSeperatorInput(mEtLonSec);

        Utils.ensureZero(mEtLat);
        Utils.ensureZero(mEtLatMin);
        Utils.ensureZero(mEtLatSec);

        Utils.ensureZero(mEtLon);
        Utils.ensureZero(mEtLonMin);
        Utils.ensureZero(mEtLonSec);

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

        // Nothing happens until onCreateView has set all six fields.
        if (CoordinatesInput.sCoordinate != null
                && mEtLat != null
                && mEtLon != null
                && mEtLatMin != null
                && mEtLonMin != null
                && mEtLatSec != null
                && mEtLonSec != null) {

            int iLat = (int) CoordinatesInput.sCoordinate.getLatitude();
            int iLatMin;
            // Rounding the total seconds before splitting keeps minutes and seconds consistent:
            // 48.5125 gives 1845.000, so 48 degrees, 30 minutes and 45.000 seconds.
            double dLatSec = Math.abs(CoordinatesInput.sCoordinate.getLatitude()) % 1.0 * 60.0 * 60.0;
            dLatSec = Math.round(dLatSec * 1000.0) / 1000.0;
            // Adds the carry when the seconds round up to a full degree: 48.9999999 gives
            // 3599.99964, which rounds to 3600.000. iLat becomes 49, and the next two lines yield
            // 0 minutes and 0 seconds through their % 60.
            iLat = iLat + (CoordinatesInput.sCoordinate.getLatitude() < 0.0 ? -1 : 1) * (int) (dLatSec / 3600.0);
            iLatMin = 0 + (int) (dLatSec / 60.0 % 60.0);
            dLatSec = (dLatSec - iLatMin * 60) % 60.0;

            int iLon = (int) CoordinatesInput.sCoordinate.getLongitude();
            int iLonMin;
            double dLonSec = Math.abs(CoordinatesInput.sCoordinate.getLongitude()) % 1.0 * 60.0 * 60.0;
            dLonSec = Math.round(dLonSec * 1000.0) / 1000.0;
            iLon = iLon + (CoordinatesInput.sCoordinate.getLongitude() < 0.0 ? -1 : 1) * (int) (dLonSec / 3600.0);
            iLonMin = 0 + (int) (dLonSec / 60.0 % 60.0);
            dLonSec = (dLonSec - iLonMin * 60) % 60.0;

            // A minus is prefixed when the degrees are 0 but the coordinate is negative, since an
            // int has no minus zero: -0.5 shows as -0, 30 and 0.000.
            mEtLat.setText((iLat == 0 && CoordinatesInput.sCoordinate.getLatitude() < 0.0 ? "-" : "") + String.format("%d", iLat));
            mEtLon.setText((iLon == 0 && CoordinatesInput.sCoordinate.getLongitude() < 0.0 ? "-" : "") + String.format("%d", iLon));
            // Minutes are zero-padded to two digits, e.g. 5 becomes 05.
            mEtLatMin.setText(String.format("%02d", iLatMin));
            mEtLonMin.setText(String.format("%02d", iLonMin));
            // Three decimals match the thousandth-of-a-second rounding above, written in the
            // default locale that getInputCoordinate parses with.
            mEtLatSec.setText(String.format("%02.03f", dLatSec));
            mEtLonSec.setText(String.format("%02.03f", dLonSec));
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
            // Any field without a leading number throws ParseException, so the whole result
            // becomes null rather than a partial coordinate.
            NumberFormat numberFormat = NumberFormat.getInstance();
            lat = numberFormat.parse(mEtLat.getText().toString()).doubleValue();
            lon = numberFormat.parse(mEtLon.getText().toString()).doubleValue();
            // The text check is needed because -0 never parses to a value less than zero (even
            // -0.0 < 0.0 is false). Only the leading minus marks a negative coordinate between -1
            // and 0.
            int latSign = lat < 0.0 || mEtLat.getText().toString().trim().startsWith("-") ? -1 : 1;
            int lonSign = lon < 0.0 || mEtLon.getText().toString().trim().startsWith("-") ? -1 : 1;

            // Each part takes the sign of the degree field, including a minus zero:
            // -48, 30 and 45 give -48 - 0.5 - 0.0125 = -48.5125.
            lat += latSign * numberFormat.parse(mEtLatMin.getText().toString()).doubleValue() / 60.0;
            lon += lonSign * numberFormat.parse(mEtLonMin.getText().toString()).doubleValue() / 60.0;

            lat += latSign * numberFormat.parse(mEtLatSec.getText().toString()).doubleValue() / 3600.0;
            lon += lonSign * numberFormat.parse(mEtLonSec.getText().toString()).doubleValue() / 3600.0;

            return new LatLng(lat, lon);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }


}
