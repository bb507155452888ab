package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal scroller that loops: after its last item comes its first again, both ways.
 */
public class InfiniteScrollView {

    /**
     * Width and height of each item of a PSInfiniteScrollView.
     */
    public static class PSSize {
        public final int width;
        public final int height;

        public PSSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * An ImageView item that can make a copy of itself showing the same image.
     */
    public static class CloneableImageView extends ImageView {

        public CloneableImageView(Context context) {
            super(context);
        }

        public CloneableImageView cloneView() {
            CloneableImageView clone = new CloneableImageView(getContext());
            clone.setImageDrawable(getDrawable());
            clone.setScaleType(getScaleType());
            return clone;
        }
    }

    /**
     * Lays its items out in a row, followed by two copies of the row. Scrolling is kept inside the
     * middle row: at either end it jumps one row width, to the same picture in the other row.
     */
    public static class PSInfiniteScrollView extends HorizontalScrollView {

        private final PSSize itemSize;
        private final LinearLayout row;
        private final List<CloneableImageView> items = new ArrayList<CloneableImageView>();

        public PSInfiniteScrollView(Context context, PSSize itemSize) {
            super(context);
            this.itemSize = itemSize;
            setHorizontalScrollBarEnabled(false);
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, itemSize.height));
        }

        public void addItem(CloneableImageView item) {
            items.add(item);
            row.removeAllViews();
            for (int copy = 0; copy < 3; copy++) {
                for (CloneableImageView view : items) {
                    row.addView(copy == 1 ? view : view.cloneView(), new LinearLayout.LayoutParams(itemSize.width, itemSize.height));
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    scrollTo(rowWidth(), 0);
                }
            });
        }

        private int rowWidth() {
            return items.size() * itemSize.width;
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            if (rowWidth() > 0) {
                if (l <= 0) {
                    scrollTo(l + rowWidth(), t);
                } else if (l >= 2 * rowWidth()) {
                    scrollTo(l - rowWidth(), t);
                }
            }
        }
    }
}
