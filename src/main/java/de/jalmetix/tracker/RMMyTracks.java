/*
 * Shows the tracks of the host activity's current tab in a ListView: either track logs ordered by
 * a comparator chosen from the host's sort expression, or, on the session tab, a session list
 * adapter. LoadList rebuilds the sorted set, the list and the id cache together under the shared
 * track-list mutex. addTrack and removeTrack later patch those three structures in place from
 * listener callbacks, posting the work to the UI thread through a handler. Listeners are
 * registered in onResume and unregistered in onPause, so updates only arrive while the fragment is
 * resumed. A context-menu edit first stores the chosen track, and the dialog callbacks then save
 * their change to it.
 */
package de.jalmetix.tracker;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import de.jalmetix.interfaces.IKomootServerRequestsCallback;
import de.jalmetix.interfaces.ITrackChangeCallback;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.IntArray;
import de.jalmetix.scarpedAPI.KomootServerRequests;
import de.jalmetix.scarpedAPI.StringArray;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.TrackChangeListener;
import de.jalmetix.utils.TrackSample;
import de.jalmetix.utils.XLContentUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Timer;
import java.util.TreeSet;

public class RMMyTracks extends Fragment implements View.OnClickListener, XLContentUtils.ISyncTracksProgressCallback, TrackChangeListener, ITrackChangeCallback, IKomootServerRequestsCallback{

	private static final String TAG = "RMMyTracks";
	private ListView lstTracks;
	private Button btnSort;
	private Button btnNewTrack;
	/**
	 * Static, so the value outlives the fragment and is shared by all instances; in this class it
	 * only decides the sort button's label.
	 */
	private static boolean mSortByDate = true;
	private TrackLogListAdapter adapter;
	private MLTSessionsListAdapter mltsession_adapter;
	/**
	 * Type list from the track manager, refreshed in each onResume; sortByType walks it to rank
	 * types against each other.
	 */
	StringArray typeOrder;
	/**
	 * Sorted set of the shown tracks; tracks holds the same logs in the same order so adapter
	 * positions match, and trackCache maps each listed track id to its log. All three are changed
	 * together under the track-list mutex.
	 */
	NavigableSet<RMTrackLog> mItemOrder;
	ArrayList<RMTrackLog> tracks=new ArrayList<RMTrackLog>();
	HashMap<Integer, RMTrackLog> trackCache = new HashMap<Integer, RMTrackLog>();
	private TrackManagerAPI trackManagerAPI;
	/**
	 * Set in onContextItemSelected just before a dialog opens; the dialog callbacks act on
	 * currentEditTrack.
	 */
	private int currentAdapterPos;
	private RMTrackLog currentEditTrack;
	/**
	 * Direction factor (1 or -1) read by every comparator on each comparison; getSortComparator
	 * sets it right before LoadList builds a new TreeSet.
	 */
	private boolean ascending = true;
	private Timer clock;
	private Handler uiHandler;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The handler is created on the thread that builds the view, and listener callbacks post
		// through it so the lists and the adapter are touched on that thread.
		uiHandler = new Handler();
		View view = RMLayoutInflater.from(inflater.getContext()).inflate(R.layout.rm_mytracks_view, container, false);
		lstTracks = (ListView) view.findViewById(android.R.id.list);
		
