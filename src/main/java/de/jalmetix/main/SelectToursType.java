/*
 * Menu screen with four buttons that each launch a QuickLinkFactory action with a translated
 * title: internal tours, Komoot, the track manager and GPX import. Any button missing from the
 * layout is skipped, both when wiring clicks and when coloring. Below Lollipop, three of the
 * buttons get solid background colors set in code.
 */
package de.jalmetix.main;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.QuickLinkFactory;

public class SelectToursType extends RMActivity {

    private static final String TAG = "de.jalmetix.main.SelectToursType";

    private View mBtnTours;
    private View mBtnKomoot;
    private View mBtnTracks;
    private View mBtnGPXImport;

    @Override
    public void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);
        setContentView(R.layout.rm_activity_tours_type);
        mBtnTours = findViewById(R.id.btnTours);
        mBtnKomoot = findViewById(R.id.btnKomoot);
        mBtnTracks = findViewById(R.id.btnTracks);
        mBtnGPXImport = findViewById(R.id.btnGPXImport);

        // findViewById returns null when the inflated layout has no such ID, so each listener is
        // attached only to buttons that exist.
        if (mBtnTours != null) {
            mBtnTours.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionTours(v);
                }
            });
        }
		
        if (mBtnKomoot != null) {
            mBtnKomoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionKomoot(v);
                }
            });
	}
		
        if (mBtnTracks != null) {
            mBtnTracks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionTracks(v);
                }
            });
        }
		
        if (mBtnGPXImport != null) {
            mBtnGPXImport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionGPXImport(v);
                }
            });
        }

        // On API levels below 21 the Tours, GPX import and Komoot buttons get solid background
        // colors; Tracks keeps its layout background.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mBtnTours != null) {
                mBtnTours.setBackgroundColor(Color.parseColor("#ffffff"));
            }

            if (mBtnGPXImport != null) {
                mBtnGPXImport.setBackgroundColor(Color.parseColor("#00b0f0"));
            }

            if (mBtnKomoot != null) {
                mBtnKomoot.setBackgroundColor(Color.parseColor("#76b71a"));
            }
        }
 	}

	@Override
	protected void onResume() {
		super.onResume();


	}

	@Override
	protected void onPause() {
        super.onPause();

    }

    /**
     * Each action method ignores its View argument; the parameter only gives it a click-handler
     * signature, and the listeners above call it.
     */
    public void actionTours(View view) {
        // Each action passes its intent-action constant together with a title translated from a
        // fixed string key.
        QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionToursInternal,
            CommonUtils.translateString("LauncherToursTitle"));
    }
    
    public void actionKomoot(View view) {
        QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionToursKomoot,
            CommonUtils.translateString("Komoot"));
    }
    
    public void actionTracks(View view) {
        QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionTrackManager,
            CommonUtils.translateString("LauncherTrackManagerTitle"));
    }
    
    public void actionGPXImport(View view) {
        QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionGPXImport,
            CommonUtils.translateString("GPXImport"));
    }
}
