/*
 * Shows and edits a coordinate in UTM as zone, easting and northing, converting to and from the
 * geodetic LatLng through the app's GeographyAPI. onCreateView fetches geographyAPI, binds the
 * fields, disables the spinner and prefills the fields through updateUI. updateUI fills the fields
 * only when converting the static CoordinatesInput.sCoordinate reports success. getInputCoordinate
 * packs easting, northing and zone into a Vector3d and converts back. It returns null for a
 * missing API, unparsable text or an invalid result.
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
import android.widget.Spinner;

import com.mapbox.mapboxsdk.geometry.LatLng;

import de.jalmetix.interfaces.ICoordinatesInput;
import de.jalmetix.main.CoordinatesInput;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.GeodCoordDouble;
import de.jalmetix.scarpedAPI.GeographyAPI;
import de.jalmetix.scarpedAPI.Vector3d;
import de.jalmetix.utils.RMFragment;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.Utils;

/**
 * Fragment for inputting UTM coordinates (zone, easting, northing).
 */
public class CoordinatesInputFragmentUTM extends RMFragment implements ICoordinatesInput {

    private EditText mEtZone;
    private EditText mEtUtmX;
    private EditText mEtUtmY;
    private Spinner mSpUtmNorth;
    private GeographyAPI geographyAPI;

    private static final String TAG = CoordinatesInputFragmentUTM.class.getName();

    public CoordinatesInputFragmentUTM() {
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        geographyAPI = ScarpedApp.getInstance().getScarpedApp().getGeographyAPI();

        LayoutInflater li = RMLayoutInflater.from(new ContextThemeWrapper(inflater.getContext(), R.style.MyCoordinatesInputTheme));
        View rootView = li.inflate(R.layout.fragment_utm, container, false);

        mEtZone = (EditText) rootView.findViewById(R.id.etUtmZone);
        mEtUtmX = (EditText) rootView.findViewById(R.id.etUtmX);
        mEtUtmY = (EditText) rootView.findViewById(R.id.etUtmY);
        mSpUtmNorth = (Spinner) rootView.findViewById(R.id.spUtmNorthing);

        mSpUtmNorth.setEnabled(false);

        Utils.ensureZero(mEtZone);
        Utils.ensureZero(mEtUtmX);
        Utils.ensureZero(mEtUtmY);

        updateUI();

        return rootView;
    }

    public void onStart() {
        super.onStart();
        mEtZone.requestFocus();
        ScarpedApp.showSoftInput(mEtZone);
    }

    /**
     * Fill controls with the coordinate stored in CoordinatesInput.
     */
    @Override
    public void updateUI() {
        super.updateUI();

        // No view checks are needed here: geographyAPI is assigned in onCreateView before the
        // fields are bound and before updateUI runs. Before onCreateView, the null geographyAPI
        // already skips the block.
        if (geographyAPI != null
                && CoordinatesInput.sCoordinate != null) {
            // These one-element arrays serve as output parameters filled by
            // transformGeodeticToUTM.
            double[] easting = new double[1];
            double[] northing = new double[1];
            long[] zone = new long[1];
            // When the conversion returns false, the fields keep their previous text.
            if (geographyAPI.transformGeodeticToUTM(CoordinatesInput.sCoordinate.getLatitude(),
                    CoordinatesInput.sCoordinate.getLongitude(),
                    easting,
                    northing,
                    zone)) {
                mEtZone.setText(Long.toString(zone[0]));
                // Easting and northing are rounded to whole numbers, so reading them back gives a
                // nearby coordinate rather than an identical one.
                mEtUtmX.setText(Long.toString(Math.round(easting[0])));
                mEtUtmY.setText(Long.toString(Math.round(northing[0])));
                mSpUtmNorth.setSelection(0);
            }
        }
    }

    /**
     * Get entered coordinates.
     *
     * @return entered coordinates, null in case of parse error or invalid result.
     */
    @Override
    public LatLng getInputCoordinate() {
        if (geographyAPI != null) {
            try {
                Vector3d utm = new Vector3d();
                // Double.valueOf uses Java's locale-independent number syntax. Empty or
                // non-numeric text throws NumberFormatException, which is caught below.
                utm.setX(Double.valueOf(mEtUtmX.getText().toString()));
                utm.setY(Double.valueOf(mEtUtmY.getText().toString()));
                utm.setZ(Double.valueOf(mEtZone.getText().toString()));
                // The zone is parsed as a double and stored as Z, and it is also passed
                // separately, rounded to a long: for example, 32.4 becomes 32.
                long zone = Math.round(utm.getZ());

                GeodCoordDouble gcLatLon = geographyAPI.transformUTMtoGeodetic(utm, zone);
                // A conversion result that fails isValid falls through to the null return, the
                // same as a parse error.
                if (gcLatLon.isValid()) {
                    return new LatLng(gcLatLon.getLat(), gcLatLon.getLon());
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        return null;
    }


}
