/*
 * Feeds one home section's row of lists. Each row shows a list's name and an image that Picasso
 * loads from the home data's root_url under "images/". Rows read their entries straight from the
 * list passed in. Taps go to the RecyclerViewClickListener supplied by the caller.
 */
package org.torteren.mobilevaani.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.torteren.mobilevaani.App;
import org.torteren.mobilevaani.R;
import org.torteren.mobilevaani.helper.AppUtil;
import org.torteren.mobilevaani.model.ResourcesWrapper;

/**
 * The row of lists in one home feed section. A tap hands the list's id to the listener.
 */
public class ResourceListAdapter extends RecyclerView.Adapter<ResourceListAdapter.ResourceListViewHolder> {
    /**
     * App.onCreate sets this singleton, so it must already exist when the adapter is built.
     */
    App app = App.getApplication();
    List<ResourcesWrapper.ResourceDesc> resourceLists;
    RecyclerViewClickListener itemListener;

    /**
     * Receivers get the tapped list's id in pos, not its row position.
     */
    public interface RecyclerViewClickListener {
        void recyclerViewListClicked(View v, int pos);
    }

    public ResourceListAdapter(List<ResourcesWrapper.ResourceDesc> resourceLists, RecyclerViewClickListener itemListener, int group) {
        this.resourceLists = resourceLists;
        this.itemListener = itemListener;
    }

    public class ResourceListViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView image;

        public ResourceListViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.listName);
            image = view.findViewById(R.id.listImage);
            // The second argument is the entry's id, not its position. The position is read at tap
            // time because a holder is rebound to other rows while scrolling.
            view.setOnClickListener(v -> itemListener.recyclerViewListClicked(v, resourceLists.get(getAdapterPosition()).id));
        }
    }

    @NonNull
    @Override
    public ResourceListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ResourceListViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_resource_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ResourceListViewHolder holder, int position) {
        ResourcesWrapper.ResourceDesc resourceList = resourceLists.get(position);
        holder.name.setText(resourceList.name);
        // The image URL is root_url + "images/" + the file name that AppUtil.imageRecast(image, 0)
        // returns, escaped with Uri.encode. The encoding also escapes "/", so the name forms one
        // path segment. For example, a name "a b.png" would appear as "a%20b.png". The logo shows
        // while the image loads and stays if loading fails.
        Picasso.with(holder.image.getContext())
                .load(app.localData.resourcesWrapper.root_url + "images/" + app.EncodeS3Urls(AppUtil.imageRecast(resourceList.image, 0)))
                .placeholder(R.drawable.gv_logo)
                .error(R.drawable.gv_logo)
                .into(holder.image);
    }

    @Override
    public int getItemCount() {
        return resourceLists.size();
    }
}
