/*
 * Builds the child rows of an expandable tour list whose groups follow the order the shape
 * database reports for a parent group. The constructor maps group indices to group names.
 * getChildView then recycles rows through a ViewHolder that extends the base adapter's holder.
 * Groups with a camera get a centered action row as their first child. Other children show the
 * tour's name, difficulty icon, a description or length/duration summary, and metadata fields. The
 * row's view id records which tour it shows, so binding the same tour to the same row again is
 * skipped.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.OrderGroupArray;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.SizeTypeArray;

import java.math.BigInteger;
import java.util.List;

public class RMTourAdapter
        extends ShapeGroupAdapter<TourData>
{


    private static final String TAG = "RMResultAdapter";
    private static ShapeDatabaseAPI shapeDatabaseAPI = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
    private static String imagesDir = ScarpedApp.getInstance().getPersistentsPath() + "/images/";

    /**
     * Maps group index to display name, filled once in the constructor.
     */
    private SparseArray<String> mGroupNames = new SparseArray<String>();
    private ShapeDatabaseAPI mShapeDB = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();

    private RMLayoutInflater mInflater;
    private Handler mUIHandler;

    public RMTourAdapter(Context context, String parentGroup, List<TourData> objects)
    {
        super(context, parentGroup, objects);
        mInflater = RMLayoutInflater.from(context);
        mUIHandler = new Handler();

        // getGroupOrder fills groupIndices alongside the names it returns, so position i in both
        // arrays describes the same group.
        SizeTypeArray groupIndices =  new SizeTypeArray();
        OrderGroupArray groupNames = shapeDatabaseAPI.getGroupOrder(parentGroup, groupIndices);

        if (groupNames.size() > 0){
            for (int i=0; i < groupNames.size(); i++){
                // Each index is cast to an int key for the SparseArray.
                mGroupNames.append((int)groupIndices.get(i), groupNames.get(i).getGroupName());
            }
        }
        else{
            // With no ordered groups, a single unnamed group at index 0 is registered.
            mGroupNames.append(0, "");
        }
    }



    @Override
    public View getChildView(
            final int groupPosition,
            final int childPosition,
            boolean isLastChild,
            View convertView,
            ViewGroup parent)
    {

        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.rm_tour_list_row, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The first child of a group with a camera is an action row: images cleared, a translated
        // label, no description and centered text. Its id becomes 0, replacing any cached tour id.
        if (hasGroupCamera(groupPosition) && childPosition == 0)
        {
            holder.clearImageViews();
            holder.setName(CommonUtils.translateString("show_group_camera"));
            holder.setDescription("");
            convertView.setId(0);
            holder.setTextGravity(Gravity.CENTER);
            return convertView;
        }

        // Gravity is reset before the cache check, since a recycled row may have been the centered
        // camera row.
        holder.setTextGravity(Gravity.LEFT);

        // else: convertView has group camera -> reset
        TourData item = (TourData) getChild(groupPosition, childPosition);

        // The int value of the tour id serves as a cache key stored in the view id; a row already
        // showing this tour is returned without rebinding.
        BigInteger tourId = item.getID();

        // show cached view
        if (convertView.getId() == tourId.intValue())
            return convertView;

        // new view -> cache
        convertView.setId(tourId.intValue());

        holder.setName(item.getName());

        // Difficulty is read from the shape database attribute, not from TourData.
        String difficulty = mShapeDB.getShapeObject(item.getID()).getAttributeValue("difficulty");

        if (holder.mDifficultyIcon != null)
        {
            // Set difficulty icon
            if (!difficulty.isEmpty() && Config.ENABLED_SHOW_TOUR_DIFFICULTY){
                // The icon shows only when the attribute is non-empty and the config flag is on;
                // otherwise it is hidden so a recycled row drops the old icon.
                holder.mDifficultyIcon.setVisibility(View.VISIBLE);
                Bitmap bm = Utils.getDifficultyBitmap(difficulty);

                holder.mDifficultyIcon.setImageBitmap(bm);
            }
            else{
                holder.mDifficultyIcon.setVisibility(View.GONE);
            }
        }

        // An empty description is replaced by a length and duration summary; for example, with no
        // usable length and duration "3" it becomes "3 h".
        String description = item.getDescription();

        // if description is empty -> show meta_data
        if (description.isEmpty())
        {
            // get length
            if( !item.getLength().isEmpty() &&
                !"unknown_dist".equals(item.getLength()))
            {
                // Length is skipped when empty or equal to the "unknown_dist" marker.
                description =  CommonUtils.translateString("LengthColon")
                        + " "
                        + item.getLength();
            }

            // if duration was set -> show it, too
            if (!item.getDuration().equals("")) {
                // The separator is added only when a length part comes before the duration.
                if (description.length() > 0)
                    description += " / ";

                description += item.getDuration() + " h";
            }
        }

        // update views
        holder.setDescription(description);
        // Fills the metadata fields, each falling back to "?" when its value is missing.
        holder.updateMetaData(item);
        holder.setImageOrIcon(item);

        return convertView;
    }



    /**
     * Adds the tour-specific views to the base holder; each is null when the row layout lacks its
     * id, and every use checks for that.
     */
    private static class ViewHolder extends ShapeGroupAdapter.ViewHolder
    {
        // add additional views to ViewHolder
        public final ImageView mDifficultyIcon;
        public final TextView tvLengthValue;
        public final TextView tvDurationValue;
        public final TextView tvHeightMetersValue;
        public final TextView tvAscentValue;
        public final TextView tvDescentValue;
        public final TextView tvMaxElevation;
        public final TextView tvMinElevation;

        /**
         * The lookups go through mRow, inherited from the base holder.
         */
        public ViewHolder(View view)
        {
            super(view);
            // add additional views to ViewHolder
            mDifficultyIcon = (ImageView) mRow.findViewById(R.id.tour_list_row_difficulty_icon);
            tvLengthValue = (TextView) mRow.findViewById(R.id.length_value);
            tvDurationValue = (TextView) mRow.findViewById(R.id.duration_value);
            tvHeightMetersValue = (TextView) mRow.findViewById(R.id.height_meters_value);
            tvAscentValue = (TextView) mRow.findViewById(R.id.ascent_value);
            tvDescentValue = (TextView) mRow.findViewById(R.id.descent_value);
            tvMaxElevation = (TextView) mRow.findViewById(R.id.max_elevation_value);
            tvMinElevation = (TextView) mRow.findViewById(R.id.min_elevation_value);
        }

        @Override
        public void clearImageViews()
        {
            // The base images are cleared first, then the difficulty icon is reset through the
            // image loader so a recycled row drops its old icon.
            super.clearImageViews();

            // reset difficulty icon
            if (mDifficultyIcon != null)
                CommonUtils.getImageLoader().displayImage("", mDifficultyIcon);
        }

        /**
         * Each present field shows its value, or "?" when the value is empty; length also shows
         * "?" for the "unknown_dist" marker.
         */
        public void updateMetaData(TourData item)
        {
            if (tvLengthValue != null)
            {
                // length
                String length = item.getLength();
                if (!length.isEmpty() &&
                    !"unknown_dist".equals(length))
                {
                    tvLengthValue.setText(length);
                }
                else {
                    tvLengthValue.setText("?");
                }
            }

            if (tvDurationValue != null)
            {
                // duration
                String duration = item.getDuration();

                if (duration.isEmpty())
                    tvDurationValue.setText("?");
                else
                    tvDurationValue.setText(duration);
            }

            // heightmeters
            if (tvHeightMetersValue != null) {

                String heightmeters = item.getHeightMeters();

                if (heightmeters.isEmpty())
                    tvHeightMetersValue.setText("?");
                else
                    tvHeightMetersValue.setText(heightmeters);
            }

            // ascent
            if (tvAscentValue != null) {

                String ascent = item.getAscent();

                if (ascent.isEmpty())
                    tvAscentValue.setText("?");
                else
                    tvAscentValue.setText(ascent);
            }

            // descent
            if (tvDescentValue != null) {

                String descent = item.getDescent();

                if (descent.isEmpty())
                    tvDescentValue.setText("?");
                else
                    tvDescentValue.setText(descent);
            }

            // maximum elevation
            if (tvMaxElevation != null) {

                String maxElevation = item.getMaxElevation();

                if (maxElevation.isEmpty())
                    tvMaxElevation.setText("?");
                else
                    tvMaxElevation.setText(maxElevation);
            }

            // minimum elevation
            if (tvMinElevation != null) {

                String minElevation = item.getMinElevation();

                if (minElevation.isEmpty())
                    tvMinElevation.setText("?");
                else
                    tvMinElevation.setText(minElevation);
            }
        }

    }


}
