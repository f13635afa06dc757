// Stand-in for Google Play services PlaceAutocompleteFragment, which no registry serves.
// Google's place search can't be had: the fragment shows its search field, and the text the user
// confirms there is handed to the listener as the picked place.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Search hands the trimmed text to the listener as a Place with only a name; the real fragment
 * fetches predictions from Google Places. Bounds bias and filter go unused, and onError never
 * fires.
 */
public class PlaceAutocompleteFragment extends Fragment {
    private PlaceSelectionListener listener;
    private LatLngBounds boundsBias;
    private AutocompleteFilter filter;
    private EditText searchInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        searchInput = new EditText(inflater.getContext());
        searchInput.setSingleLine(true);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setHint(android.R.string.search_go);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                final String name = v.getText().toString().trim();
                if (name.isEmpty() || listener == null) {
                    return false;
                }
                listener.onPlaceSelected(new Place() {
                    @Override
                    public CharSequence getName() {
                        return name;
                    }

                    @Override
                    public String toString() {
                        return name;
                    }
                });
                return true;
            }
        });
        return searchInput;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    public void setBoundsBias(LatLngBounds bounds) {
        this.boundsBias = bounds;
    }

    public void setFilter(AutocompleteFilter filter) {
        this.filter = filter;
    }

}
