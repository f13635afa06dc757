/*
 * Builds the root menu as a grid of buttons from the menu listing for the current orientation,
 * hiding entries meant only for the lite or pro build, and opens the linked feature when a button
 * is clicked. Each button's background image is searched on disk by region, season and
 * orientation, and its icon and labels are filled in. A ButtonViewHolder stored as each button's
 * tag carries the entry index that onClickFeature uses to look the entry up again. initialize must
 * run first, because it sets the menu API and the image path that createMenu and createButton
 * read. onResume, onConfigurationChanged and onStop decide when the grid is built and torn down.
 */
package de.jalmetix.main;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.MenuEntry;
import de.jalmetix.scarpedAPI.MenuListing;
import de.jalmetix.scarpedAPI.MenuStructureAPI;
import de.jalmetix.scarpedAPI.Vector4f;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;


/**
 * Root menu activity; subclasses can add dataset specific entries by overriding
 * createDSMenuEntryView.
 */
public class RMRootView extends RMActivity implements android.widget.AdapterView.OnItemSelectedListener {

	public final String TAG = "RMRootView";

	/**
	 * Base directory for menu images, set in initialize; createButton appends "images/" and a file
	 * name straight onto it, so it has to end with a path separator.
	 */
	private String persistentPath;

	/**
	 * Caches the child views of one menu button and is stored as the button's tag. Each button
	 * holds two alternative layouts, one with a background image and one without, and createButton
	 * shows only one of them. entryIndex is the position in mMenuListing that a click is mapped
	 * back to.
	 */
	protected static class ButtonViewHolder {

		/**
		 * Set at the end of createButton; views built by createDSMenuEntryView keep both flags
		 * false.
		 */
		public boolean hasImage     = false;
		public boolean hasIcon      = false;
		public final int entryIndex;
		public final ImageView       iconImage;
		public final LinearLayout    labelImage;
		public final TextView        mainLabelImage;
		public final TextView        subLabelImage;
		public final ImageView       iconNoImage;
		public final LinearLayout    labelNoImage;
		public final TextView        mainLabelNoImage;
		public final TextView        subLabelNoImage;
		public final ImageView       background;
		private final View           leftBar;
        public final View            groupImage;
        public final View            groupNoImage;
        public final RelativeLayout  gravityImage;
        public final RelativeLayout  gravityNoImage;

		/**
		 * findViewById returns null for ids the given layout lacks, and views from
		 * createDSMenuEntryView are wrapped too, so setGravity and setLabelBarColor check each
		 * view for null. createButton uses the icon, label and group views without checks, so
		 * rm_menu_button has to provide them.
		 */
		public ButtonViewHolder(View v, int entryIndex) {
			this.entryIndex = entryIndex;

			iconImage        = (ImageView)v.findViewById(R.id.icon_image);
			labelImage       = (LinearLayout)v.findViewById(R.id.label_image);
			mainLabelImage   = (TextView)v.findViewById(R.id.mainlabel_image);
			subLabelImage    = (TextView)v.findViewById(R.id.sublabel_image);
			iconNoImage      = (ImageView)v.findViewById(R.id.icon_noimage);
			labelNoImage     = (LinearLayout)v.findViewById(R.id.label_noimage);
			mainLabelNoImage = (TextView)v.findViewById(R.id.mainlabel_noimage);
			subLabelNoImage  = (TextView)v.findViewById(R.id.sublabel_noimage);
			background       = (ImageView)v.findViewById(R.id.background);
            leftBar          = v.findViewById(R.id.leftBar);
            groupImage       = v.findViewById(R.id.GroupImage);
            groupNoImage     = v.findViewById(R.id.GroupNoImage);
            gravityImage     = (RelativeLayout)v.findViewById(R.id.gravityImage);
            gravityNoImage   = (RelativeLayout)v.findViewById(R.id.gravityNoImage);
		}

