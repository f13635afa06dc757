package de.jalmetix.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeIDArray;
import de.jalmetix.scarpedAPI.StringArray;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMBaseObject;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.ShapeGroupAdapter;
import de.jalmetix.utils.Utils;

import java.util.ArrayList;

/**
 * Result list tab of RMResultListHost: the shapes the host filtered and sorted (onSorted), grouped
 * by ShapeGroupAdapter for the tab's shape class, or for all classes of the category when the tab
 * is not a class of it. A tap opens the host's item dialog (fly to).
 */
public class RMResultList extends Fragment {

	private final ShapeDatabaseAPI mShapeDB = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
	private String mCategory = "";
	private String mShapeClass = "";
	private ShapeIDArray mResIds = new ShapeIDArray();
	private ExpandableListView mListView;
	private ShapeGroupAdapter<RMBaseObject> mAdapter;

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

	public void flyToObject(RMBaseObject obj) {
		QuickLinkFactory.startMapViewWithFlyTo((RMActivity) getActivity(), obj.getID(), null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mListView = new ExpandableListView(inflater.getContext());
		mListView.setId(android.R.id.list);
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// null: the group camera row
				Object item = mAdapter.getChild(groupPosition, childPosition);
				if (item != null) {
					((RMResultListHost) getActivity()).actionShowOnItemClickDialog((RMBaseObject) item);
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
		((RMResultListHost) getActivity()).setResultList(this);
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
		StringArray categoryClasses = mShapeDB.listClassesInCategory(mCategory);
		StringArray classes = new StringArray();
		for (int i = 0; i < categoryClasses.size(); i++) {
			if (categoryClasses.get(i).equals(mShapeClass)) {
				classes.add(mShapeClass);
			}
		}
		if (classes.isEmpty()) {
			classes = categoryClasses;
		}

		ArrayList<RMBaseObject> items = new ArrayList<RMBaseObject>();
		for (int i = 0; i < mResIds.size(); i++) {
			// a class tab lists its class only
			if (Utils.toStringArrayList(classes).contains(mShapeDB.getClass(mResIds.get(i)))) {
				items.add(new RMBaseObject(mShapeDB.getShapeObject(mResIds.get(i))));
			}
		}
		mAdapter = new ShapeGroupAdapter<RMBaseObject>(mListView.getContext(), classes, items);
		mListView.setAdapter(mAdapter);
		// The unnamed group has no header to open it with.
		for (int i = 0; i < mAdapter.getGroupCount(); i++) {
			mListView.expandGroup(i);
		}
	}
}
