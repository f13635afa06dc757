/*
 * Binds a list of RMTrackLog entries to list rows in one of two modes: a normal mode, where each
 * row's toggle sets the track's visibility, and an import mode, where the toggles edit the shared
 * RMMyTracksHost.selectedTours set. getView inflates one of two row layouts and caches the
 * subviews in a ViewHolder stored as the row's tag. It then fills the photo, origin badge, type
 * icons, texts, colors and per-row edit and delete listeners from the track and the
 * TrackManagerAPI. The adapter is also the listener for every toggle, and reads the track id back
 * from the toggle's tag. The static helpers read a track's name, comment and type by list
 * position.
 */
package de.jalmetix.tracker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.XLContentFile;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.TrackChangeListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TrackLogListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "de.jalmetix.tracker.TrackLogListAdapter";
	/**
	 * Fetched once when the class is loaded and shared by every adapter instance, so ScarpedApp
	 * must be initialised before this class is first used.
	 */
	private static final TrackManagerAPI trackManagerAPI = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
	private final RMLayoutInflater mInflater;
	private final List<RMTrackLog> mTrackLogs;
	private final SimpleDateFormat mDateFormatter;
	private final boolean mImportMode;
	private final Context mCtx;
	
	/**
	 * Colors are resolved once per adapter; getView chooses among them by server association,
	 * Komoot origin, the track's new flag and whether it holds raw samples.
	 */
	private final int colorTextSynced = ScarpedApp.getInstance().getResources().getColor(R.color.track_synced);
	private final int colorTextNotSynced =  ScarpedApp.getInstance().getResources().getColor(R.color.track_unsynced);
	private final int colorTextNewNotSynced =  ScarpedApp.getInstance().getResources().getColor(R.color.track_new_unsynced);
	private final int colorTextNewSynced =  ScarpedApp.getInstance().getResources().getColor(R.color.track_new_synced);
	private final int colorTextContainsRawSamples =  ScarpedApp.getInstance().getResources().getColor(R.color.track_contains_raw_samples);
	
	/**
	 * Origin badges are loaded by file URI from the app's persistent storage directory through the
	 * shared image loader, not from packaged resources.
	 */
	private final String IconKomootUri = "file://" + ScarpedApp.getInstance().getPersistentsPath() + "/images/icon_track_origin_komoot.png";
	private final String IconKomootPlannedUri = "file://" + ScarpedApp.getInstance().getPersistentsPath() + "/images/icon_track_origin_komoot_planned.png";
	private final String IconImportedUri = "file://" + ScarpedApp.getInstance().getPersistentsPath() + "/images/icon_badge_track_origin_imported.png";
	private final String IconSharedUri = "file://" + ScarpedApp.getInstance().getPersistentsPath() + "/images/icon_badge_track_origin_shared.png";
	
	/**
	 * showCheckBoxes selects import mode, which means the import row layout and toggles that edit
	 * the host's selection set instead of visibility. The list is kept by reference, so later
	 * changes to it show after notifyDataSetChanged.
	 */
	public TrackLogListAdapter(Context ctx, List<RMTrackLog> trackLogs, boolean showCheckBoxes) {
		mCtx = ctx;
		mInflater = RMLayoutInflater.from(ctx);
		mTrackLogs = trackLogs;
		// The date pattern comes from the translated string table, so the row date follows the
		// app's language.
		mDateFormatter = new SimpleDateFormat(CommonUtils.translateString("trackingDateFormat"));
		mImportMode = showCheckBoxes;
	}

	public TrackLogListAdapter(Context ctx, List<RMTrackLog> trackLogs) {
		this(ctx, trackLogs, false);
	}
	
	public int getCount() {
		return mTrackLogs.size();
	}

	public Object getItem(int position) {
		return mTrackLogs.get(position);
	}

	/**
	 * Ids are list positions, so an id does not follow its track when the list is reordered.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		final RMTrackLog track; 
		// Toggle listeners are attached only when a row is first inflated; recycled rows keep
		// them.
		if (convertView == null) {
			convertView = mInflater.inflate(mImportMode ? R.layout.rm_mytracks_row_import : R.layout.rm_mytracks_row, null);
			holder = new ViewHolder(convertView);
			
			if (holder.checkBoxShow != null) holder.checkBoxShow.setOnCheckedChangeListener(this);
			if (holder.switchShow != null) holder.switchShow.setOnCheckedChangeListener(this);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		track = mTrackLogs.get(position);
		
		// Tracks the track manager does not know keep their slot but are hidden. Returning early
		// leaves the recycled row's old content behind the invisible view.
		if (!trackManagerAPI.trackExists(track.getTrackId())) {
			//Ignore tracks that don't exist
			convertView.setVisibility(View.INVISIBLE);
			return convertView;
		}
		convertView.setVisibility(View.VISIBLE);
		
		// The origin group decides both the origin badge and whether type icons are shown;
		// isTrackTemporary later decides which toggles can be edited in import mode.
		String originGroup = trackManagerAPI.getOriginGroup(track.getTrackId());
		boolean isOriginKomoot = originGroup.equals(TrackManagerAPI.getOriginGroupKomoot());
		boolean isOriginImported = originGroup.equals(TrackManagerAPI.getOriginGroupImported());
		boolean isTrackTemporary = trackManagerAPI.isTemporaryTrack(track.getTrackId());
		
		Log.e(TAG, "Showing track " + new Integer(track.getTrackId()).toString());

		if (holder.ivTrackPhoto != null){
			// Only the first image of the track is shown. With no image, a dummy is loaded so that
			// a recycled row never keeps another track's photo.
			if (trackManagerAPI.getImages(track.getTrackId()).size() > 0){
				XLContentFile file = trackManagerAPI.getImages(track.getTrackId()).get(0);
				com.nostra13.universalimageloader.core.ImageLoader imageLoader = CommonUtils.getImageLoader();
				imageLoader.displayImage("file://"+file.getPathString(), holder.ivTrackPhoto);
			}else{
				// This is fully qualified because the simple name Utils resolves to
				// de.jalmetix.tracker.Utils in this package.
				de.jalmetix.utils.Utils.loadImage(holder.ivTrackPhoto, "track_image_dummy", "track_image_dummy", ".jpg");
			}
		}

		if (holder.ivTrackOrigin != null) {
			if (isOriginKomoot) {
				//Set origin icon of planned tour different from icon of originally recorded tour
				String origin = trackManagerAPI.getOrigin(track.getTrackId());
				com.nostra13.universalimageloader.core.ImageLoader imageLoader = CommonUtils.getImageLoader();
				imageLoader.displayImage((origin.equals(TrackManagerAPI.getOriginKomootTourPlanned()))?IconKomootPlannedUri:IconKomootUri, holder.ivTrackOrigin);
			}
			else if (isOriginImported){
				boolean track_shared = trackManagerAPI.getOrigin(track.getTrackId()).equals(TrackManagerAPI.getOriginShared());
				com.nostra13.universalimageloader.core.ImageLoader imageLoader = CommonUtils.getImageLoader();
				imageLoader.displayImage((track_shared)?IconSharedUri:IconImportedUri, holder.ivTrackOrigin);
			}else{
				//Set the resource id to 0 to ensure to remove eventually reused pictures
				holder.ivTrackOrigin.setImageResource(0);
			}
		}
				

		// Icon names are built from the lower-cased type, with a generic second name passed to
		// loadImage. Komoot tracks instead have both icons cleared, because the origin badge
		// already marks them.
		if (!isOriginKomoot) {
			if (holder.ivTrackType != null) {
				de.jalmetix.utils.Utils.loadImage(holder.ivTrackType, "icon_tracktype_" + track.getType().toLowerCase(), "icon_tracktype_unknown", ".png");
			}
			if (holder.ivImageBlend != null) {
				de.jalmetix.utils.Utils.loadImage(holder.ivImageBlend, "icon_tracktype_" + track.getType().toLowerCase() + "_blend", "icon_tracktype_other_blend", ".png");
			}
		} else {
			//Set the resource id to 0 to ensure to remove eventually reused pictures
			if (holder.ivTrackType != null) {
				holder.ivTrackType.setImageResource(0);
			}
			if (holder.ivImageBlend != null) {
				holder.ivImageBlend.setImageResource(0);
			}
		}

		if (holder.txtName != null) holder.txtName.setText(getTrackName(this, position));
		if (holder.txtType != null) holder.txtType.setText(getTrackType(this, position));
		if (holder.txtDate != null) holder.txtDate.setText(mDateFormatter.format(track.getUTCCreationTime()));
		// Distance uses the translated distance pattern. The int casts below truncate toward zero
		// to whole metres, so 412.9 shows as "412 m".
		if (holder.txtDistance != null) holder.txtDistance.setText(String.format(CommonUtils.translateString("trackingFormatDistanceInKm"), track.getDistanceInKm()));
		if (holder.txtDuration != null) holder.txtDuration.setText(""+track.getDurationString());
		if (holder.txtMaxElevation != null) holder.txtMaxElevation.setText((int)track.getMaxAltitudeInM() + " m");
		if (holder.txtMinElevation != null) holder.txtMinElevation.setText((int)track.getMinAltitudeInM() + " m");
		if (holder.txtAscent != null) holder.txtAscent.setText((int)track.getAscentInM() + " m");
		if (holder.txtDescent != null) holder.txtDescent.setText((int)track.getDescentInM() + " m");

		// Example: in import mode, a non-temporary track gets enabled false and checked true, so a
		// track that is already present shows as ticked but locked. A temporary track is checked
		// only if its id is in selectedTours. Outside import mode every toggle is enabled and
		// mirrors ScarpedApp's visibility flag.
		boolean enabled = !mImportMode | isTrackTemporary; // If importMode is on, you can only change the Enabled state of Imported Tracks (AKA. temporary Tracks)
		boolean checked = mImportMode ? (!enabled | RMMyTracksHost.selectedTours.contains(track.getTrackId())) : ScarpedApp.isTrackVisible(track.getTrackId());

		if (holder.checkBoxShow != null) {
			// No tag while binding, so onCheckedChanged ignores this setChecked. The tag is then
			// the boxed track id that onCheckedChanged casts back to Integer.
			holder.checkBoxShow.setTag(null);
			holder.checkBoxShow.setChecked(checked);
			holder.checkBoxShow.setEnabled(enabled);
			holder.checkBoxShow.setTag(track.getTrackId());
		}
		if (holder.switchShow != null) {
			holder.switchShow.setTag(null);
			holder.switchShow.setChecked(checked);
			holder.switchShow.setEnabled(enabled);
			holder.switchShow.setTag(track.getTrackId());
		}


		// Here the name takes a synced color when the track is associated with the server or is a
		// non-temporary Komoot track, and the new variants replace these when isNew() holds.
		// Example: a new, unsynced imported track gets colorTextNewNotSynced. The date is tinted
		// only when the samples option is also on, and otherwise gets back the colors captured at
		// inflation.
		if(Config.ENABLED_COMMUNITY){
			boolean isConnectedWithServer = track.isAssociatedWithServer();
			boolean colorIsGreen = (isConnectedWithServer | (!isTrackTemporary & isOriginKomoot));
			
			
			int currentColor = colorIsGreen ? colorTextSynced : colorTextNotSynced;
			if (track.isNew())
				currentColor = colorIsGreen ? colorTextNewSynced : colorTextNewNotSynced;
	        

			holder.txtName.setTextColor(currentColor);
			if(Config.SHOW_TRACKING_SAMPLES_TYPE)
				if(track.containsRawSamples())
					holder.txtDate.setTextColor(colorTextContainsRawSamples);
				else
					holder.txtDate.setTextColor(holder.txtDateDefaultColors);
		}
		else if(Config.SHOW_TRACKING_SAMPLES_TYPE){
			if(!track.containsRawSamples()){
				int currentColor = track.isNew() ? colorTextNewSynced : colorTextSynced;	
				holder.txtDate.setTextColor(currentColor);
			}else
				holder.txtDate.setTextColor(colorTextContainsRawSamples);
		}

		// Listeners are replaced on every bind so that the captured track matches what the
		// recycled row currently shows.
		if (holder.ivDelete != null) {
			holder.ivDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ScarpedApp.getInstance().deleteTrack(track.getTrackId(), mCtx, null, null);
				}
			});
		}
		
		if (holder.ivEdit != null) {
			holder.ivEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// This resolves to de.jalmetix.tracker.Utils. It routes to onNameChanged
					// only because the title is the translated "change_track_name".
					Utils.showTrackRenameDialog(track.getName(), mCtx,
							new TrackChangeListener() {
								
								@Override
								public void onNameChanged(String string) {
									// The new name is saved on the track, and notifyDataSetChanged
									// rebinds the visible rows so the list shows it.
									track.setName(string);
									track.save();
									notifyDataSetChanged();
								}

								@Override
								public void onTypeChanged(int type) {}

								@Override
								public void onCommentChanged(String string) {}
							});
				}
			});
		}
		
		return convertView;
	}

	/**
	 * Holds a row's subviews, looked up once per inflated row. Any of them may be null when the
	 * chosen layout lacks that id, which is why getView checks them before use.
	 */
	private static class ViewHolder {
		private ArrayList<TextView> textViews = new ArrayList<TextView>();
		
		
		public final ImageView ivTrackPhoto;
		public final ImageView ivTrackType;
		public final ImageView ivTrackOrigin;
		public final ImageView ivImageBlend;
		public final TextView txtName;
		public final TextView txtType;
		public final TextView txtDate;
		public final TextView txtDistance;
		public final TextView txtDuration;
		public final TextView txtMaxElevation;
		public final TextView txtMinElevation;
		public final TextView txtAscent;
		public final TextView txtDescent;
		public final CheckBox checkBoxShow;
		public final Switch switchShow;
		private final ImageView ivEdit;
		private final ImageView ivDelete;
		private final ColorStateList txtDateDefaultColors;
		

		
		ViewHolder(View view) {
			this.ivTrackPhoto = (ImageView) view.findViewById(R.id.ImageViewTrackPhoto);
			this.ivTrackType = (ImageView) view.findViewById(R.id.ImageViewTrackType);
			this.ivTrackOrigin = (ImageView) view.findViewById(R.id.ImageViewTrackOrigin);
			this.ivImageBlend = (ImageView) view.findViewById(R.id.imageBlend);
			this.txtName = (TextView) view.findViewById(R.id.txtName);
			this.txtType = (TextView) view.findViewById(R.id.txtType);
			this.txtDate = (TextView) view.findViewById(R.id.txtDate);
			this.txtDistance = (TextView) view.findViewById(R.id.txtDistance);
			this.txtDuration = (TextView) view.findViewById(R.id.txtDuration);
			this.txtMaxElevation = (TextView) view.findViewById(R.id.txtMaxElevation);
			this.txtMinElevation = (TextView) view.findViewById(R.id.txtMinElevation);
			this.txtAscent = (TextView) view.findViewById(R.id.txtAscent);
			this.txtDescent = (TextView) view.findViewById(R.id.txtDescent);
			this.checkBoxShow = (CheckBox) view.findViewById(R.id.CheckBoxShow);
			this.switchShow = (Switch) view.findViewById(R.id.SwitchShow);
			this.ivEdit = (ImageView) view.findViewById(R.id.ivEdit);
			this.ivDelete = (ImageView) view.findViewById(R.id.ivDelete);
			// The date view's original colors are kept so that a row tinted for raw samples can be
			// restored when it is reused for another track.
			this.txtDateDefaultColors = (txtDate != null) ? txtDate.getTextColors() : null;
			
			if(view instanceof ViewGroup)
				collectTextViews((ViewGroup) view);
		}
		
		
		/**
		 * Depth-first walk that records every TextView below the row; CheckBox and Switch extend
		 * TextView, so they are collected too.
		 */
		private void collectTextViews(ViewGroup vg){
			for(int i = 0; i < vg.getChildCount(); ++i){
				View child = vg.getChildAt(i);
				if(child instanceof TextView){
					textViews.add((TextView)child);
					continue;
				}
				if(child instanceof ViewGroup){
					collectTextViews((ViewGroup)child);
				}
			}
		}
		
		/**
		 * Applies one color to every TextView collected at construction.
		 */
		public void setTextColor(int color){
			for(TextView t : textViews)
				t.setTextColor(color);
		}
		
	}

	/**
	 * Fetches the item at the position and lets RMTrackLog.getTrackName build the label from the
	 * stored name and that position.
	 */
	public static String getTrackName(TrackLogListAdapter mtla, int trackPosition) {
		RMTrackLog track = (RMTrackLog) mtla.getItem(trackPosition);
		return RMTrackLog.getTrackName(track.getName(), trackPosition);
	}
	public static String getTrackComment(TrackLogListAdapter mtla, int trackPosition) {
		RMTrackLog track = (RMTrackLog) mtla.getItem(trackPosition);
		return track.getComment();
	}
	public static String getTrackTypeUntranslated(TrackLogListAdapter mtla, int trackPosition) {
		RMTrackLog track = (RMTrackLog) mtla.getItem(trackPosition);
		return track.getType();
	}
	/**
	 * Passes the raw type to Utils.translateTrackType, which looks up the key "Type" followed by
	 * the type.
	 */
	public static String getTrackType(TrackLogListAdapter mtla, int trackPosition) {
		return Utils.translateTrackType(getTrackTypeUntranslated(mtla, trackPosition));
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Integer trackId = (Integer) buttonView.getTag();
		// getView clears the tag while it calls setChecked to bind a row. Returning here ignores
		// that call, so binding never changes a track's selection or visibility.
		if (trackId == null) return; //Shouldn't happen, but if it does, we don't want a crash

		// In import mode the change only edits the shared selection set; otherwise it applies the
		// track's visibility through ScarpedApp at once.
		if (mImportMode) {
			if (isChecked) {
				RMMyTracksHost.selectedTours.add(trackId);
			} else {
				RMMyTracksHost.selectedTours.remove(trackId);
			}
		} else {
			ScarpedApp.setTrackVisible(trackId, isChecked);
		}
	}
}
