/*
 * List adapter for a computed route that shows every CombinedRoutePart except the first and last,
 * so list position p maps to route index p+1. Each row's ViewHolder chooses icons by the part's
 * shape class and shows the name of the part's first shape. It shows the rounded length in meters
 * and, except for slopes, the duration in minutes. The two totals use the same inner parts: one
 * sums lift durations and the other sums lengths.
 */
package de.jalmetix.ds.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.jalmetix.dssbase.R;
import de.jalmetix.scarpedAPI.CombinedRoutePart;
import de.jalmetix.scarpedAPI.CombinedRoutePartArray;
import de.jalmetix.scarpedAPI.DSLift;
import de.jalmetix.scarpedAPI.DSSlope;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeIDArray;
import de.jalmetix.scarpedAPI.ShapeObject;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;

public class RoutingResultAdapater extends BaseAdapter
{
	private final Context context;
	private final CombinedRoutePartArray route;
	private final de.jalmetix.utils.RMLayoutInflater inflater;
	private final ShapeDatabaseAPI shapeDatabaseAPI;
	
	/**
	 * Caches a row's views so recycled rows skip repeated findViewById calls.
	 */
	private class ViewHolder
	{
		private final ImageView ivIconBase;
		private final ImageView ivIconState;
		private final TextView tvName;
		private final TextView tvLength;
		private final TextView tvUnitLength;
		private final TextView tvDuration;
		private final TextView tvUnitDuration;
		private final View grpLength;
		private final View grpDuration;
		
		ViewHolder(View view)
		{
			ivIconBase = (ImageView)view.findViewById(R.id.IconBase);
			ivIconState = (ImageView)view.findViewById(R.id.IconOpenState);
			tvName = (TextView)view.findViewById(R.id.TextName);
			tvLength = (TextView)view.findViewById(R.id.TextLength);
			tvUnitLength = (TextView)view.findViewById(R.id.TextUnitLength);
			tvDuration = (TextView)view.findViewById(R.id.TextDuration);
			tvUnitDuration = (TextView)view.findViewById(R.id.TextUnitDuration);
			grpLength = view.findViewById(R.id.GrpLength);
			grpDuration = view.findViewById(R.id.GrpDuration);
		}
		
		public void update(CombinedRoutePart part)
		{
			ShapeIDArray shapes = part.getShapes();
			
			// Icons and groups are reset first because a recycled row still shows the previous
			// part's state.
			ivIconState.setImageResource(0);
			ivIconBase.setImageResource(0);
			
			grpDuration.setVisibility(View.GONE);
			grpLength.setVisibility(View.GONE);
			
			if (shapes.size() == 0)
			{
				tvName.setText("No shapes for this part");
			}
			else if (shapes.get(0).equals(PreferenceKeys.InvalidShapeID))
			{
				tvName.setText("ShapeID is invalid");
			}
			else
			{
				ShapeObject so = shapeDatabaseAPI.getShapeObject(shapes.get(0));
				
				grpLength.setVisibility(View.VISIBLE);
				
				// Calling equals on the literal keeps a null shape class from throwing.
				if ("lift".equals(part.getShapeClass()))
				{
					DSLift object = DSUtils.getLift(part.getDatabaseID());

					// An invalid lift gets the generic unknown-lift icon, while an invalid slope
					// below leaves the icon empty.
					if (object.isValid())	
						DSUtils.setLiftIcon(ivIconBase, ivIconState, object);
					else						
						ivIconBase.setImageResource(R.drawable.icon_lift_unknown);
					
					grpDuration.setVisibility(View.VISIBLE);
				}
				else if ("slope".equals(part.getShapeClass()))
				{
					DSSlope object = DSUtils.getSlope(part.getDatabaseID());
					
					if (object.isValid())	
						DSUtils.setSlopeIcon(ivIconBase, ivIconState, object);
				}
				else if ("bus".equals(part.getShapeClass()))
				{
					ivIconBase.setImageResource(R.drawable.icon_bus);
					grpDuration.setVisibility(View.VISIBLE);
				}
				else
				{
					// Any unrecognised shape class is shown like a bus part, with the bus icon and
					// a duration.
					ivIconBase.setImageResource(R.drawable.icon_bus);
					grpDuration.setVisibility(View.VISIBLE);
				}
				
				tvName.setText(so.getName());

				Long duration = 0l;
				
				// Durations under 1 minute display as "< 1". For example, 0.4 shows "< 1" and 2.6
				// rounds to "3".
				if (part.getDuration() >= 1.0)
					duration = Math.round(part.getDuration());

				// Length is rounded to whole meters; for example, 123.6 shows "124".
				String length = Long.valueOf(Math.round(part.getLength())).toString();
				String dur = duration == 0? "< 1" : duration.toString();

				tvLength.setText(length);
				tvDuration.setText(dur);
				
				tvUnitLength.setText(context.getString(R.string.unit_meter));
				tvUnitDuration.setText(context.getString(R.string.unit_minute));
			}
		}
	};
	
	public RoutingResultAdapater(Context context, CombinedRoutePartArray route)
	{
		this.context = context;
		this.route = route;
		inflater = RMLayoutInflater.from(context);
		// The shape database is fetched once per adapter and used by every row update.
		shapeDatabaseAPI = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
	}

	// The first and last route parts are not listed
	@Override
	public int getCount()
	{
		if (route == null)
			return 0;

		// Two parts are left out. For example, 5 parts give 3 rows, and the max keeps 0 to 2 parts
		// at 0 rows rather than a negative count.
		return (int)Math.max(0, route.size() - 2);
	}

	@Override
	public CombinedRoutePart getItem(int position)
	{
		// Skips the unlisted first part so list positions line up with inner route parts.
		return route.get(position + 1);
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports ID 0, so IDs cannot tell rows apart.
		return 0;
	}
	
	public Long getTravelTimeLiftsOnlyMinutes()
	{
		long durationWithoutWays = 0l;
		
		for (int i = 0; i < getCount(); i++)
		{
			CombinedRoutePart part = getItem(i);
			
			// Each lift duration is rounded before summing; for example, 2.4 + 2.4 gives 4, not 5.
			if ("lift".equals(part.getShapeClass()))
				durationWithoutWays += Math.round(part.getDuration());
		}
		
		return durationWithoutWays;
	}

	public Long getTotalDistance()
	{
		long distance = 0l;
		
		for (int i = 0; i < getCount(); i++)
			distance += getItem(i).getLength();
		
		return distance;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		View view = convertView;

		if (convertView == null)
		{
			// Inflated without a parent, so the row layout's root layout parameters are not
			// applied against the list.
			view = inflater.inflate(R.layout.ds_routing_result_row, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		}
		else
			holder = (ViewHolder) view.getTag();

		// Uses the same p+1 mapping as getItem.
		holder.update(route.get(position + 1));

		return view;
	}
}
