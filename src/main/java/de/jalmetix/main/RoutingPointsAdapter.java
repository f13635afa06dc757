/*
 * Renders a list of shape ids as rows, looking each id up in the shape database when its row is
 * drawn. Rows are inflated from the layout passed to the constructor, and recycled views are
 * refilled rather than inflated again.
 */
package de.jalmetix.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.List;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeObject;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.Utils;

/**
 * List of routing points (shape ids): each row shows the shape's name (R.id.Text) and icon
 * (R.id.Image). The list is held by reference, so the caller's list is what is shown.
 */
public class RoutingPointsAdapter extends ArrayAdapter<BigInteger> {

	private final int mLayoutResId;
	private final ShapeDatabaseAPI mShapeDatabaseAPI;

	public RoutingPointsAdapter(Context context, List<BigInteger> routingPointIds, int layoutResId) {
		super(context, layoutResId, routingPointIds);
		mLayoutResId = layoutResId;
		mShapeDatabaseAPI = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The layout need not contain both R.id.Text and R.id.Image, since each view is filled
		// only when it is found.
		View view = (convertView != null) ? convertView : RMLayoutInflater.from(getContext()).inflate(mLayoutResId, parent, false);
		ShapeObject shape = mShapeDatabaseAPI.getShapeObject(getItem(position));
		TextView text = (TextView) view.findViewById(R.id.Text);
		if (text != null) {
			text.setText(shape.getName());
		}
		ImageView image = (ImageView) view.findViewById(R.id.Image);
		if (image != null) {
			String icon = shape.getIconFilename();
			// Uses the shape's icon file when one is set and exists on disk; otherwise passes the
			// value of its "icon" attribute.
			Utils.loadImage(image, (icon != null && Utils.fileExists(icon)) ? icon : shape.getAttributeValue("icon"));
		}
		return view;
	}
}
