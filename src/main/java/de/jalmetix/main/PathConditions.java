/*
 * Lists path conditions from the shape database with the most severe status first, and refreshes
 * when the server-request listener reports new conditions. ListAdapter reloads the entries into a
 * sorted multiset on every notify call, skipping entries without a renderable and those at or
 * below green. Each row shows either the name or a grid of name icons, plus a status text and
 * icon. updateUI runs at the end of each reload and sets the no-data message and the last-update
 * line. Tapping a row flies the map to that shape; the listener is registered in onResume and
 * removed in onPause.
 */
package de.jalmetix.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.SortedMultiset;
import com.google.common.collect.TreeMultiset;

import de.jalmetix.interfaces.IBerchtesgadenServerRequestsCallback;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.PathConditionArray;
import de.jalmetix.scarpedAPI.PathConditionStatus;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeObject;
import de.jalmetix.scarpedAPI.scarpedAPI;
import de.jalmetix.utils.BerchtesgadenUtils;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.Utils;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;

public class PathConditions extends RMActivity implements
        IBerchtesgadenServerRequestsCallback {
    private static final String TAG = "de.jalmetix.main.PathConditions";

    private TextView mTVNoConditionData;
    private TextView mTVLastUpdate;
    private ShapeDatabaseAPI shapeDatabaseAPI;
    private ListView mListView;
    private ListAdapter mListAdapter;
    private Handler mHandler;

    /**
     * Immutable snapshot of one listed condition. The shape id is used for navigation, and the
     * label and icon names for display.
     */
    public static class PathCondition implements Comparable<PathCondition> {
        final BigInteger shapeID;
        final String label;
        final PathConditionStatus status;
        final String statusText;
        final List<String> nameIcons;

        public PathCondition(BigInteger shapeID, String label,
                PathConditionStatus status, String statusText,
                List<String> nameIcons) {
            this.shapeID = shapeID;
            this.label = label;
            this.status = status;
            this.statusText = statusText;
            this.nameIcons = nameIcons;
        }

        /**
         * We extend the normal comparable contract even if its not neccessary.
         * We have to, because we use it in a sorted multi set which uses the
         * compareTo also in equals. So we need this important semantic:
         * 
         * compareTo(a, b) == 0 <=> a == b
         */
        @Override
        public int compareTo(PathCondition another) {
            // Sort dangerous first
            if (!status.equals(another.status)) {
                // Negating the status comparison puts statuses that compare greater first.
                return status.compareTo(another.status) * -1;
            }

            // sort alphabetically
            if (!label.equals(another.label)) {
                // String.compareTo is case-sensitive, so for example "Zugspitze" sorts before
                // "alm".
                return label.compareTo(another.label);
            }

            // Sort by id (only happens if both label and status do not dif)
            return shapeID.compareTo(another.shapeID);
        }

    }

    protected class ListAdapter extends BaseAdapter {
        /**
         * Keeps entries ordered by compareTo at all times. Two entries that compare as 0 count as
         * one element with a count of two.
         */
        final SortedMultiset<PathCondition> conditions = TreeMultiset
                .create();
        // This should result in scheme file
        final String imagesDir = "file://" + scarpedApp.getPersistentsPath() + "images/";
        /**
         * The dimension is in pixels and is rounded to whole pixels; the same is done for margin.
         */
        final int iconSize = Math
                .round(scarpedApp
                        .getResources()
                        .getDimension(
                                R.dimen.icon_list_item_path_condition_name_size));
        final int margin = Math
                .round(scarpedApp.getResources().getDimension(
                        R.dimen.standard_margin));

        ListAdapter() {
            updatePathConditions();
        }

        private void updatePathConditions() {
            // Emptied and refilled on every call, so the set always mirrors the current database
            // contents.
            conditions.clear();

            PathConditionArray statuses = shapeDatabaseAPI.getPathConditions();
            for (int i = 0; i < statuses.size(); ++i) {
                ShapeDatabaseAPI.path_condition_t cur = statuses.get(i);
                // do not show default values (INVALID_RENDERABLE_ID)
                // green conditions have no message so they wont appear in list
                if (cur.getRenderableID().equals(
                        scarpedAPI.getInvalidShapeRenderableID())
                        || (cur.getStatus().compareTo(PathConditionStatus.green) <= 0)) {
                    continue;
                }
                BigInteger shapeID = shapeDatabaseAPI
                        .getShapeIDFromShapeRenderableID(cur.getRenderableID());
                ShapeObject shapeObject = shapeDatabaseAPI
                        .getShapeObject(shapeID);
                conditions.add(new PathCondition(shapeID, shapeObject.getName(),
                        cur.getStatus(), cur.getStatusText(), CommonUtils
                                .getIconNames(shapeObject)));
            }

            // When this runs from the constructor, mListAdapter is not assigned yet, so updateUI
            // skips its visibility toggle.
            updateUI();
        }

        @Override
        public int getCount() {
            return conditions.size();
        }

        @Override
        public Object getItem(int position) {
            // A new array is built on each call, so position n is the n-th entry in sorted order.
            Object[] objects = conditions.toArray();
            return objects[position];
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it changes whenever the sorted order changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                // A new row is inflated only when there is no view to reuse; a reused row gets its
                // holder back from the tag.
                convertView = RMLayoutInflater.from(PathConditions.this).inflate(
                        R.layout.rm_path_condition_row, null);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.setPathCondition((PathCondition) getItem(position));
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // The entries are reloaded first, so the list sees the new count.
            updatePathConditions();

            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            // The entries are reloaded first, so the list sees the new count.
            updatePathConditions();

            super.notifyDataSetInvalidated();
        }

        protected class ViewHolder {
            public final TextView tvName;
            public final ImageView ivStatusIcon;
            public final TextView tvStatus;
            private final ViewGroup vgMultipleIcons;

            ViewHolder(View view) {
                vgMultipleIcons = (ViewGroup) view
                        .findViewById(R.id.vgMultipleIcons);
                tvName = (TextView) view.findViewById(R.id.tvName);
                ivStatusIcon = (ImageView) view.findViewById(R.id.ivStatusIcon);
                tvStatus = (TextView) view.findViewById(R.id.tvStatus);
            }

            public void setPathCondition(PathCondition pathCondition) {
                ViewGroup.LayoutParams lp = tvName.getLayoutParams();
                // The name field is made as wide as one full icon row, i.e. four icons and the
                // three gaps between them. For example, 40 px icons with 8 px margins give 184 px.
                lp.width = 4 * iconSize + 3 * margin;
                tvName.setLayoutParams(lp);

                tvName.setText(pathCondition.label);
                tvStatus.setText(pathCondition.statusText);
                // Blocked paths get a fixed image. Other statuses look up a color resource named
                // path_condition_<status> at runtime, and the icon is left unchanged when no such
                // resource exists.
                if (PathConditionStatus.red_and_blocked
                        .equals(pathCondition.status)) {
                    CommonUtils
                            .getImageLoader()
                            .displayImage(
                                    Utils.imageFileStringToUri("file:icon_road_blocked.png"),
                                    ivStatusIcon);
                } else {
                    int colorResId = getResources().getIdentifier(
                            getPackageName() + ":" + "color/"
                                    + "path_condition_" + pathCondition.status.toString(),
                            null, null);
                    if (colorResId != 0) {
                        int color = getResources().getColor(colorResId);
                        ivStatusIcon.setImageBitmap(Utils.generateCircleBitmap(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)));
                    }
                }

                // Without name icons the plain text name is shown and the icon grid is hidden.
                if ((pathCondition.nameIcons == null)
                        || (pathCondition.nameIcons.size() <= 0)) {
                    vgMultipleIcons.setVisibility(View.GONE);
                    tvName.setVisibility(View.VISIBLE);
                    return;
                }

                vgMultipleIcons.setVisibility(View.VISIBLE);
                tvName.setVisibility(View.GONE);
                
                // Rows from the entry this recycled holder showed before are cleared before the
                // grid is rebuilt.
                vgMultipleIcons.removeAllViews();
                
                final int iconsPerRow = 4;

                // We always fill whole rows, surplus cells stay empty
                int children = ((int) Math.ceil(((double) pathCondition.nameIcons
                        .size() / iconsPerRow))) * iconsPerRow;

                for (int i = 0; i < children; i++) {

                    // Gives position in row
                    int row = i % iconsPerRow;

                    // A row starts at every multiple of four. Rows after the first get a top
                    // margin, and cells after the first in a row get a left margin.
                    if (row == 0) {
                        // Create new row
                        LinearLayout lineLayout = new LinearLayout(vgMultipleIcons.getContext());
                        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        llp.setMargins(0, (i > 0 ? margin : 0), 0, 0);
                        lineLayout.setLayoutParams(llp);
                        lineLayout.setOrientation(LinearLayout.HORIZONTAL);
                        vgMultipleIcons.addView(lineLayout);
                    }

                    // Each cell goes into the most recently added row.
                    LinearLayout curLine = (LinearLayout) vgMultipleIcons
                            .getChildAt(vgMultipleIcons.getChildCount() - 1);

                    // New icon view
                    ImageView curView = new ImageView(vgMultipleIcons.getContext());
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                            iconSize, iconSize);
                    llp.setMargins((row == 0 ? 0 : margin), 0, 0, 0);
                    curView.setLayoutParams(llp);
                    curView.setScaleType(ImageView.ScaleType.FIT_XY);
                    // Only cells within the icon count load an image; padding cells keep their
                    // size but stay blank.
                    if (i < pathCondition.nameIcons.size()) {
                        CommonUtils.getImageLoader().displayImage(
                                imagesDir + pathCondition.nameIcons.get(i),
                                curView);
                    }

                    curLine.addView(curView);
                }
            }
        }
    }

    @Override
    public void onPathConditionsUpdated() {
        // The overridden notify call reloads from the database before refreshing the list.
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEventsUpdated() {
        // Ignore this
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);

        shapeDatabaseAPI = ScarpedApp.getInstance()
                .getScarpedApp().getShapeDatabaseAPI();

        setContentView(R.layout.rm_path_conditions);

        mTVNoConditionData = (TextView) findViewById(R.id.tvNoConditionData);
        mTVLastUpdate = (TextView) findViewById(R.id.tvLastUpdate);

        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position,
                    long id) {
                PathCondition pc = (PathCondition) a
                        .getItemAtPosition(position);

                Intent extras = new Intent();
                extras.putExtra("SWITCH_TO_PATH_CONDITIONS", true);

                // The extra asks the target screen to switch to the path condition display.
                ScarpedApp.flyToShape(PathConditions.this, pc.shapeID, extras);
            }
        });

        // The constructor already loads the data and calls updateUI before this field is assigned.
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is registered before reloading, so conditions that changed while paused are
        // picked up by this reload.
        scarpedApp.registerBerchtesgadenServerRequestsListener(this);

        mListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        scarpedApp.unregisterBerchtesgadenServerRequestsListener(this);

        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Runs after resume is complete, once the screen is showing.
        ScarpedApp.testShowPathConditionOfflineWarning();
    }

    @Override
    public void updateUI() {
        super.updateUI();

        Date lastUpdate = BerchtesgadenUtils.lastUpdate();
        mTVNoConditionData
                .setText(CommonUtils
                        .translateString(lastUpdate.getTime() == 0 ? "NoPathConditionDataReceived"
                                : "NoPathConditionData"));
        // mListAdapter is null during the first reload run from the adapter's constructor.
        if (mListAdapter != null) {
            mTVNoConditionData
                    .setVisibility(mListAdapter.getCount() > 0 ? View.GONE
                            : View.VISIBLE);
        }
        mTVLastUpdate.setText(String.format(
                CommonUtils.translateString("path_conditions_updated_on_format"),
                BerchtesgadenUtils.lastUpdateString()));
    }

    public void actionShowInMap(View view) {
        Bundle extras = new Bundle();
        extras.putBoolean("SWITCH_TO_PATH_CONDITIONS", true);
        QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionMapView, "", extras);
    }
}
