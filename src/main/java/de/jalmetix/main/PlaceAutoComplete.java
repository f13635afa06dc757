/*
 * Hosts a Google Places autocomplete fragment for searching places. On every resume the fragment
 * from the layout gets a listener that logs the selected place name or the error status. Results
 * are biased to a latitude/longitude box and limited to geocoding results.
 */
package de.jalmetix.main;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.jalmetix.package_placeholder.R;

public class PlaceAutoComplete extends RMActivity {
	
	/**
	 * The tag is the class's fully qualified name.
	 */
	private static final String TAG = PlaceAutoComplete.class.getName();

	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		setContentView(R.layout.rm_activity_search_places);
	}

	@Override
	protected void onResume() {
		// Setting the listener on every resume replaces the one set before.
		super.onResume();
		
		// Retrieve the PlaceAutocompleteFragment.
		PlaceAutocompleteFragment autocompleteFragment = (PlaceAutocompleteFragment)
		        getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
		// Register a listener to receive callbacks when a place has been selected or an error has
		// occurred.
		autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
		    @Override
		    public void onPlaceSelected(Place place) {
		        // TODO: Get info about the selected place.
				Log.i(TAG, "Place: " + place.getName());
			}
		
		    @Override
		    public void onError(Status status) {
		        // TODO: Handle the error.
		        Log.i(TAG, "An error occurred: " + status);
		    }
		});
		
		// The box runs from latitude 46, longitude 10 at the southwest corner to latitude 50,
		// longitude 12 at the northeast. Places outside it are ranked lower, not excluded.
		LatLngBounds berchtesgaden = new LatLngBounds(new LatLng(46, 10), new LatLng(50, 12));
		autocompleteFragment.setBoundsBias(berchtesgaden);
		
		// TYPE_FILTER_GEOCODE limits suggestions to geocoding results such as addresses and
		// regions.
		autocompleteFragment.setFilter(new AutocompleteFilter.Builder().setTypeFilter(AutocompleteFilter.TYPE_FILTER_GEOCODE).build());
	}
}
