/*
 * Value holder filled once by its constructor; with no setter, a changed check state needs a new
 * instance.
 */
package de.jalmetix.main;

import android.view.View;

/*
 *  An entry of AdapterPresentation: title, image and check state of one activity filter.
 */
public class ModelPresentation {

    private int mIndex;
    private String mTitle;
    /**
     * Only the file name is kept; turning it into an image is left to whoever reads it.
     */
    private String mImageFileName;
    private boolean mSelected;
    /**
     * The same listener object is handed to every caller of the getter, shared rather than copied.
     */
    private View.OnClickListener mOnClickListener;

    public ModelPresentation(int index, String title, String imageFileName, boolean selected, View.OnClickListener onClickListener) {
        mIndex = index;
        mTitle = title;
        mImageFileName = imageFileName;
        mSelected = selected;
        mOnClickListener = onClickListener;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getImageFileName() {
        return mImageFileName;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public View.OnClickListener getOnClickListener() {
        return mOnClickListener;
    }
}
