/*
 * Lists one level of a shape-layer tree in an Android list, plus up to three synthetic track
 * entries at the root. Each row shows a name, an icon, a colour and a switch that reflect whether
 * that entry renders. updateLayers rebuilds the id list for parentLayerID, and goDown and goUp
 * change that id and rebuild. clickItem toggles rendering: track entries flip ScarpedApp flags on
 * the calling thread, while real layers are toggled on the GL thread and the refresh is posted
 * back through uiHandler.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.IntArray;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeLayerAPI;
import de.jalmetix.scarpedAPI.SizeTypeArray;
import de.jalmetix.scarpedAPI.TrackManagerAPI;

import java.math.BigInteger;
import java.util.ArrayList;

public class LayerListAdapter extends BaseAdapter {

	private static final String TAG = "LayerListAdapter";
	GLView glView;
	private RMLayoutInflater mInflater;
	private int viewResource;
	private final boolean withLineStrings;
	private final boolean withPointShapes;
	private ImageView iv_arrow_left;
	ShapeLayerAPI shapeLayerAPI;
	ShapeDatabaseAPI shapeDatabaseAPI;
	TrackManagerAPI trackManagerAPI;
	SparseArray<ViewHolder> viewHolders;

	ScarpedApp scarpedApp = ScarpedApp.getInstance();
	Resources res = scarpedApp.getResources();

	int color_selected = res.getColor(R.color.layer_selected);
	int color_default = res.getColor(R.color.layer_not_selected);
	/**
	 * Zero marks the root level; hasParent and the extra track entries in updateLayers both test
	 * it.
	 */
	long parentLayerID = 0;
	/**
	 * Besides real layer ids, Long.MAX_VALUE stands for own tracks, Long.MAX_VALUE - 1 for
	 * imported GPX tracks and Long.MAX_VALUE - 2 for track images.
	 */
	ArrayList<Long> layers;
	private Handler uiHandler;

	/**
	 * Child layers are listed only when at least one of the two filters is set, and only if they
	 * hold shapes, so with both flags false the list holds just the root track entries.
	 */
	protected void updateLayers() {
		SizeTypeArray childLayers = shapeLayerAPI.getLayerChildren(parentLayerID);
		layers = new ArrayList<Long>((int) childLayers.size());

		if (withLineStrings || withPointShapes) {
			for (int i = 0; i < childLayers.size(); i++) {
				long id = childLayers.get(i);
				long shapeCount = shapeLayerAPI.getShapeCount(id);

				if (shapeCount > 0) {
					// Geometry is inspected only when exactly one kind is wanted. A geometry of
					// one coordinate counts as a point and more counts as a line. With only points
					// wanted, a layer whose first renderable has 3 coordinates is still added if a
					// later one has 1.
					if (!withLineStrings || !withPointShapes) {
						// detect type and check with request type
						for (BigInteger shapeRenderableID : CommonUtils
								.toShapeRenderableList(shapeLayerAPI.listShapeRenderablesInLayer(id))) {
							BigInteger shapeID = shapeDatabaseAPI
									.getShapeIDFromShapeRenderableID(shapeRenderableID);
							long size = shapeDatabaseAPI
									.getShapeGeometryInGeodCoordinates(shapeID).size();

							// Empty geometry fits neither kind and is skipped.
							if (size <= 0)
								continue;

							if (size == 1) {
								if (withPointShapes) {
									layers.add(id);
									break;
								}
							} else {
								if (withLineStrings) {
									layers.add(id);
									break;
								}
							}
						}
					} else {
						layers.add(id);
					}
				}
			}

		}

		if (parentLayerID == 0) {
			IntArray trackIdArray = trackManagerAPI.getTrackIds();
			
			// The config flags give the starting state. A track with the GPX-import origin turns
			// on serverTracks and any other origin turns on ownTracks; the scan stops once both
			// are true.
			boolean ownTracks= Config.ENABLED_TRACKING;
			boolean serverTracks = Config.ENABLED_COMMUNITY && !Config.MLT_INSAG_MODE;
			
			for (int i = 0; i < trackIdArray.size(); i++) {
			    String origin = trackManagerAPI.getOrigin(trackIdArray.get(i));
			    if(origin.equals(TrackManagerAPI.getOriginGPXImport()))
			        serverTracks = true;
			    else
			        ownTracks = true;
			    if(ownTracks && serverTracks)
			        break;
			}
			
			if (ownTracks)
				layers.add(Long.MAX_VALUE);
			if (serverTracks)
				layers.add(Long.MAX_VALUE - 1);
			Boolean imagesExist = trackManagerAPI.imagesExist();
			if (imagesExist)
				layers.add(Long.MAX_VALUE - 2);
		}

		layers.trimToSize();
		// Cached holders are keyed by position, so they are dropped whenever the list is rebuilt.
		viewHolders = new SparseArray<ViewHolder>(layers.size());
		notifyDataSetChanged();

		// The back arrow is visible only below the root.
		if (iv_arrow_left != null) {
			iv_arrow_left.setVisibility(hasParent() ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public LayerListAdapter(Context context, int viewResource,
			GLView gl, ImageView iv_arrow_left) {
		// Both filters are false here, so only the root track entries appear.
		this(context, viewResource, gl, iv_arrow_left, false, false);
	}

	public LayerListAdapter(Context context, int viewResource, GLView gl,
			ImageView iv_arrow_left, boolean withLineStrings, boolean withPointShapes) {
		this.withLineStrings = withLineStrings;
		this.withPointShapes = withPointShapes;

		mInflater = RMLayoutInflater.from(context);
		this.viewResource = viewResource;
		this.iv_arrow_left = iv_arrow_left;
		if (this.iv_arrow_left != null) {
			this.iv_arrow_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goUp();
				}
			});
		}
		// Handler() binds to the looper of the constructing thread, and clickItem posts list
		// refreshes to it.
		this.uiHandler = new Handler();
		glView = gl;
		shapeLayerAPI = scarpedApp.getScarpedApp().getShapeLayerAPI();
		shapeDatabaseAPI = scarpedApp.getScarpedApp().getShapeDatabaseAPI();
		trackManagerAPI = scarpedApp.getScarpedApp().getTrackManagerAPI();
		// updateLayers uses the three APIs fetched just above, so it must come after them.
		updateLayers();
	}

	@Override
	public int getCount() {
		return layers.size();
	}

	@Override
	public Object getItem(int position) {
		return layers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		/**
		 * setLayerID updates this on every bind, so the arrow listener of a recycled row descends
		 * into the row's current layer.
		 */
		private long layerID = 0;

		public final TextView text;
		public final ImageView arrowRight;
		public final ImageView icon;
		public final Switch switchEnabled;

		public ViewHolder(View view) {

			text = ((TextView) view.findViewById(R.id.text));
			arrowRight = ((ImageView) view.findViewById(R.id.iv_arrow_right));
			icon = ((ImageView) view.findViewById(R.id.icon));
			switchEnabled = ((Switch) view.findViewById(R.id.switchEnabled));

			if (arrowRight != null) {
				arrowRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goDown(layerID);
					}
				});
			}

		}

		public void setLayerID(long layerID) {
			this.layerID = layerID;
			if (arrowRight != null) {
				// The arrow shows only for valid layers that have at least one child layer.
				arrowRight.setVisibility((this.layerID != ShapeLayerAPI.InvalidShapeLayerID() && shapeLayerAPI
						.getLayerChildren(this.layerID).size() > 0) ? View.VISIBLE : View.INVISIBLE);
			}
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = mInflater.inflate(viewResource, null);
			vh = new ViewHolder(convertView);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// Each holder is recorded under the position it last displayed.
		viewHolders.put(position, vh);

		long layerID = layers.get(position);

		vh.setLayerID(layerID);

		// The same state drives both the text colour and the switch.
		Boolean switchState = null;
		String name;
		if (layerID == Long.MAX_VALUE){
			name = CommonUtils.translateString("UserTracking");
			switchState = ScarpedApp.getOwnTracksRendering();
		}
		else if(layerID == Long.MAX_VALUE - 1){
			name = CommonUtils.translateString("GPXImport");
			switchState = ScarpedApp.getGPXTracksRendering();
		}
		else if(layerID == Long.MAX_VALUE - 2){
			name = CommonUtils.translateString("trackingTrackImageLayer");
			switchState = ScarpedApp.getTrackImagesRendering();
		}			
		else {
			name = shapeLayerAPI.getShapeLayerName(layerID);
			switchState = shapeLayerAPI.isRenderingEnabled(layerID);
		}
		
		vh.text.setText(name);
		vh.text.setTextColor(switchState ? color_selected : color_default);

		if (vh.icon != null) {
			// The icon is looked up by the displayed name, which for track entries is the
			// translated label.
			String icon_file = shapeLayerAPI.getShapeLayerIcon(name);
			Utils.loadImage(vh.icon, icon_file);
		}
		
		if (vh.switchEnabled != null)
			vh.switchEnabled.setChecked(switchState);

		return convertView;
	}

	public void clickItem(int position) {
		final long layerID = layers.get(position);
		// Own and GPX track entries flip their ScarpedApp flag directly on the calling thread.
		if (layerID == Long.MAX_VALUE-1 || layerID == Long.MAX_VALUE) {
			boolean newState;
			if(layerID == Long.MAX_VALUE) {
			    newState = !ScarpedApp.getOwnTracksRendering();
			    ScarpedApp.setOwnTracksRendering(newState);
			} else {
			    newState = !ScarpedApp.getGPXTracksRendering();
			    ScarpedApp.setGPXTracksRendering(newState);
			}
			if (!newState)
				ScarpedApp.getTracksToRender();
			notifyDataSetChanged();
		} else if(layerID == Long.MAX_VALUE-2){
			ScarpedApp.setTrackImagesRendering(!ScarpedApp.getTrackImagesRendering());
			notifyDataSetChanged();
        } else{
			// run in GL-Thread
			ScarpedApp.runOnGLView(new Runnable() {
				@Override
				public void run() {
					if (shapeLayerAPI.isRenderingEnabled(layerID)) {
						shapeLayerAPI.disableShapeRendering(layerID);
						// Only disabling informs glView, and only when one was given.
						if (glView != null)
							glView.confirmShapeHighlighting(true);
					} else {
						shapeLayerAPI.enableShapeRendering(layerID);
					}

					// The shape-layer change is reported on the GL thread, before the list refresh
					// is posted.
					scarpedApp.onShapeLayersChanged();

					// run in UI-thread
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});

				}
			});
		}
	}

	protected void goDown(long layerID) {
		// Unlike goUp, the id is taken as given and not checked for children.
		parentLayerID = layerID;
		updateLayers();
	}

	protected void goUp() {
		// The parent of the current level becomes the new level; reaching 0 restores the root
		// entries.
		parentLayerID = shapeLayerAPI.getLayerParent(parentLayerID);
		updateLayers();
	}

	public boolean hasParent() {
		return parentLayerID != 0;
	}

}
