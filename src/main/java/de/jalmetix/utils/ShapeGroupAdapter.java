/*
 * Feeds an expandable list with shape items, grouped by the group order that shapeDatabaseAPI
 * reports for the given shape classes. The items stay in one flat list. mGroupNames maps the index
 * of each group's first item to the group name, so groups follow ascending start index. Each
 * group's children are the items up to the next group's start. A group whose database camera
 * position is valid gets one extra child at position 0, a labelled row without an item, and all
 * child indices shift by that row. ViewHolder fills child rows with either a picture or an icon
 * with open-status overlays.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.OrderGroupArray;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.SizeTypeArray;
import de.jalmetix.scarpedAPI.StringArray;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShapeGroupAdapter<T extends RMBaseObject> extends BaseExpandableListAdapter {

    private static final String TAG = ShapeGroupAdapter.class.getCanonicalName();

    /**
     * These static fields are shared by all instances and read once when the class loads, so
     * ScarpedApp must already be set up by then. imagesDir is the folder that blend icons are
     * loaded from.
     */
    private static ShapeDatabaseAPI shapeDatabaseAPI = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
    private static String imagesDir = ScarpedApp.getInstance().getPersistentsPath() + "/images/";

    private final Context mContext;
    private ArrayList<String> mShapeClasses;
    private List<T> mItems;
    private RMLayoutInflater mInflater;
    /**
     * The key is the index in mItems of a group's first item and the value is the group name.
     * SparseArray keeps keys sorted, so keyAt(i) is the start of group i.
     */
    private SparseArray<String> mGroupNames = new SparseArray<>();

    /**
     * Layout inflated for child rows; the constructor replaces 0 with list_item_shape_item.
     */
    private int layoutResourceChildView = 0;

    public ShapeGroupAdapter(Context context, StringArray shapeClasses, List<T> items) {
        this(context, shapeClasses, items, R.layout.list_item_shape_item);
    }

    public ShapeGroupAdapter(Context context, String shapeClass, List<T> items) {
        this(context, shapeClass, items, R.layout.list_item_shape_item);
    }

    public ShapeGroupAdapter(Context context, String shapeClass, List<T> items, int viewRessource) {
        // Wraps the single class in a one-element StringArray.
        this(context, Utils.toStringArray(new ArrayList<>(Arrays.asList(shapeClass))), items, viewRessource);
    }

    public ShapeGroupAdapter(Context context, StringArray shapeClasses, List<T> items, int viewRessource) {
        if (viewRessource == 0) {
            viewRessource = R.layout.list_item_shape_item;
        }
        layoutResourceChildView = viewRessource;

        mContext = context;
        mShapeClasses = Utils.toStringArrayList(shapeClasses);
        mItems = items;
        mInflater = RMLayoutInflater.from(context);
        SizeTypeArray index = new SizeTypeArray();

        // index is passed to getGroupOrder and afterwards read entry by entry as the start
        // position of each returned group. The groups are built only here; add and clear do not
        // change them.
        OrderGroupArray groups = shapeDatabaseAPI.getGroupOrder(shapeClasses, index);

        if (groups.size() > 0) {
            for (int i = 0; i < groups.size(); i++) {
                // SparseArray still sorts entries appended out of key order. A repeated start
                // index keeps only the last name.
                mGroupNames.append((int) index.get(i), groups.get(i).getGroupName());
            }
        } else {
            // With no groups, every item falls into one group at key 0. Its empty name makes
            // getGroupView return a blank header.
            mGroupNames.append(0, "");
        }

    }

    public ArrayList<String> getShapeClasses() {
        return mShapeClasses;
    }

    @Override
    public int getGroupCount() {
        return mGroupNames.size();
    }


    /**
     * Each call queries the database for the camera of the group, and getChildrenCount, getChild,
     * getChildId and getChildView each repeat that query.
     */
    public boolean hasGroupCamera(int groupPosition) {
        if (groupPosition < mGroupNames.size()) {
            return shapeDatabaseAPI.getGroupCamera(getGroupID(groupPosition)).getCamPos().isValid();
        }
        return false;
    }

    /**
     * Looks up the database group through the group's first item. A start index at or beyond the
     * item count yields 0.
     */
    public long getGroupID(int groupPosition) {
        int first = mGroupNames.keyAt(groupPosition);
        if (first < mItems.size()) {
            return shapeDatabaseAPI.getGroupID(mItems.get(first).getID());

        }
        return 0;
    }


    /**
     * Counts the items from this group's start to the next group's start, capped by the items left
     * in the list, plus the camera row. Example with starts 0, 5 and 9, 12 items and no camera:
     * group 1 gives min(9-5, 12-5) = 4, and the last group gives 12-9 = 3.
     */
    public int getChildrenCount(int groupPosition) {
        int childrenCount = 0;

        if (groupPosition < mGroupNames.size()) {
            childrenCount = hasGroupCamera(groupPosition) ? 1 : 0;
            // Clamped at 0 so that a start index beyond the list size adds no items.
            int pos_after_group = Math.max(0, mItems.size() - mGroupNames.keyAt(groupPosition));
            if (groupPosition == mGroupNames.size() - 1) {
                childrenCount += pos_after_group;
            } else {
                childrenCount += Math.min(mGroupNames.keyAt(groupPosition + 1) - mGroupNames.keyAt(groupPosition), pos_after_group);
            }
        }

        return childrenCount;
    }


    /**
     * Group name at this position, in start-index order.
     */
    public Object getGroup(int groupPosition) {
        return mGroupNames.valueAt(groupPosition);
    }

    /**
     * Returns null for the camera row. Otherwise it maps the position through getChildId to a flat
     * item index, and it logs and returns null if that index lies past the list.
     */
    public Object getChild(int groupPosition, int childPosition) {
        boolean hasGroupCamera = hasGroupCamera(groupPosition);
        if (childPosition == 0 && hasGroupCamera) {
            return null;
        }

        int childId = (int)getChildId(groupPosition, childPosition);
        if (childId >= mItems.size()) {
            Log.e(TAG, "childId for shapeClasses " + mShapeClasses.toString() + " exceeding array boundaries!!!");
            Log.e(TAG, Integer.toString(childId) + " " + Integer.toString(groupPosition) + " " + Integer.toString(childPosition) + " " + Integer.toString(mItems.size()) + " " + mGroupNames.keyAt(groupPosition) + " " +
                    Boolean.toString(hasGroupCamera(groupPosition)));
            return null;
        }
        return mItems.get(childId);
    }

    public long getGroupId(int groupPosition) {
        // Moves the position into the upper 32 bits, e.g. position 2 gives 8589934592.
        return (long) groupPosition << 32;
    }

    /**
     * Yields the item's index in mItems: group start plus child position, minus one when the
     * camera row holds position 0. Example: start 5 with a camera and child 3 gives 5 + 3 - 1 = 7.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return mGroupNames.keyAt(groupPosition) + childPosition - (hasGroupCamera(groupPosition) ? 1 : 0);
    }

    public boolean hasStableIds() {
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * The holder is kept as the tag so getGroupView can tell inflated group rows from the blank
     * views it returns for unnamed groups.
     */
    private View inflateGroupView() {
        View view = mInflater.inflate(R.layout.list_item_shape_group, null);
        GroupViewHolder mViewHolder = new GroupViewHolder(view);
        view.setTag(mViewHolder);
        return view;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        // An unnamed group gets a bare View with no tag, so its header shows nothing.
        if (mGroupNames.valueAt(groupPosition).isEmpty()) {
            return new View(mContext);
        }

        View view;
        if (convertView == null) {
            // The view is not a recycled one: we have to inflate
            view = inflateGroupView();
        } else {
            // A recycled blank header has no holder and cannot serve as a group row, so a fresh
            // one is inflated.
            if (convertView.getTag() == null) {
                view = inflateGroupView();
            } else {
                view = convertView;
            }
        }
        GroupViewHolder mViewHolder = (GroupViewHolder) view.getTag();
        mViewHolder.mText.setText(mGroupNames.valueAt(groupPosition));
        mViewHolder.setExpanded(isExpanded);
        return view;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    /**
     * A recycled row may last have shown another item or the camera row. So the selection marker,
     * the image slots and the text gravity are all reset before the row is filled.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        View view;
        ViewHolder mViewHolder;
        if (convertView == null) {
            view = mInflater.inflate(layoutResourceChildView, null);
            // Creates a holder with all views
            mViewHolder = new ViewHolder(view);
            view.setTag(mViewHolder);
        } else {
            view = convertView;
            mViewHolder = (ViewHolder) view.getTag();
        }
        if (mViewHolder.mSelectionView != null) {
            // The selection marker follows the row view's own selected state.
            mViewHolder.mSelectionView.setVisibility(view.isSelected() ? View.VISIBLE : View.INVISIBLE);
        }
        Log.d(TAG, "Selected: " + view.isSelected() + ", enabled: " + view.isEnabled() + ", activated: " + view.isActivated());
        // Blanks every image slot first so a recycled row keeps nothing from its previous item.
        mViewHolder.clearImageViews();
        // The camera row has no item. Its icons are blanked, its text is a translated label
        // centred in the row, and its description is hidden.
        if (hasGroupCamera(groupPosition) && childPosition == 0) {
            mViewHolder.setImageOrIcon(null);
            CommonUtils.getImageLoader().displayImage("", mViewHolder.mIconBase);
            CommonUtils.getImageLoader().displayImage("", mViewHolder.mIconBlend);
            mViewHolder.setName(CommonUtils.translateString("show_group_camera"));
            mViewHolder.setDescription("");
            mViewHolder.setTextGravity(Gravity.CENTER);
            return view;
        }

        // Restores the gravity captured from the layout, undoing any centring a camera row left on
        // this recycled view.
        mViewHolder.resetTextGravity();
        // The item comes from the flat list at the index that getChildId computes.
        RMBaseObject item = (RMBaseObject) getChild(groupPosition, childPosition);
        mViewHolder.setImageOrIcon(item);
        mViewHolder.setName(item.getName());
        mViewHolder.setDescription(item.getDescription());

        return view;
    }

    /**
     * Appends to the flat list and refreshes the view. Group starts stay as built, so the new item
     * counts toward the last group.
     */
    public void add(T object) {
        mItems.add(object);
        notifyDataSetChanged();
    }

    /**
     * position is an index into the flat item list, not a group or child position.
     */
    public Object getObject(int position) {
        return mItems.get(position);
    }

    /**
     * Empties the list but keeps the group entries, so groups then report no item children.
     */
    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Dieser Unterklasse hält alle für die Listenansicht relevanten Views, diese Klasse wird auch
     * Inflator bzw. ViewHolder genannt.
     */
    protected static class ViewHolder {

        /**
         * Any of these views may be null when the inflated layout lacks its ID, and the methods
         * below check for that before using them.
         */
        protected final ViewGroup mRow;
        public final ImageView mImage;
        public final ImageView mImageBlend;
        public final View mIcon;
        public final ImageView mIconBase;
        public final ImageView mIconBlend;
        public final ImageView mIconStatus;
        public final ImageView mIcon2;
        public final TextView mName;
        public final TextView mDescription;
        public final View mSelectionView;
        private final int mNameGravity;
        private final int mDescriptionGravity;

        public ViewHolder(View view) {
            this.mRow = (ViewGroup) view;
            mImage = (ImageView) mRow.findViewById(R.id.image);
            mImageBlend = (ImageView) mRow.findViewById(R.id.imageBlend);
            mIcon = mRow.findViewById(R.id.icon);
            mIconBase = (ImageView) mRow.findViewById(R.id.iconBase);
            mIconBlend = (ImageView) mRow.findViewById(R.id.iconBlend);
            mIconStatus = (ImageView) mRow.findViewById(R.id.iconStatus);
            mIcon2 = (ImageView) mRow.findViewById(R.id.icon2);
            mName = (TextView) mRow.findViewById(R.id.name);
            mDescription = (TextView) mRow.findViewById(R.id.description);
            mSelectionView = mRow.findViewById(R.id.selected);
            // Layout gravity is kept so resetTextGravity can undo setTextGravity.
            mNameGravity = mName != null ? mName.getGravity() : Gravity.NO_GRAVITY;
            mDescriptionGravity = mDescription != null ? mDescription.getGravity() : Gravity.NO_GRAVITY;
        }

        private void resetTextGravity() {
            if (mName != null) {
                mName.setGravity(mNameGravity);
            }
            if (mDescription != null) {
                mDescription.setGravity(mDescriptionGravity);
            }
        }

        public void setName(String name) {
            if (mName != null) {
                mName.setText(name);
            }
        }

        /**
         * A null or empty description hides the field instead of leaving an empty line.
         */
        public void setDescription(String description) {
            if (mDescription != null) {
                if (description != null && !description.isEmpty()) {
                    mDescription.setText(description);
                    mDescription.setVisibility(View.VISIBLE);
                } else {
                    mDescription.setVisibility(View.GONE);
                }
            }
        }

        public void setTextGravity(int gravity) {
            if (mName != null) {
                mName.setGravity(gravity);
            }

            if (mDescription != null) {
                mDescription.setGravity(gravity);
            }

        }

        /**
         * Hides the icon group and both image views, and passes an empty URI to the image loader
         * for every image slot. setImageOrIcon then starts from a blank row.
         */
        public void clearImageViews() {
            if (mIcon != null) {
                mIcon.setVisibility(View.GONE);
            }

            if (mIconBase != null) {
                CommonUtils.getImageLoader().displayImage("", mIconBase);
            }
            if (mIconBlend != null) {
                CommonUtils.getImageLoader().displayImage("", mIconBlend);
            }
            if (mIconStatus != null) {
                CommonUtils.getImageLoader().displayImage("", mIconStatus);
            }
            if (mImage != null) {
                CommonUtils.getImageLoader().displayImage("", mImage);
                mImage.setVisibility(View.GONE);
            }
            if (mImageBlend != null) {
                CommonUtils.getImageLoader().displayImage("", mImageBlend);
                mImageBlend.setVisibility(View.GONE);
            }
        }

        /**
         * Picks one of three layouts. For null, the image and icon are hidden. For an image path
         * that is empty or ends in a slash, the icon group shows the icon path with open-status
         * overlays. Otherwise the image and its blend image are shown. Afterwards the status icon
         * is made visible and the second icon hidden, which the Config.SKIAMADE block may swap.
         */
        public void setImageOrIcon(RMBaseObject base) {
            if(base == null){
                mImage.setVisibility(View.GONE);
                mIcon.setVisibility(View.GONE);
            } else if (base.getImagePath().isEmpty() || base.getImagePath().endsWith("/")) {

                if (mImage != null) {
                    mImage.setVisibility(View.GONE);
                }

                if (mIcon != null) {
                    mIcon.setVisibility(View.VISIBLE);
                    String imagePath = base.getImagePath();
                    // An empty or slash-terminated path falls back to the icon path.
                    if (imagePath.isEmpty() || imagePath.endsWith("/")) {
                        imagePath = base.getIconPath();
                    }
                    if (mIconBase != null) {
                        CommonUtils.getImageLoader().displayImage(imagePath, mIconBase);

                        if (mIconBlend != null) {
                            BigInteger shapeID = base.getID();
                            short openStatus = shapeDatabaseAPI.getOpenStatus(shapeID);
                            String iconPath = "";
                            // Only open-status values below 2 look up a blend icon; other values
                            // leave the overlay empty.
                            if (openStatus < 2) {
                                StringArray blendIcons = shapeDatabaseAPI.getBlendIconNameFromShape(shapeID, openStatus);
                                if (blendIcons.size() > 0) {
                                    // Only the first returned name is used, resolved inside
                                    // imagesDir as a file URI.
                                    iconPath = "file://" + imagesDir + blendIcons.get(0);
                                }
                            }

                            CommonUtils.getImageLoader().displayImage(iconPath, mIconBlend);
                        }
                    }
                }

                if (mIconStatus != null) {

                    // Queried again because mIconStatus may exist when mIconBase or mIconBlend
                    // does not.
                    short openStatus = shapeDatabaseAPI.getOpenStatus(base.getID());
                    Utils.loadIconStatusImage(mIconStatus, openStatus);

                }

            } else {
                if (mImage != null) {
                    mImage.setVisibility(View.VISIBLE);
                    CommonUtils.getImageLoader().displayImage(base.getImagePath(), mImage);
                }

                if (mImageBlend != null) {
                    mImageBlend.setVisibility(View.VISIBLE);
                    CommonUtils.getImageLoader().displayImage(base.getImageBlendPath(), mImageBlend);
                }

                if (mIcon != null) {
                    mIcon.setVisibility(View.GONE);
                }
            }

            // set the status icon
            Utils.setVisibilityWithNullCheck(mIconStatus, View.VISIBLE);
            // reset the second icon
            Utils.setVisibilityWithNullCheck(mIcon2, View.GONE);
            // For categories other than the six slope and lift spellings listed, mIcon2 replaces
            // the status icon. mIconBase then gets icon_map.png from the persistent images folder,
            // tinted with colorPrimaryDark.
            if(Config.SKIAMADE && mIconStatus != null && base != null) {
                if(!base.category.equals("Pisten") && !base.category.equals("Bergbahnen") &&
                        !base.category.equals("slopes") && !base.category.equals("lifts") &&
                        !base.category.equals("Slopes") && !base.category.equals("Lifts")){
                    // show the second icon instead of the status icon, falling back to the image if the icon file is missing
                    Utils.setVisibilityWithNullCheck(mIconStatus, View.GONE);
                    Utils.setVisibilityWithNullCheck(mIcon2, View.VISIBLE);
                    String iconPath = base.getIconPath();
                    // Falls back to the image path when the icon path is null, empty or not an
                    // existing file.
                    if ((iconPath == null) || iconPath.isEmpty() || !Utils.fileExists(iconPath)) {
                        iconPath = base.getImagePath();
                    }
                    CommonUtils.getImageLoader().displayImage(iconPath, mIcon2);
                    if (mIconBase != null) {
                        String persistentPath = ScarpedApp.getInstance().getPersistentsPath() + "/images/";
                        Bitmap b = CommonUtils.getImageLoader().loadImageSync("file://"+persistentPath+"icon_map.png");
                        Bitmap modifiedBitmap = Utils.tintBitmap(b, ScarpedApp.getInstance().getResources().getColor(R.color.colorPrimaryDark));
                        BitmapDrawable icon = new BitmapDrawable(modifiedBitmap);
                        mIconBase.setImageDrawable(icon);
                        Utils.setVisibilityWithNullCheck(mIcon, View.VISIBLE);

                    }
                }
            }
        }
    }

    /**
     * Holds the name field and expand indicator of an inflated group row; getGroupView reaches it
     * through the view tag.
     */
    private static class GroupViewHolder {
        /**
         * Textfeld mit dem Namen der Gruppe
         */
        public final TextView mText;
        public final ImageView mIvIndicator;

        private ViewGroup mRow;

        public GroupViewHolder(View view) {
            mRow = (ViewGroup) view;
            mText = (TextView) mRow.findViewById(R.id.Text);
            mIvIndicator = (ImageView) mRow.findViewById(R.id.Indicator);
        }

        /**
         * Skips a missing indicator. Otherwise it shows the expanded or the expandable drawable.
         */
        public void setExpanded(boolean expanded) {
            if (mIvIndicator != null) {
                mIvIndicator.setImageResource(expanded
                        ? R.drawable.icon_indicator_group_expanded
                        : R.drawable.icon_indicator_group_expandable);
            }
        }
    }
}
