/*
 * Feeds the main menu grid with entries read once from the app's main menu listing and kept in a
 * working list that filter replaces. Each row is sized to a fifth of the RecyclerView's height,
 * computed on first use. Binding shows either a compact icon with a title or, for entries spanning
 * more than one column, a wide row with the label and an icon loaded synchronously from the
 * persistent images folder. Clicks resolve an intent through QuickLinkFactory or, for coming-soon
 * links, show a dialog.
 */
package de.jalmetix.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.MenuEntry;
import de.jalmetix.scarpedAPI.MenuListing;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RMMainMenuAdapter extends RecyclerView.Adapter<RMMainMenuAdapter.RMMainMenuAdapterViewHolder> {

    /**
     * Overwritten on every inflate and holder creation, so it holds the most recently created row
     * view.
     */
    private View rootView;
    private Activity activity;
    /**
     * The list currently shown. It starts as all entries and is replaced by each filter call.
     */
    private List<MenuEntry> menuEntryList;
    public MenuListing menuListing;
    private RecyclerView recyclerView;
    /**
     * Zero means not yet computed.
     */
    private int itemHeight = 0;

    public class RMMainMenuAdapterViewHolder extends RecyclerView.ViewHolder {

        LinearLayout llMain;
        AppCompatImageView ivMenuItemIcon;
        AppCompatTextView tvMenuItemTitle;
        AppCompatTextView tvMenuItemBig;
        LinearLayout llMenuItemBig;

        public RMMainMenuAdapterViewHolder(View itemView) {
            super(itemView);

            // Also sets the adapter-wide rootView field.
            rootView = itemView;

            llMain = (LinearLayout) rootView.findViewById(R.id.llMain);

            if (llMain != null) {

                ViewGroup.LayoutParams params = llMain.getLayoutParams();
                // Fixes every row to the same height.
                params.height = getItemHeight();
                llMain.setLayoutParams(params);
            }

            ivMenuItemIcon = (AppCompatImageView) rootView.findViewById(R.id.ivMenuItemIcon);
            tvMenuItemTitle = (AppCompatTextView) rootView.findViewById(R.id.tvMenuItemTitle);
            tvMenuItemBig = (AppCompatTextView) rootView.findViewById(R.id.tvMenuItemBig);
            llMenuItemBig = (LinearLayout) rootView.findViewById(R.id.llMenuItemBig);
        }

        int getRatio() {

            // 30% of the screen width, e.g. 1080 px gives 324.
            return (activity.getResources().getDisplayMetrics().widthPixels *30)/100;
        }

        int getItemHeight() {

            // If the RecyclerView is not laid out yet, its height is 0, so the cache stays 0 and
            // the value is computed again for the next holder. For example, a height of 1500 gives
            // rows of 300 px.
            if (itemHeight <= 0) {
                itemHeight = recyclerView.getHeight() / 5;
            }

            return itemHeight;
        }
    }

    public RMMainMenuAdapter(Activity context, RecyclerView recyclerView) {

        activity = context;
        this.recyclerView = recyclerView;
        menuListing = ScarpedApp.getInstance().getScarpedApp().getMenuStructureAPI().getMainMenu();

        menuEntryList = getAllMenuEntries();
    }

    private List<MenuEntry> getAllMenuEntries() {

        List<MenuEntry> list = new ArrayList<>();

        // A null listing yields an empty list.
        for (int i = 0; menuListing != null && i < menuListing.getMenuEntryCount(); ++i) {

            list.add(menuListing.getMenuEntry(i));
        }

        return list;
    }

    // entry currently shown at the given position, respecting the active filter
    MenuEntry getMenuEntry(int position) {

        // Reads the same working list as onBindViewHolder, so span sizes follow the filtered
        // order.
        return menuEntryList.get(position);
    }

    @NonNull
    @Override
    public RMMainMenuAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        rootView = RMLayoutInflater.from(activity).inflate(R.layout.rm_main_menu_adapter, parent,
                false);

        return new RMMainMenuAdapterViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull RMMainMenuAdapterViewHolder holder, int position) {

        final MenuEntry entry = menuEntryList.get(position);

        // set label
        Utils.setTextWithNullCheck(holder.tvMenuItemTitle, CommonUtils.translateString(entry.getLabel()));

        // set icon
        Utils.loadImage(holder.ivMenuItemIcon, entry.getIconBaseName());

        // Treats an entry as wide when its column range covers more than one column.
        if ( (entry.getMaxCol()-entry.getMinCol()) > 0 ) {

            if (holder.tvMenuItemBig != null) {

                holder.tvMenuItemBig.setText(CommonUtils.translateString(entry.getLabel()));

                // Loads the bitmap synchronously, blocking binding until the file is read.
                Bitmap bMap = CommonUtils.getImageLoader().loadImageSync("file://" + ShareActivity.scarpedApp.getPersistentsPath() + "images/" + entry.getIconBaseName());

                if (bMap != null) {

                    BitmapDrawable drawable = new BitmapDrawable(ShareActivity.scarpedApp.getResources(), bMap);

                    // Relative compound drawables need API 17. On older devices the wide row shows
                    // no icon.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                        holder.tvMenuItemBig.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                    // Clears the icon so a recycled holder does not keep the previous entry's
                    // image.
                    holder.tvMenuItemBig.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                }

                holder.llMenuItemBig.setVisibility(View.VISIBLE);

                holder.tvMenuItemTitle.setVisibility(View.GONE);
                holder.ivMenuItemIcon.setVisibility(View.GONE);
            }
        } else {

            // Holders are reused between wide and compact entries, so each branch resets the
            // visibility of both layouts.
            Utils.setVisibilityWithNullCheck(holder.llMenuItemBig, View.GONE);

            holder.tvMenuItemTitle.setVisibility(View.VISIBLE);
            holder.ivMenuItemIcon.setVisibility(View.VISIBLE);
        }

        // onClick
        if (holder.llMain != null) {

            final Activity finalActivity = activity;

            holder.llMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // When no intent can be built, the entry is checked for a coming-soon link
                    // instead.
                    Intent intent = QuickLinkFactory.generateIntent(entry);

                    if (intent != null) {

                        finalActivity.startActivity(intent);
                    }
                    else
                    {
                        // Other entries without an intent do nothing on click.
                        if (entry.getLinkType().equals(QuickLinkFactory.IntentActionComingSoon)) {

                            Builder builder = new Builder(finalActivity);
                            builder.setTitle(CommonUtils.translateString("ComingSoon"));

                            builder.setPositiveButton(CommonUtils.translateString("Ok"), null);

                            builder.show();
                        }
                    }
                }
            });
        }
    }

    public void filter(String charText) {

        // Starts from all entries each time, so successive filters do not narrow each other.
        menuEntryList = getAllMenuEntries();

        List<MenuEntry> l = new ArrayList<>();

        for ( MenuEntry me : menuEntryList ) {

            // Case-insensitive substring match on the raw label, not the translated text shown. An
            // empty string matches every entry, which restores the full menu.
            if ( me.getLabel().toLowerCase().contains(charText.toLowerCase()) ) { l.add(me); }
        }

        menuEntryList = l;

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        // Returns 0 when there is no listing. The working list is empty in that case too.
        if (menuListing != null) {

            return menuEntryList.size();
        }

        return 0;
    }
}
