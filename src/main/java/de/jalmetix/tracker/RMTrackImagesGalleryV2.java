/*
 * Hosts a ViewPager with a dot indicator showing the images of the track whose id comes from the
 * "TRACK_ID" argument. The adapter receives the indicator so it can refresh it. The image list is
 * reloaded on every resume, so images added or removed while the fragment was hidden appear.
 */
package de.jalmetix.tracker;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.CirclePageIndicator;

import de.jalmetix.main.RMActivity;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.utils.RMFragment;
import de.jalmetix.utils.RMLayoutInflater;

public class RMTrackImagesGalleryV2 extends RMFragment {
    private ViewPager pagerView;
    private RMTrackImagesGalleryAdapterV2 adapter;
    private int trackId;
    private CirclePageIndicator circlePageIndicator;
    @Override
    public View onCreateView(LayoutInflater initInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        RMLayoutInflater inflater = RMLayoutInflater.from(initInflater.getContext());
        View myView = inflater.inflate(R.layout.rm_track_image_gallery_viewpager_v2, container,false);
        // Bundle.getInt returns 0 when the key is absent.
        trackId=getArguments().getInt("TRACK_ID");
        pagerView=(ViewPager)myView.findViewById(R.id.pager_view);
        circlePageIndicator=(CirclePageIndicator)myView.findViewById(R.id.circlePageIndicator);
        adapter=new RMTrackImagesGalleryAdapterV2((RMActivity) getActivity(),trackId,circlePageIndicator);
        pagerView.setAdapter(adapter);
        // The indicator is bound after the adapter is set, because it reads its page count from
        // the pager's adapter.
        circlePageIndicator.setViewPager(pagerView);

        return myView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the image list and, through the adapter, refreshes both the pager and the
        // indicator.
        adapter.resetImagePaths();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

}
