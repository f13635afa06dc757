/*
 * Share page of the track details screen, with two buttons whose icons are loaded synchronously
 * from the app's persistent images folder. Clicks are passed on to the host RMTrackDetailsV2, to
 * actionShareWithFriend or actionUploadToKomoot. The host is either passed to the constructor or,
 * when the fragment is made through the no-argument constructor, taken from getActivity() in
 * onCreateView.
 */
package de.jalmetix.tracker;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.RMFragment;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;

@SuppressLint("ValidFragment")
public class RMTrackDetailsShare extends RMFragment {

    AppCompatButton btnShareFriend;
    AppCompatButton btnKomoot;

    /**
     * Set by the one-argument constructor. It is null when the system recreates the fragment
     * through the no-argument constructor, until onCreateView fills it.
     */
    RMTrackDetailsV2 parentActivity;

    public RMTrackDetailsShare() {
        super();
    }

    @SuppressLint("ValidFragment")
    public RMTrackDetailsShare(RMTrackDetailsV2 activity) {
        super();
        parentActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater initInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Recovers the host after recreation, but only if the host activity really is an
        // RMTrackDetailsV2.
        if(parentActivity==null && getActivity() instanceof RMTrackDetailsV2) parentActivity = (RMTrackDetailsV2) getActivity();

        RMLayoutInflater inflater = RMLayoutInflater.from(initInflater.getContext());
        View myView = inflater.inflate(R.layout.fragment_track_details_share, container, false);

        // Turns the persistent storage path into a file URL that the image loader can open; file
        // names are appended to it.
        String picPath = "file://"+ ScarpedApp.getInstance().getPersistentsPath() + "/images/";

        btnShareFriend = (AppCompatButton) myView.findViewById(R.id.btnShareFriend);
        if(btnShareFriend!=null)
        {
            // Loads synchronously on the calling thread and shows the icon to the left of the
            // button text.
            Bitmap bitmap = CommonUtils.getImageLoader().loadImageSync(picPath + "icon_trackdetails_share.png");
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            btnShareFriend.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        btnKomoot = (AppCompatButton) myView.findViewById(R.id.btnKomoot);
        if(btnKomoot!=null)
        {
            Bitmap bitmap = CommonUtils.getImageLoader().loadImageSync(picPath + "icon_komoot.png");
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            btnKomoot.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        // Below Lollipop, both buttons get a flat background color.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
        {
            if(btnShareFriend!=null) btnShareFriend.setBackgroundColor(Color.parseColor("#00b0f0"));
            if(btnKomoot!=null) btnKomoot.setBackgroundColor(Color.parseColor("#76b71a"));
        }

        // Looks up the same button again. This local variable hides the field of the same name for
        // the rest of the method.
        AppCompatButton btnShareFriend = (AppCompatButton) myView.findViewById(R.id.btnShareFriend);
        if(btnShareFriend!=null) btnShareFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons pass the clicked view on to the host activity.
                parentActivity.actionShareWithFriend(v);
            }
        });

        AppCompatButton btnShareKomoot = (AppCompatButton) myView.findViewById(R.id.btnKomoot);
        if(btnShareKomoot!=null) btnShareKomoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentActivity.actionUploadToKomoot(v);
            }
        });

        return myView;
    }

}
