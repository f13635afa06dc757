/*
 * Hosts the routing panel over the map. It inflates its layout as a single child, which onLayout
 * stretches to this view's bounds, and shows or hides the panel from a routing-mode flag. Its
 * implementations of the map-view callback interface have empty bodies. remainingInitializations
 * must run after construction and before setShowRoutingLayer or setTopOfViews, since both use the
 * views it looks up.
 */
package de.jalmetix.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.jalmetix.interfaces.ITopoMapViewForTopoMapOverlay;
import de.jalmetix.package_placeholder.R;

public class TopoMapRouting extends RelativeLayout implements ITopoMapViewForTopoMapOverlay {
    private ITopoMapViewForTopoMapOverlay imapView;
    private boolean mRoutingMode = false;
    private LinearLayout routingOverlayView;
    private LinearLayout headerView;
    private TextView toggleTextView;
    private RelativeLayout contentView;
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    View mRootView;
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the inflated root is laid out, and it fills this view's own bounds.
        mRootView.layout(0, 0, r - l, b - t);
    }


    public TopoMapRouting(Context context) {
        super(context);
        inflateView(context);
    }

    public TopoMapRouting(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    public TopoMapRouting(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs);
    }

    @TargetApi(21)
    public TopoMapRouting(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.init(context, attrs);
    }

    public void setTopoMapView(ITopoMapViewForTopoMapOverlay mapWidget) {
        imapView = mapWidget;
    }


    private void init(final Context context, final AttributeSet attrs) {
        inflateView(context);
    }

    /**
     * The interface callbacks from here on do nothing, and getShapeLayersVisibility always reports
     * false.
     */
    @Override
    public void selectMetGisLayer(MetGisWebSourceTileLayer.LayerType layerType, int progress) {
    }

    @Override
    public boolean getShapeLayersVisibility() {
        return false;
    }

    @Override
    public void goToUserLocation(boolean b) {

    }

    @Override
    public void userFollowLocation(boolean isChecked) {
        // does nothing for now
    }

    @Override
    public void showShapeLayersSelectionDialog() {

    }

    @Override
    public void showTilesDownloadDialog() {

    }

    @Override
    public void addMiddleMarkerWithUpdatedSize(double v) {

    }

    @Override
    public void removeRectBoundingBox() {

    }

    public void onResume(final TopoMapRouting topoMapOverlay) {
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void restoreSavedInstanceState(Bundle savedInstanceState) {

    }

    public void remainingInitializations() {
        routingOverlayView = (LinearLayout) findViewById(R.id.topo_map_routing_ui);
        headerView = (LinearLayout) findViewById(R.id.topomap_routing_header);
        toggleTextView = (TextView) findViewById(R.id.routingToggleTextView);
        contentView = (RelativeLayout) findViewById(R.id.topomap_routing_contentView);
        // Tapping the header collapses or expands the content; any state other than VISIBLE,
        // including INVISIBLE, becomes VISIBLE.
        headerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick (View view){
                contentView.setVisibility((contentView.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
            }
        });
        // Applies the current mode, which starts off, so the panel begins hidden.
        showRoutingLayer();
    }

    /**
     * Shows or hides the panel and the toggle label together, while contentView keeps its own
     * expanded or collapsed state.
     */
    private void showRoutingLayer() {
        int visibility;
        if(mRoutingMode) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        routingOverlayView.setVisibility(visibility);
        toggleTextView.setVisibility(visibility);
    }

    public void adjustOverlayUI(final TopoMapRouting topoMapOverlay,final int zoomControlY, final int zoomControlHeight,final int statusBarHeight,final int navigationButtonHeight){
        // Acts on the instance passed in rather than on this one.
        topoMapOverlay.setTopOfViews(zoomControlY, zoomControlHeight, statusBarHeight, navigationButtonHeight);
    }

    private void inflateView(final Context context) {
        RMLayoutInflater rmLayoutInflater = RMLayoutInflater.from(context);
        // Inflated without a parent and added as the only child, which onLayout then positions.
        mRootView = rmLayoutInflater.inflate(R.layout.topomap_routing, null);
        addView(mRootView);
    }


    public void setShowRoutingLayer(boolean set) {
        mRoutingMode = set;
        showRoutingLayer();
    }


    public void setTopOfViews(int zoomControlY, int zoomControlHeight, int statusBarHeight, int navigationButtonHeight) {
        // The edges are set directly from the given measures: zoomControlY 40 plus button height
        // 50 gives top 90, and zoom height 300 plus status bar 24 gives bottom 324.
        int top = zoomControlY + navigationButtonHeight;
        int bottom = zoomControlHeight + statusBarHeight;
        routingOverlayView.setTop(top);
        routingOverlayView.setBottom(bottom);
    }
}