        /**
         * A value of 0 leaves every view as the layout defined it. When a gravity container exists
         * the gravity goes to it; otherwise it goes to the main label and sub label directly.
         */
        public void setGravity(int gravity){
            if (gravity != 0) {
                if (gravityImage != null) {
                    gravityImage.setGravity(gravity);
                } else {
                    if (mainLabelImage != null)
                        mainLabelImage.setGravity(gravity);
                    if (subLabelImage != null)
                        subLabelImage.setGravity(gravity);
                }
                if (gravityNoImage != null) {
                    gravityNoImage.setGravity(gravity);
                } else {
                    if (mainLabelNoImage != null)
                        mainLabelNoImage.setGravity(gravity);
                    if (subLabelNoImage != null)
                        subLabelNoImage.setGravity(gravity);
                }
            }
        }

        /**
         * The image layout's bar color goes to the gravity container if present, else to the whole
         * image group. The left bar is colored whenever it exists, even though createButton hides
         * it in the image layout.
         */
        public void setLabelBarColor(int labelbarColor) {
            if (gravityImage != null)
                gravityImage.setBackgroundColor(labelbarColor);
            else {
                if (groupImage != null) {
                    groupImage.setBackgroundColor(labelbarColor);
                }
            }
            if (leftBar != null)
                leftBar.setBackgroundColor(labelbarColor);
        }
	}

	/**
	 * Static, so it lives as long as the class stays loaded; once set, the info dialog in
	 * initialize is not shown again.
	 */
	private static boolean    mInfoDialogShown = true;
	private Timer             clock;
	private SharedPreferences mPrefs;

	private MenuStructureAPI  mMenuAPI;
	private MenuListing mMenuListing;
	private ArrayList<Bitmap> mBitmaps = new ArrayList<Bitmap>();

	protected GridLayout      mMenuGrid  = null;
	/**
	 * Region the current grid was built for; onResume rebuilds the grid when the active region
	 * differs from it.
	 */
	private   long            mRegionIndex = DynamicRegionsAPI.getInvalidRegionIndex();
    /**
     * Configuration the grid was last built for, compared in onConfigurationChanged.
     */
    private Configuration     mOldConfig = null;

	/**
	 * Leaves mMenuGrid null so that the next onResume sees no grid and calls createMenu again.
	 */
	private void clearGrid() {
		if (mMenuGrid != null)
			mMenuGrid.removeAllViews();

        mMenuGrid = null;

		for (Bitmap bmp: mBitmaps) {
			bmp.recycle();
		}

		mBitmaps.clear();
	}

