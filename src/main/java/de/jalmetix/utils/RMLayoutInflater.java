package de.jalmetix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * LayoutInflater that translates the texts of each inflated layout and loads its images
 * (CommonUtils.translateTextViewsAndLoadImages). It keeps the factories of the context's own
 * inflater, so support widgets are created as usual.
 */
public class RMLayoutInflater extends LayoutInflater {

	private static final String[] sClassPrefixList = {
			"android.widget.",
			"android.webkit.",
			"android.app."
	};

	protected RMLayoutInflater(LayoutInflater original, Context newContext) {
		super(original, newContext);
	}

	public static RMLayoutInflater from(Context context) {
		return new RMLayoutInflater(LayoutInflater.from(context), context);
	}

	@Override
	public LayoutInflater cloneInContext(Context newContext) {
		return new RMLayoutInflater(this, newContext);
	}

	/**
	 * Plain framework tags (TextView, ImageView ...) name no package.
	 */
	@Override
	protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
		for (String prefix : sClassPrefixList) {
			try {
				View view = createView(name, prefix, attrs);
				if (view != null) {
					return view;
				}
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		return super.onCreateView(name, attrs);
	}

	/**
	 * When the layout is attached to root, only the views it added are translated.
	 */
	@Override
	public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
		int childrenBefore = (root != null && attachToRoot) ? root.getChildCount() : 0;
		View view = super.inflate(resource, root, attachToRoot);
		if (root != null && attachToRoot) {
			for (int i = childrenBefore; i < root.getChildCount(); i++) {
				CommonUtils.translateTextViewsAndLoadImages(root.getChildAt(i));
			}
		} else {
			CommonUtils.translateTextViewsAndLoadImages(view);
		}
		return view;
	}
}
