/*
 * Binds drawer entries to one of three row layouts (spacer, title or normal), chosen from each
 * entry's intent action. A row is recycled only when its cached layout matches. Each row is then
 * bound with its background color, the list's checked and enabled state, an asynchronously loaded
 * image and its text. The adapter is also the image loader's listener and sizes loaded bitmaps to
 * the image view's width.
 */
package de.jalmetix.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.utils.QuickLinkFactory.Action;
import de.jalmetix.utils.SimpleImageTextAdapter.Item;

import java.util.List;

public class DrawerAdapter extends BaseAdapter implements ImageLoadingListener {
	private static final String TAG = "SimpleImageTextAdapter";
	/**
	 * Static so that the static ViewHolder can inflate with it; each new adapter replaces it, so
	 * every holder uses the inflater of the most recently constructed adapter.
	 */
	private static RMLayoutInflater mInflater;
	private final int viewResource = R.layout.rm_drawer_list_item;
	private final int viewResourceSpace = R.layout.rm_drawer_list_item_space;
	private final int viewResourceTitle = R.layout.rm_drawer_list_item_title;

	private final List<Item> mItems;

	public DrawerAdapter(Activity a, List<SimpleImageTextAdapter.Item> _items) {
		mItems = _items;
		mInflater = RMLayoutInflater.from(a);
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		ImageView iv = (ImageView) view;
		if (loadedImage != null) {
			int width = iv.getWidth();
			if (width > 0) {
				// Keeps the bitmap's aspect ratio at the view's width: a 100x50 bitmap in a
				// 200-pixel view gives a ratio of 2 and bounds of 200x100. A width of 0, before
				// layout, skips this.
				float ratio = (float) width / loadedImage.getWidth();
				
				Rect bounds = new Rect(0, 0, width, (int) (loadedImage.getHeight() * ratio));
				iv.getDrawable().setBounds(bounds);
			}
		}
		// A null bitmap is still passed on, leaving the view without an image.
		iv.setImageBitmap(loadedImage);
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        Item item = (Item) getItem(position);
		ViewHolder holder;
		int lviewResource = viewResource;
		// The content's drawer menu gives Actions, the built-in list link type Strings.
		Action action = item.object instanceof Action ? (Action) item.object : new Action((String) item.object, null, null);
		
		if (QuickLinkFactory.IntentActionSPACE.equals(action.intentAction)) {
			lviewResource = viewResourceSpace;
		} else if (QuickLinkFactory.IntentActionTITLE.equals(action.intentAction)) {
			lviewResource = viewResourceTitle;
		}
		
        // A row built from another layout cannot be rebound, so a mismatched layout id forces a
        // fresh inflate, as when a title row is offered for a normal entry.
        if (convertView == null || ((ViewHolder) convertView.getTag()).viewResource != lviewResource) {
            holder = new ViewHolder(lviewResource, parent);
            convertView = holder.convertView;
            convertView.setTag(holder);
            convertView.setBackgroundColor(item.backgroundColor);
        } else {
            holder = (ViewHolder) convertView.getTag();
            holder.convertView.setBackgroundColor(item.backgroundColor);
        }
        ListView lv = (ListView) parent;
        // Selection mirrors the list's checked state; the indicator uses INVISIBLE rather than
        // GONE, so it keeps its space when hidden.
        convertView.setSelected(lv.isItemChecked(position));
        convertView.setEnabled(lv.isEnabled());
        if (holder.mSelectionView != null) {
        	holder.mSelectionView.setVisibility(convertView.isSelected() ? View.VISIBLE : View.INVISIBLE);
        }
        Log.d(TAG, "Selected: " + Boolean.toString(convertView.isSelected())
        		+ ", enabled: " + Boolean.toString(convertView.isEnabled())
        		+ ", activated: " + Boolean.toString(convertView.isActivated()));

        // findViewById yields null for ids a layout lacks, so the image and the text are each
        // optional per layout.
        if (holder.mImage != null) {
        	CommonUtils.getImageLoader().displayImage(item.image, holder.mImage, this);
            if (holder.mText != null) {
            	// Tints the icon with the text's current color so the two match.
            	holder.mImage.setColorFilter(holder.mText.getCurrentTextColor());
            }
        }
        
        if (holder.mText != null) {
        	holder.mText.setText(item.text);
        }

        return convertView;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mItems.get(arg0);
	}

	/**
	 * Returns the entry's raw object, either an Action or a String, rather than the Item.
	 */
	public Object getObject(int arg0) {
		Item i = mItems.get(arg0);
		return i.object;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	private static class ViewHolder {
		public final int viewResource;
		public final ViewGroup convertView;
		public final ImageView mImage;
		public final TextView mText;
		public final View mSelectionView;

		public ViewHolder(int _viewResource, ViewGroup _parent) {
			viewResource = _viewResource;
			convertView = (ViewGroup) mInflater.inflate(viewResource, _parent, false);
			mImage = (ImageView) convertView.findViewById(R.id.image);
			mText = (TextView) convertView.findViewById(R.id.text);
			mSelectionView = convertView.findViewById(R.id.selected);
		}
	}
}
