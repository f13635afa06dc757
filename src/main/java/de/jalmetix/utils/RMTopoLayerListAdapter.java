package de.jalmetix.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.ShapeLayerAPI;

/**
 * The shape layers of the topo map (those holding shapes), each in the selected colour while it
 * is shown on the map. Clicking one switches it on or off.
 */
public class RMTopoLayerListAdapter extends ArrayAdapter<Long> {

	private final int mLayoutResId;
	private final ShapeLayerAPI mShapeLayerAPI;
	private final int mColorSelected;
	private final int mColorDefault;

	public RMTopoLayerListAdapter(Context context, int layoutResId) {
		super(context, layoutResId);
		mLayoutResId = layoutResId;
		mShapeLayerAPI = ScarpedApp.getInstance().getScarpedApp().getShapeLayerAPI();
		mColorSelected = context.getResources().getColor(R.color.layer_selected);
		mColorDefault = context.getResources().getColor(R.color.layer_not_selected);
		for (long layerID : CommonUtils.toArrayList(mShapeLayerAPI.listShapeLayerIDs())) {
			if (mShapeLayerAPI.getShapeCount(layerID) > 0) {
				add(layerID);
			}
		}
	}

	/**
	 * Switches the layer at the position on or off and tells the shape layer listeners.
	 */
	public void clickItem(int position) {
		long layerID = getItem(position);
		if (mShapeLayerAPI.isRenderingEnabled(layerID)) {
			mShapeLayerAPI.disableShapeRendering(layerID);
		} else {
			mShapeLayerAPI.enableShapeRendering(layerID);
		}
		ScarpedApp.getInstance().onShapeLayersChanged();
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = (convertView != null) ? convertView : RMLayoutInflater.from(getContext()).inflate(mLayoutResId, parent, false);
		long layerID = getItem(position);
		TextView text = (view instanceof TextView) ? (TextView) view : (TextView) view.findViewById(android.R.id.text1);
		if (text != null) {
			text.setText(mShapeLayerAPI.getShapeLayerName(layerID));
			text.setTextColor(mShapeLayerAPI.isRenderingEnabled(layerID) ? mColorSelected : mColorDefault);
		}
		return view;
	}
}
