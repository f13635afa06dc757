/*
 * Lists the groups the user belongs to for multi live tracking and lets them open one of those
 * groups or create a new one. The screen shows either a logged-in part or a login prompt. The list
 * is rebuilt from XLContentUtils.getGroups() on resume and on every group, user or position
 * callback. Tapping a row opens the group screen and passes the group's gid. In INSAG mode the
 * first available group opens at once and this screen closes. Two static helpers store a per-user
 * enabled flag in default shared preferences and pass it to the TrackManagerAPI.
 */
package de.jalmetix.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.jalmetix.interfaces.IGroupsChangeCallback;
import de.jalmetix.interfaces.IUsersRetrievedCallback;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.MLTGroupAdapter;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.UserPositionsUpdateListener;
import de.jalmetix.utils.XLContentUtils;

public class MultiLiveTracking extends MLTActivity implements
	UserPositionsUpdateListener,
	IGroupsChangeCallback,
    IUsersRetrievedCallback {

	private View mGroupLoggedIn;
	private View mGroupNotLoggedIn;
	private TextView mTVGroupsEmpty;
    private TextView mTVGroupsLabel;
	private Button mBTNCreateGroup;
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mPrefEditor;
	private ListView mMLTGroups;
	private MLTGroupAdapter mMLTGroupsAdapter;
	private TrackManagerAPI mTrackManagerAPI;

	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);

		mTrackManagerAPI = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();

		// The layout must be set before the findViewById calls below, or every lookup would return
		// null.
		setContentView(R.layout.multi_live_tracking);

		mGroupLoggedIn = findViewById(R.id.groupLoggedIn);
		mGroupNotLoggedIn = findViewById(R.id.groupNotLoggedIn);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(ScarpedApp.getInstance());
		mPrefEditor = mPrefs.edit();

		mMLTGroups = (ListView) findViewById(android.R.id.list);
		mTVGroupsEmpty = (TextView) findViewById(R.id.tv_not_part_of_any_group);
        mTVGroupsLabel = (TextView) findViewById(R.id.tv_groups_label);
        // In INSAG mode the groups label is hidden. The empty-state text then shows the manual,
        // parsed as HTML, instead of the "not part of any group" message.
        mTVGroupsLabel.setVisibility(Config.MLT_INSAG_MODE ? View.GONE : View.VISIBLE);
        mTVGroupsEmpty.setText(Config.MLT_INSAG_MODE ? Html.fromHtml(CommonUtils.translateString("FriendTrackerManual")) : CommonUtils.translateString("FriendTrackerNotPartOfAnyGroup"));
		mBTNCreateGroup = (Button) findViewById(R.id.buttonCreateGroup);
		mMLTGroupsAdapter = new MLTGroupAdapter(this);
		mMLTGroups.setAdapter(mMLTGroupsAdapter);
		// A tap passes the row position to openGroup, which reads that position from the adapter.
		mMLTGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
				openGroup(position);
			}
		});
	}

	protected void openGroup(int i) {
		Bundle bundle = new Bundle();
		// The gid is passed under MULTI_LIVE_TRACKING_GID; the screen title is left empty.
		bundle.putLong("MULTI_LIVE_TRACKING_GID", mMLTGroupsAdapter.getItem(i).getGid());
		QuickLinkFactory.startActivity(MultiLiveTracking.this, QuickLinkFactory.IntentActionMLTGroup, "", bundle);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//		onResume
	//
	////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onResume() {

		// The visibility, listener registration and list refresh all happen before
		// super.onResume(). super.onResume() then calls updateToMLTActiveState, which reaches
		// onUpdateMLTActiveState and sets the create button again, so that later value is the one
		// shown.
		if (XLContentUtils.loggedIn()) {
			mGroupLoggedIn.setVisibility(View.VISIBLE);
			mGroupNotLoggedIn.setVisibility(View.GONE);
		} else {
			mGroupLoggedIn.setVisibility(View.GONE);
			mGroupNotLoggedIn.setVisibility(View.VISIBLE);
		}

		ScarpedApp.getInstance().registerGroupsChangeListener(this);
        ScarpedApp.getInstance().registerUsersRetrievedListener(this);

		updateGroupsList();

		super.onResume();
	}

    @Override
    protected void onUpdateMLTActiveState(boolean bIsMLTActive) {
        super.onUpdateMLTActiveState(bIsMLTActive);
        // The button is enabled only when tracking is active with a valid UID, the groups have
        // been checked and there are no groups. For example, active, checked and 0 groups gives
        // enabled, while 1 group gives disabled.
        mBTNCreateGroup.setEnabled(bIsMLTActive && XLContentUtils.isGroupsChecked() && XLContentUtils.getGroups().size() == 0);
    }

    //	####################################################################
	//
	//		updateGroupsList
	//
	//	####################################################################
	public void updateGroupsList() {

		// The adapter is cleared and refilled on every call, so repeated callbacks do not add
		// duplicate rows.
		mMLTGroupsAdapter.clear();
		mMLTGroupsAdapter.addAll(XLContentUtils.getGroups());
		mMLTGroupsAdapter.notifyDataSetChanged();

		// The empty-state text appears exactly when the adapter holds 0 groups.
		mTVGroupsEmpty.setVisibility(mMLTGroupsAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        // This test uses isMultiLiveTrackingActive() directly, without the own-UID check that
        // onUpdateMLTActiveState applies.
        mBTNCreateGroup.setEnabled(ScarpedApp.isMultiLiveTrackingActive() && XLContentUtils.isGroupsChecked() && XLContentUtils.getGroups().size() == 0);

        // In INSAG mode the first group is opened directly and this list is closed.
        if (Config.MLT_INSAG_MODE) {
            // This method also runs from onResume and from every callback, so any refresh that
            // finds at least one group triggers the redirect.
            if (mMLTGroupsAdapter.getCount() > 0) {
                openGroup(0);
                finish();
            }
        }
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//		onPause
	//
	////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onPause() {

		super.onPause();

        // Unregisters both listeners added in onResume, so group and user callbacks stop while the
        // screen is paused.
        ScarpedApp.getInstance().unregisterGroupsChangeListener(this);
        ScarpedApp.getInstance().unregisterUsersRetrievedListener(this);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//		onUserPositionsUpdate
	//
	////////////////////////////////////////////////////////////////////////////

	@Override
	public void onUserPositionsUpdate() {
		updateGroupsList();
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//		EnableMLTUser
	//
	////////////////////////////////////////////////////////////////////////////

	public static void enableMLTUser(long uid, boolean bIsEnabled) {
        // The new state goes to the TrackManagerAPI first. It is then stored under a key built
        // from the uid; for example, uid 42 gives MULTI_LIVE_TRACKING_USER_ENABLED_42. commit()
        // writes synchronously.
        ScarpedApp app = ScarpedApp.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        app.getScarpedApp().getTrackManagerAPI().enableMultiLiveTrackingUser(uid, bIsEnabled);
        prefs.edit().putBoolean("MULTI_LIVE_TRACKING_USER_ENABLED_" + Long.toString(uid), bIsEnabled).commit();
	}

	public static boolean isMLTUserEnabled(long uid) {
        // Reading the flag also pushes it to the TrackManagerAPI, so each query brings the API in
        // line with the stored value. A uid that was never stored reads as false.
        boolean bIsEnabled = false;
        ScarpedApp app = ScarpedApp.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        bIsEnabled = prefs.getBoolean("MULTI_LIVE_TRACKING_USER_ENABLED_" + Long.toString(uid), false);
        app.getScarpedApp().getTrackManagerAPI().enableMultiLiveTrackingUser(uid, bIsEnabled);
        return (bIsEnabled);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//		actionToTheLogin
	//
	////////////////////////////////////////////////////////////////////////////

	public void actionToTheLogin(View v) {
        QuickLinkFactory.startActivity(this,
                QuickLinkFactory.IntentActionXLContentLogin, CommonUtils.translateString("Community"));
	}

	@Override
	public void onGroupChanged(final long gid) {
		// The gid is not used; each group event rebuilds the whole list.
		updateGroupsList();
	}

	@Override
	public void onGroupAdded(final long gid) {
		updateGroupsList();
	}

	@Override
	public void onGroupInvited(final long gid) {
		updateGroupsList();
	}

	@Override
	public void onGroupLost(final long gid) {
		updateGroupsList();
	}

	@Override
	public void onGroupsChecked() {
        // Unlike the other places that set this button, this one leaves out the isGroupsChecked()
        // condition.
        mBTNCreateGroup.setEnabled(ScarpedApp.isMultiLiveTrackingActive() && XLContentUtils.getGroups().size() == 0);
	}

	public void actionGroupCreate(View v) {
        QuickLinkFactory.startActivity(this,
                QuickLinkFactory.IntentActionMLTGroupCreate);
	}

	@Override
	public void onUsersRetrieved() {
		updateGroupsList();
	}

    @Override
    public void onMultiLiveTrackingStarted() {
        // The superclass refreshes the switch first and calls onUpdateMLTActiveState. The button
        // is then set again here, without the own-UID condition.
        super.onMultiLiveTrackingStarted();
        mBTNCreateGroup.setEnabled(ScarpedApp.isMultiLiveTrackingActive() && XLContentUtils.isGroupsChecked() && XLContentUtils.getGroups().size() == 0);
    }

    /**
     * These callbacks are required by the listener interfaces and are left empty; this screen does
     * not respond to them.
     */
    @Override
    public void onMultiLiveTrackingDeletedByFriend(String name) {
    }

    @Override
    public void onMultiLiveTrackingError(String message) {
    }

    @Override
    public void onMultiLiveTrackingFriendListChanged() {
    }

    @Override
    public void onMultiLiveTrackingInvitationReceived(long gid, String name) {
    }

    @Override
    public void onMultiLiveTrackingLogin() {
    }

    @Override
    public void onMultiLiveTrackingLogout() {
    }
}
