package de.jalmetix.utils;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import de.jalmetix.package_placeholder.R;

import java.util.List;

/**
 * Ein <code>ArrayAdapter</code>, der Screenshots darstellen kann. Dabei kommt das
 * Entwurfsmuster <code>ViewHolder</code> zum Einsatz; eine wiederverwendete Zeile, die bereits
 * das gewünschte Bild zeigt, wird unverändert zurückgegeben.
 *
 */
public class ScreenshotAdapter extends ArrayAdapter<String> {
    private final static String TAG = ScreenshotAdapter.class.getSimpleName();

    private RMLayoutInflater mInflater;

    /**
     * Konstruktor.
     *
     * @param context
     *            Aktueller <code>Context</code>
     * @param textViewResourceId
     *            Ressourcen-ID, die an den <code>ArrayAdapter</code> weitergereicht wird
     * @param objects
     *            ArrayList mit den Pfaden zu den Screenshot Bildern
     */
    public ScreenshotAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        mInflater = RMLayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String imageFilePath = getItem(position);
        View view;
        if (convertView == null) {
            // The view is not a recycled one: we have to inflate
            view = mInflater.inflate(R.layout.rm_screenshot_list_row, null);
        } else {
            // A recycled row whose holder already has this path is returned untouched, so the
            // image is not loaded again. Every convertView must carry a ViewHolder tag, which rows
            // built here always do.
            if (((ViewHolder) convertView.getTag()).getFilePath().equals(imageFilePath)) {
                return convertView;
            }
            view = convertView;
        }

        // Creates a holder with all views
        ViewHolder mViewHolder = new ViewHolder(view, imageFilePath);
        view.setTag(mViewHolder);
        ImageView image = mViewHolder.getImageView();
        CommonUtils.getImageLoader().displayImage("file://" + imageFilePath, image);
        return view;
    }

    /**
     * Dieser Unterklasse hält alle für die Iconansicht relevanten Views, diese Klasse wird auch
     * Inflator bzw. ViewHolder genannt.
     * Es wird zusätzlich der Pfad zur Bilddatei gespeichert.
     *
     */
    private static class ViewHolder {
        private ImageView mImage;
        private String imageFilePath;
        private View convertView;

        public ViewHolder(View convertView, String imageFilePath) {
            this.convertView = convertView;
            mImage = (ImageView) this.convertView.findViewById(R.id.screenshot);
            this.imageFilePath = imageFilePath;
        }

        public ImageView getImageView() {
            return mImage;
        }

        /**
         * Passes the image to the ImageView, with bounds scaled to the width of the view.
         *
         * @param drawable
         */
        public void setImageDrawable(Drawable drawable) {
            // getWidth is 0 until the view has been laid out. Example: width 300 and a 600x400
            // drawable give factor 0.5 and a scaled height of 200.
            int width = mImage.getWidth();
            if (drawable.getIntrinsicWidth() == 0) {
                mImage.setImageDrawable(drawable);
            }
            float factor = ((float) width) / ((float) drawable.getIntrinsicWidth());
            Rect rect = new Rect(0, 0, width, (int) (drawable.getIntrinsicHeight() * factor));
            drawable.setBounds(rect);
            mImage.setImageDrawable(drawable);

            // Marks the row so it is measured again on the next layout pass.
            convertView.forceLayout();
        }

        public String getFilePath() {
            return imageFilePath;
        }

        public View getConvertView() {
            return convertView;
        }
    }
}
