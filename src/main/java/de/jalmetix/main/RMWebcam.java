/*
 * Lists webcam shapes whose class name equals the intent's "linkData" extra, narrowed to the
 * current region when one is valid, and opens the one the user picks. onResume rebuilds everything
 * on each resume: it filters IDs into camIds, wraps each shape in an RMBaseObject for a grouped
 * adapter, and routes item and child clicks to handleClick. handleClick(int) clamps the position
 * and records it in lastClickedIndex, which actionNext and actionPrev step from.
 * handleClick(BigInteger) then shows the image inline, hands it to QuickLinkFactory, opens a web
 * page, or shows an offline dialog. List state is saved in onPause and restored at the end of
 * onResume.
 */
package de.jalmetix.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.FilterExpression;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeIDArray;
import de.jalmetix.scarpedAPI.ShapeObject;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMBaseObject;
import de.jalmetix.utils.RMImageLoader;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.ShapeGroupAdapter;
import de.jalmetix.utils.StateExpandableListView;
import de.jalmetix.utils.Utils;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class RMWebcam extends RMActivity {
    /**
     * Last non-null list state taken in onPause; it lives only in this field and is reapplied at
     * the end of onResume.
     */
    private Parcelable storedInstanceState;
    /**
     * Only its length is read: it equals the number of matches, and a length of 1 makes onResume
     * open the single webcam and lets handleClick finish the activity.
     */
    private String[] mCamNames;
    private ShapeDatabaseAPI mShapeDB;

    // keep track of last clicked webcam position so click can be reproduced on "next" & "prev"
    private int lastClickedIndex;
    private StateExpandableListView mListView;

    /**
     * Inline detail pane, null when the layout has none; that null decides whether an image webcam
     * is shown here or through QuickLinkFactory.
     */
    private View vg_webcam_detail;

    private ImageView iv_webcam;
    private TextView tv_webcam_title;
    private ImageButton ib_next;
    private ImageButton ib_prev;
    private Button bt_flyto;
    /**
     * ID of the webcam last shown in the detail pane; actionFlyTo reads it and it stays set after
     * the pane is hidden.
     */
    private BigInteger shapeID;
    private final String TAG = RMWebcam.class.getSimpleName();
    /**
     * Filtered IDs from the latest onResume; list positions and lastClickedIndex index into this
     * array.
     */
    private ShapeIDArray camIds;

    private RMImageLoader imageLoader = CommonUtils.getImageLoader();

    @Override
    public void initialize(Bundle icicle) {
        super.initialize(icicle);
        setContentView(R.layout.rm_webcam_list);

        vg_webcam_detail = findViewById(R.id.vg_webcam_detail);
        iv_webcam        = (ImageView) findViewById(R.id.iv_webcam);
        tv_webcam_title  = (TextView)  findViewById(R.id.tv_webcam_title);

        ib_prev = (ImageButton) findViewById(R.id.ib_prev);
        ib_next = (ImageButton) findViewById(R.id.ib_next);

        bt_flyto = (Button) findViewById(R.id.bt_flyto);

        // Fit-to-screen applies only when the layout supplies a zoomable ImageViewTouch.
        if (iv_webcam instanceof ImageViewTouch) {
            ((ImageViewTouch) iv_webcam).setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        }

        if (ib_next != null && ib_prev != null) {
            final String localPathPrefix = "file://" + ScarpedApp.getInstance().getPersistentsPath()
                    + "/images/";

            imageLoader.displayImage( localPathPrefix + "icon_webcam_prev.png", ib_prev);
            imageLoader.displayImage( localPathPrefix + "icon_webcam_next.png", ib_next);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Without setIntent, getIntent in the following onResume would still return the old intent
        // and filter by its "linkData".
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The database and list view are fetched on every resume, so a new intent or region yields
        // a freshly filtered list.
        mShapeDB = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
        mListView = (StateExpandableListView) findViewById(android.R.id.list);

        FilterExpression fe = mShapeDB.filterByClassNameEquals(getIntent().getStringExtra("linkData"));
        // When a region is set, filter the results by that region.
        // Otherwise no additional 'region' is required.
        if( Utils.isCurrentRegionValid()) {
            fe = fe.FilterAnd(mShapeDB.filterByAttributeValueEquals("region", Utils.getCurrentRegionName()));
        }

        camIds = mShapeDB.filterShapes(fe);
        // With zero matches the "no hits" text is shown and the list stays empty.
        TextView noHits = (TextView) findViewById(R.id.noSearchHits);
        noHits.setVisibility(camIds.size() > 0 ? View.GONE : View.VISIBLE);

        // Both camIds.size() casts assume the match count fits in an int.
        mCamNames = new String[(int)camIds.size()];

        final List<RMBaseObject> items = new ArrayList<>((int) camIds.size());
        for (int i = 0; i < camIds.size(); i++) {

            ShapeObject camera = mShapeDB.getShapeObject(camIds.get(i));
            items.add(new RMBaseObject(camera));
        }


        final ShapeGroupAdapter adapter = new ShapeGroupAdapter<RMBaseObject>(this,
                getIntent().getStringExtra("linkData"), items, R.layout.list_item_webcam);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleClick(position);
            }
        });

        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                // The adapter's child ID is taken as a position in camIds, so it has to match the
                // item's index there.
                handleClick((int)adapter.getChildId(groupPosition, childPosition));
                return true;
            }
        });

        // With a single group it is expanded so its webcams show without an extra tap.
        if (adapter.getGroupCount() == 1 )
            mListView.expandGroup(0);

        // A single match is opened directly; handleClick then finishes this activity unless the
        // inline detail pane shows it.
        if (mCamNames.length == 1)
            handleClick(0);

        if (storedInstanceState != null) {
            // Restoring after setAdapter lets the saved expansion and scroll state apply to the
            // newly built adapter.
            mListView.restoreInstanceState(storedInstanceState);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a non-null state replaces the stored one, so an earlier state survives a pause
        // where the list returns none.
        Parcelable state = mListView.saveInstanceState();

        if (state != null) {
            storedInstanceState = state;
        }

    }

    private void handleClick(int position) {
        // The position is clamped to 0..size, not size-1. With 3 webcams, actionPrev at index 0
        // gives -1, clamped to 0, reopening the first; actionNext at index 2 gives 3, which is
        // recorded but not opened by the check below, and a later actionPrev goes back to 2.
        lastClickedIndex = (int) Math.max(0, Math.min(position, camIds.size()));
        if (lastClickedIndex < camIds.size()) {
            handleClick(camIds.get(lastClickedIndex));
        }
    }

    private void handleClick(BigInteger wcId) {
        // Without a connection no webcam is opened; the offline dialog is shown instead.
        if(ScarpedApp.getInstance().isConnectionEstablished(false)) {
            // A non-empty "quelle" image URL takes priority; the "WEBCAM" page is only tried when
            // "quelle" is empty.
            ShapeObject wc = mShapeDB.getShapeObject(wcId);

            // if webcam provides direct image-URL
            if( (Uri.parse(wc.getAttributeValue("quelle")) != null) && (wc.getAttributeValue("quelle").length() != 0) )
            {
                // if in-view preview shall be shown if RMWebcam Activity is used only as preview within bigger 'root'-Activity
                // ...used only for layout purposes in tablet-devices...
                if (vg_webcam_detail==null) {
                    QuickLinkFactory.showWebcam(this, wc.getID(), wc.getName(), wc.getAttributeValue("quelle"));
                }
                else {
                    showWebcamDetailInView(wc);
                }
            }
            else // if webcam provides URL to web-page
            {
                // The page URL is handed to whatever app handles ACTION_VIEW for it.
                if( (Uri.parse(wc.getAttributeValue("WEBCAM")) != null) && (wc.getAttributeValue("WEBCAM").length() != 0) )
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(wc.getAttributeValue("WEBCAM"))));
                }
                else
                {
                    // Neither attribute is set, so only a translated "no_url" toast is shown.
                    CommonUtils.showStyledToast(getApplicationContext(), CommonUtils.translateString("no_url"), Toast.LENGTH_LONG);
                }
            }

            // if only one webcam exists and no inline detail pane shows it, this activity isn't needed any longer
            if (mCamNames.length == 1 && (vg_webcam_detail == null || wc.getAttributeValue("quelle").length() == 0)) finish();
        }
        else {
            // Offline hint dialog whose single button just cancels it.
            Builder builder = new Builder(this);
            builder.setMessage(CommonUtils.translateString("strict_offline_message"))
                    .setTitle(CommonUtils.translateString("dialog_hint"))
                    .setPositiveButton(CommonUtils.translateString("okLabel"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
            builder.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Hides the pane but keeps lastClickedIndex and shapeID, so next, prev and fly-to continue
     * from the last webcam shown.
     */
    public void actionDismissWebcamDetail(View view) {
        if (vg_webcam_detail != null) {
            vg_webcam_detail.setVisibility(View.GONE);
        }
    }

    /**
     * Steps from the last recorded index; range handling is in handleClick(int).
     */
    public void actionNext(View view) {
        handleClick(lastClickedIndex + 1);
    }

    public void actionPrev(View view) {
        handleClick(lastClickedIndex - 1);
    }

    private void showWebcamDetailInView(ShapeObject wc) {
        shapeID = wc.getID();

        // That functionality is only used in tablet-view, so there must be a view for the webcam preview...
        vg_webcam_detail.setVisibility(View.VISIBLE);

        tv_webcam_title.setText(wc.getName());

        // Clears the previous image before loading the "quelle" URL and falls back to the
        // sixteentonine drawable if loading fails.
        imageLoader.displayImage(wc.getAttributeValue("quelle"),
                iv_webcam, new DisplayImageOptions.Builder().
                                    showImageOnFail(R.drawable.sixteentonine)
                                    .resetViewBeforeLoading(true).
                                build());
    }

    public void actionFlyTo(View view) {
        // Flies only after a webcam has been shown in the pane and when its ID isn't the
        // InvalidShapeID marker.
        if (shapeID != null && !PreferenceKeys.InvalidShapeID.equals(shapeID)) {
            ScarpedApp.flyToShape(this, shapeID, null);
        }
    }
}
