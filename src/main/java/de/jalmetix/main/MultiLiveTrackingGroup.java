/*
 * Runs the screen that shows one multi-live-tracking group and lets the user view it, create it or
 * edit its name and members. onResume reads the own UID and, from the intent, the gid and edit
 * flag, and finds the group in XLContentUtils.getGroups(). It then calls updateToGroupChanges,
 * which rebuilds the member list, the labels and which buttons show. The group, user and track
 * callbacks registered in onResume call it again or redraw the list, and onPause removes them. In
 * edit mode changes collect in the working copy newGroup, and actionEdit sends the create, rename
 * and invite requests when editing ends.
 */
package de.jalmetix.main;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.jalmetix.interfaces.IGroupsChangeCallback;
import de.jalmetix.interfaces.IRequestCallbackListener;
import de.jalmetix.interfaces.ITrackChangeCallback;
import de.jalmetix.interfaces.IUsersRetrievedCallback;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.ActionResponse;
import de.jalmetix.scarpedAPI.ActionResult;
import de.jalmetix.scarpedAPI.GetSharesResponse;
import de.jalmetix.scarpedAPI.GroupActionResponse;
import de.jalmetix.scarpedAPI.GroupsActionResponse;
import de.jalmetix.scarpedAPI.LoggedInState;
import de.jalmetix.scarpedAPI.LoginResult;
import de.jalmetix.scarpedAPI.RegistrationResult;
import de.jalmetix.scarpedAPI.ResetResult;
import de.jalmetix.scarpedAPI.ShareActionResponse;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.UIDActionResponse;
import de.jalmetix.scarpedAPI.UpdateShareActionResponse;
import de.jalmetix.scarpedAPI.scarpedAPI;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.HighLightArrayAdapter;
import de.jalmetix.utils.MLTGroup;
import de.jalmetix.utils.MLTGroupMemberAdapter;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.TextWatcherForbidNewLine;
import de.jalmetix.utils.TrackSample;
import de.jalmetix.utils.Utils;
import de.jalmetix.utils.XLContentUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