		lstTracks.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Only the track-log list gets a context menu; on the session tab adapter is null
				// and no menu items are added.
				if(adapter != null){
					MenuInflater inflater1 = new MenuInflater(new ContextThemeWrapper(inflater.getContext(), R.style.MyAlertDialogTheme));
					inflater1.inflate(R.menu.rm_mytracks_menu, menu);
				}
			}
		});
		lstTracks.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				if(adapter != null){
					// In import mode (the boolean intent extra or the GPX import link type), a tap
					// toggles a temporary track in the host's shared selection instead of opening
					// details; taps on other tracks are ignored.
					boolean getFromKomoot = RMMyTracks.this.getActivity().getIntent().getBooleanExtra("KOMOOT", false);
					boolean getFromGpxImport = QuickLinkFactory.IntentActionGPXImport.equals(RMMyTracks.this.getActivity().getIntent().getStringExtra("LINK_TYPE"));
					if(getFromKomoot || getFromGpxImport){
						int trackID = ((RMTrackLog)parent.getItemAtPosition(position)).getTrackId();
						if (trackManagerAPI.isTemporaryTrack(trackID)){
							if(!RMMyTracksHost.selectedTours.contains(trackID))
								RMMyTracksHost.selectedTours.add(trackID); // Add trackID to SelectedList
							else
								RMMyTracksHost.selectedTours.remove(trackID); // Remove trackID from SelectedList
							adapter.notifyDataSetChanged(); // Update List
						}
					}else{
						QuickLinkFactory.showTrackDetails(RMMyTracks.this.getActivity(), ((RMTrackLog)parent.getItemAtPosition(position)).getTrackId(), position);
					}
				}
				else if(mltsession_adapter != null ) {
					// Rows of the session list are session ids boxed as Long.
					long session_id = (Long) parent.getItemAtPosition(position);
					ScarpedApp.getInstance().showMLTSession(RMMyTracks.this.getActivity(), session_id);
				}
			}
		});
		btnNewTrack = (Button) view.findViewById(R.id.btnCreateNewTrack);
		// The create button may be missing from the layout, hence the null checks; the sort button
		// has no such check.
		if (btnNewTrack != null)
			btnNewTrack.setOnClickListener(this);
		btnSort = (Button)view.findViewById(R.id.btnSort);
		btnSort.setOnClickListener(this);
		
	    return view;
	}

	@Override
	public void onResume()
	{
		// The create button is shown only on the own-tracks tab.
		if(btnNewTrack != null)
			btnNewTrack.setVisibility(((RMMyTracksHost)getActivity()).getCurrentTab().equals(TrackManagerAPI.getOriginGroupOwn()) ? View.VISIBLE : View.GONE);
		// trackManagerAPI and typeOrder must be set before LoadList, because the type comparator
		// and the tab checks read them.
		trackManagerAPI = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
		typeOrder = trackManagerAPI.getTypeList();
		// Listeners are registered before the load. Any add or remove they trigger is posted to
		// the handler, so it runs after this onResume call has returned.
		XLContentUtils.registerSyncTrackProgressListener(this);
		ScarpedApp.getInstance().registerTrackChangeListener(this);
		LoadList();
		if(btnNewTrack != null){
			if (RMTrackingService.isRecording())
			{
				btnNewTrack.setText(CommonUtils.translateString("current_recording"));
			}
			else
				btnNewTrack.setText(CommonUtils.translateString("new_track"));
		}
		updateButtonTexts();
		ScarpedApp.getInstance().registerKomootServerRequestsListener(this);

		super.onResume();
	}
	@Override
	public void onPause()
	{
		// Undoes the three registrations made in onResume.
		XLContentUtils.unregisterSyncTrackProgressListener(this);
		ScarpedApp.getInstance().unregisterTrackChangeListener(this);
		ScarpedApp.getInstance().unregisterKomootServerRequestsListener(this);

		super.onPause();
	}
	private void updateButtonTexts() {
		// The label names the other mode: while sorting by date it offers sorting by type.
		btnSort.setText(CommonUtils.translateString(mSortByDate ? "sort_by_type" : "sort_by_date"));		
	}
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btnCreateNewTrack:
				QuickLinkFactory.startActivity(getActivity(), QuickLinkFactory.IntentActionTracking, "");
				break;
			case R.id.btnSort:
				// The reload takes its order from getSortComparator, which reads the host's sort
				// expression, not mSortByDate.
				mSortByDate = !mSortByDate;
				updateButtonTexts();
				LoadList();
			default:
				break;
		}

	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override 
	public boolean onContextItemSelected(MenuItem item) { 
		
        AdapterView.AdapterContextMenuInfo info;
        try {
            // A menu not opened from an adapter view has no AdapterContextMenuInfo; the cast then
            // fails and the item is not handled.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e("IAT2011", "bad menuInfo", e);
            return false;
        }
        switch (item.getItemId()) {
            case R.id.deleteTrack:
        		// The id is read through whichever adapter the ListView currently holds.
        		int trackID = ((RMTrackLog)lstTracks.getAdapter().getItem(info.position)).getTrackId();
        		ScarpedApp.getInstance().deleteTrack(trackID, getContext(), null, null);
                return false;
            case R.id.changeName:
            	// The dialog callbacks (onNameChanged, onCommentChanged, onTypeChanged) act on
            	// the track that sits at this position now.
            	currentAdapterPos = info.position;
            	// The item is taken from adapter, so this only works while the track-log list is
            	// shown.
            	currentEditTrack = (RMTrackLog)adapter.getItem(info.position);
            	Utils.showTrackRenameDialog(TrackLogListAdapter.getTrackName(adapter, info.position), RMMyTracks.this.getActivity(),
            			RMMyTracks.this);
            	return false;
            case R.id.changeComment:
            	currentAdapterPos = info.position;
            	currentEditTrack = (RMTrackLog)adapter.getItem(info.position);
            	Utils.showTrackChangeCommentDialog(TrackLogListAdapter.getTrackComment(adapter, info.position), RMMyTracks.this.getActivity(),
            			RMMyTracks.this);
            	return false;
            case R.id.selectTrackType:
            	currentAdapterPos = info.position;
            	currentEditTrack = (RMTrackLog)adapter.getItem(info.position);
            	Utils.showTrackSelectTypeDialog(trackManagerAPI.getTypeList(), TrackLogListAdapter.getTrackTypeUntranslated(adapter, info.position), RMMyTracks.this.getActivity(),
            			RMMyTracks.this);
            	return false;
            // Visibility is changed only for the tracks listed on this tab, and the adapter is
            // redrawn so the rows show the new state.
            case R.id.selectAll:
            	for(RMTrackLog t : tracks) {
            		ScarpedApp.setTrackVisible(t.getTrackId(), true);
            	}
            	adapter.notifyDataSetChanged();
            	return false;
            case R.id.deselectAll:
            	for(RMTrackLog t : tracks) {
            		ScarpedApp.setTrackVisible(t.getTrackId(), false);
            	}
            	adapter.notifyDataSetChanged();
            	return false;

        }
        return false; 
    }
	
	/**
	 * Newer creation time comes first when ascending, because the time difference is negated. Ties
	 * go to plain String name order, then to id difference, so two distinct ids never compare
	 * equal, which matters because a TreeSet drops elements that compare as 0. Example: same time
	 * and name, ids 5 and 9, ascending: 5 - 9 = -4, so id 5 comes first.
	 */
	final Comparator<RMTrackLog> sortByDate = new Comparator<RMTrackLog>() {
		@Override
		public int compare(RMTrackLog arg0, RMTrackLog arg1) {
			int d = arg0.getUTCCreationTime().compareTo(arg1.getUTCCreationTime());
			if(d == 0){
				int n = arg0.getName().compareTo(arg1.getName());
				if(n == 0)
					return (arg0.getTrackId() - arg1.getTrackId()) * (ascending ? 1 : -1);
				else
					return n * (ascending ? 1 : -1);
			}
			else
				return d * (-1) * (ascending ? 1 : -1);
		} 
	};
	/**
	 * For equal types the date result is multiplied by the direction again; sortByDate already
	 * applied it, so the two factors cancel and ties come out newest first in either direction.
	 * For different types, whichever type appears first in typeOrder wins. Example: typeOrder
	 * [walk, bike], arg0 bike, arg1 walk, ascending: at i = 0 arg1 matches, giving (-1)(1)(-1) =
	 * 1, so walk sorts first. If neither type is listed, plain string order decides.
	 */
	final Comparator<RMTrackLog> sortByType = new Comparator<RMTrackLog>() {
		@Override
		public int compare(RMTrackLog arg0, RMTrackLog arg1) {
			int d = arg0.getType().compareTo(arg1.getType());
			if(d == 0)
				return sortByDate.compare(arg0, arg1) * (ascending ? 1 : -1);
			for(int i = 0; i < typeOrder.size(); i++)
			{
				if(arg0.getType().compareTo(typeOrder.get(i)) == 0)
					return 1 * (ascending ? 1 : -1) * (-1);
				if(arg1.getType().compareTo(typeOrder.get(i)) == 0)
					return (-1) * (ascending ? 1 : -1) * (-1);
			}
			return d * (ascending ? 1 : -1);
		}

	};
	final Comparator<RMTrackLog> sortByLength = new Comparator<RMTrackLog>() {
		@Override
		public int compare(RMTrackLog arg0, RMTrackLog arg1) {
			// Distances in km; equal lengths fall back to date order, with the same cancelling
			// factor as sortByType.
			int d = Double.valueOf(arg0.getDistanceInKm()).compareTo(Double.valueOf(arg1.getDistanceInKm()));
			if(d == 0)
				return sortByDate.compare(arg0, arg1) * (ascending ? 1 : -1);
			else
				return d * (ascending ? 1 : -1);
		}
	};
	final Comparator<RMTrackLog> sortByDuration = new Comparator<RMTrackLog>() {
		@Override
		public int compare(RMTrackLog arg0, RMTrackLog arg1) {
			int d = Float.valueOf(arg0.getDuration()).compareTo(Float.valueOf(arg1.getDuration()));
			if(d == 0)
				return sortByDate.compare(arg0, arg1) * (ascending ? 1 : -1);
			else
				return d * (ascending ? 1 : -1);
		}
	};
	final Comparator<RMTrackLog> sortByName = new Comparator<RMTrackLog>() {
		// A Collator for the default locale, so names compare by locale rules rather than raw char
		// values.
		Collator ncomp = Collator.getInstance();
		@Override
		public int compare(RMTrackLog arg0, RMTrackLog arg1) {
			int d = ncomp.compare(arg0.getName(), arg1.getName());		
				if(d == 0)
					return sortByDate.compare(arg0, arg1) * (ascending ? 1 : -1);
				else
					return d * (ascending ? 1 : -1);
		}
	};
	final Comparator<RMTrackLog> sortByRegion = new Comparator<RMTrackLog>() {
		@Override
		public int compare(RMTrackLog arg0, RMTrackLog arg1) {
			int d = arg0.getRegion().compareTo(arg1.getRegion());
			if (d == 0)
				return sortByDate.compare(arg0, arg1) * (ascending ? 1 : -1);
			return d * (ascending ? 1 : -1);
		}

	};
	
	/**
	 * Without a host activity, each call flips ascending and returns date order. Starting from
	 * true, the first call sets false, which lists oldest first. With a host, the direction comes
	 * from the second value of the host's sort expression.
	 */
	private Comparator<RMTrackLog> getSortComparator(){
		FragmentActivity activity = getActivity();
		if(!(activity instanceof RMMyTracksHost)){
			ascending = !ascending;
			return sortByDate; 
		}
		Pair<RMMyTracksHost.SortExpression, Boolean> sortExp = ((RMMyTracksHost)activity).getSortExpression();
		ascending = sortExp.second;
		if(sortExp.first == RMMyTracksHost.SortExpression.byDuration)
			return sortByDuration;
		else if(sortExp.first == RMMyTracksHost.SortExpression.byType)
			return sortByType;
		else if(sortExp.first == RMMyTracksHost.SortExpression.byRegion)
			return sortByRegion;
		else if (sortExp.first == RMMyTracksHost.SortExpression.byName)
			return sortByName;
		else if (sortExp.first == RMMyTracksHost.SortExpression.byLength) {
			return sortByLength;
		} else
			return sortByDate;			
	}

	public void LoadList()
	{
		if(getActivity() == null)
			return;

		// The session tab shows sessions rather than track logs.
		boolean fromDB = TrackManagerAPI.getOriginMLTSession().equals(((RMMyTracksHost)getActivity()).getCurrentTab());

		ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();

		synchronized (de.jalmetix.utils.Utils.trackListsMutex) {


			// A fresh set captures the comparator and direction chosen now; a TreeSet never
			// re-sorts its existing elements.
			mItemOrder = new TreeSet<RMTrackLog>(getSortComparator());

			tracks.clear();
			trackCache.clear();
			if(!fromDB) {

				HashMap<Integer, RMTrackLog> trackIDs = RMMyTracksHost.getTrackIds();
				if (trackIDs != null) {

					// The track whose id is stored as the current track is left out of the list.
					int currentTrackID = PreferenceKeys.get(PreferenceKeys.currTrackId);

					for (Map.Entry<Integer, RMTrackLog> t : trackIDs.entrySet()) {
						if (t.getKey().equals(currentTrackID))
							continue;
						// Only tracks whose activity type the host reports as available are added.
						if (((RMMyTracksHost) (getActivity())).isActivityTypeAvailable(t.getValue().getType()))
							mItemOrder.add(t.getValue());
					}

					// Copies the sorted order into tracks; trackCache lets the callbacks test
					// membership by id without scanning the list.
					for (RMTrackLog log : mItemOrder) {
						tracks.add(log);
						trackCache.put(log.getTrackId(), log);
					}
				}
			}
			// The sort button is hidden after every load.
			btnSort.setVisibility(View.GONE);
		}
		// Switching tabs swaps adapters. A null adapter sends item clicks down the session path
		// and makes the edit callbacks do nothing.
		if (fromDB) {
			adapter = null;
			mltsession_adapter = new MLTSessionsListAdapter(getActivity());
			lstTracks.setAdapter(mltsession_adapter);
		}
		else {
			mltsession_adapter = null;
			boolean getFromKomoot = getActivity().getIntent().getBooleanExtra("KOMOOT", false);
			boolean getFromGpxImport = QuickLinkFactory.IntentActionGPXImport.equals(getActivity().getIntent().getStringExtra("LINK_TYPE"));
			// In import mode the adapter is built with the image-card flag.
			boolean imageCard = getFromKomoot || getFromGpxImport;
			adapter = new TrackLogListAdapter(getActivity(), tracks, imageCard);
			lstTracks.setAdapter(adapter);
		}

	}

	private void addTrack(final int trackID) {
		this.uiHandler.post(new Runnable(){
			@Override
			public void run() {
				if(getActivity() == null) return;
				// A track that is already listed is only redrawn.
				if(trackCache.containsKey(trackID)) { //exists already
					adapter.notifyDataSetChanged();
					return;
				}
				synchronized (de.jalmetix.utils.Utils.trackListsMutex) {
					HashMap<Integer, RMTrackLog> trackIDs = RMMyTracksHost.getTrackIds();
					if (trackIDs != null) {
						RMTrackLog log = trackIDs.get(trackID);
						if (log != null) {
							String origin = log.getOrigin();
							// A track whose origin group differs from the current tab is not
							// added.
							if (!trackManagerAPI.getOriginGroup(origin).equals(((RMMyTracksHost) (getActivity())).getCurrentTab()))
								return; // not the chosen tab
							mItemOrder.add(log);
							// The insert index is the number of set elements sorting before the
							// new log, so tracks keeps the set's order. Example: the set holds A,
							// C and B sorts between them: headSet(B) is {A}, size 1, so tracks
							// becomes A, B, C.
							tracks.add(mItemOrder.headSet(log).size(), log);
							trackCache.put(trackID, log);
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
	}

	private void removeTrack(final int trackID) {
		uiHandler.post(new Runnable(){

			@Override
			public void run() {
				if(getActivity() == null) return;
				synchronized (de.jalmetix.utils.Utils.trackListsMutex) {
					// The log comes from the cache; mItemOrder.remove then finds it through the
					// comparator.
					RMTrackLog log = trackCache.get(trackID);
					if(log !=null) {
						trackCache.remove(trackID);
						mItemOrder.remove(log);
						// Every list entry with this id is removed; i-- keeps the index on the
						// element that shifted into slot i.
						for(int i = 0; i < tracks.size(); i++){
							if(tracks.get(i).getTrackId() == trackID) {
								Log.e("RMMyTracks", "Removing track " + (new Integer(trackID)).toString());
								tracks.remove(i);
								i--;
							}
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	/**
	 * Logs every track id the track manager knows and reports an error if the given id is not
	 * among them; the local tracks shadows the field.
	 */
	private void printTracksDebugStats(int trackID) {
		IntArray tracks = trackManagerAPI.getTrackIds();
		boolean tracksContainCreated = false;
		Log.d("RMMyTracks", "Known tracks (" + tracks.size() + "):");
		for(int i = 0; i < tracks.size(); i++) {
			int j = tracks.get(i);
			Log.d("RMMyTracks", (new Integer(j)).toString());
			if(j == trackID)
				tracksContainCreated = true;
		}
		Log.d("RMMyTracks", "Given trackId: " + (new Integer(trackID)).toString() + "\n");

		if(!tracksContainCreated)
			Log.e("RMMyTracks", trackID + " is not a known trackId!");
	}

	public void onTrackDownloaded(int trackID) {
		Log.i("RMMyTracks", "onTrackDownloaded");

		if(getActivity() == null)
			return;

		// A downloaded track is added the same way as a newly added one.
		addTrack(trackID);
	}

	@Override
	public void onTrackSampleAdded(int id, TrackSample f) {

	}

	@Override
	public void onTrackUploaded(int trackID) {
		Log.i("RMMyTracks", "onTrackUploaded");
		if(getActivity() == null)
			return;
		refreshIfCached(trackID);
	}

	private void refreshIfCached(int trackID) {
		// Membership is checked under the mutex on the calling thread; only the redraw is posted
		// to the UI thread.
		synchronized (de.jalmetix.utils.Utils.trackListsMutex) {
			if(trackCache.containsKey(trackID)) {
				this.uiHandler.post(new Runnable(){
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

	@Override
	public void onTracksChanged() {

	}

	@Override
	public void onTracksImageRenderingChanged() {

	}

	@Override
	public void onTrackAdded(final int trackID) {
		Log.i("RMMyTracks", "onTrackAdded " + Integer.toString(trackID));
		if(getActivity() == null)
			return;
		addTrack(trackID);
	}

	@Override
	public void onTrackRemoved(int trackID) {
		Log.i("RMMyTracks", "onTrackRemoved " + Integer.toString(trackID));
		if(getActivity() == null)
			return;
		removeTrack(trackID);
	}

	@Override
	public void onTrackMetaDataChanged(int trackID) {
		Log.i("RMMyTracks", "onTrackMetaDataChanged " + Integer.toString(trackID));
		if(getActivity() == null)
			return;
		refreshIfCached(trackID);
	}
	@Override
	public void onTrackDataUpdated(final int trackID) {
		Log.i("RMMyTracks", "onTrackDataUpdated");
		if(getActivity() == null)
			return;
		
		// Same check-then-post pattern as refreshIfCached.
		synchronized (de.jalmetix.utils.Utils.trackListsMutex) {
			if(trackCache.containsKey(trackID)){
				this.uiHandler.post(new Runnable(){
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

	@Override
	public void onSyncFinished(boolean hasChanged) {
		if(getActivity() == null)
			return;
		// A finished sync only redraws whichever adapter is active; the list itself is not
		// reloaded.
		if (adapter != null)
			adapter.notifyDataSetChanged();
		if (mltsession_adapter != null)
			mltsession_adapter.notifyDataSetChanged();
	}

	@Override
	public void onNameChanged(String name) {
		if(adapter != null) {
			// currentEditTrack was stored when the context menu item was chosen.
			RMTrackLog track = currentEditTrack;
			// Only the stored track changes; the list is redrawn but not re-sorted, so a renamed
			// track keeps its position until the next LoadList.
			track.setName(name);
			track.save();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCommentChanged(String comment) {
		if(adapter != null) {
			RMTrackLog track = currentEditTrack;
			// The comment is saved without redrawing the list.
			track.setComment(comment);
			track.save();
		}
	}

	@Override
	public void onTypeChanged(int type) {
		if(adapter != null) {
			RMTrackLog track = currentEditTrack;
			// type is an index into the manager's type list.
			track.setType(trackManagerAPI.getTypeList().get(type));
			track.save();
			adapter.notifyDataSetChanged();
		}
	}
	
	public void onSorted() {
		// Reloads so the new sort expression and direction take effect.
		LoadList();
	}


	@Override
	public void onToursListUpdated(KomootServerRequests.ResultBase result, ArrayList<Integer> tourIds) {
		// Any tour-list update reloads the whole list.
		LoadList();
	}


	@Override
	public void onCompleteTourDownload(KomootServerRequests.ResultBase results, int komootInstanceId) {
		if (adapter != null) {
			// A completed download only redraws the track list when it is showing.
			adapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onCompleteTourUpload(KomootServerRequests.ResultBase results, int komootInstanceId) {

	}

}
