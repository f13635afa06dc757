/*
 * Shows and edits a coordinate as decimal-degree latitude and longitude in two text fields.
 * onCreateView builds the themed layout and prefills the fields through updateUI, which copies the
 * static CoordinatesInput.sCoordinate that the other input fragments also read. getInputCoordinate
 * later turns the field text back into a LatLng. Both directions use the default locale, so the
 * decimal separator that is written is the one that is read back.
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
 * Fragment for inputting geodetic coordinates (dd.dddddd).
 */
public class CoordinatesInputFragmentG extends RMFragment implements ICoordinatesInput {

    private EditText mEtLat;
    private EditText mEtLon;

    private static final String TAG = CoordinatesInputFragmentG.class.getName();

    public CoordinatesInputFragmentG() {
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        LayoutInflater li = RMLayoutInflater.from(new ContextThemeWrapper(inflater.getContext(), R.style.MyCoordinatesInputTheme));
        View rootView = li.inflate(R.layout.fragment_geod, container, false);

        mEtLat = (EditText) rootView.findViewById(R.id.etLat);
        mEtLon = (EditText) rootView.findViewById(R.id.etLon);

        Utils.fixDecimalSeperatorInput(mEtLat);
        Utils.fixDecimalSeperatorInput(mEtLon);

        Utils.ensureZero(mEtLat);
        Utils.ensureZero(mEtLon);

        updateUI();

        return rootView;
    }

    public void onStart() {
        super.onStart();
        // Latitude gets focus and the soft keyboard as soon as the fragment starts.
        mEtLat.requestFocus();
        ScarpedApp.showSoftInput(mEtLat);
    }

    /**
     * Fill controls with the coordinate stored in CoordinatesInput.
     */
    @Override
    public void updateUI() {
        super.updateUI();

        // The field checks make updateUI do nothing until onCreateView has created the fields.
        if (CoordinatesInput.sCoordinate != null && mEtLat != null && mEtLon != null) {
            // Writes six decimals in the default locale, e.g. 48.1371543 becomes 48.137154, which
            // the NumberFormat in getInputCoordinate parses back.
            mEtLat.setText(String.format("%.6f", CoordinatesInput.sCoordinate.getLatitude()));
            mEtLon.setText(String.format("%.6f", CoordinatesInput.sCoordinate.getLongitude()));

        }
    }

    /**
     * Get entered coordinates.
     *
     * @return entered coordinates, null in case of parse error.
     */
    @Override
    public LatLng getInputCoordinate() {
        try {
            // NumberFormat parses the leading number of the text and ignores what follows it. Text
            // with no number at its start throws ParseException, which the catch logs before the
            // method returns null.
            NumberFormat numberFormat = NumberFormat.getInstance();
            double lat = numberFormat.parse(mEtLat.getText().toString()).doubleValue();
            double lon = numberFormat.parse(mEtLon.getText().toString()).doubleValue();
            return new LatLng(lat, lon);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }


}
