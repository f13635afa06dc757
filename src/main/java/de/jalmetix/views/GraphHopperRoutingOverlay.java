/*
 * A full-screen routing overlay that inflates one layout and wires its controls to the shared
 * RoutingOverlayHelper singleton and to RoutingOverlayManager. Every constructor inflates the root
 * view and sets up the render-mode spinner. Callers must then call remainingInitializations to
 * look up the buttons and panels, attach click handlers and register those views with the helper.
 * Plan routing toggles the helper's planning flag: entering planning clears the waypoints, while
 * leaving it with at least two waypoints starts a route calculation. The start button and status
 * text are static, so the static cancelPreviousRouting works only after remainingInitializations
 * has set them.
 */
package de.jalmetix.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.RoutingServerRequests;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.RoutingOverlayHelper;
import de.jalmetix.utils.RoutingOverlayManager;
import de.jalmetix.utils.ScarpedApp;

import java.util.ArrayList;

public class GraphHopperRoutingOverlay extends RelativeLayout {

  /**
   * The single child inflated from the layout; onLayout gives it the overlay's whole area.
   */
  private View mRootView;
  private View mActionBarPlaceholder;
  private View mSettingsView;
  private View mStatisticsView;
  private ImageButton mSettingsButton;
  private ImageButton mStatisticsButton;
  private final Context context;
  /**
   * Static so the static cancelPreviousRouting and getButtonStartRouting can reach it; each call
   * to remainingInitializations on any instance replaces it.
   */
  private static Button mStartRouting;
  private Spinner mSpinnerRenderMode;
  public Button            mPlanRouting;
  private LinearLayout       noRouteFoundLayout;
  private LinearLayout       routeDetailsLayout;
  private View               wpMarkerOptions;

  private static TextView mRoutingStateTextView;

  public GraphHopperRoutingOverlay(Context context) {
    super(context);
    this.context = context;
    inflateView(context);
  }

  public GraphHopperRoutingOverlay(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    init(context, attrs);
  }

