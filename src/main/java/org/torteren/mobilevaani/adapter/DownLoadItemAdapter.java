/*
 * Shows one text row per ResourceList, with each row's name taken from the list passed in. The
 * list is held by reference, so a caller that changes it must notify the adapter. A tap passes the
 * tapped list's id to AppUtil.goToPlayActivity, with 0 and false as the other arguments.
 */
package org.torteren.mobilevaani.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.torteren.mobilevaani.R;
import org.torteren.mobilevaani.helper.AppUtil;
import org.torteren.mobilevaani.model.ResourceList;

/**
 * The downloads tab's lists; a tap opens the list on the player screen.
 */
public class DownLoadItemAdapter extends RecyclerView.Adapter<DownLoadItemAdapter.DownLoadItemViewHolder> {
    Context context;
    List<ResourceList> resourceLists;

    public DownLoadItemAdapter(Context context, List<ResourceList> resourceLists) {
        this.context = context;
        this.resourceLists = resourceLists;
    }

    /**
     * The click handler reads getAdapterPosition when the tap happens, not when the holder is
     * built. A holder is rebound to other rows as the list scrolls.
     */
    public class DownLoadItemViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        public DownLoadItemViewHolder(View view) {
            super(view);
            // The root view of row_library must be a TextView, or this cast fails.
            name = (TextView) view;
            // "Your downloads" (id 0) opens from local data, other lists are fetched when stale.
            view.setOnClickListener(v -> AppUtil.goToPlayActivity(resourceLists.get(getAdapterPosition()).getId(), 0, false));
        }
    }

    @NonNull
    @Override
    public DownLoadItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DownLoadItemViewHolder(LayoutInflater.from(context).inflate(R.layout.row_library, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DownLoadItemViewHolder holder, int position) {
        holder.name.setText(resourceLists.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return resourceLists.size();
    }
}
