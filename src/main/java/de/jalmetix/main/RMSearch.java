/*
 * Builds a search form for the shape category named in the intent and turns the user's choices
 * into a FilterExpression, which it stores on the app singleton before opening the results screen.
 * Each resume rebuilds the form. When the category has more than one class, a class spinner row
 * comes first, and choosing an entry in it rebuilds every row after it. generateAttributeSpinners
 * either fills the tap list (exactly one attribute) or adds one spinner row per attribute.
 * buildFullFilterExpression later reads those rows back by position, so row 0 is taken as the
 * class spinner only when more than one class exists.
 */
package de.jalmetix.main;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.FilterExpression;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeIDArray;
import de.jalmetix.scarpedAPI.ShapeObject;
import de.jalmetix.scarpedAPI.StringArray;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.SimpleImageTextAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/* Search page where the user picks classes and attribute values
 * of shapes to search for. The class and attribute spinner rows
 * are built in code.
 */
public class RMSearch extends RMActivity {

	/**
	 * Loads the form layout, wires the value list and the search button, and sets the header
	 * image. The drawable name is built from the category, so a category "bike" looks up
	 * "header_bike_search".
	 */
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		setContentView(R.layout.rm_search_mask);
		
		mShapeDB = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
		mList=(ListView)findViewById(R.id.list);
		mControlContainer=(TableLayout)findViewById(R.id.controlContainer);
		// A tap on a value row searches the class the list was built for, for shapes whose first attribute equals
		// the tapped value. This list is only filled when the search has exactly one attribute.
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int pos,
                    long arg3)
            {
            	mExpression = mShapeDB.filterByClassNameEquals(mListClass);
				// The adapter item at pos carries the value text as its object, so the tapped row
				// maps straight to the attribute value.
				mExpression = mExpression.FilterAnd(mShapeDB.filterByAttributeValueEquals(mAttrs.get(0), (String)mListAdapter.getObject(pos)));
				ScarpedApp.getInstance().setFilterExpression(mExpression);
				
				// The results title here is the translated category, while the search button uses
				// the ACTIVITY_TITLE extra instead.
				QuickLinkFactory.showSearchResults(RMSearch.this, CommonUtils.translateString(mShapeCategory), mShapeCategory);
            }


        });
		
		// The intent must carry extras with SHAPE_CATEGORY, because getExtras() is used without a
		// check.
		mShapeCategory = getIntent().getExtras().getString("SHAPE_CATEGORY");
		ImageView sml = (ImageView)findViewById(R.id.rm_search_mask_image);
		sml.setImageResource(this.getResources().getIdentifier("header_"+mShapeCategory+"_search", "drawable", this.getPackageName()));
		
		Button searchbutton = (Button)findViewById(R.id.searchButton);
		searchbutton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// The expression is built and stored on the app singleton before showSearchResults
				// is called.
				buildFullFilterExpression();
				QuickLinkFactory.showSearchResults(RMSearch.this,
						getIntent().getExtras().getString("ACTIVITY_TITLE"),
						mShapeCategory);
			}
		});
		
	}
	
	protected void onStart() {
		super.onStart();
	}
	
	protected void onStop() {
		super.onStop();
	}
	
	protected void onResume() {
		super.onResume();
		
		// Clears the shared filter on every resume, so a filter left from an earlier search is not
		// kept while the form is rebuilt.
		mExpression = null;
		ScarpedApp.getInstance().setFilterExpression(mExpression);
		
		mShapeCategory = getIntent().getExtras().getString("SHAPE_CATEGORY");
		
		// Classes are fetched again and all rows are removed, so coming back to the screen never
		// duplicates rows.
		mClasses = mShapeDB.listClassesInCategory(mShapeCategory);
		mControlContainer.removeAllViews();
		
		// With two or more classes, a class spinner becomes row 0. Otherwise the first class is
		// used directly and there is no class row.
		if(mClasses.size() > 1) {
			TableRow tmpsprow = (TableRow)(RMLayoutInflater.from(this).inflate(R.layout.rm_search_spinner_row, null));
			((TextView)(tmpsprow.getChildAt(0))).setText(CommonUtils.translateString("classSelectionLabel"));
			ArrayAdapter<String> spaa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			spaa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// "Select all" sits at spinner position 0, so the class at position p is
			// mClasses.get(p-1). buildFullFilterExpression relies on this offset.
			spaa.add(CommonUtils.translateString("select_all"));
			for(int r=0; r<mClasses.size(); r++) {
				Log.i(TAG, mShapeCategory+" => "+mClasses.get(r));
				// Maps each translated display name back to its class id so the selected text can
				// be resolved. If two classes translate to the same name, the later one wins.
				mClassNames.put(mShapeDB.translateClassName(mClasses.get(r)), mClasses.get(r));
				spaa.add(mShapeDB.translateClassName(mClasses.get(r)));
			}
			mControlContainer.addView(tmpsprow);
			((Spinner)(tmpsprow.getChildAt(1))).setAdapter(spaa);
			((Spinner)(tmpsprow.getChildAt(1))).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				// Removes every attribute row and rebuilds the rows for the chosen class, or for
				// all classes when "select all" is chosen.
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					Log.i(TAG, "Container Childs: "+mControlContainer.getChildCount() + " --> " + (mControlContainer.getChildCount()-1) + " will be removed.");
					// Counts down from the last row to 1, so each removal leaves the indices of
					// the remaining rows unchanged and row 0, the class spinner, is kept. With 4
					// children it removes 3, then 2, then 1.
					for(int k=mControlContainer.getChildCount()-1; k>0; k--) {
						TableRow tr = (TableRow)(mControlContainer.getChildAt(k));
						Log.i(TAG, "Removing row: "+((TextView)(tr.getChildAt(0))).getText().toString());
						mControlContainer.removeViewAt(k);
					}
					if(!parent.getSelectedItem().equals(CommonUtils.translateString("select_all"))) {
						setSingleClass(mClassNames.get(parent.getSelectedItem().toString()));
					} else {
						// For "select all" the attributes are the ones shared by every class, but
						// their values are enumerated from the first class only.
						mAttrs = mShapeDB.listSharedSearchableClassAttributes(mClasses);
						Log.i(TAG, "Fetching Attributes for all classes");
						generateAttributeSpinners(mClasses.get(0));
					}
					
				}

				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
		} else {
			setSingleClass(mClasses.get(0));
		}
	}


	/**
	 * Loads the searchable attributes of one class into mAttrs, then builds the controls for them.
	 */
	private void setSingleClass(String clsid) {
		mAttrs = mShapeDB.listSearchableClassAttributes(clsid);
		Log.i(TAG, "Fetching Attributes for class: "+clsid);
		generateAttributeSpinners(clsid);
	}
	

	private void generateAttributeSpinners(String clsid) {
		TableRow spinner_row;
		Spinner mySpinner;
		TextView spinner_text;
		StringArray values;
		
		// With exactly one attribute the values appear as a tappable list and no spinner rows are
		// added, so the container stays empty or holds only the class row.
		if(mAttrs.size() == 1) {
			values = mShapeDB.listAttributeEnumerationValues(clsid, mAttrs.get(0));
			mListClass = clsid;
			
			ScarpedApp.getInstance().getScarpedApp().getPersistentsPath();
			ArrayList<SimpleImageTextAdapter.Item> localList = new ArrayList<SimpleImageTextAdapter.Item>();
			
			for(int v=0; v<values.size(); v++) {
				// Each value costs one filterShapes query, so n values mean n queries.
				FilterExpression fe = mShapeDB.filterByClassNameEquals(clsid).FilterAnd(mShapeDB.filterByAttributeValueEquals(mAttrs.get(0), values.get(v)));
				ShapeIDArray sids = mShapeDB.filterShapes(fe);
				// A value is listed only if at least one shape of the given class has it. Its icon
				// comes from the first matching shape.
				if (sids.size() > 0) {
					ShapeObject so = mShapeDB.getShapeObject(sids.get(0));
					localList.add(new SimpleImageTextAdapter.Item("file://"+so.getIconFilename(), values.get(v), values.get(v)));
				}
			}
			
			mListAdapter =
					new SimpleImageTextAdapter(this,
							R.layout.list_item_category_image_text, localList);
			mList.setAdapter(mListAdapter);
			
						
		} else {
			// Each row keeps its label at child 0 and its spinner at child 1.
			// buildFullFilterExpression reads both back by those positions.
			for(int r=0; r<mAttrs.size(); r++) {
				spinner_row = (TableRow)(RMLayoutInflater.from(this).inflate(R.layout.rm_search_spinner_row, null));
				mySpinner = (Spinner)spinner_row.getChildAt(1);
				// Maps the displayed attribute label back to its attribute id so
				// buildFullFilterExpression can recover the key from the label text.
				mAttrNames.put(mShapeDB.translateAttributeName(mAttrs.get(r)), mAttrs.get(r));
				spinner_text = (TextView)spinner_row.getChildAt(0);
				
				spinner_text.setText(mShapeDB.translateAttributeName(mAttrs.get(r)));
				Log.i(TAG, "Fetching "+clsid+" => "+mShapeDB.translateAttributeName(mAttrs.get(r)));
				
				mySpinner.setAdapter(setupAdapter(clsid, mAttrs.get(r)));
				mControlContainer.addView(spinner_row);
			}
		}
		
	}

	/**
	 * Combines class, attribute and free-text conditions with AND and stores the result on the app
	 * singleton.
	 */
	private void buildFullFilterExpression() {
		int startWithRow = 0;
		if (mClasses.size() > 1) {
			startWithRow = 1;
			Spinner classspinner = (Spinner)(((TableRow)(mControlContainer.getChildAt(0))).getChildAt(1));
			if (!classspinner.getSelectedItem().toString().equals(CommonUtils.translateString("select_all"))) {
				// Subtracting 1 skips the "select all" entry. Position 2 selects mClasses.get(1).
				mExpression = mShapeDB.filterByClassNameEquals(mClasses.get(classspinner.getSelectedItemPosition()-1));
			} else {
				// ORs the class filters together in order, so classes A, B and C give ((A or B) or
				// C).
				for(int r=0; r<mClasses.size(); r++) {
					if(r==0) {
						mExpression = mShapeDB.filterByClassNameEquals(mClasses.get(r));
					} else {
						mExpression = mExpression.FilterOr(mShapeDB.filterByClassNameEquals(mClasses.get(r)));
					}
				}
			}
		} else {
			mExpression = mShapeDB.filterByClassNameEquals(mClasses.get(0));
		}
		// Attribute rows start after the class row. A spinner left on "select all" adds no
		// condition.
		for(int x=startWithRow; x<mControlContainer.getChildCount(); x++) {
			TableRow cntrl_row = (TableRow)(mControlContainer.getChildAt(x));
			TextView spinner_label = (TextView)(cntrl_row.getChildAt(0));
			Spinner mySpinner = (Spinner)(cntrl_row.getChildAt(1));
			String key = mAttrNames.get(spinner_label.getText());
			String value = mySpinner.getSelectedItem().toString();
			if(!value.equals(CommonUtils.translateString("select_all"))) {
				mExpression = mExpression.FilterAnd(mShapeDB.filterByAttributeValueEquals(key, value));
			}
		}
		EditText search_input = (EditText)(findViewById(R.id.RMSearchField));
		// The free-text condition is always ANDed last, whatever the other choices are.
		mExpression = mExpression.FilterAnd(mShapeDB.filterByFreeformText(search_input.getText().toString()));
		ScarpedApp.getInstance().setFilterExpression(mExpression);
	}

	/**
	 * Builds a spinner adapter with "select all" first, followed by the enumeration values of attr
	 * in class cat.
	 */
	private ArrayAdapter<String> setupAdapter(String cat, String attr) {
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		StringArray values = null;
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		if(attr != null) {
			values = mShapeDB.listAttributeEnumerationValues(cat, attr);
			aa.add(CommonUtils.translateString("select_all"));
		} else {
			mValueSpinner.setEnabled(false);
		}
		
		for(int s=0; s<values.size(); s++) {
			aa.add(values.get(s));
		}
		
		return aa;
	}

	/**
	 * Filters the first class by the text of the given row's search_row_text view, then opens the
	 * results titled with the translated "ActivityTours".
	 */
	public void showResults(View v) {
		mExpression = mShapeDB.filterByClassNameEquals(mClasses.get(0));
		mExpression = mExpression.FilterAnd(mShapeDB.filterByAttributeValueEquals(mAttrs.get(0), ((TextView)(v.findViewById(R.id.search_row_text))).getText().toString()));
		ScarpedApp.getInstance().setFilterExpression(mExpression);
		
		QuickLinkFactory.showSearchResults(this, CommonUtils.translateString("ActivityTours"), mShapeCategory);
	}

	/**
	 * Attribute ids shown in the current form; index 0 is the list attribute in single-attribute
	 * mode.
	 */
	private StringArray mAttrs;
	private StringArray mClasses;
	private FilterExpression mExpression;
	private ShapeDatabaseAPI mShapeDB;
	private Spinner mValueSpinner;
	private TableLayout mControlContainer;
	private ListView mList;
	private SimpleImageTextAdapter mListAdapter;
	
	/**
	 * Translated class name to class id, filled while building the class spinner.
	 */
	private HashMap<String, String> mClassNames = new HashMap<String, String>();
	/**
	 * Translated attribute label to attribute id, filled while building the spinner rows.
	 */
	private HashMap<String, String> mAttrNames = new HashMap<String, String>();
	private String mShapeCategory;
	/**
	 * Class the single-attribute value list was built for, used by the list's tap handler.
	 */
	private String mListClass;
	private final String TAG = "RMSearch";
}
