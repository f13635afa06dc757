/*
 * Serves the valid images of one track as ViewPager pages, and a long press on a page offers to
 * delete that image. imagePaths holds only the paths of valid entries, so a page position counts
 * valid entries only. The delete dialog depends on that when it maps a position back to the track
 * manager's list. resetImagePaths rebuilds the list and notifies both the pager and the
 * CirclePageIndicator. Because getItemPosition returns POSITION_NONE, every page is rebuilt after
 * each reset.
 */
package de.jalmetix.tracker;

import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;

import de.jalmetix.main.RMActivity;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.XLContentFileArray;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;

import java.util.ArrayList;

public class RMTrackImagesGalleryAdapterV2 extends PagerAdapter {


    private RMLayoutInflater inflater;
    /**
     * File paths of the track's valid images, in the track manager's order; the page count equals
     * its size.
     */
    private ArrayList<String> imagePaths = new ArrayList<String>();
    private RMActivity activity;
    private final TrackManagerAPI trackManagerAPI;
    private final int trackId;
    private final CirclePageIndicator circlePageIndicator;

    public RMTrackImagesGalleryAdapterV2(RMActivity activity,int trackId,CirclePageIndicator circlePageIndicator) {
        this.activity = activity;
        this.trackManagerAPI = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
        this.trackId=trackId;
        this.circlePageIndicator=circlePageIndicator;
        resetImagePaths();
    }

    @Override
    public int getCount() {

        return imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's root is a RelativeLayout, and instantiateItem returns that view itself as
        // the page key.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        inflater = RMLayoutInflater.from(ScarpedApp.getContext());
        View itemView = inflater.inflate(R.layout.rm_track_image_v2, container,false);

        ImageView imageView = (ImageView)itemView.findViewById(R.id.track_gallery_imageview);
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The position is captured when the page is built. This stays correct because
                // every reset rebuilds all pages.
                dialog(container,position);
                return true;
            }
        });
        // Image paths are stored without a scheme, so the file prefix is added for the image
        // loader.
        CommonUtils.getImageLoader().displayImage("file://" + imagePaths.get(position), imageView);

        ((ViewPager) container).addView(itemView);

        return itemView;
    }

    private void dialog(final ViewGroup container,final int position) {

        Builder dialog=new Builder(activity);
        dialog.setMessage("Do you want to delete this image?");
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes the valid entry at this position from the track's current image list, then
                // rebuilds the paths. The rebuild also refreshes the pager and the indicator.
                XLContentFileArray images = trackManagerAPI.getImages(trackId);
                int validIndex = -1;
                for (int i = 0; i < images.size(); i++) {
                    // validIndex counts only valid entries, and the && skips the increment for
                    // invalid ones. For example, with entries [valid, invalid, valid] and position
                    // 1, i=0 gives 0, i=1 is skipped, and i=2 gives 1, so entry 2 is removed.
                    if (images.get(i).isValid() && ++validIndex == position) {
                        trackManagerAPI.removeImage(trackId, images.get(i));
                        break;
                    }
                }
                resetImagePaths();
                CommonUtils.showStyledToast(ScarpedApp.getContext(),"Image deleted",Toast.LENGTH_SHORT);
                // Once the last image is gone, the activity refreshes its own UI.
                if(imagePaths.size()==0){
                    activity.updateUI();
                }
            }
        });
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();
    }

    public  void resetImagePaths(){
        imagePaths.clear();
        // An invalid track id leaves the list empty, which gives zero pages.
        if(trackId!=TrackManagerAPI.getInvalidTrackId()) {
            XLContentFileArray filePathArray = trackManagerAPI.getImages(trackId);
            if(!filePathArray.isEmpty()) {
                for (int i =0;i<filePathArray.size();i++)
                {
                    if(filePathArray.get(i).isValid()){
                        imagePaths.add(filePathArray.get(i).getPathString());
                    }
                }

            }
        }
        // Both notifications are needed, because the indicator counts its dots separately from the
        // pager.
        this.notifyDataSetChanged();
        circlePageIndicator.notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);

    }
    @Override
    public int getItemPosition(Object object) {
        // Makes ViewPager destroy and rebuild every page after a notify, so a deleted image's page
        // disappears and every page's long-click position is refreshed.
        return POSITION_NONE;
    }
}
