/*
 * Binds a list of groups to rows that show the group name, the owner's username in parentheses, a
 * member count and a switch for the user's own active state in that group. Rows are recycled
 * through a ViewHolder stored in the view's tag. Flipping the switch sends groupSetActive only
 * when the new state differs from the group's stored state for the own UID. Because of this,
 * binding a row, which sets the switch to the stored state, sends no request.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;

public class MLTGroupAdapter extends ArrayAdapter<MLTGroup> {
    @SuppressWarnings("unused")
	private static final String TAG = MLTGroupAdapter.class.getCanonicalName();

    private RMLayoutInflater mInflater;

    private static class ViewHolder {
        private final Resources res = ScarpedApp.getInstance().getResources();
        private MLTGroup mGroup;
        private int mPosition;
        private ViewGroup mRow;
        private TextView mTVGroupName;
        private Switch mSEnabled;
        private TextView mTVOwner;
        private TextView mTVMembers;

        public ViewHolder(View row, int position, MLTGroup group) {
            mPosition = position;
            mRow = (ViewGroup) row;
            mGroup = group;
            mTVGroupName = (TextView) mRow.findViewById(R.id.tv_name);
            mSEnabled = (Switch) mRow.findViewById(R.id.sv_enabled);
            mTVOwner = (TextView) mRow.findViewById(R.id.tv_owner);
            mTVMembers = (TextView) mRow.findViewById(R.id.tv_members);

            // The listener reads mGroup at callback time, so on a recycled row it acts on the
            // group last bound by updateGroup.
            mSEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mGroup.isActive(XLContentUtils.getOwnUID()) != isChecked)
                        XLContentUtils.groupSetActive(mGroup.getGid(), isChecked);
                }
            });
        }

        public int getPosition() {
            return mPosition;
        }

        public void setName(String name) {
            mTVGroupName.setText(name);
        }

        public void setOwner(long uid) {
            String username = XLContentUtils.getUsername(uid);
            // An unknown or empty username leaves the owner field blank rather than showing "()".
            if (username.isEmpty()) {
                mTVOwner.setText("");
            } else {
                mTVOwner.setText("(" + username + ")");
            }
        }

        /**
         * With active 0 only the count is shown. Otherwise, for members 12 and active 3, the text
         * is "12(3)": firstEnd is 2 and secondEnd is 3 + 1 = 4, so the green span covers index 3
         * to 4, the "3".
         */
        public void setMembers(int members, int active) {
            if (active == 0) {
                mTVMembers.setText(Integer.toString(members));
                return;
            }

            int firstStart, secondStart, firstEnd, secondEnd;
            Spannable spannable;

            firstStart = 0;
            secondStart = firstStart + Integer.toString(members).length() + 1;
            firstEnd = Integer.toString(members).length();
            secondEnd = secondStart + Integer.toString(active).length();

            spannable = new SpannableString(Integer.toString(members) + "(" + Integer.toString(active) + ")");
            spannable.setSpan(new ForegroundColorSpan(Color.GREEN), firstEnd+1, secondEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTVMembers.setText(spannable);
        }

        public void setActive(boolean active) {
            mSEnabled.setChecked(active);
        }

        /**
         * mGroup is replaced before setActive, so the switch listener fired by setChecked compares
         * against the new group and sends nothing. The active count is always passed as 0, so only
         * the plain member count appears.
         */
        public void updateGroup(MLTGroup group) {
            mGroup = group;
            setName(mGroup.getName());
            setOwner(mGroup.getOwner());
            setMembers(mGroup.getMembers().size(), 0);
            setActive(mGroup.isActive(XLContentUtils.getOwnUID()));
        }
    }

    public MLTGroupAdapter(Context context) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0);
        mInflater = RMLayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MLTGroup group = getItem(position);
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            v = mInflater.inflate(R.layout.mlt_group_list_row, null);
            holder = new ViewHolder(v, position, group);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.updateGroup(group);
        return v;
    }
}