  public GraphHopperRoutingOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
    init(context, attrs);
  }

  @RequiresApi(api=Build.VERSION_CODES.LOLLIPOP)
  public GraphHopperRoutingOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    this.context = context;
    init(context, attrs);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Only the root view is positioned, at coordinates relative to this overlay, so a width of r -
    // l and a height of b - t fill it exactly.
    mRootView.layout(0, 0, r - l, b - t);
  }

  private void inflateView(Context context) {
    // explicitly inflate the root view via RMLayoutInflater
    mRootView = RMLayoutInflater.from(context).inflate(R.layout.topomap_routing_overlay, null);

    // add the view
    addView(mRootView);

    // Searched on the overlay itself, which works because the root view was added just above.
    mActionBarPlaceholder = findViewById(R.id.actionBarPlaceHolder);

    mSpinnerRenderMode = (Spinner)mRootView.findViewById(R.id.spinner_render_mode);
    if (mSpinnerRenderMode != null) {
      // The spinner shows the enum constant names, so a chosen position maps back to a mode
      // through valueOf on the same list.
      final ArrayList<String> spinnerItems = new ArrayList<>(3);
      spinnerItems.add(RoutingServerRequests.RenderMode.SingleColor.name());
      spinnerItems.add(RoutingServerRequests.RenderMode.Slope.name());
      spinnerItems.add(RoutingServerRequests.RenderMode.WayType.name());

      mSpinnerRenderMode.setAdapter(new ArrayAdapter<>(mRootView.getContext(), android.R.layout.simple_spinner_dropdown_item, spinnerItems));
      // The preselected entry is the helper's current render mode, found by matching its name in
      // the list.
      mSpinnerRenderMode.setSelection(spinnerItems.indexOf(RoutingOverlayHelper.INSTANCE.getRouteRenderMode().name()));
      mSpinnerRenderMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
          RoutingOverlayHelper.INSTANCE.setRouteRenderMode(RoutingServerRequests.RenderMode.valueOf(spinnerItems.get(pos)));
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
      });
    }
  }

  private void init(Context context, AttributeSet attrs) {

    inflateView(context);

  }

  public void remainingInitializations(){
    mStatisticsButton = (ImageButton) findViewById(R.id.btnRoutingOverlayStatistics);
    mSettingsButton = (ImageButton) findViewById(R.id.btnRoutingOverlaySettings);
    mStatisticsView = findViewById(R.id.topomap_routing_overlay_statistics);
    mSettingsView = findViewById(R.id.topomap_routing_overlay_settings);
    mPlanRouting = (Button) findViewById(R.id.btnRoutingOverlayPlanRouting);
    mStartRouting = (Button) findViewById(R.id.btnRoutingOverlayStartRouting);
    // Enabled as soon as one waypoint marker exists, although starting a route later needs at
    // least two.
    mStartRouting.setEnabled(RoutingOverlayHelper.INSTANCE.wpMarkerOverlaySize() > 0);
    wpMarkerOptions = findViewById(R.id.kr_layout_wpmarker_options);
    mRoutingStateTextView = (TextView) findViewById(R.id.kr_textview_routeCalculationState);
    routeDetailsLayout = (LinearLayout) findViewById(R.id.kr_layout_route_details);
    noRouteFoundLayout = (LinearLayout) findViewById(R.id.noRouteFoundLayout);

    mStatisticsButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Toggle the statistics panel and always hide the settings panel
        switch (mStatisticsView.getVisibility()) {
          // The default branch covers both INVISIBLE and GONE, so a hidden panel of either kind is
          // shown.
          default:
            mStatisticsView.setVisibility(View.VISIBLE);
            mSettingsView.setVisibility(View.GONE);
            break;
          case View.VISIBLE:
            mStatisticsView.setVisibility(View.GONE);
            mSettingsView.setVisibility(View.GONE);
            break;
        }
      }
    });

    mSettingsButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Toggle the settings panel and always hide the statistics panel
        switch (mSettingsView.getVisibility()) {
          default:
            mSettingsView.setVisibility(View.VISIBLE);
            mStatisticsView.setVisibility(View.GONE);
            break;
          case View.VISIBLE:
            mSettingsView.setVisibility(View.GONE);
            mStatisticsView.setVisibility(View.GONE);
            break;
        }
      }
    });

    mPlanRouting.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // While planning, a click with two or more waypoints ends planning and calculates the
        // route. With zero or one waypoint only a toast appears and planning stays on.
        if(RoutingOverlayHelper.INSTANCE.getRoutePlanning()){
          if(RoutingOverlayHelper.INSTANCE.wpMarkerOverlaySize() > 1){
            routePlanning(false);
            startRouting();
          }
          else CommonUtils.showStyledToast(context, "minimum 2 points required", Toast.LENGTH_SHORT);

        }else{
          // Outside planning, a click re-enters planning and clears any existing route and
          // waypoints.
          routePlanning(true);
          resetRouting();
        }

      }
    });

    // Hands these views to the singleton helper so code outside this overlay can enable, show or
    // fill them.
    RoutingOverlayHelper.INSTANCE.setButtonPlanRouting(mPlanRouting);
    RoutingOverlayHelper.INSTANCE.setButtonStartRouting(mStartRouting);
    RoutingOverlayHelper.INSTANCE.setViewWpMarkerOptions(wpMarkerOptions);
    RoutingOverlayHelper.INSTANCE.setRoutingOverlayDetails(routeDetailsLayout);
    RoutingOverlayHelper.INSTANCE.setNoRouteFoundLayout(noRouteFoundLayout);

  }

  /**
   * Records the planning flag in the helper and switches the button label; entering planning also
   * hides the statistics panel.
   */
  public void routePlanning(boolean value){
    RoutingOverlayHelper.INSTANCE.setRoutePlanning(value);
    if(value){
      mPlanRouting.setText("Plan beenden");
      mStatisticsView.setVisibility(View.GONE);
    }
    else{
      mPlanRouting.setText("Route new planen");
    }
  }

  public void startRouting(){
    // Disables the start button and clears the status text first, so a stale state is reset even
    // when no new calculation starts. For example, with one waypoint the button ends up disabled
    // and nothing is sent.
    cancelPreviousRouting();
    if(RoutingOverlayHelper.INSTANCE.wpMarkerOverlaySize() > 1){
      RoutingOverlayManager.getInstance().startRouting();
    }
  }

  public void  resetRouting(){
    // Does nothing with zero or one waypoint. Otherwise it clears the status, deletes all
    // waypoints, marks markers as not added and drops the stored routing bounding rectangle.
    if(RoutingOverlayHelper.INSTANCE.wpMarkerOverlaySize() > 1){
      cancelPreviousRouting();
      RoutingOverlayManager.getInstance().deleteAllWaypoints();
      RoutingOverlayHelper.INSTANCE.setMarkersAdded(false);
      RoutingOverlayHelper.INSTANCE.setRoutingBbRect(null);
    }
  }

  /**
   * Static, so it depends on the static start button and status view that remainingInitializations
   * assigns.
   */
  public static void cancelPreviousRouting() {
    getButtonStartRouting().setEnabled(false);
    mRoutingStateTextView.setText("");

  }

  /**
   * Returns the bottom value of the placeholder view that reserves space for the action bar.
   * @return the bottom value of the placeholder rect, or 0 if there is no placeholder
   */
  public int getActionBarPlaceholderBottom() {
    if (mActionBarPlaceholder != null)
      return mActionBarPlaceholder.getBottom();
    else
      return 0;
  }

  public static Button getButtonStartRouting() {
    return mStartRouting;
  }

  public void showStartingDialog(Activity activity) {
    Builder builder = new Builder(activity);

    WebView wv = new WebView(activity);

    // A transparent background lets the dialog's own background show behind the HTML.
    wv.setBackgroundColor(getResources().getColor(android.R.color.transparent));

    wv.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Links are loaded inside this same WebView, and returning true tells the WebView the URL
        // has been handled.
        view.loadUrl(url);
        return true;
      }
    });

    // Loads a local HTML file found under the app's persistent storage path.
    wv.loadUrl("file://" + ScarpedApp.getInstance().getPersistentsPath() + "html/topo_routing_overlay_dialog_message.html");

    builder.setView(wv);

    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
      }
    });

    builder.show();
  }

  /**
   * Hides both the statistics and the settings panels.
   */
  public void setViewsToInitialState() {
    mStatisticsView.setVisibility(GONE);
    mSettingsView.setVisibility(GONE);
  }

  public void onStartRouting() {
    // Status text shown while a route is being calculated; onFinishRouting clears it again.
    mRoutingStateTextView.setText("Calculating...");
  }

  public void onFinishRouting() {
    mRoutingStateTextView.setText("");
  }

  public View getStatisticsView() {
    return mStatisticsView;
  }

  public ImageButton getStatisticsImageButton() {
    return mStatisticsButton;
  }

  public View getWpMarkerOptions(){return wpMarkerOptions;}
  public LinearLayout getRouteDetailsLayout(){return routeDetailsLayout;}

  /**
   * Writes nothing into outState.
   */
  public void onSaveInstanceState(Bundle outState) {

  }

}
