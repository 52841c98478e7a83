/*
 * Lists the entries of the open folder as TextViews with an icon chosen by type. Tapping a folder
 * records it in App.currentFolderId and replaces the contents with that folder's children from
 * App.foldersInFolderMap, so one ListView walks down the tree. Tapping a list asks the hosting
 * HomeActivity to open it, so the adapter needs a HomeActivity as its context.
 */
package org.torteren.mobilevaani.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import org.torteren.mobilevaani.App;
import org.torteren.mobilevaani.R;
import org.torteren.mobilevaani.activity.HomeActivity;
import org.torteren.mobilevaani.model.ResourcesWrapper;

/**
 * The entries of the open library folder: subfolders (type 0) open inside the tab, lists (type 1)
 * open on the player screen.
 */
public class LibraryItemAdapter extends ArrayAdapter<ResourcesWrapper.ResourceDesc> {
    App app = App.getApplication();
    int layout;

    public LibraryItemAdapter(Context context, int layout) {
        super(context, layout);
        this.layout = layout;
    }

    /**
     * Replaces the shown entries in place. The ListView refreshes because ArrayAdapter notifies on
     * clear and addAll by default.
     */
    public void ClearAndAddAll(List<ResourcesWrapper.ResourceDesc> entries) {
        clear();
        addAll(entries);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Reuses a recycled row when one is given. The root of the layout must be a TextView.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false));
        final ResourcesWrapper.ResourceDesc entry = getItem(position);
        row.setText(entry.name);
        // Any type other than 0 gets the play icon and is opened as a list.
        row.setCompoundDrawablesWithIntrinsicBounds(entry.type == 0 ? R.drawable.ic_community : R.drawable.ic_play, 0, 0, 0);
        row.setOnClickListener(v -> {
            if (entry.type == 0) {
                // Updating currentFolderId here keeps it naming the folder whose children are
                // shown.
                app.currentFolderId = entry.id;
                ClearAndAddAll(app.foldersInFolderMap.get(entry.id));
            } else {
                ((HomeActivity) getContext()).goToPlayActivity(entry.id);
            }
        });
        return row;
    }
}