public class MultiLiveTrackingGroup extends MLTActivity implements
		IGroupsChangeCallback, IUsersRetrievedCallback, ITrackChangeCallback,
		IRequestCallbackListener {
	/**
	 * Set in onResume from XLContentUtils.getOwnUID(); compared with member uids to decide what
	 * counts as self and whether the user owns the group.
	 */
	long ownUID;
	private SharedPreferences mPrefs;

	/**
	 * True while editing; onResume forces it on when no valid gid is given, and actionEdit toggles
	 * it.
	 */
	private boolean mModeEdit;
	private TrackManagerAPI trackManagerAPI;

	private Spinner mSpSkill;
	private TextView mTVGroupTitle;
	private TextView mTVTutorial;

	/**
	 * GUI elements
	 */
	private View mVGGroupName;
	private ListView mLMembers;
	private MLTGroupMemberAdapter mGroupMemberAdapter;

	private Button mBFinish;
	private Button mBEdit;
	private Button mBLeave;
	private Button mBPauseResume;

	private TextView mTVGroupName;
	private EditText mETGroupname;
	private TextView mTVGroupSummary;
	private AutoCompleteTextView mACTVUsernames;
	private ArrayAdapter<String> mACTVUsernamesAdapter;

	/**
	 * MLT objects
	 */
	private ArrayList<Long> kicked_members = new ArrayList<Long>();
	/**
	 * Working copy of the group while editing, rebuilt on each updateToGroupChanges; set to null
	 * by actionEdit when edit mode ends, so the next edit starts again from the live group.
	 */
	private MLTGroup newGroup;

	/**
	 * Read from the intent in onResume; the invalid GID means a new group is being created.
	 */
	private long gid;
	/**
	 * Group with the current gid, null while a new group is being created
	 */
	private MLTGroup group;

	/**
	 * Maps the name of a user to its position(s) in the full users list,
	 * represented by an ArrayList of index positions Needed to be able to
	 * distinguish users with equal names.
	 */
	private TreeMap<String, ArrayList<Integer>> mACTVUsernamesTreemap = new TreeMap<String, ArrayList<Integer>>();

	/**
	 * Binds the views, wires the member list and username field listeners, and fills the skill
	 * spinner when the layout has one.
	 */
	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);

		setContentView(R.layout.multi_live_tracking_group);

		trackManagerAPI = ScarpedApp.getInstance().getScarpedApp()
				.getTrackManagerAPI();

		mPrefs = PreferenceManager
				.getDefaultSharedPreferences(ScarpedApp.getInstance());

		mLMembers = (ListView) findViewById(android.R.id.list);

		mVGGroupName = findViewById(R.id.mltg_top);

		mTVGroupName = (TextView) findViewById(R.id.tv_groupname);
		mETGroupname = (EditText) findViewById(R.id.et_groupname);

		mTVGroupTitle = (TextView) findViewById(R.id.tv_group_title);
		mTVGroupSummary = (TextView) findViewById(R.id.tv_group_summary);
		mACTVUsernames = (AutoCompleteTextView) findViewById(R.id.actv_usernames);

		mBFinish = (Button) findViewById(R.id.b_finish);
		mBEdit = (Button) findViewById(R.id.b_edit);
		mBLeave = (Button) findViewById(R.id.b_leave);
		mTVTutorial = (TextView) findViewById(R.id.tv_tutorial);

		mBPauseResume = (Button) findViewById(R.id.b_pause_resume);

		if (!Config.MLT_INSAG_MODE) {
			mTVGroupTitle.setVisibility(View.GONE);
		}

		mSpSkill = (Spinner) findViewById(R.id.spSkill);

		// In edit mode a tap removes the member, which is allowed for yourself, for anyone while
		// the group is still being created, or for anyone when you own the group. In view mode a
		// tap flies to that member's track.
		mLMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The items of the list are Long uids, so this cast gives the tapped member's UID.
				long uid = (Long) mLMembers.getItemAtPosition(position);
				int trackID = trackManagerAPI.getMultiLiveTrackingTrackId(uid);

				if (mModeEdit) {
					if (uid == ownUID || group == null
							|| group.isOwner(ownUID)) {
						// only remove self or remove if user is the admin
						removeMemberFromGroupQ(uid);
					}
				} else {
					// An invalid track id means no position has arrived for this member yet, so a
					// toast is shown instead of flying.
					if (trackID == TrackManagerAPI.getInvalidTrackId()) {
						CommonUtils.showStyledToast(MultiLiveTrackingGroup.this, CommonUtils.translateString("noUpdate"), Toast.LENGTH_SHORT);
					} else {
						ScarpedApp.getInstance().flyToTrack(
								MultiLiveTrackingGroup.this, trackID, null);

					}
				}
			}
		});

		// Picking a suggestion fills in the field, so running actionAdd with the field's text adds
		// the chosen name.
		mACTVUsernames
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						actionAdd((View) null);
					}
				});

		mACTVUsernames.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the IME "Go" action is consumed here; returning false for any other action
				// leaves it to the default handling.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					actionAdd((View) null);
					return true;
				} else {
					return false;
				}
			}
		});

		mETGroupname.addTextChangedListener(new TextWatcherForbidNewLine());
		mACTVUsernames.addTextChangedListener(new TextWatcherForbidNewLine());

		if (mSpSkill != null) {
			ArrayAdapter<String> adapter = new HighLightArrayAdapter<String>(
					ScarpedApp.getInstance(),
					R.layout.rm_track_details_spinner_item);

			// Adapter entries are added in the same order as this list, so a spinner position
			// indexes straight back into the untranslated skill key.
			final ArrayList<String> skills = Utils
					.castArray(trackManagerAPI
							.multiLiveTrackingGetPossibleSkills());

			for (String s : skills) {
				adapter.add(CommonUtils.translateString("skill_" + s));
			}

			mSpSkill.setAdapter(adapter);

			String user_skill = trackManagerAPI
					.multiLiveTrackingGetUserSkill(trackManagerAPI
							.getMultiLiveTrackingUID());
			// Stays -1 when the stored skill is not in the list, and in that case the spinner
			// keeps its default selection.
			int skillPos = -1;
			for (int i = 0; i < skills.size(); i++) {
				if (skills.get(i).equals(user_skill)) {
					skillPos = i;
					break;
				}
			}
			if (skillPos >= 0) {
				mSpSkill.setSelection(skillPos);
			}

			mSpSkill.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// An update is sent only when the chosen key differs from the stored skill, so
					// selecting the skill that is already set, as the setSelection above does,
					// sends nothing.
					if (position >= 0 && position < skills.size()) {
						String skill = skills.get(position);
						if (!skill
								.equals(trackManagerAPI
										.multiLiveTrackingGetUserSkill(trackManagerAPI
												.getMultiLiveTrackingUID()))) {
							trackManagerAPI.multiLiveTrackingUserUpdate(skill);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}

	/**
	 * Closes the suggestion dropdown and hides the soft keyboard, which is needed after adding a
	 * user and when leaving edit mode.
	 */
	private void dismissKeyboard() {
		mACTVUsernames.dismissDropDown();
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(mACTVUsernames.getWindowToken(), 0);
	}

	@Override
	protected void onResume() {
		ScarpedApp.getInstance().registerRequestCallbackListener(this);
		super.onResume();

		ownUID = XLContentUtils.getOwnUID();
		// Without a valid own UID there is no user to show the group for, so the screen closes
		// before reading the intent or registering the other listeners.
		if (ownUID == scarpedAPI.getInvalidUID()) {
			// If the UID is still invalid, return
			finish();
			return;
		}

		mModeEdit = getIntent().getBooleanExtra(
				"MULTI_LIVE_TRACKING_GROUP_EDIT_MODE", false);
		gid = getIntent().getLongExtra("MULTI_LIVE_TRACKING_GID",
				PreferenceKeys.MultiLiveTrackingGIDDefaultValue);

		// An invalid GID means a group is being created, so the screen goes straight into edit
		// mode with no live group.
		if (scarpedAPI.getInvalidGID() == gid) {
			// No valid group id was given, just go into edit mode, if that is
			// not already set.
			mModeEdit = true;
			group = null;
		}
		getGroup();

		updateToGroupChanges();

		ScarpedApp.getInstance().registerGroupsChangeListener(this);
		ScarpedApp.getInstance().registerUsersRetrievedListener(this);
		ScarpedApp.getInstance().registerTrackChangeListener(this);

		// Invitation prompt, shown when the user has not accepted this group yet; Accept sends the
		// acceptance and Deny leaves the group.
		if (group != null && !group.hasAccepted(ownUID)) {

			// Only in INSAG mode does this become true, as soon as any group the user has already
			// accepted is found; it picks which message the dialog shows.
			boolean groupsInvited = false;
			if (Config.MLT_INSAG_MODE) {
				for (MLTGroup g : XLContentUtils.getGroups()) {
					if (g.hasAccepted(ownUID)) {
						groupsInvited = true;
						break;
					}
				}
			}
			getResources();
			Builder d = new Builder(this);
			// The title is formatted with the timestamp of the own user's last state change in
			// this group and with the owner's username.
			d.setTitle(String.format(CommonUtils.translateString("FriendTrackerInvitationTitle"), group
					.getLastStateChangeTimestamp(XLContentUtils.getOwnUID())
					.toString(), XLContentUtils.getUsername(group.getOwner())));
			d.setMessage(CommonUtils.translateString(groupsInvited ? "FriendTrackerInvitationSingleGroupQ"
					: "FriendTrackerInvitationQ"));
			d.setPositiveButton(CommonUtils.translateString("Accept"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							XLContentUtils.groupAcceptInvitation(gid);
						}
					});
			d.setNegativeButton(CommonUtils.translateString("Deny"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							XLContentUtils.groupLeave(gid);
						}
					});
			d.show();
		}

		updateUsernamesAdapter();

	}

	/**
	 * Linear scan over the known groups. If several share the gid the last one wins, and group
	 * stays null when none matches, which later counts as the group being gone.
	 */
	private void getGroup() {
		group = null;
		for (MLTGroup g : XLContentUtils.getGroups()) {
			if (g.getGid() == gid) {
				group = g;
			}
		}
	}

	/**
	 * Removes the four listeners that onResume registers, so no callback reaches this screen while
	 * it is paused.
	 */
	@Override
	protected void onPause() {
		ScarpedApp.getInstance().unregisterGroupsChangeListener(this);
		ScarpedApp.getInstance().unregisterUsersRetrievedListener(this);
		ScarpedApp.getInstance().unregisterTrackChangeListener(this);
		ScarpedApp.getInstance().unregisterRequestCallbackListener(this);
		super.onPause();
	}

	@Override
	public void updateUI() {
		super.updateUI();

		// Leave and Finish are disabled when there is no group and while a leave or end-session
		// request for this group is still running.
		mBLeave.setEnabled((group != null && !XLContentUtils
				.isCurrentlyLeavingGroup(group.getGid())));

		mBFinish.setEnabled((group != null && !XLContentUtils
				.isCurrentlyEndingSession(group.getGid())));
	}

	/**
	 * Reloads the group, then either closes the screen or redraws it for view or edit mode; every
	 * group or user change runs through here.
	 */
	public void updateToGroupChanges() {
		getGroup();

		// The group disappearing is only allowed while creating (invalid gid in edit mode).
		// Otherwise the user is sent to the MLT overview and this screen closes, for example when
		// the viewed group is lost.
		if (group == null
				&& !(gid == scarpedAPI.getInvalidGID() && mModeEdit == true)) {
			QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionMLT);
			finish();
		} else {

			if (mModeEdit) {
				// Put changes into the new group, because the old group
				// may change in the background

				if (newGroup == null) {
					// Create new group
					newGroup = new MLTGroup(group);
					// A group being created has no live owner yet, so the own user is made owner
					// of the working copy.
					if (group == null) {
						newGroup.addOwner(XLContentUtils.getOwnUID());
					}
				} else {
					// Update the group being edited

					if (group != null) {
						// Remove kicked members from newGroup, if they're not
						// in the group anymore
						boolean removed = false;
						// A kicked uid is dropped from the working copy only once the live group
						// no longer lists it. If any uid was dropped, the whole kicked list is
						// cleared.
						for (long uid : kicked_members) {
							if (!group.getMembers().contains(uid)) {
								newGroup.removeMember(uid);
								removed = true;
							}
						}
						if (removed) {
							kicked_members.clear();
						}
					}

					// The working copy is rebuilt from a fresh copy of the live group, plus any
					// members that exist only in the old copy (pending invitees), plus the typed
					// name when the field is not empty. Background changes to the live group are
					// kept this way.
					MLTGroup copyNew = new MLTGroup(group);

					// Add all members of newGroup that aren't already in the list
					for (long uid : newGroup.getMembers()) {
						copyNew.addMember(uid);
					}
					if (!mETGroupname.getText().toString().isEmpty()) {
						copyNew.setName(mETGroupname.getText().toString());
					}
					newGroup = copyNew;

					// If the own user is no longer a member after the merge, for example after
					// leaving, there is nothing left to edit and the screen closes.
					if (!newGroup.getMembers().contains(XLContentUtils.getOwnUID())) {
						finish();
					}
				}

				mETGroupname.setText(newGroup.getName());
				mTVGroupName.setText(newGroup.getName());

				// Adapter listing the members of newGroup
				mGroupMemberAdapter = new MLTGroupMemberAdapter(this, newGroup,
						(this.group != null) ? this.group : newGroup);
				mLMembers.setAdapter(null);
				mLMembers.setAdapter(mGroupMemberAdapter);
				mGroupMemberAdapter.notifyDataSetChanged();

			} else {
				mTVGroupName.setText(group.getName());
				// In view mode the adapter lists the live group directly and gets null as its
				// second argument.
				mGroupMemberAdapter = new MLTGroupMemberAdapter(this, group,
						null);
				mLMembers.setAdapter(null);
				mLMembers.setAdapter(mGroupMemberAdapter);
				mGroupMemberAdapter.notifyDataSetChanged();

			}

			// Finish starts hidden and shows only for the owner; Leave shows only for members who
			// are not the owner; neither shows without a live group.
			this.mBFinish.setVisibility(View.GONE);
			if (group != null) {
				if (group.isOwner(ownUID)) {
					this.mBLeave.setVisibility(View.GONE);
					this.mBFinish.setVisibility(View.VISIBLE);
					// Only the owner branch calls updateUI, so Finish gets its enabled state once
					// it is made visible.
					updateUI();
				} else {
					this.mBLeave.setVisibility(View.VISIBLE);
				}
			} else {
				this.mBLeave.setVisibility(View.GONE);
			}

			this.mBEdit.setVisibility(mModeEdit
					|| (group != null && group.isOwner(ownUID)) ? View.VISIBLE : View.GONE);
			// The label key depends on the state: create-done while creating, edit-done while
			// editing an existing group, and edit otherwise.
			this.mBEdit.setText(CommonUtils.translateString((mModeEdit ? (group == null ? "FriendTrackerGroupCreateDone"
					: "FriendTrackerGroupEditDone")
					: "FriendTrackerGroupEdit")));
			this.mETGroupname.setVisibility(mModeEdit ? View.VISIBLE
					: View.GONE);
			this.mTVGroupName.setVisibility(mModeEdit ? View.GONE
					: View.VISIBLE);
			// Members can be added only in edit mode, and only while creating or when the user
			// owns the group.
			this.mACTVUsernames.setVisibility(mModeEdit
					&& (group == null || group.isOwner(ownUID)) ? View.VISIBLE : View.GONE);
			this.mTVGroupSummary.setVisibility(mModeEdit ? View.VISIBLE
					: View.GONE);
			this.mTVTutorial.setVisibility(mModeEdit ? View.GONE : View.VISIBLE);

			this.mBFinish
					.setText(CommonUtils
							.translateString((group != null && group
									.isOwner(ownUID)) ? "FriendTrackerGroupLeaveAdmin"
									: "FriendTrackerGroupLeave"));

			// In INSAG mode the group name header is hidden.
			mVGGroupName
					.setVisibility((Config.MLT_INSAG_MODE ? View.GONE
							: View.VISIBLE));

			mTVGroupTitle.setText(CommonUtils.translateString(mModeEdit ? "FriendTrackerGroupEdit"
							: "FriendTrackerGroupTitle"));
		}
	}

	@Override
	public void onGroupAdded(long groupId) {
	}

	@Override
	public void onGroupLost(long groupId) {
		// Events for other groups are ignored. While creating, group is null, so lost or changed
		// events never trigger a redraw.
		if (this.group != null && this.group.getGid() == groupId) {
			updateToGroupChanges();
		}
	}

	@Override
	public void onGroupChanged(long groupId) {
		if (this.group != null && this.group.getGid() == groupId) {
			updateToGroupChanges();
		}
	}

	@Override
	public void onGroupInvited(long groupId) {
	}

	@Override
	public void onGroupsChecked() {
	}

	@Override
	public void onGroupsActionResponse(GroupsActionResponse response) {
	}

	@Override
	public void onGroupActionResponse(GroupActionResponse response) {
		// A group action response can change the leave or end-session in-progress flags, so the
		// button enabled states are recomputed.
		updateUI();
	}

	@Override
	public void onRegistrationResult(RegistrationResult result) {
	}

	@Override
	public void onLoggedInResult(LoggedInState state) {
	}

	@Override
	public void onLoginResult(LoginResult result) {
	}

	@Override
	public void onLogoutResult(ActionResult result) {
	}

	@Override
	public void onResetResult(ResetResult result) {
	}

	@Override
	public void onUIDActionResponse(UIDActionResponse response) {
	}

	@Override
	public void onUpdatePositionsResponse(long result) {
	}

	@Override
	public void onUpdateShareResponse(UpdateShareActionResponse response) {
	}

	@Override
	public void onShareTrackResponse(ShareActionResponse response) {
	}

	@Override
	public void onRetrieveSharesResponse(GetSharesResponse response) {
	}

	@Override
	public void onTrackAdded(int trackId) {
	}

	@Override
	public void onTrackSampleAdded(int trackId, TrackSample sample) {
		// A new sample can change what a member row shows, so the list is redrawn.
		mGroupMemberAdapter.notifyDataSetChanged();
	}

	@Override
	public void onTracksImageRenderingChanged() {
	}

	@Override
	public void onTrackMetaDataChanged(int trackId) {
	}

	@Override
	public void onTrackRemoved(int trackId) {
	}

	@Override
	public void onTrackRemovalResponse(ActionResult trackRemovalResponse) {
	}

	@Override
	public void onTracksChanged() {
		mGroupMemberAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSendPositionResponse(ActionResponse response) {
	}

	@Override
	public void onUsersRetrieved() {
		// Once users are retrieved, the suggestion list and the member names can be rebuilt.
		updateUsernamesAdapter();
		updateToGroupChanges();
	}

	/**
	 * Returns the members of the working copy that are neither in the current membership nor the
	 * own user. Example: live members {1,2}, working copy {1,2,5}, own UID 1, result [5]. While
	 * creating, the current set is just the own UID.
	 */
	private ArrayList<Long> generateInviteUsers() {
		Set<Long> current;
		if (group != null) {
			current = group.getMembers();
		} else {
			current = new HashSet<Long>(1);
			current.add(ownUID);
		}
		ArrayList<Long> to_invite = new ArrayList<Long>(newGroup.getMembers()
				.size());
		for (long uid : newGroup.getMembers()) {
			if (!current.contains(uid) && uid != ownUID) {
				// Current doesn't contain uid, so add it
				to_invite.add(uid);
			}
		}
		return to_invite;
	}

	/**
	 * Groups the user list by name, mapping each name to its index positions. Example:
	 * ["Ann","Bob","Ann"] gives Ann→[0,2] and Bob→[1]. The TreeMap keys give the dropdown sorted
	 * names with no duplicates.
	 */
	private void updateUsernamesAdapter() {

		// Save with index positions of users, because users with same
		// name are possible
		mACTVUsernamesTreemap.clear();
		ArrayList<String> usernames = XLContentUtils.getMLTUsersList();
		for (int i = 0; i < usernames.size(); i++) {
			String username = usernames.get(i);
			ArrayList<Integer> positions = mACTVUsernamesTreemap.get(username);
			if (positions == null) {
				positions = new ArrayList<Integer>();
				mACTVUsernamesTreemap.put(username, positions);
			}
			positions.add(i);
		}

		mACTVUsernamesAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(
						mACTVUsernamesTreemap.keySet()));
		mACTVUsernames.setAdapter(mACTVUsernamesAdapter);
	}

	/**
	 * Toggles edit mode, and when leaving it sends the pending changes: create with invites, or
	 * rename and invite for an existing group.
	 */
	public void actionEdit(View v) {
		if (mModeEdit) {
			// Finish editing
			if (group == null) {
				// Create group
				if (!Config.MLT_INSAG_MODE) {
					if (!mETGroupname.getText().toString().isEmpty()) {
						XLContentUtils.groupCreate(mETGroupname.getText()
								.toString(), generateInviteUsers());
						mModeEdit = !mModeEdit;
					} else {
						CommonUtils.showStyledToast(this, CommonUtils
								.translateString("FriendTrackerGroupNameError"),
								Toast.LENGTH_LONG);
					}
				} else {
					XLContentUtils.groupCreate("Insag Group",
							generateInviteUsers());
					mModeEdit = !mModeEdit;
				}
			} else {
				boolean nameEmpty = false;
				// Update users, if group != null

				if (mETGroupname.getText().toString().isEmpty()) {
					CommonUtils.showStyledToast(this, CommonUtils
									.translateString("FriendTrackerGroupNameError"),
							Toast.LENGTH_LONG);
					nameEmpty = true;
				} else if (!mETGroupname.getText().toString()
						.equals(group.getName())) {
					// Update name
					XLContentUtils.groupRename(newGroup.getGid(),
							mETGroupname.getText().toString());
				}
				ArrayList<Long> toInvite = generateInviteUsers();
				// An invite request is sent only when there is at least one new uid.
				if (toInvite.size() > 0) {
					XLContentUtils.groupInvite(group.getGid(), toInvite);
				}
				if (!nameEmpty)
					mModeEdit = !mModeEdit;
			}
		} else {
			// Start editing
			mModeEdit = !mModeEdit;
		}
		// Leaving edit mode drops the working copy so that updateToGroupChanges builds a fresh one
		// on the next edit.
		if (!mModeEdit) {
			// If quitting mode edit, then discard working group
			newGroup = null;
			dismissKeyboard();
		}
		updateToGroupChanges();
	}

	/**
	 * Adds the uid through the member adapter, clears the field and scrolls to the last row, whose
	 * index is the working copy's member count minus one.
	 */
	private void addUser(long uid) {
		mGroupMemberAdapter.addUser(uid);
		mACTVUsernames.setText("");
		mLMembers.smoothScrollToPosition(newGroup.getMembers().size() - 1);
		dismissKeyboard();
	}

	/**
	 * An exact match on a known name adds every user with that name, for example "Ann" with
	 * positions [0,2] adds both users. Text that is not a known name goes to the name or mail
	 * lookup.
	 */
	public void actionAdd(View v) {
		String username = mACTVUsernames.getText().toString();
		ArrayList<Integer> positions = mACTVUsernamesTreemap.get(username);
		if (positions != null) {
			for (int i : positions) {
				actionAdd(i);
			}
		} else {
			actionAdd(username);
		}
	}

	/**
	 * The name lookup comes first, and a mail lookup is made only for text containing "@". Any
	 * other text, or a mail address with no UID, shows a not-found toast.
	 */
	private void actionAdd(String username) {
		long uid = XLContentUtils.getUID(username);
		UIDActionResponse res;
		if (uid != scarpedAPI.getInvalidUID()) {
			// Relies on, that it isn't possible that a user is called like
			// a mail address
			addUser(uid);

		} else if (username.contains("@")) {
			// Requesting a mail address is the last resort only
			res = XLContentUtils.getUIDForMail(username);
			if (res.getUid() != scarpedAPI.getInvalidUID()) {
				addUser(res.getUid());
			} else {
				CommonUtils.showStyledToast(
						this,
						String.format(
								CommonUtils.translateString("FriendTrackerUserNotFound"),
								username),
						Toast.LENGTH_SHORT);
			}
		} else {
			CommonUtils.showStyledToast(this,
					String.format(CommonUtils.translateString("FriendTrackerUserNotFound"),
							username), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Turns a stored position back into a name and then a UID; a name with no valid UID is skipped
	 * without a message.
	 */
	private void actionAdd(int position) {
		String username = XLContentUtils.getUsernames().get(position);
		long uid = XLContentUtils.getUID(username);
		if (uid != scarpedAPI.getInvalidUID()) {
			addUser(uid);
		}
	}

	private void removeUser(long uid) {
		// Only the adapter's member list changes here, with no server request, and the redraw
		// follows right after.
		this.mGroupMemberAdapter.removeUser(uid);

		updateToGroupChanges();
	}

	/**
	 * Asks the user, whether the given user with the uid specified should be
	 * removed from group
	 * 
	 * @param uid
	 */
	public void removeMemberFromGroupQ(final long uid) {
		// Tapping yourself in an existing group opens the leave dialog. Tapping a live member asks
		// to confirm the kick. Anyone else, such as a pending invitee or a member while the group
		// is being created, is removed locally at once.
		if (group != null && uid == ownUID) {
			actionLeave(null);
		} else if (group != null && group.getMembers().contains(uid)) {
			Builder uf = new Builder(this);

			uf.setMessage(String.format(
					CommonUtils.translateString("FriendTrackerMemberRemoveQ"),
					XLContentUtils.getUsername(uid)));
			uf.setPositiveButton(CommonUtils.translateString("Yes"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Action for kicking members
							kicked_members.add(uid);
							// The uid is recorded before the kick request so that
							// updateToGroupChanges can drop it from the working copy once the live
							// group confirms it is gone.
							XLContentUtils
									.groupKick(
											((group != null) ? group : newGroup).getGid(),
											uid);
						}
					});
			uf.setNegativeButton(CommonUtils.translateString("No"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			uf.show();
		} else {
			removeUser(uid);
		}
	}

	/**
	 * After confirmation, sends a leave request for the live group's gid (or the working copy's if
	 * there is none) and refreshes the button states.
	 */
	public void actionLeave(View v) {
		Builder builder = new Builder(this);
		builder.setMessage(CommonUtils.translateString("FriendTrackerGroupLeaveQ"));
		builder.setPositiveButton(CommonUtils.translateString("Yes"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						XLContentUtils
								.groupLeave(((group != null) ? group : newGroup)
												.getGid());
						updateUI();
					}
				});
		builder.setNegativeButton(CommonUtils.translateString("No"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		builder.show();
	}

	/**
	 * Only an existing group's session can be ended; after confirmation the end request is sent
	 * and updateUI disables Finish while it runs.
	 */
	public void actionFinish(View v) {
		if (group != null) {
			Builder b = new Builder(this);
			b.setMessage(CommonUtils
					.translateString("FriendTrackerGroupLeaveAdminQ") );
			b.setPositiveButton(CommonUtils.translateString("Yes"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							XLContentUtils.endMLTSession(group.getGid());
							updateUI();
						}
					});
			b.setNegativeButton(CommonUtils.translateString("No"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			b.show();
		}
	}

	/**
	 * Stops multi-live tracking if it is running and restarts it otherwise, then asks for the
	 * active state to be refreshed.
	 */
	public void actionPauseResume(View v) {
		if (ScarpedApp.isMultiLiveTrackingActive()) {
			ScarpedApp.stopMultiLiveTracking();
		} else {
			ScarpedApp.restartMultiLiveTracking();
		}
		updateToMLTActiveState();
	}

	@Override
	protected void onUpdateMLTActiveState(boolean isActive) {
		super.onUpdateMLTActiveState(isActive);
		// The button offers pause while tracking is active and resume while it is not.
		mBPauseResume.setText(CommonUtils
				.translateString(isActive ? "FriendTrackerPause" : "FriendTrackerResume"));
	}

}
