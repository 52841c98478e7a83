package com.synnapps.carouselview;

/** Stand-in for the CarouselView library: told the position of a tapped page. */
public interface ImageClickListener {
    void onClick(int position);
}
