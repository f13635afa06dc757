/*
 * Lists the members of a draft group, split into accepted users with the owner first and remaining
 * users, and getItem indexes across both lists in that order. Edit mode is on when a real group is
 * supplied. In edit mode the owner sees remove buttons on every row, while others see one only on
 * their own row. Each row shows the name, an owner badge, the last update time and an activity
 * dot, an accepted checkbox and the member's track color. addUser and removeUser change the draft
 * group and both lists together, then refresh the list.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.jalmetix.main.MultiLiveTrackingGroup;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.GeodCoordFloat;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MLTGroupMemberAdapter extends BaseAdapter {
    @SuppressWarnings("unused")
	private static final String TAG = MLTGroupMemberAdapter.class.getCanonicalName();

    private Context mContext;
    private Resources mRes;
    /**
     * Owner at index 0, then other accepted members, followed in position order by remainingUsers.
     */
    private ArrayList<Long> acceptedUsers;
    private ArrayList<Long> remainingUsers;
    private RMLayoutInflater mInflater;

    private SimpleDateFormat sdf;
    /**
     * Computed once in the constructor; it decides, together with mEditMode, which rows show a
     * remove button.
     */
    private boolean mIAmOwner;
    private long mOwnUID;
    private boolean mEditMode;

    private MLTGroup group;
    private MLTGroup realGroup;

    private TrackManagerAPI mTrackManagerAPI;

    /**
     * Non-static so it can read the adapter's edit mode, owner flag, own UID, draft group, time
     * format and resources.
     */
    private class ViewHolder {
        private final Resources res = ScarpedApp.getInstance().getResources();
        private long mUid;
        private ViewGroup mRow;
        private TextView mTVUsername;
        private View mVOwner;
        private TextView mTVOwner;
        private CheckBox mCBAccepted;
        private TextView mTVLastUpdate;
        private ImageButton mIBRemove;
        private ImageView mIVColor;
        private ImageView mIVActive;
        private Boolean mActive;

        public ViewHolder(View row, long uid) {
            mRow = (ViewGroup) row;
            mTVUsername = (TextView) mRow.findViewById(R.id.tv_name);
            mVOwner = mRow.findViewById(R.id.vg_owner);
            mTVOwner = (TextView) mRow.findViewById(R.id.tv_owner);
            mTVLastUpdate = (TextView) mRow.findViewById(R.id.tv_last_update);
            mCBAccepted = (CheckBox) mRow.findViewById(R.id.cb_accepted);
            mIBRemove = (ImageButton) mRow.findViewById(R.id.ib_remove);
            mIVColor = (ImageView) mRow.findViewById(R.id.iv_color);
            mIVActive = (ImageView) mRow.findViewById(R.id.iv_active);

            mIBRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only works when hosted by MultiLiveTrackingGroup, and it uses mUid at click
                    // time, so it follows the row's current member after recycling.
                    if (mContext instanceof MultiLiveTrackingGroup) {
                        ((MultiLiveTrackingGroup)mContext).removeMemberFromGroupQ(mUid);
                    }
                }
            });

            setUID(uid);
        }

        public void setUID(long id) {
            mUid = id;
            // Outside edit mode the button is GONE. In edit mode it is VISIBLE to the owner or on
            // the user's own row, and otherwise INVISIBLE, so it keeps its space and rows stay
            // aligned.
            mIBRemove.setVisibility(mEditMode ? ((mIAmOwner || (mUid == mOwnUID)) ? View.VISIBLE : View.INVISIBLE) : View.GONE);
            setUsername();
        }

        public long getUID() {
            return mUid;
        }

        public void setOwner(boolean isOwner) {
            mVOwner.setVisibility((isOwner?View.VISIBLE:View.GONE));
        }

        private void setUsername() {
            User user = XLContentUtils.getUser(mUid);
            mTVUsername.setText(user.getFirstName() + " " + user.getLastName() + " (" + user.getBereitschaft() + ")");
        }

        public void setUpdateTime(long time) {
            // A time of -1 means no update is known, shown as "--:--" with an inactive dot.
            if (time == -1) {
                mTVLastUpdate.setText("--:--");
                setActive(false);
            } else {
                Date date = new Date(time);
                mTVLastUpdate.setText(String.format(CommonUtils.translateString("formatLastUpdateAt"), sdf.format(date)));

                // Active means active in the group and updated less than 300000 ms (5 minutes)
                // ago: an update 4 minutes old counts, one 6 minutes old does not.
                boolean isActive = (group.isActive(mUid) && ((new Date().getTime() - date.getTime()) < (5 * 60 * 1000)));
                setActive(isActive);
            }
        }

        private void setActive(Boolean active) {
            // mActive starts as null, so the first call always draws the dot; later calls redraw
            // only when the state changes.
            if (!active.equals(mActive)) {
                int color = mRes.getColor((active ? R.color.friend_tracker_active : R.color.friend_tracker_inactive));
                Bitmap bitmap =
            			Utils.getCircleBitmapPair(CommonUtils.convertDpToPixel(
            					20.0F), 0.0F, Color.TRANSPARENT, color).second;
                mIVActive.setImageBitmap(bitmap);
                mActive = active;
            }
        }

        public void setAccepted(boolean accepted) {
            mCBAccepted.setChecked(accepted);
        }

        public void setColor(int color) {
            // Converts the view's pixel height to dp: 60 px at density 3 gives 20 dp and, by
            // integer division, a corner radius of 4.
            int widthDp = (int)((float)mIVColor.getLayoutParams().height / ScarpedApp.getInstance().getResources().getDisplayMetrics().density);
            mIVColor.setImageBitmap(Utils.getCircleInRoundedRectBitmap(widthDp, widthDp / 5, color));
        }
    }

    public MLTGroupMemberAdapter(Context context, MLTGroup draftGroup, MLTGroup realGroup) {
        mContext = context;
        mRes = context.getResources();
        mInflater = RMLayoutInflater.from(context);
        mOwnUID = XLContentUtils.getOwnUID();

        sdf = new SimpleDateFormat("HH:mm");
        acceptedUsers = new ArrayList<Long>();
        remainingUsers = new ArrayList<Long>();
        this.group = draftGroup;
        this.realGroup = realGroup;
        this.mEditMode = (this.realGroup != null);
        // The owner is inserted at index 0 so it always heads the list; other members go to the
        // accepted or remaining list by their acceptance state.
        for (Long uid : this.group.getMembers()) {
            if (this.group.isOwner(uid)) {
                acceptedUsers.add(0, uid);
                continue;
            }
            if (this.group.hasAccepted(uid)) {
                acceptedUsers.add(uid);
                continue;
            }
            remainingUsers.add(uid);
        }
        mIAmOwner = this.group.isOwner(XLContentUtils.getOwnUID());
        mTrackManagerAPI = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
    }

    public void addUser(long uid) {
        // Duplicates are ignored; a new uid is added to the draft group only if it is missing,
        // then placed by its acceptance state.
        if (acceptedUsers.contains(uid) || remainingUsers.contains(uid)) return;
        if (!group.getMembers().contains(uid)) group.addMember(uid);

        if (group.hasAccepted(uid))
            acceptedUsers.add(uid);
        else
            remainingUsers.add(uid);
        notifyDataSetChanged();
    }

    public void removeUser(long uid) {
        group.removeMember(uid);
        // Long.valueOf makes these calls remove(Object) rather than remove(int index).
        acceptedUsers.remove(Long.valueOf(uid));
        remainingUsers.remove(Long.valueOf(uid));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Relies on the two lists holding exactly the group's members, as the constructor, addUser
        // and removeUser keep them.
        return group.getMembers().size();
    }

    @Override
    public Object getItem(int position) {
        // With 2 accepted users, position 3 maps to remainingUsers.get(1).
        return ((position < acceptedUsers.size()) ? acceptedUsers.get(position) : remainingUsers.get(position - acceptedUsers.size()));
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        long uid = (Long) getItem(position);

        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            v = mInflater.inflate(R.layout.mlt_member_list_row, null);
            holder = new ViewHolder(v, uid);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
            // A recycled holder is rebound only when the uid changed, which also recomputes the
            // remove button and name.
            if (holder.getUID() != uid) {
                holder.setUID(uid);
            }
        }
        holder.setOwner(group.isOwner(uid));
        // The returned time drives the label and the activity dot; a fresh coordinate object is
        // passed on each bind.
        holder.setUpdateTime(mTrackManagerAPI.getMultiLiveTrackingLastUpdate(uid, new GeodCoordFloat()));
        holder.setAccepted(group.hasAccepted(uid));
        holder.setColor(CommonUtils.getColor(mTrackManagerAPI.getMultiLiveTrackingTrackColor(uid)));
        return v;
    }
}
