/*
 * Shows a layer list inside the calling activity. show inflates the layer layout into a host
 * frame, builds a LayerListAdapter from the GL view and the line-string and point-shape flags, and
 * passes item taps to the adapter. The GL view and flags must be set before show, because the
 * adapter reads them only there. Closing removes the frame's last child and then calls the
 * activity's onLayersClose by reflection if it exists.
 */
package de.jalmetix.main;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.utils.GLView;
import de.jalmetix.utils.LayerListAdapter;
import de.jalmetix.utils.RMLayoutInflater;

import java.lang.reflect.InvocationTargetException;

public class RMLayersDialog implements View.OnClickListener {
	private ViewGroup frame;
	private RMLayoutInflater inflater;
	private View buttonClose;
	private LayerListAdapter adapter;
	private ListView list;
	private Activity mActivity;
	private GLView glView;
	protected boolean withLineStrings = false;
	protected boolean withPointShapes = false;
	
	public void setGLView(GLView glView) {
		this.glView = glView;
	}

	public void setWithLineStrings(boolean withLineStrings) {
		this.withLineStrings = withLineStrings;
	}

	public void setWithPointShapes(boolean withPointShapes) {
		this.withPointShapes = withPointShapes;
	}
	
	public void show(Activity callingActivity) {
		mActivity = callingActivity;
		this.inflater = RMLayoutInflater.from(mActivity);

		// frame that hosts the layers overlay
		frame = (ViewGroup)mActivity.findViewById(R.id.grpShapeLayers);
		// Falls back to the generic overlay frame when the activity has no layer group.
		if (frame == null)
			frame = (ViewGroup)mActivity.findViewById(R.id.overlay_frame);

		// Without a host frame nothing is shown and the listeners are never set.
		if (null == frame)
			return;
		
		frame.setVisibility(View.VISIBLE);

		// With attachToRoot true, inflate returns the frame itself, so the lookups below search
		// the whole frame, and the new layout becomes its last child.
		View view = inflater.inflate(R.layout.rm_shape_layers, frame, true);

        View root = view.findViewById(R.id.root);
        // consume clicks on the overlay background
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });
        // The flags are captured now, so changing them after show does not affect an open list.
        adapter = new LayerListAdapter(mActivity, R.layout.list_item_shape_layer, glView,
        		(ImageView) root.findViewById(R.id.iv_arrow_left),
        		withLineStrings, withPointShapes);

        list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,View v, int position, long id) {
                adapter.clickItem(position);
            }
        });
        
		buttonClose = view.findViewById(R.id.ButtonClose);
		if (null != buttonClose)
			buttonClose.setOnClickListener(this);
	}

	public void actionClose(View button) {
		// Assumes the layout added by show is still the frame's last child; the frame itself stays
		// visible.
		frame.removeViewAt(frame.getChildCount() - 1);
		try {
			// getMethod finds only public methods, inherited ones included; an activity without
			// onLayersClose is silently skipped.
			mActivity.getClass().getMethod("onLayersClose").invoke(mActivity);
		} catch (NoSuchMethodException e) {
			// skip
		} catch (SecurityException e) {
			// skip
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
			
	}

	@Override
	public void onClick(View v) {
		// Only the close button is handled.
		if (v == buttonClose)
			actionClose(v);
	}
}
