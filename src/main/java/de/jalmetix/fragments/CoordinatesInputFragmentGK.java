/*
 * Shows and edits a coordinate as Gauss Krueger X and Y values, converting to and from the
 * geodetic LatLng through the app's GeographyAPI. onCreateView must run first, because it fetches
 * geographyAPI and the fields that updateUI and getInputCoordinate use. updateUI converts the
 * static CoordinatesInput.sCoordinate into whole-unit GK values. getInputCoordinate parses the
 * fields and converts them back, returning null on any failure.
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
import de.jalmetix.scarpedAPI.GeodCoordDouble;
import de.jalmetix.scarpedAPI.GeographyAPI;
import de.jalmetix.utils.RMFragment;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.Utils;

/**
 * Fragment for inputting Gauss Krueger coordinates.
 */
public class CoordinatesInputFragmentGK extends RMFragment implements ICoordinatesInput {

    private EditText mEtGkX;
    private EditText mEtGkY;
    private GeographyAPI geographyAPI;

    private static final String TAG = CoordinatesInputFragmentGK.class.getName();

    public CoordinatesInputFragmentGK() {
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        // This is fetched before updateUI runs at the end of this method. Until then geographyAPI
        // is null and updateUI skips the conversion.
        geographyAPI = ScarpedApp.getInstance().getScarpedApp().getGeographyAPI();

        LayoutInflater li = RMLayoutInflater.from(new ContextThemeWrapper(inflater.getContext(), R.style.MyCoordinatesInputTheme));
        View rootView = li.inflate(R.layout.fragment_gk, container, false);

        mEtGkX = (EditText) rootView.findViewById(R.id.etGkX);
        mEtGkY = (EditText) rootView.findViewById(R.id.etGkY);

        Utils.ensureZero(mEtGkX);
        Utils.ensureZero(mEtGkY);

        updateUI();

        return rootView;
    }

    public void onStart() {
        super.onStart();
        mEtGkX.requestFocus();
        ScarpedApp.showSoftInput(mEtGkX);
    }

    /**
     * Fill controls with the coordinate stored in CoordinatesInput.
     */
    @Override
    public void updateUI() {
        super.updateUI();

        if (geographyAPI != null
                && CoordinatesInput.sCoordinate != null
                && mEtGkX != null
                && mEtGkY != null) {
            // These one-element arrays act as output parameters that transformGeodeticToGK fills
            // with X and Y.
            double[] gkX = new double[1];
            double[] gkY = new double[1];
            GeodCoordDouble gcLatLon = new GeodCoordDouble(CoordinatesInput.sCoordinate.getLatitude(), CoordinatesInput.sCoordinate.getLongitude());
            geographyAPI.transformGeodeticToGK(gcLatLon, gkX, gkY);
            // Values are rounded to whole numbers, so reading the fields back yields a coordinate
            // close to sCoordinate rather than equal to it.
            mEtGkX.setText(String.format("%d", Math.round(gkX[0])));
            mEtGkY.setText(String.format("%d", Math.round(gkY[0])));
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
            // Double.valueOf reads Java's own number syntax regardless of locale. Empty or
            // non-numeric text throws NumberFormatException, and a null geographyAPI throws
            // NullPointerException; the catch below logs either one and the method returns null.
            double gkX = Double.valueOf(mEtGkX.getText().toString());
            double gkY = Double.valueOf(mEtGkY.getText().toString());
            GeodCoordDouble gcLatLon = geographyAPI.transformGKtoGeodetic(gkX, gkY);
            return new LatLng(gcLatLon.getLat(), gcLatLon.getLon());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }


}
