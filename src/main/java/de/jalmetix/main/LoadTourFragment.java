/*
 * Offers two ways to bring in a tour: a GPX import and a Komoot tours link. Each label that the
 * layout provides gets a click listener, and that listener starts the matching QuickLinkFactory
 * intent with a translated title.
 */
package de.jalmetix.main;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.QuickLinkFactory;

public class LoadTourFragment extends RMTooltipFragment implements View.OnClickListener  {

	private AppCompatTextView appCompatTextViewKomoot;
	private AppCompatTextView appCompatTextViewGPXImport;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view lookups below go through rootView, so createView has to run first.
		super.createView(inflater, container, R.layout.load_tour_fragment);

		appCompatTextViewGPXImport = (AppCompatTextView) rootView.findViewById(R.id.appCompatTextViewGPXImport);
		// A label missing from the layout is skipped, so this fragment works with layouts that
		// contain only one of the entries.
		if (null != appCompatTextViewGPXImport) {
			appCompatTextViewGPXImport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					actionGPXImport(view);
				}
			});
		}

		appCompatTextViewKomoot = (AppCompatTextView) rootView.findViewById(R.id.appCompatTextViewKomoot);
		if (null != appCompatTextViewKomoot) {
			appCompatTextViewKomoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					actionKomoot(view);
				}
			});
		}

		return rootView;
	}

	/**
	 * The view argument is not read; the intent and its translated title are fixed.
	 */
	public void actionKomoot(View view) {
		// getActivity() supplies the context, so this is meant to be called only while the
		// fragment is attached.
		QuickLinkFactory.startActivity(getActivity(),
				QuickLinkFactory.IntentActionToursKomoot, CommonUtils.translateString("Komoot"));
	}

	public void actionGPXImport(View view) {
		QuickLinkFactory.startActivity(getActivity(),
				QuickLinkFactory.IntentActionGPXImport, CommonUtils.translateString("GPXImport"));
	}
}
