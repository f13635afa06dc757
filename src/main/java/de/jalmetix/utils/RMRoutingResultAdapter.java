/*
 * Lists the middle parts of a combined route, leaving out the first and last entries. getCount,
 * getItem and getView all add one to positions to skip the first entry. Each row shows the name
 * and icons of the part's first shape, a rounded length, and a duration only for lift categories.
 * getTravelTimeLiftsOnlyMinutes and getTotalDistance iterate the same visible parts to total lift
 * minutes and length.
 */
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

public class RMRoutingResultAdapter extends BaseAdapter {

	private final CombinedRoutePartArray route;
	private final RMLayoutInflater inflater;
	private final ShapeDatabaseAPI shapeDatabaseAPI;
	private final Context context;

	public RMRoutingResultAdapter(Context context, CombinedRoutePartArray route)
	{
		this.context = context;
		this.route = route;
		this.inflater = RMLayoutInflater.from(context);
		shapeDatabaseAPI = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
	}

    @Override
    public int getCount() {
    	if(route==null) return 0;
    	// The first and last parts are excluded: 5 parts give 3 rows, and 1 or 2 parts give none.
    	return (int)Math.max(0, route.size() - 2); // ignore first and last entry
    }

    @Override
    public CombinedRoutePart getItem(int idx) {
    	// Adapter index 0 maps to route entry 1, matching the offset used in getCount.
    	return route.get(idx+1);
    }
    
    public Long getTravelTimeLiftsOnlyMinutes(){
    	long time = 0;
    	for(int i = 0 ; i < getCount(); ++i){
    		CombinedRoutePart part = getItem(i);
    		final String shapeClass = part.getShapeClass();
    		// Only parts whose shape class is exactly "lift" count. Each duration is rounded
    		// before adding, e.g. 2.4 + 3.6 gives 2 + 4 = 6.
    		if( "lift".equals(shapeClass) )
    			time += Math.round(part.getDuration());//Duration is in minutes!
    	}
    	return time;
    }
    
    public Long getTotalDistance(){
    	long dist = 0;
    	// Sums the lengths of the visible parts only, skipping the first and last route entries.
    	for(int i = 0 ; i < getCount(); ++i){
    		CombinedRoutePart part = getItem(i);
    		dist += part.getLength();
    	}
    	return dist;
    }

    @Override
    public long getItemId(int idx) {
	// Every row reports id 0.
	return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;

    	if (convertView == null) {
    		convertView = inflater.inflate(R.layout.rm_routing_result_row, null);
    		holder = new ViewHolder(convertView);
    		convertView.setTag(holder);
    	} else {
    		holder = (ViewHolder) convertView.getTag();
    	}

    	// Uses the same +1 offset as getItem.
    	holder.update( route.get(position+1) );
    	return convertView;
    }
    
    private class ViewHolder{
    	private final ImageView ivIconBase;
    	private final ImageView ivIconState;
    	private final TextView tvName;
    	private final TextView tvDuration;
    	private final TextView tvUnitDuration;
    	private final TextView tvLength;
    	private final TextView tvUnitLength;
    	private final View grpLength;//group (Icon, length values and length header)
    	private final View grpDuration;//group (Icon, duration values and duration header)

    	ViewHolder(View row){
    		ivIconBase = (ImageView) row.findViewById(R.id.IconBase);
    		ivIconState = (ImageView) row.findViewById(R.id.IconOpenState);
    		tvName = (TextView) row.findViewById(R.id.TextName);
    		tvLength = (TextView) row.findViewById(R.id.TextLength);
    		tvUnitLength = (TextView) row.findViewById(R.id.TextUnitLength);
    		tvDuration = (TextView) row.findViewById(R.id.TextDuration);
    		tvUnitDuration = (TextView) row.findViewById(R.id.TextUnitDuration);
    		grpLength = row.findViewById(R.id.GrpLength);
    		grpDuration = row.findViewById(R.id.GrpDuration);
    	}

    	public void update(CombinedRoutePart entry){
    		ShapeIDArray shapes = entry.getShapes();
    		// Rows are recycled, so the icons are cleared and the length and duration groups hidden
    		// first. The placeholder rows below show only a name.
    		ivIconState.setImageResource(0);
    		ivIconBase.setImageResource(0);
    		grpLength.setVisibility(View.GONE);
    		// grpDuration goes through a null-checked setter, while grpLength is set directly and
    		// must exist in the layout.
    		Utils.setVisibilityWithNullCheck(grpDuration, View.GONE);
    		
    		if(shapes.size()==0) {
    			tvName.setText("No shapes for this part");
    		} else if (shapes.get(0).equals(PreferenceKeys.InvalidShapeID)) {
    			tvName.setText("ShapeID is invalid");
			} else {
				// A part may hold several shapes, but only the first one drives the name, the
				// icons and the open-state lookup.
				final ShapeObject shape = shapeDatabaseAPI.getShapeObject(shapes.get(0));//only using and displaying the first shape in the list
				grpLength.setVisibility(View.VISIBLE);
				tvName.setText(shape.getName());
        		
        		Utils.loadImage(ivIconBase, shape.getAttributeValue("icon"));
        		Utils.loadIconStatusImage(ivIconState, shapeDatabaseAPI.getOpenStatus(shapes.get(0)));
        		
        		String category = shape.getCategory();
        		// The duration group is shown only for these three category spellings.
        		if (category.equals("lifts")||category.equals("Bergbahnen")||category.equals("Lifts")) {
        			Utils.setVisibilityWithNullCheck(grpDuration, View.VISIBLE);
				} else {
					Utils.setVisibilityWithNullCheck(grpDuration, View.GONE);
				}
        		
        		
        		Long time = (long) 0;
        		// Durations below 1 stay 0 and show as "< 1", e.g. 0.4 gives "< 1" and 2.6 gives
        		// "3".
        		if(entry.getDuration()>=1)
        			time = Math.round(entry.getDuration());
        		
        		// Length is rounded to a whole number, e.g. 152.7 gives "153", and shown with the
        		// meter unit string.
        		String tmpLength = Long.valueOf(Math.round(entry.getLength())).toString();
        		String tmpDuration = time == 0 ? "< 1" : time.toString();
        		
        		tvLength.setText(tmpLength);
        		tvDuration.setText(tmpDuration);
        		tvUnitLength.setText(context.getString(R.string.unit_meter));
        		tvUnitDuration.setText(context.getString(R.string.unit_minute));

			}
    	}
    }



}