    /**
     * On the first call mOldConfig is still null, so equals is false and the menu is always built.
     * Later calls rebuild only when something in the configuration changed; createMenu then picks
     * the menu for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!newConfig.equals(mOldConfig)) {
            mOldConfig = newConfig;
            createMenu();
        }
    }

    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);

		// Only for one specific package name: appends " Pro" to the action bar subtitle that is
		// already there when the pro flag is set. It runs on every focus change.
		if ("de.jalmetix.everest".equals(getApplicationContext().getPackageName()) &&
            getSupportActionBar() != null) {
	    	ActionBar bar = getSupportActionBar();
		    String title = (String)bar.getSubtitle();
		    if (ScarpedApp.getInstance().isPro()) {
		    	title += " Pro";
		    }
		    bar.setSubtitle(title);
	    }
	}

    @Override
    public void initialize(Bundle savedInstanceState) {

        // The default link type is set before super.initialize, so the base class finds it in the
        // intent.
        if (!getIntent().hasExtra("LINK_TYPE")) {
            getIntent().putExtra("LINK_TYPE", QuickLinkFactory.IntentActionRootMenu);
        }

        super.initialize(savedInstanceState);

	    if (toolbar!=null) {
		    toolbar.setVisibility(Config.SHOW_ACTIONBAR_IN_ROOTVIEW ? View.VISIBLE : View.GONE);
	    }

		Log.d(TAG, "initialize()");

        // Locks to portrait when landscape is not supported; createMenu and createButton then
        // always take the portrait branches.
        if (ScarpedApp.shouldNotSupportLandscapeOrientation()) {
    	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.rm_root_view);

        if (drawerIndicator!=null)
    	    drawerIndicator.setVisibility(View.VISIBLE);

        View drawerOffsetTop = findViewById(R.id.drawer_offset_top);
		if (drawerOffsetTop != null) {
            drawerOffsetTop.setVisibility(View.VISIBLE);
        }

        // The menu API and image path are set here and read later by createMenu and createButton,
        // so initialize has to run before the first onResume.
        persistentPath = ScarpedApp.getInstance().getScarpedApp().getPersistentsPath();
		mPrefs     = PreferenceManager.getDefaultSharedPreferences(this);
		mMenuAPI   = ScarpedApp.getInstance().getScarpedApp().getMenuStructureAPI();

		// The dialog needs all three: the preference still allows it, the static flag is false,
		// and no region is available yet. The flag is set right away so the dialog appears at most
		// once while the class is loaded.
		if(mPrefs.getBoolean("SHOW_INFO_DIALOG", true) && mInfoDialogShown == false && !ScarpedApp.getInstance().isAnyRegionAvailable()) {
			mInfoDialogShown = true;
			final View layout = RMLayoutInflater.from(this).inflate(R.layout.info_dialog, (ViewGroup)findViewById(R.id.info_dialog));
			Builder builder;
			builder = new Builder(this);
			builder.setMessage(CommonUtils.translateString("info_popup"))
			.setView(layout)
			.setCancelable(true)
			.setTitle(CommonUtils.translateString("dialog_hint"))
			.setNeutralButton(CommonUtils.translateString("okLabel"),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					CheckBox notShowAgain = (CheckBox)layout.findViewById(R.id.info_not_show_again);
					// The preference is written only when the box is checked, so the condition at
					// the top fails from then on, across restarts too.
					if(notShowAgain.isChecked()) {
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putBoolean("SHOW_INFO_DIALOG", false);
						editor.commit();
					}
				}
			});
			builder.show();
		}
        // Copies the last known location into the app's user position whenever one exists.
        if(ScarpedApp.getInstance().hasUserPosition()){
		    Location l = ScarpedApp.getInstance().getLastKnownLocation();
            ScarpedApp.setUserPosition(l.getLatitude(), l.getLongitude(), l.getAltitude());
        }
    }

	/**
	 * Shared, stateless listener for icon loads: it hides the target view when loading is
	 * cancelled or fails, or when the URI is empty, and shows it again when an image loads from a
	 * non-empty URI.
	 */
	private static ImageLoadingListener sGoneOnFailOperator = new ImageLoadingListener () {

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			if (view != null)
				view.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (view != null) {
				// An empty iconName gives iconUri "" in createButton, and this branch hides the
				// icon view for it.
				if (imageUri.isEmpty())
					view.setVisibility(View.GONE);
				else
					view.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			if (view != null)
				view.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}
	};

