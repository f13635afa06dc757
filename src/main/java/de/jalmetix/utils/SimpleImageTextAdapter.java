/*
 * Fills list rows from the layout given at construction: getView reuses a recycled row or inflates
 * one, then applies each item's background colour, image URI (via the shared image loader) and
 * text. A layout lacking R.id.image or R.id.text just skips that part, and getObject returns a
 * row's payload.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import de.jalmetix.package_placeholder.R;

/**
 * List of rows with an image (R.id.image) and a text (R.id.text); each row carries an object.
 */
public class SimpleImageTextAdapter extends ArrayAdapter<SimpleImageTextAdapter.Item> {

	public static class Item {
		/** Image URI for the image loader (file://, drawable:// ...). */
		public String image;
		public String text;
		public Object object;
		public int backgroundColor;

		public Item(String image, String text, Object object) {
			// Rows built without a colour get a transparent background.
			this(image, text, object, Color.TRANSPARENT);
		}

		public Item(String image, String text, Object object, int backgroundColor) {
			this.image = image;
			this.text = text;
			this.object = object;
			this.backgroundColor = backgroundColor;
		}
	}

	private final int mLayoutResId;

	public SimpleImageTextAdapter(Context context, int layoutResId, List<Item> items) {
		super(context, layoutResId, items);
		mLayoutResId = layoutResId;
	}

	/**
	 * The object of the row.
	 */
	public Object getObject(int position) {
		return getItem(position).object;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflating with attachToRoot false leaves attaching the row to the list itself.
		View view = (convertView != null) ? convertView : RMLayoutInflater.from(getContext()).inflate(mLayoutResId, parent, false);
		Item item = getItem(position);
		// Set on every call, since a recycled row still carries the previous item's colour.
		view.setBackgroundColor(item.backgroundColor);
		ImageView image = (ImageView) view.findViewById(R.id.image);
		if (image != null) {
			CommonUtils.getImageLoader().displayImage(item.image, image);
		}
		TextView text = (TextView) view.findViewById(R.id.text);
		if (text != null) {
			text.setText(item.text);
		}
		return view;
	}
}
