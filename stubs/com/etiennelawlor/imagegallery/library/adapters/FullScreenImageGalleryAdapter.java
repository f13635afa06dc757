// Stand-in for lawloretienne ImageGallery's FullScreenImageGalleryAdapter, which no registry serves.
// A pager with one full-screen, zoomable image per page, loaded by the app's loader.
package com.etiennelawlor.imagegallery.library.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.etiennelawlor.imagegallery.library.view.TouchImageView;

import java.util.List;

public class FullScreenImageGalleryAdapter extends PagerAdapter {
    private final List<String> images;
    private FullScreenImageLoader fullScreenImageLoader;

    public interface FullScreenImageLoader {
        void loadFullScreenImage(ImageView iv, String imageUrl, int dimension, LinearLayout bgLinearLayout);
    }

    public FullScreenImageGalleryAdapter(List<String> images) {
        this.images = images;
    }

    public void setFullScreenImageLoader(FullScreenImageLoader loader) {
        this.fullScreenImageLoader = loader;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Context context = container.getContext();
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        TouchImageView imageView = new TouchImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        page.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (fullScreenImageLoader != null) {
            int dimension = context.getResources().getDisplayMetrics().widthPixels;
            fullScreenImageLoader.loadFullScreenImage(imageView, images.get(position), dimension, page);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
