// Stand-in for lawloretienne ImageGallery's ImageGalleryAdapter, which no registry serves.
// A grid of square thumbnails: each cell's image is loaded by the app's loader, a tap reports its position.
package com.etiennelawlor.imagegallery.library.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class ImageGalleryAdapter extends RecyclerView.Adapter<ImageGalleryAdapter.ImageViewHolder> {
    private final List<String> images;
    private OnImageClickListener onImageClickListener;
    private ImageThumbnailLoader imageThumbnailLoader;

    public interface OnImageClickListener {
        void onImageClick(int position);
    }

    public interface ImageThumbnailLoader {
        void loadImageThumbnail(ImageView iv, String imageUrl, int dimension);
    }

    public ImageGalleryAdapter(List<String> images) {
        this.images = images;
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.onImageClickListener = listener;
    }

    public void setImageThumbnailLoader(ImageThumbnailLoader loader) {
        this.imageThumbnailLoader = loader;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        int columns = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 3;
        int dimension = context.getResources().getDisplayMetrics().widthPixels / columns;
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dimension));
        return new ImageViewHolder(imageView, dimension);
    }

    @Override
    public void onBindViewHolder(final ImageViewHolder holder, int position) {
        if (imageThumbnailLoader != null) {
            imageThumbnailLoader.loadImageThumbnail(holder.imageView, images.get(position), holder.dimension);
        }
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getAdapterPosition();
                if (onImageClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    onImageClickListener.onImageClick(adapterPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final int dimension;

        ImageViewHolder(ImageView imageView, int dimension) {
            super(imageView);
            this.imageView = imageView;
            this.dimension = dimension;
        }
    }
}
