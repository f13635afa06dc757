package de.jalmetix.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.CombinedRoutePart;
import de.jalmetix.scarpedAPI.CombinedRoutePartArray;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeIDArray;
import de.jalmetix.scarpedAPI.ShapeObject;

public class DSRoutingResultAdapter extends BaseAdapter {
    private final CombinedRoutePartArray route;
    private final Context context;
    private final RMLayoutInflater inflater;
    private final ShapeDatabaseAPI shapeDatabaseAPI;

    // Constructor (Context context, CombinedRoutePartArray route)
    //
    // input parameters:
    //  context:    the context the adapter is working in
    //  route:      an array of elements, on each own a routing result with start, path, destination separated
    //
    // returns:
    //  the almost initialized adapter
    public DSRoutingResultAdapter(Context context, CombinedRoutePartArray route) {
        super();

        this.context = context;
        this.route = route;

        this.inflater = RMLayoutInflater.from(context);

        this.shapeDatabaseAPI = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
    }

    // getCount()
    //
    // returns:
    //  the number of list elements in the route object, starting with the second element in the list (in case at least one element
    //  with the starting point is available) this elements don't covers the start and destination shape
    @Override
    public int getCount() {
        if (route == null)
            return 0;
        // The first and last route parts are the start and destination shapes and are not listed.
        // For example, 5 parts give 3 rows (parts 1 to 3); 2 or fewer parts give 0.
        return (int)Math.max(0, route.size() - 2);
    }

    // getItem(int position)
    //
    // input parameters:
    //  position: position of the list element in the range [0, N)
    //
    // returns:
    //  the corresponding route element
    @Override
    public CombinedRoutePart getItem(int position) {
        // Shifted by one to skip the start part. This must match the offset in getView.
        return route.get(position + 1);
    }

    @Override
    public long getItemId(int position) {
        // All items share ID 0.
        return 0;
    }

    // getTravelTimeLiftsOnlyMinutes()
    //
    // returns:
    //  only the time it takes to cross the lifts specified by the current route
    public Long getTravelTimeLiftsOnlyMinutes() {
        long dur = 0l;
        for(int i = 0; i < getCount(); i++) {
            CombinedRoutePart part = getItem(i);

            // The constant is compared first, so a null shape class is simply skipped.
            if("lift".equals(part.getShapeClass()))
                dur += Math.round(part.getDuration());
        }

        return dur;
    }

    // getTotalDistance()
    //
    // returns:
    //  the total distance in meters the current route is long
    public Long getTotalDistance() {
        long dist = 0l;
        for(int i = 0; i < getCount(); i++) {
            CombinedRoutePart part = getItem(i);
            dist += part.getLength();
        }

        return dist;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ds_routing_result_row, null);

            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Same offset as getItem.
        viewHolder.update(route.get(position + 1));

        return convertView;
    }

    /**
     * Value holder pattern. Used internally for updating the convertView when it is recycled
     */
    private class ViewHolder {
        private final ImageView ivIconBase;
        private final ImageView ivIconState;
        private final TextView tvName;
        private final TextView tvLength;
        private final TextView tvUnitLength;
        private final TextView tvDuration;
        private final TextView tvUnitDuration;
        private final View grpLength;
        private final View grpDuration;

        ViewHolder(View v) {
            this.ivIconBase = (ImageView)v.findViewById(R.id.IconBase);
            this.ivIconState = (ImageView) v.findViewById(R.id.IconOpenState);
            this.tvName = (TextView) v.findViewById(R.id.TextName);
            this.tvLength = (TextView) v.findViewById(R.id.TextLength);
            this.tvUnitLength = (TextView) v.findViewById(R.id.TextUnitLength);
            this.tvDuration = (TextView) v.findViewById(R.id.TextDuration);
            this.tvUnitDuration = (TextView) v.findViewById(R.id.TextUnitDuration);
            this.grpLength = v.findViewById(R.id.GrpLength);
            this.grpDuration = v.findViewById(R.id.GrpDuration);
        }

        // update(CombinedRoutePart part)
        //
        // updates the view with the values of the current route element
        //
        // input parameters:
        //  part: the current route element to be shown
        public void update(CombinedRoutePart part) {
            final ShapeIDArray shapes = part.getShapes();
            // Icons and groups are reset first because the row may be recycled from another part.
            ivIconState.setImageResource(0);
            ivIconBase.setImageResource(0);
            // The duration group is hidden unless SKIAMADE is set. This method never makes it
            // visible again.
            if (!Config.SKIAMADE) {
                grpDuration.setVisibility(View.GONE);
            }
            grpLength.setVisibility(View.GONE);

            if (shapes.size() == 0) {
                tvName.setText("No shapes for this part");
            } else {
                if(shapes.get(0).equals(PreferenceKeys.InvalidShapeID)) {
                    tvName.setText("ShapeID is invalid");
                    // Returns with the length group hidden. The length and duration texts keep
                    // whatever the recycled row held.
                    return;
                }

                final ShapeObject shape = shapeDatabaseAPI.getShapeObject(shapes.get(0));
                grpLength.setVisibility(View.VISIBLE);

                tvName.setText(shape.getName());
                Long duration = 0l;
                // Durations under one minute show as "< 1". For example, 0.4 shows "< 1" and 2.6
                // shows "3".
                duration = part.getDuration() >= 1 ? Math.round(part.getDuration()) : 0;
                // The length is shown rounded to whole meters.
                String length = Long.valueOf(Math.round(part.getLength())).toString();
                String minutes = (duration == 0l) ? "< 1" : duration.toString();
                tvLength.setText(length);
                tvDuration.setText(minutes);
                tvUnitLength.setText(context.getString(R.string.unit_meter));
                tvUnitDuration.setText(context.getString(R.string.unit_minute));
            }
        }
    }
}
