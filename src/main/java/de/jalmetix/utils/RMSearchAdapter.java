/*
 * Binds SearchData results into list rows. Each whitespace-separated query term found in an item's
 * name is colored, and a category line appears only when it has text. An icon is loaded from a
 * local file path, and a region label comes from the first coordinate of the item's shape.
 * setQueryString must run before the first getView, because getView iterates mQueryStrings, which
 * starts as null. Rows are recycled through a ViewHolder kept in the view tag.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.GeodCoordHArray;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.UIntArray;

import java.util.List;

/**
 * ListAdapter to display search results.
 */
public class RMSearchAdapter
        extends ArrayAdapter<SearchData> {


    private static final String TAG = RMSearchAdapter.class.getCanonicalName();
    private int viewResId;
    private int highlightColor;


    private static final ShapeDatabaseAPI shapeDatabaseAPI = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
    private static final DynamicRegionsAPI dynamicRegionsAPI = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
    /**
     * Lowercased, trimmed terms set by setQueryString; getView matches them against the lowercased
     * item name, so matching ignores case.
     */
    private String[] mQueryStrings = null;

    private RMLayoutInflater mInflater;


    public RMSearchAdapter(Context context, int resource, int textViewResourceId, List<SearchData> objects) {
        super(context, resource, textViewResourceId, objects);

        highlightColor = ScarpedApp.getInstance().getResources().getColor(R.color.highlighted_text);

        mInflater = RMLayoutInflater.from(context);

        // A resource id of 0 falls back to the default row layout for inflation.
        this.viewResId = (resource == 0) ?
               R.layout.rm_custom_list_row :
               resource;
    }


    public void setQueryString(String queryString) {

        queryString = queryString.toLowerCase();
        queryString = queryString.trim();

        // Splitting on runs of whitespace turns "  Old   Town " into the terms ["old", "town"]; a
        // blank query yields one empty term.
        mQueryStrings = queryString.split("\\s+");
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;

        SearchData item = getItem(position);

        // With no view to recycle, a row is inflated and its holder stored in the tag, so later
        // reuse skips the lookups.
        if (view == null) {
            view = mInflater.inflate(this.viewResId, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        SpannableString ss = new SpannableString(item.getName());

        for (String queryString : mQueryStrings) {
            // Only the first occurrence of each term is highlighted; for example "town" in "Old
            // Town Hall" matches at 4.
            int matchPos = item.getName().toLowerCase().indexOf(queryString);

            if (matchPos < 0)
                continue;

            // The span end is the match end clamped to the name length; in the example above 4 + 4
            // = 8.
            int highlightlen = Math.min(queryString.length() + matchPos, item.getName().length());

            ForegroundColorSpan fcs = new ForegroundColorSpan(highlightColor);
            ss.setSpan(fcs, matchPos, highlightlen, 0);
        }

        holder.name.setText(ss);

        if (holder.category != null) {
            holder.category.setText(item.getCategory());
            holder.category.setVisibility((holder.category.getText().length() == 0) ?
                            View.GONE :
                            View.VISIBLE
            );
        }

        // The path is prefixed with the file scheme so the image loader reads it from local
        // storage.
        if (holder.icon != null) {
            // load icon
            CommonUtils.getImageLoader().displayImage(
                    "file://" + item.getIconPath(),
                    holder.icon
            );
        }

        if (holder.region != null) {
            GeodCoordHArray v = shapeDatabaseAPI.getShapeGeometryInGeodCoordinates(item.getID());

            if (v.size() > 0) {
                UIntArray shapeRegions = dynamicRegionsAPI.getContainingRegions(v.get(0).getGeodCoord());

                if (shapeRegions.size() > 0) {
                    // The display name of the first containing region fills the translated format
                    // string, and the result is parsed as HTML before display.
                    holder.region.setText(
                            Html.fromHtml(
                                    String.format(
                                            CommonUtils.translateString("RegionFormat"),
                                            dynamicRegionsAPI.getRegionDisplayName(shapeRegions.get(0))
                                    )
                            )
                    );
                    holder.region.setVisibility(View.VISIBLE);
                } else {
                    Log.e(TAG, "Shape " + item.getID().toString() + " \"" + item.getName() + "\" has no geometry!");
                    // Hiding the label here and below keeps a recycled row from showing another
                    // item's region.
                    holder.region.setVisibility(View.GONE);
                }


            } else {
                holder.region.setVisibility(View.GONE);
            }
        }

        return view;
    }


    /**
     * Caches the child view lookups for one row; icon, category and region are null when the
     * layout lacks those ids, and getView checks each before use.
     */
    private class ViewHolder {

        public final ViewGroup mRow;

        public final ImageView icon;

        public final TextView name;

        public final TextView category;

        private final TextView region;


        public ViewHolder(View view) {
            mRow = (ViewGroup) view;
            icon = (ImageView) mRow.findViewById(R.id.icon);
            name = (TextView) mRow.findViewById(R.id.name);
            category = (TextView) mRow.findViewById(R.id.category);
            region = (TextView) mRow.findViewById(R.id.region);
        }
    }

}
