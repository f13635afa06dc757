/*
 * An ExpandableListView that remembers which groups are expanded and which row was first visible,
 * and can reapply that after an adapter swap or a save/restore cycle. storeListExpansion copies
 * the current state into the fields, and restoreListExpansion replays those fields against the
 * current adapter. saveInstanceState and restoreInstanceState carry the same fields through a
 * Parcel using the nested SaveInstanceState. setAdapter keeps the stored state only when the new
 * adapter reports the same shape classes. Groups are treated specially when the adapter has fewer
 * than two of them or a group's data is an empty String: clicks on them are swallowed and restore
 * expands them.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;

public class StateExpandableListView extends ExpandableListView {

    private static final String TAG = StateExpandableListView.class.getName();

    private static final String STATE_KEY_ADAPTER_SHAPE_CLASSES = "STATE" + TAG + "ADAPTER_SHAPE_CLASSES";
    private static final String STATE_KEY_EXPANDED_GROUPS = "STATE" + TAG + "EXPANDED_GROUPS";
    private static final String STATE_KEY_FIRST_VISIBLE_POSITION = "STATE" + TAG + "FIRST_VISIBLE_POSITION";

    /**
     * One flag per group index, filled by storeListExpansion; an empty list means restore leaves
     * the group expansion untouched.
     */
    private ArrayList<Boolean> mExpandedGroups = new ArrayList<>();
    /**
     * A value of -1 means no stored position; restore ignores any value outside the adapter's
     * group range.
     */
    private int mFirstVisibleGroupPos = -1;
    private int mFirstVisibleChildPos = -1;
    /**
     * Shape classes of the adapter that the stored state belongs to; setAdapter compares against
     * them to decide whether that state still applies.
     */
    private ArrayList<String> mShapeClasses = new ArrayList<>();

    public StateExpandableListView(Context context) {
        super(context);
        initialize();
    }

    public StateExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public StateExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public StateExpandableListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize() {
        this.setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                final ExpandableListAdapter adapter = parent.getExpandableListAdapter();
                if (adapter != null) {
                    // Returning true consumes the click, so ExpandableListView does not toggle the
                    // group; this covers adapters with zero or one group.
                    if (adapter.getGroupCount() < 2) {
                        return true;
                    }

                    final Object group = adapter.getGroup(groupPosition);

                    // Groups whose data object is an empty String also ignore clicks, matching the
                    // groups that restoreListExpansion expands.
                    if (group instanceof String && ((String)group).isEmpty()) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        if (adapter == null) {
            super.setAdapter(adapter);
            return;
        }

        // State is kept only for a ShapeGroupAdapter whose list is equal element by element to the
        // stored one; any other adapter type always resets it.
        if (!(adapter instanceof ShapeGroupAdapter) || !mShapeClasses.equals(((ShapeGroupAdapter)adapter).getShapeClasses())) {
            // Groups opened under a previous adapter must not be carried over to a
            // different set of shape classes, so the stored expansion state is cleared.

            if (adapter instanceof ShapeGroupAdapter) {
                ArrayList<String> shapeClasses = ((ShapeGroupAdapter)adapter).getShapeClasses();
                // A list holding only "DUMMY" skips both the reset and the mShapeClasses update,
                // so state stored for the previous classes survives until a real adapter arrives.
                if (shapeClasses.size() == 1 && shapeClasses.get(0).equals("DUMMY")) {
                    super.setAdapter(adapter);
                    return;
                }
            }
            mExpandedGroups.clear();
            mFirstVisibleGroupPos = -1;
            mFirstVisibleChildPos = -1;
        }

        super.setAdapter(adapter);

        final ExpandableListAdapter currentAdapter = getExpandableListAdapter();
        // Leaves an empty list when the adapter is not a ShapeGroupAdapter, so the next
        // ShapeGroupAdapter with a non-empty list counts as a change.
        mShapeClasses.clear();
        // Read the shape classes from the adapter actually set on the list rather
        // than from the argument.
        if (currentAdapter instanceof ShapeGroupAdapter) {
            mShapeClasses = ((ShapeGroupAdapter)currentAdapter).getShapeClasses();
        }



        if (Config.ALWAYS_EXPAND_ALL_GROUPS && currentAdapter != null) {
            for (int i = 0; i < currentAdapter.getGroupCount(); i++) {
                expandGroup(i);
            }
        }

    }

    public void storeListExpansion() {

        final ExpandableListAdapter adapter = getExpandableListAdapter();

        if (adapter != null) {
            // getFirstVisiblePosition is a flat row index; converting it to a packed position
            // splits it into group and child, and child is -1 when that row is a group header.
            final long flatFirstVisiblePosition = getExpandableListPosition(getFirstVisiblePosition());
            mFirstVisibleGroupPos = getPackedPositionGroup(flatFirstVisiblePosition);
            mFirstVisibleChildPos = getPackedPositionChild(flatFirstVisiblePosition);

            mExpandedGroups.clear();
            mExpandedGroups.ensureCapacity(adapter.getGroupCount());
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                mExpandedGroups.add(isGroupExpanded(i));
            }
        }
    }

    public void restoreListExpansion() {
        final ExpandableListAdapter adapter = getExpandableListAdapter();

        if (adapter != null) {

            // Each group qualifying under the same rules as the click listener is expanded first,
            // before the stored flags are applied.
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                if (adapter.getGroupCount() < 2) {
                    expandGroup(i);
                } else {
                    final Object group = adapter.getGroup(i);
                    if (group instanceof String && ((String)group).isEmpty()) {
                        expandGroup(i);
                    }
                }
            }

            // Runs after the auto-expand, so a stored false collapses even a group expanded above;
            // only indices present in both lists are touched, e.g. 5 stored flags with 3 groups
            // affect groups 0 to 2.
            for (int i = 0; i < mExpandedGroups.size() && i < adapter.getGroupCount(); i++) {
                if (mExpandedGroups.get(i)) {
                    expandGroup(i);
                }
                else {
                    collapseGroup(i);
                }
            }

            if (mFirstVisibleGroupPos >= 0 && mFirstVisibleGroupPos < adapter.getGroupCount()) {
                // A child of -1 (a header was first visible) or one beyond the group's current
                // child count falls back to selecting the group itself; the true argument expands
                // the group so the child can be shown.
                if (mFirstVisibleChildPos >= 0 && mFirstVisibleChildPos < adapter.getChildrenCount(mFirstVisibleGroupPos)) {
                    setSelectedChild(mFirstVisibleGroupPos, mFirstVisibleChildPos, true);
                }
                else {
                    setSelectedGroup(mFirstVisibleGroupPos);
                }
            }
        }
    }

    public Parcelable saveInstanceState() {

        // With no child views laid out, null is returned, and restoreInstanceState treats null as
        // nothing to restore.
        if (getChildCount() != 0) {
            storeListExpansion();
            // The field lists themselves are handed to the state object, so the snapshot is taken
            // immediately before.
            return new SaveInstanceState(super.onSaveInstanceState(), mShapeClasses, mExpandedGroups, mFirstVisibleGroupPos, mFirstVisibleChildPos);
        }
        else return null;
    }

    public void restoreInstanceState(Parcelable state) {
        if (state == null) {
            return;
        }

        // Any other Parcelable is passed straight to the superclass without touching the stored
        // fields.
        if (!(state instanceof SaveInstanceState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SaveInstanceState saveInstanceState = (SaveInstanceState)state;

        super.onRestoreInstanceState(saveInstanceState.getSuperState());

        // The fields are replaced before the replay; if no adapter is set yet,
        // restoreListExpansion does nothing but the values stay for a later call.
        mShapeClasses = saveInstanceState.shapeClasses;
        mExpandedGroups = saveInstanceState.expandedGroups;
        mFirstVisibleGroupPos = saveInstanceState.firstVisibleGroupPos;
        mFirstVisibleChildPos = saveInstanceState.firstVisibleChildPos;

        restoreListExpansion();
    }

    static class SaveInstanceState extends BaseSavedState {
        ArrayList<String> shapeClasses = new ArrayList<>();
        ArrayList<Boolean> expandedGroups = new ArrayList<>();
        int firstVisibleGroupPos;
        int firstVisibleChildPos;

        /**
         * The read order must mirror writeToParcel exactly, or values land in the wrong fields.
         */
        private SaveInstanceState(Parcel in) {
            super(in);
            in.readList(shapeClasses, String.class.getClassLoader());
            in.readList(expandedGroups, Boolean.class.getClassLoader());
            this.firstVisibleGroupPos = in.readInt();
            this.firstVisibleChildPos = in.readInt();
        }

        SaveInstanceState(Parcelable superState, ArrayList<String> shapeClasses, ArrayList<Boolean> expandedGroups, int firstVisibleGroupPos, int firstVisibleChildPos) {
            super(superState);

            this.shapeClasses = shapeClasses;
            this.expandedGroups = expandedGroups;
            this.firstVisibleGroupPos = firstVisibleGroupPos;
            this.firstVisibleChildPos = firstVisibleChildPos;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeList(shapeClasses);
            out.writeList(expandedGroups);

            out.writeInt(firstVisibleGroupPos);
            out.writeInt(firstVisibleChildPos);
        }

        public static final Parcelable.Creator<SaveInstanceState> CREATOR = new ClassLoaderCreator<SaveInstanceState>() {
            @Override
            public SaveInstanceState createFromParcel(Parcel in) {
                return createFromParcel(in, null);
            }

            @Override
            public SaveInstanceState createFromParcel(Parcel in, ClassLoader loader) {
                return new SaveInstanceState(in);
            }

            @Override
            public SaveInstanceState[] newArray(int size) {
                return new SaveInstanceState[size];
            }
        };
    }
}
