/*
 * Builds the main menu screen: a four-column grid of menu entries in which wide entries take two
 * columns, plus a search field. Entries come from RMMainMenuAdapter, and the grid's span lookup
 * asks the same adapter for the entry at each position. Tapping the search field opens the search
 * screen, while typing in it passes the full text to the adapter's filter after each edit. On
 * resume, the action bar subtitle falls back to a translated root title, and the current region's
 * name is shown when the region is valid.
 */
package de.jalmetix.main;

import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.MenuEntry;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.Utils;

public class RMMainMenu extends RMActivity implements TextWatcher {

    private RMMainMenuAdapter menuAdapter;
    private RecyclerView recyclerViewMenu;
    AppCompatEditText appCompactEditTextSearch;

    private ImageView ivMenuButton;


    private ImageView ivSettingsButton;

    @Override
    public void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);

        setContentView(R.layout.rm_main_menu);
        // Keeps the soft keyboard hidden when the screen opens, even though the layout contains an
        // edit text.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        recyclerViewMenu = findViewById(R.id.recyclerViewMenu);

        if (recyclerViewMenu != null) {

            menuAdapter = new RMMainMenuAdapter(this, recyclerViewMenu);
            recyclerViewMenu.setAdapter(menuAdapter);
            // A final reference to the adapter, for use inside the anonymous span lookup.
            final RMMainMenuAdapter finalMenuAdapter = menuAdapter;

            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);

            // wide entries take two of the four columns
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    MenuEntry menuEntry = finalMenuAdapter.getMenuEntry(position);

                    // Uses the same wide-entry test as onBindViewHolder, so span size and bound
                    // layout agree. For example, minCol 0 and maxCol 1 gives span 2, which puts
                    // two such entries on a row.
                    if (menuEntry.getMaxCol() > menuEntry.getMinCol()) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
            });

            recyclerViewMenu.setLayoutManager(gridLayoutManager);

            // Asks the grid to lay out its entries now that adapter and layout manager are both
            // attached.
            menuAdapter.notifyDataSetChanged();

            appCompactEditTextSearch = findViewById(R.id.appCompactEditTextSearch);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            if (appCompactEditTextSearch != null){
                appCompactEditTextSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap opens the separate search activity instead of only focusing the
                        // field.
                        QuickLinkFactory.startActivity(thisActivity , QuickLinkFactory.IntentActionSearch);
                    }
                });

                // Typing then reaches afterTextChanged, which filters the grid.
                appCompactEditTextSearch.addTextChangedListener(this);
            }
        }

        ivMenuButton = findViewById(R.id.ivMenuButton);
        ivSettingsButton = findViewById(R.id.ivSettingsButton);

        // The menu button is hidden on this root screen and the settings button is shown.
        Utils.setVisibilityWithNullCheck(ivMenuButton, View.INVISIBLE);
        Utils.setVisibilityWithNullCheck(ivSettingsButton, View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only fills the subtitle when nothing has set it yet, so a subtitle set elsewhere is
        // kept.
        if (subtitle == null || subtitle.isEmpty()) {
            subtitle = CommonUtils.translateString("root_view_title");
        }

        if (Utils.isCurrentRegionValid()) {
            subsubtitle = Utils.getCurrentRegionDisplayName();
        }

        // Runs after subtitle and subsubtitle are set, so the action bar shows both.
        adjustActionBar();
    }


     /**
      * Left empty because TextWatcher requires it. Filtering happens only in afterTextChanged.
      */
     @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Passes the whole current text each time. The filter rebuilds from the full listing, so
        // deleting characters widens the result again.
        menuAdapter.filter(editable.toString());
    }
}