    /**
     * Inflates one menu button and chooses its layout. With a non-empty image name the image
     * layout is used; otherwise the no-image layout. It sets up icon, labels, gravity and label
     * bar color, and adds a click listener only for entries with a link type.
     */
    private View createButton(int entryIndex,
                              String linkType,
                              String mainLabel,
                              String subLabel,
                              String iconName,
                              String imageName,
                              int labelBarColor,
                              String gravity,
                              int pixelIconSize,
                              float mainLabelTextSize,
                              float subLabelTextSize){
        // Stays empty when imageName is empty or the lookup throws; that empty value is what
        // selects the no-image layout further down.
        String imageUri = "";
        // A result of 0 makes setGravity a no-op, which keeps the layout's own gravity.
        int gravityValue = Utils.parseGravityString(gravity);

		RMLayoutInflater inflater = RMLayoutInflater.from(this);
		View view = inflater.inflate(R.layout.rm_menu_button, null, false);

		ButtonViewHolder holder = new ButtonViewHolder(view, entryIndex);
		view.setTag(holder);
        holder.setGravity(gravityValue);
        holder.setLabelBarColor(labelBarColor);

        // Entries with an empty link type get no listener, so onClickFeature never runs for them.
        if (!linkType.isEmpty()) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onClickFeature(view);
                }
            });
        }

        boolean hasImage = false;
        String imageFilename = "";

        if(imageName.length() != 0){
            try{
                // try the region specific image first, then the seasonal and plain ones, each with the landscape variant first
                String imageSuffix = "";
                // Splits at the last dot, e.g. "menu.v2.png" gives base "menu.v2" and suffix
                // ".png"; a name without a dot keeps the whole name as base and an empty suffix.
                int dotIndex = imageName.lastIndexOf(".");
                String imageBaseName = imageName;
                if(dotIndex != -1){
                    imageBaseName = imageName.substring(0, dotIndex);
                    imageSuffix = imageName.substring(dotIndex);
                }


                // Example with image "bg.png", active region named "alps" and landscape
                // orientation: the tries are images/bg_alps_landscape.png, then
                // images/bg_alps.png. If the surrounding region's name ends with "_winter" it goes
                // on to bg_winter_landscape.png and bg_winter.png, and finally bg_landscape.png
                // and bg.png.
                if(ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI().getActiveRegion() != DynamicRegionsAPI.getInvalidRegionIndex()) {
                    String regionPrefix = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI().getName(ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI().getActiveRegion());
                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        imageFilename = persistentPath.toString() + "images/" + imageBaseName + "_" + regionPrefix + "_landscape" + imageSuffix;
                        hasImage = new File(imageFilename).exists();
                    }
                    if(!hasImage) {
                        imageFilename = persistentPath.toString() + "images/" + imageBaseName + "_" + regionPrefix + imageSuffix;
                        hasImage = new File(imageFilename).exists();
                    }
                }

                if(!hasImage) { // try seasonal version
                    String seasonalPostfix = "";
                    if(ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI().getActiveRegion() != DynamicRegionsAPI.getInvalidRegionIndex()) {
                        long parentRegion = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI().getSurroundingRegion(
                                ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI().getActiveRegion());
                        if(parentRegion != DynamicRegionsAPI.getInvalidRegionIndex()) {
                            if (ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI().getName(parentRegion).endsWith("_winter")) {
                                seasonalPostfix = seasonalPostfix + "_winter";
                            }
                        }
                    }
                    // Runs at most twice: once with the seasonal postfix and, if nothing is found,
                    // once more with an empty postfix. It stops as soon as a file exists or the
                    // postfix is already empty.
                    while (true) {
                        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            imageFilename = persistentPath.toString() + "images/" + imageBaseName + seasonalPostfix + "_landscape" + imageSuffix;
                            hasImage = new File(imageFilename).exists();
                        }

                        if (!hasImage) {
                            imageFilename = persistentPath.toString() + "images/" + imageBaseName + seasonalPostfix + imageSuffix;
                            hasImage = new File(imageFilename).exists();
                        }
                        if (hasImage || seasonalPostfix.isEmpty())
                            break;
                        seasonalPostfix = "";
                    }
                }

                // Set even when no file was found; imageFilename then holds the last path tried.
                // That keeps the image layout in use, and the hasImage check below stretches the
                // labels over the button.
                imageUri = "file://" + imageFilename;
            } catch (Exception e) {
                hasImage = false;
                e.printStackTrace();
                Log.i(TAG, "image " + imageName + " not found.");
                imageUri = "";
            }
        }

        String iconUri = "";
        if(!iconName.isEmpty()) {
            iconUri = Utils.imageFileStringToUri(iconName);
        }

        // Image layout: the background loads without a listener, while the icon uses the hiding
        // listener so a missing icon leaves no empty space.
        if(!imageUri.isEmpty()) {
            ViewGroup.LayoutParams params = holder.iconImage.getLayoutParams();
            params.height = pixelIconSize;
            params.width  = pixelIconSize;
            holder.iconImage.setLayoutParams(params);

            CommonUtils.getImageLoader().displayImage(imageUri, holder.background);
            CommonUtils.getImageLoader().displayImage(iconUri, holder.iconImage, sGoneOnFailOperator);

            holder.groupImage.setVisibility(View.VISIBLE);
            holder.groupNoImage.setVisibility(View.GONE);

            holder.iconNoImage.setVisibility(View.GONE);

            // The left bar belongs to the no-image layout and is hidden here.
            view.findViewById(R.id.leftBar).setVisibility(View.GONE);
            holder.labelNoImage.setVisibility(View.GONE);

            LinearLayout labelImage = holder.labelImage;
            // An empty main label hides the whole label block, sub label included.
            if (mainLabel.length() == 0){
                labelImage.setVisibility(View.GONE);
            } else {
                if(!hasImage) { // image file missing: let the label group fill the button
                    ViewGroup.LayoutParams lParams = holder.groupImage.getLayoutParams();
                    lParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    holder.groupImage.setLayoutParams(lParams);
                }
                TextView labelTextImage = holder.mainLabelImage;
                labelTextImage.setTextSize(TypedValue.COMPLEX_UNIT_PT,mainLabelTextSize);
                labelTextImage.setText(mainLabel);

                TextView subLabImage = holder.subLabelImage;
                subLabImage.setTextSize(TypedValue.COMPLEX_UNIT_PT,subLabelTextSize);
                if (subLabel.length() != 0)
                    subLabImage.setText(subLabel);
                else
                    subLabImage.setVisibility(View.GONE);
            }
        }
        else {
            ImageView iconImageNoImage = holder.iconNoImage;

            ViewGroup.LayoutParams params = iconImageNoImage.getLayoutParams();
            params.height = pixelIconSize;
            params.width  = pixelIconSize;
            iconImageNoImage.setLayoutParams(params);

            CommonUtils.getImageLoader().displayImage(iconUri, iconImageNoImage, sGoneOnFailOperator);

            holder.groupImage.setVisibility(View.GONE);
            holder.groupNoImage.setVisibility(View.VISIBLE);
            holder.iconImage.setVisibility(View.GONE);

            holder.labelImage.setVisibility(View.GONE);

            TextView labelTextNoImage = holder.mainLabelNoImage;
            TextView subLabNoImage = holder.subLabelNoImage;

            labelTextNoImage.setTextSize(TypedValue.COMPLEX_UNIT_PT,mainLabelTextSize);
            labelTextNoImage.setText(mainLabel);

            subLabNoImage.setTextSize(TypedValue.COMPLEX_UNIT_PT,subLabelTextSize);
            if (subLabel.length() != 0)
                subLabNoImage.setText(subLabel);
            else
                subLabNoImage.setVisibility(View.GONE);

        }

        // Both flags come from the URIs, so hasImage is true whenever an image name was given and
        // no exception occurred, even if the file does not exist.
        holder.hasIcon = !iconUri.isEmpty();
        holder.hasImage = !imageUri.isEmpty();

        return view;
    }

    /**
     * Recycles any bitmaps still in the list. clearGrid, called from onStop, also recycles and
     * empties it, so a bitmap is not recycled twice.
     */
    @Override
    protected void onDestroy() {
    	for (Bitmap bmp: mBitmaps) {
    		bmp.recycle();
    	}
    	super.onDestroy();
    }

    /**
     * Needs mMenuGrid to be non-null; createMenu calls it right after filling the grid. Only the
     * first child's holder is used, and only its image label, which is the reference for aligning
     * the drawer indicator.
     */
    protected void updateMenuSizes() {
        if (mMenuGrid.getChildCount() > 0) {
    	    ButtonViewHolder vh = (ButtonViewHolder)(mMenuGrid.getChildAt(0)).getTag();
            if (Config.HACKY_BERCHTESGADEN_STUFF && drawerIndicator!=null) {

                vh.labelImage.getViewTreeObserver().removeGlobalOnLayoutListener(hackyBerchtesgadenDrawerIndicatorAlignment);
                // The previous listener is removed first. That way only one listener, held in the
                // field, is registered on the first button's label.
                hackyBerchtesgadenDrawerIndicatorAlignment = new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Example: label height 40 px and a margin of 10 px give diff 60. With an
                    // indicator of 30 by 20 px, scaleY is 2 and scaleX is 2 + 10/20 = 2.5. The
                    // indicator becomes 60 px high and 50 px wide, and its left edge moves so the
                    // right edge stays put. When scaleY is practically 1, scaleX stays 1.
                    public void onGlobalLayout() {
                        // wait that menu layouting is done
                        if (drawerIndicator.getHeight()!=0 && drawerIndicator.getWidth()!=0) {
                            float diff = vh.labelImage.getHeight();
                            // A label height of 0 means the label is hidden or not laid out yet,
                            // so nothing is changed.
                            if (diff > 0) {

                                int margin = (int) CommonUtils.convertDpToPixel(5);

                                diff += 2 * margin;
                                float scaleY = diff / drawerIndicator.getHeight();
                                float scaleX = Math.abs(scaleY - 1.0) > Float.MIN_NORMAL ? scaleY + (float) margin / drawerIndicator.getWidth() : 1;

                                ViewGroup.LayoutParams params = drawerIndicator.getLayoutParams();
                                params.height = Math.round(diff);
                                params.width = Math.round(drawerIndicator.getWidth() * scaleX);
                                drawerIndicator.setLayoutParams(params);
                                drawerIndicator.setLeft(Math.round(drawerIndicator.getRight() - drawerIndicator.getWidth() * scaleX));

                                // get difference between the indicator's parent and labelImage visible rectangle
                                Rect offsetViewBounds = new Rect();
                                ((View) drawerIndicator.getParent()).getGlobalVisibleRect(offsetViewBounds);
                                // Both rectangles are in screen coordinates. Subtracting the
                                // parent's top turns the label's position into coordinates
                                // relative to the indicator's parent.
                                int pos = offsetViewBounds.top;

                                Rect mainLabelRect = new Rect();
                                vh.labelImage.getGlobalVisibleRect(mainLabelRect);

                                // align drawerIndicator vertically with the label
                                drawerIndicator.setTop(mainLabelRect.top - pos - margin);
                                drawerIndicator.setBottom(mainLabelRect.bottom - pos + margin);
                                drawerIndicator.setPadding(Math.round(drawerIndicator.getPaddingLeft() * scaleX), margin, 0, margin);
                            }
                        }
                    }
                };
                vh.labelImage.getViewTreeObserver().addOnGlobalLayoutListener(hackyBerchtesgadenDrawerIndicatorAlignment);
            }
        }
    }
	/**
	 * Uses the entry's own color when CommonUtils accepts it as a color; otherwise it uses the
	 * labelBarColor resource.
	 */
	private int getLabelBarColor(MenuEntry entry){
		Vector4f labelBarColor = entry.getLabelBarColor();
		int retColor;
		if(CommonUtils.isColor(labelBarColor)){
			retColor = CommonUtils.getColor(labelBarColor);
		}
		else
			retColor = getResources().getColor(R.color.labelBarColor);
		return retColor;
	}

    /**
     * Holds the listener currently registered, so updateMenuSizes can remove it before adding a
     * new one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener hackyBerchtesgadenDrawerIndicatorAlignment = null;

	/**
	 * Rebuilds the grid from scratch. The old views and bitmaps are cleared first, then the
	 * listing for the current orientation is read, the grid is sized, one view is added per kept
	 * entry, and the drawer indicator alignment is refreshed.
	 */
	private void createMenu() {
        clearGrid();

        // Half of the standard margin goes on each inner side of a button, so two neighbours are a
        // full margin apart.
        final float      PIXEL_MARGIN = PreferenceKeys.getDimensionFromResources(R.dimen.standard_margin) / 2.f;
        final int padding      = Math.round(PIXEL_MARGIN);
        mMenuGrid              = (GridLayout)findViewById(R.id.menuGrid);

        mMenuListing           = mMenuAPI.getMainMenu(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        final float textZoomScale = PreferenceKeys.getFloatFromResources(R.dimen.text_zoom_scale);
        // Icon size comes from the listing's dp size times the text zoom, e.g. 48 dp at zoom 1.0
        // on a density of 2 gives 96 px.
        final int   pixelIconSize = Math.round (CommonUtils.convertDpToPixel(mMenuListing.getIconSizeDiP() * textZoomScale));
        final float pointMainLabel = mMenuListing.getTextSizePt() * textZoomScale;
        // The sub label is two thirds of the main label, e.g. 12 pt becomes 8 pt.
        final float pointSubLabel = pointMainLabel * 2/3;

        int maxCol = 0;
        int maxRow = 0;

        // Row and column indices start at 0, so the counts are the largest index plus 1; e.g.
        // entries reaching column 2 need 3 columns. Entries filtered out below still count here,
        // so they still shape the grid.
        for (int i = 0; i < mMenuListing.getMenuEntryCount(); i++) {
            MenuEntry entry = mMenuListing.getMenuEntry(i);
            if (entry.getMaxRow() > maxRow)
                maxRow = (int) entry.getMaxRow();
            if (entry.getMaxCol() > maxCol)
                maxCol = (int) entry.getMaxCol();
        }

        mMenuGrid.setColumnCount(maxCol+1);
        mMenuGrid.setRowCount(maxRow+1);

        boolean isProVersion = ScarpedApp.getInstance().isPro();

        for (int i = 0; i < mMenuListing.getMenuEntryCount(); i++) {
            MenuEntry entry = mMenuListing.getMenuEntry(i);

            // filter items according to free/pro version

            String linkType = entry.getLinkType();
            // A "lite:" entry is dropped in the pro build and a "pro:" entry in the lite build;
            // onClickFeature strips that prefix again.
            if (( linkType.startsWith("lite:") && isProVersion) ||
                ( linkType.startsWith("pro:" ) && !isProVersion)   ) {
                continue;
            }

            // set up gridlayout stuff
            int sizeX = (int) (entry.getMaxCol() - entry.getMinCol() + 1);
            int sizeY = (int) (entry.getMaxRow() - entry.getMinRow() + 1);

            GridLayout.Spec colSpec = GridLayout.spec((int) entry.getMinCol(), sizeX, GridLayout.FILL, sizeX );
            GridLayout.Spec rowSpec = GridLayout.spec((int) entry.getMinRow(), sizeY, GridLayout.FILL, sizeY );


            View             button = null;
            String           entry_type = entry.getType();

            // Among "RM_" types only RM_Button builds a view; any other leaves button null and is
            // logged below.
            if (entry_type.startsWith("RM_")) {
                if(entry_type.equals("RM_Button")) {
                    button = createButton(i,
                            entry.getLinkType(),
                            CommonUtils.translateString(entry.getLabel()),
                            CommonUtils.translateString(entry.getSubLabel()),
                            entry.getIconBaseName(),
                            entry.getImageBaseName(),
                            getLabelBarColor(entry),
                            entry.getGravity(),
                            pixelIconSize,
                            pointMainLabel,
                            pointSubLabel
                    );
                }

            } else if (entry_type.startsWith("DS_")) {
                button = createDSMenuEntryView(entry);
                if (button != null) {
                    // DS views get a holder too, so tag lookups by index work the same for them,
                    // although no click listener is added here.
                    button.setTag(new ButtonViewHolder(button, i));
                }
            }

            if (button == null) {
                Log.e(TAG, "Unknown ENTRY_TYPE \"" + entry_type + "\" was used for entry " + Integer.toString(i) + " !");
            } else {

                // Add the view to the grid view
                GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams(rowSpec, colSpec);
                // Size 0 together with the FILL weights makes GridLayout share out the whole grid
                // by weight instead of using the views' own sizes.
                gridLayoutParams.width  = 0;
                gridLayoutParams.height = 0;

                // Sides on the outer edge of the grid get no padding, so the outer buttons line up
                // with the grid's border.
                button.setPadding(
                    entry.getMinCol() == 0 ? 0 : padding,
                    entry.getMinRow() == 0 ? 0 : padding,
                    entry.getMaxCol() == maxCol ? 0 : padding,
                    entry.getMaxRow() == maxRow ? 0 : padding
                );

                mMenuGrid.addView(button, gridLayoutParams);
            }
        }

        updateMenuSizes();
	}

	/**
	 * The title extra is set before super.onResume runs: the active region's title, or the
	 * launcher label of this activity when no region is active. The grid is rebuilt only when it
	 * was cleared or the active region changed since it was built.
	 */
	@Override
	protected void onResume() {
		DynamicRegionsAPI dynObj = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
		long region = dynObj.getActiveRegion();
		if (region != DynamicRegionsAPI.getInvalidRegionIndex()) {
			getIntent().putExtra("ACTIVITY_TITLE", dynObj.getRegionTitle(region));
		} else {
			ResolveInfo ai = getPackageManager().resolveActivity(getIntent(), 0);
		    getIntent().putExtra("ACTIVITY_TITLE", ai.loadLabel(getPackageManager()));
		}

        if (mMenuGrid == null || (region != mRegionIndex)) {
            createMenu();
		}

        // Recorded after the check, so the same region does not trigger another rebuild on later
        // resumes.
        mRegionIndex = region;

		super.onResume();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
        // One-shot flag: the extra is removed even when it is false, so the alert cannot come back
        // on a later resume.
        if (getIntent().hasExtra("SHOW_DOWNLOAD_COVERAGE_NOW_ALERT"))
        {
            if (getIntent().getBooleanExtra("SHOW_DOWNLOAD_COVERAGE_NOW_ALERT", false))
            {
                long region = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI().getActiveRegion();
                if (region != DynamicRegionsAPI.getInvalidRegionIndex())
                    ScarpedApp.showDownloadCoverageNowAlert(this, region);
            }
            getIntent().removeExtra("SHOW_DOWNLOAD_COVERAGE_NOW_ALERT");
        }

		ScarpedApp.getInstance().showDisclaimerIfNotAlreadyShown(this);
	}

	/**
	 * Maps the clicked view back to its menu entry through the holder's index and starts the
	 * linked feature. Everything up to the first colon is dropped, e.g. "pro:map" becomes "map";
	 * without a colon indexOf gives -1 and substring(0) keeps the whole string.
	 */
	public void onClickFeature(View item) {
        int entryIndex = ((ButtonViewHolder) item.getTag()).entryIndex;

        MenuEntry entry = mMenuListing.getMenuEntry(entryIndex);
        if (entry == null)
            return;

        int separatorIndex;
        String linkType = entry.getLinkType();
        separatorIndex = linkType.indexOf(":");
        QuickLinkFactory.startActivity(this, linkType.substring(separatorIndex +1 /*exclude separator*/), CommonUtils.translateString(entry.getLabel()), entry.getLinkData(), null);
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Dropping the grid here makes the next onResume rebuild it, which also picks up region
	 * changes made in other activities.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        clearGrid();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returning null makes createMenu log the entry as an unknown type and skip it. A view that is
	 * returned gets a ButtonViewHolder tag and is placed with the same grid spans and padding as
	 * RM buttons.
	 */
	protected View createDSMenuEntryView(MenuEntry mMenuEntry) {
		// Override this method in the dataset specific activity
		// and insert a case for the non-standard entries.
		return null;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
