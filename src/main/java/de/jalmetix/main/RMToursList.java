package de.jalmetix.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import de.jalmetix.scarpedAPI.GeodCoordDouble;
import de.jalmetix.scarpedAPI.NavigationAPI;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeIDArray;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMTourAdapter;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.TourData;

import java.util.ArrayList;

/**
 * Tours tab of RMTourSuggestions: the tours the host filtered and sorted (onSorted) in
 * RMTourAdapter rows, their distance measured from the user (else the virtual) position. A tap
 * shows the tour on the map.
 */
public class RMToursList extends Fragment {

	private final ScarpedApp scarpedApp = ScarpedApp.getInstance();
	private final ShapeDatabaseAPI mShapeDB = scarpedApp.getScarpedApp().getShapeDatabaseAPI();
	private String mCategory = "";
	private String mShapeClass = "";
	private ShapeIDArray mResIds = new ShapeIDArray();
	private ExpandableListView mListView;
	private RMTourAdapter mAdapter;

	public void setCategory(String category) {
		mCategory = category;
	}

	public void setShapeClass(String shapeClass) {
		mShapeClass = shapeClass;
	}

	/** The host's filtered and sorted result. */
	public void onSorted(ShapeIDArray resIds) {
		mResIds = resIds;
		updateList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mListView = new ExpandableListView(inflater.getContext());
		mListView.setId(android.R.id.list);
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// null: the group camera row
				Object tour = mAdapter.getChild(groupPosition, childPosition);
				if (tour != null) {
					QuickLinkFactory.startMapViewWithFlyTo((RMActivity) getActivity(), ((TourData) tour).getID(), null);
				}
				return true;
			}
		});
		updateList();
		return mListView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The host hands over category, class and the current result.
		((RMTourSuggestions) getActivity()).setResultList(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mListView = null;
	}

	private void updateList() {
		if (mListView == null) {
			return;
		}
		NavigationAPI navigationAPI = scarpedApp.getScarpedApp().getNavigationAPI();
		GeodCoordDouble position;
		double height;
		if (scarpedApp.hasUserPosition()) {
			position = navigationAPI.getUserPosition();
			height = navigationAPI.getUserPositionHeight();
		} else {
			position = navigationAPI.getVirtualUserPosition();
			height = navigationAPI.getVirtualUserPositionHeight();
		}

		ArrayList<TourData> tours = new ArrayList<TourData>();
		for (int i = 0; i < mResIds.size(); i++) {
			tours.add(new TourData(mShapeDB.getShapeObject(mResIds.get(i)), position, height));
		}
		mAdapter = new RMTourAdapter(mListView.getContext(), mShapeClass, tours);
		mListView.setAdapter(mAdapter);
		// The unnamed group has no header to open it with.
		for (int i = 0; i < mAdapter.getGroupCount(); i++) {
			mListView.expandGroup(i);
		}
	}
}
