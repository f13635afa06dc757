/*
 * RecyclerView adapter that shows one small image tile per webcam ID in camIds and opens the
 * webcam when a tile is tapped. Each bind looks up the shape, loads its image path, and attaches a
 * listener that re-reads the shape at click time. When online it opens a non-empty "quelle" image
 * via QuickLinkFactory, otherwise a non-empty "WEBCAM" page via ACTION_VIEW, otherwise a toast.
 * Offline it shows a hint dialog, and a null camIds gives zero items.
 */
package de.jalmetix.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeIDArray;
import de.jalmetix.scarpedAPI.ShapeObject;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMBaseObject;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.Utils;

import java.math.BigInteger;

public class RMWebcamAdapterSmall extends RecyclerView.Adapter<RMWebcamAdapterSmall.ViewHolder> {

    private Activity activity;
    private ShapeDatabaseAPI shapeDatabaseAPI;

    /**
     * Holds only the most recently inflated row; each ViewHolder keeps its own root for binding.
     */
    private View rootView;

    private ShapeIDArray camIds;

    public RMWebcamAdapterSmall(Activity activity, ShapeIDArray camIds) {
        this.activity = activity;
        this.camIds = camIds;
        // The shape database is fetched once, at construction.
        this.shapeDatabaseAPI = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        rootView = RMLayoutInflater.from(activity).inflate(R.layout.list_item_webcam_small, parent, false);
        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {

        // Positions outside 0..size-1, or a null camIds, return early and leave the holder with
        // its previous image and listener. The bound is compared as a long because size() is
        // compared against 1L.
        if (position < 0)
            return;

        if (camIds == null || position > camIds.size() - 1L)
            return;

        // Only the ID is captured, so the click handler fetches the current shape from the
        // database when tapped.
        final BigInteger id = camIds.get(position);
        ShapeObject camera = shapeDatabaseAPI.getShapeObject(id);
        RMBaseObject rmBaseObject = new RMBaseObject(camera);
        Utils.loadImagePath(viewHolder.ivImage, rmBaseObject.getImagePath());

        Utils.setOnClickListenerWithNullCheck(viewHolder.rootView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(ScarpedApp.getInstance().isConnectionEstablished(false)) {
                    ShapeObject wc = shapeDatabaseAPI.getShapeObject(id);

                    // if webcam provides direct image-URL
                    if( (Uri.parse(wc.getAttributeValue("quelle")) != null) && (wc.getAttributeValue("quelle").length() != 0) )
                    {
                        QuickLinkFactory.showWebcam(activity, wc.getID(), wc.getName(), wc.getAttributeValue("quelle"));
                    }
                    else // if webcam provides URL to web-page
                    {
                        if( (Uri.parse(wc.getAttributeValue("WEBCAM")) != null) && (wc.getAttributeValue("WEBCAM").length() != 0) )
                        {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(wc.getAttributeValue("WEBCAM")));
                            activity.startActivity(browserIntent);
                        }
                        else
                        {
                            CommonUtils.showStyledToast(activity, CommonUtils.translateString("no_url"), Toast.LENGTH_LONG);
                        }
                    }
                }
                else {
                    Builder builder = new Builder(activity);
                    // The OK button gets a null listener, so no extra action runs when it is
                    // pressed.
                    builder.setMessage(CommonUtils.translateString("strict_offline_message"))
                            .setTitle(CommonUtils.translateString("dialog_hint"))
                            .setPositiveButton(CommonUtils.translateString("okLabel"), null);
                    builder.show();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        int size = 0;

        if (camIds != null)
            size = (int)camIds.size();

        return size;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private View    rootView;
        private ImageView ivImage;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
            ivImage = (ImageView) view.findViewById(R.id.image);

        }
    }
}
