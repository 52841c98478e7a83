package com.greenfrvr.hashtagview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the HashtagView library, which no registry serves: one tag per item, showing the
 * transformed text; a tapped tag's item goes to every listener.
 */
public class HashtagView extends LinearLayout {
    private final List<TagsClickListener> listeners = new ArrayList<>();

    public interface DataTransform<T> {
        CharSequence prepare(T item);
    }

    public interface TagsClickListener {
        void onItemClicked(Object item);
    }

    public HashtagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Tags are plain TextViews with a fixed padding and colour, added to one LinearLayout, unlike
     * the library's HashtagView, which wraps tags into rows and styles them from attributes.
     */
    public <T> void setData(List<T> list, DataTransform<T> transform) {
        removeAllViews();
        for (final T item : list) {
            TextView tag = new TextView(getContext());
            tag.setText(transform.prepare(item));
            tag.setPadding(8, 4, 8, 4);
            tag.setTextColor(0xFF1565C0);
            tag.setOnClickListener(v -> {
                for (TagsClickListener listener : listeners) listener.onItemClicked(item);
            });
            addView(tag);
        }
    }

    public void addOnTagClickListener(TagsClickListener listener) {
        listeners.add(listener);
    }

    public void removeListeners() {
        listeners.clear();
    }
}
