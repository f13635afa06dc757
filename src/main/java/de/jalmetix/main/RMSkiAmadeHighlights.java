package de.jalmetix.main;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.FilterExpression;
import de.jalmetix.scarpedAPI.ShapeIDArray;
import de.jalmetix.utils.RMBaseObject;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.ShapeGroupAdapter;
import de.jalmetix.utils.Utils;

import java.util.ArrayList;

/**
 * The highlights of the active region: the shapes of the search category "highlights" whose
 * "region" attribute names the active region (all of them without an active region), by name.
 * A tap flies the map to the shape.
 */
public class RMSkiAmadeHighlights extends RMActivity {

	private static final String CATEGORY_HIGHLIGHTS = "highlights";

	private ExpandableListView mListView;

	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		mListView = new ExpandableListView(this);
		mListView.setId(android.R.id.list);
		((ViewGroup) findViewById(R.id.content_frame)).addView(mListView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// rebuilt on every resume: the active region may have changed
		FilterExpression filter = Utils.createFilterExpressionForCategory(CATEGORY_HIGHLIGHTS);
		if (Utils.isCurrentRegionValid()) {
			filter = filter.FilterAnd(Utils.createFilterByRegionExpression());
		}
		ShapeIDArray ids = shapeDatabaseAPI.filterShapes(filter, shapeDatabaseAPI.orderByName(true), 0);

		ArrayList<RMBaseObject> items = new ArrayList<RMBaseObject>();
		for (int i = 0; i < ids.size(); i++) {
			items.add(new RMBaseObject(shapeDatabaseAPI.getShapeObject(ids.get(i))));
		}
		final ShapeGroupAdapter<RMBaseObject> adapter = new ShapeGroupAdapter<RMBaseObject>(this,
				shapeDatabaseAPI.listClassesInCategory(CATEGORY_HIGHLIGHTS), items);
		mListView.setAdapter(adapter);
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// null: the group camera row
				Object item = adapter.getChild(groupPosition, childPosition);
				if (item != null) {
					ScarpedApp.flyToShape(RMSkiAmadeHighlights.this, ((RMBaseObject) item).getID(), null);
				}
				return true;
			}
		});
		// The unnamed group has no header to open it with.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			mListView.expandGroup(i);
		}
	}
}
