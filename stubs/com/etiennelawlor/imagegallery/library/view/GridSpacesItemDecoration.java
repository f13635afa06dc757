// Stand-in for lawloretienne ImageGallery's GridSpacesItemDecoration, which no registry serves.
// Puts an even gap of the given size between the cells of a grid with the given number of columns.
package com.etiennelawlor.imagegallery.library.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;
    private final int columns;

    public GridSpacesItemDecoration(int space, int columns) {
        this.space = space;
        this.columns = columns;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position < 0) {
            return;
        }
        int column = position % columns;
        outRect.left = column * space / columns;
        outRect.right = space - (column + 1) * space / columns;
        if (position >= columns) {
            outRect.top = space;
        }
    }
}
