package com.synnapps.carouselview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Stand-in for the CarouselView library, which no registry serves: a horizontal row of pages,
 * each an ImageView that the ImageListener fills; a tapped page reports its position.
 */
public class CarouselView extends HorizontalScrollView {
    private final LinearLayout pages;
    private int pageCount;
    private ImageListener imageListener;
    private ImageClickListener imageClickListener;

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pages = new LinearLayout(context);
        addView(pages);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        showPages();
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
        showPages();
    }

    public void setImageClickListener(ImageClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }

    /**
     * Pages here never slide on their own and no page indicator is drawn, unlike the library's
     * CarouselView, which can slide on a timer and shows indicators.
     */
    private void showPages() {
        pages.removeAllViews();
        int width = getResources().getDisplayMetrics().widthPixels;
        for (int i = 0; i < pageCount; i++) {
            final int position = i;
            ImageView page = new ImageView(getContext());
            page.setScaleType(ImageView.ScaleType.CENTER_CROP);
            page.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
            page.setOnClickListener(v -> {
                if (imageClickListener != null) imageClickListener.onClick(position);
            });
            pages.addView(page);
            if (imageListener != null) imageListener.setImageForPosition(position, page);
        }
    }
}
