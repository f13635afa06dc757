/*
 * Shows a translucent dialog that lists the shape layers of a GLView through a LayerListAdapter.
 * Tapping a row passes its position to the adapter's clickItem, and the search button dismisses
 * the dialog and then reports R.id.buttonSearch to the callback. Only the two-argument constructor
 * supplies the GLView and callback; with the no-argument constructor glView stays null and
 * onCreateView returns no view.
 */
package de.jalmetix.ds.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.jalmetix.ds.utils.IClickCallback;
import de.jalmetix.dssbase.R;
import de.jalmetix.utils.GLView;
import de.jalmetix.utils.LayerListAdapter;
import de.jalmetix.utils.RMLayoutInflater;

public class DSShapeLayersDialog extends DialogFragment {
	private ListView list;
	private LayerListAdapter adapter;
	private GLView glView = null;
	private IClickCallback clickCallback = null;

	public DSShapeLayersDialog() {
		super();
	}
	
	/**
	 * Neither argument is saved in the fragment's arguments, so a fragment recreated through the
	 * no-argument constructor has no GLView or callback.
	 */
	@SuppressLint("ValidFragment")
	public DSShapeLayersDialog(GLView glView, IClickCallback clickCallback) {
		super();
		this.glView = glView;
		this.clickCallback = clickCallback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returning null leaves the dialog without content instead of building an adapter with no
		// GLView.
		if (glView == null) {
			// Prevent initialization if not properly initialized with a glView:
			return null;
		}

		View v = RMLayoutInflater.from(inflater.getContext()).inflate(R.layout.ds_shape_layers, container);

		adapter = new LayerListAdapter(inflater.getContext(), R.layout.webcam_list_item, glView, null);
		list = (ListView)v.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public  void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// Show shape layer settings:
				adapter.clickItem(position);
			}
		});
		
		v.findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// The dialog is dismissed before the callback runs, so it is already closing when
				// the callback acts on the search click.
				dismiss();
				clickCallback.onClicked(R.id.buttonSearch);
			}
		});
		
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Use a translucent theme without title bar:
		setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
