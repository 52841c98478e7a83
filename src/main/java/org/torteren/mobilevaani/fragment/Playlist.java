/*
 * Builds the home screen from the resource groups in app.localData.resourcesWrapper and sends each
 * tap to HomeActivity.goToPlayActivity. Group 0 fills the header with its name, a carousel with
 * one page per resource list, and four top-item titles. Groups 1 to the second-to-last each fill
 * one of sixteen preset layout sections with a horizontal ResourceListAdapter and four more
 * top-item titles, and the last group is not shown here. Top-item taps first store the item id in
 * app.jumpToItemId and then open the item's resource list, while carousel and list taps pass an id
 * or a position straight on.
 */
package org.torteren.mobilevaani.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageClickListener;
import com.synnapps.carouselview.ImageListener;

import java.util.ArrayList;
import java.util.List;

import org.torteren.mobilevaani.App;
import org.torteren.mobilevaani.R;
import org.torteren.mobilevaani.activity.HomeActivity;
import org.torteren.mobilevaani.adapter.ResourceListAdapter;
import org.torteren.mobilevaani.helper.AppUtil;
import org.torteren.mobilevaani.model.ResourcesWrapper;

public class Playlist extends Fragment implements ResourceListAdapter.RecyclerViewClickListener{

    Bundle args;
    TextView tv;
    CarouselView cv;
    App app;

    public Playlist(){
    }

    /**
     * Called by ResourceListAdapter for a row tap, and the int it reports goes to goToPlayActivity
     * unchanged. Assumes the host activity is a HomeActivity.
     */
    public void recyclerViewListClicked(View v, int pos) {
        HomeActivity activity =(HomeActivity) getActivity();
        activity.goToPlayActivity(pos);
    }

    /**
     * Kept as a view tag, so each click listener finds the tapped top item by group index and
     * position at click time.
     */
    public class TopItemsTag{
        int resourceGroup = 0;
        int position = 0;
        TopItemsTag(int resourceGroup, int position){
            this.resourceGroup = resourceGroup;
            this.position = position;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        app = App.getApplication();
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);

        final List<ResourcesWrapper.ResourceGroup> resourceGroups = app.localData.resourcesWrapper.resource_group_map;


        tv = (TextView) view.findViewById(R.id.trending);
        // Assumes at least one group, and group 0 always feeds the header.
        tv.setText(resourceGroups.get(0).name);

        cv = view.findViewById(R.id.carouselView);
        cv.setPageCount(resourceGroups.get(0).resource_lists.size());

        // Tapping carousel page n opens resource list n of group 0 by its id.
        cv.setImageClickListener(new ImageClickListener() {
            @Override
            public void onClick(int position) {
                ((HomeActivity) getActivity()).goToPlayActivity(resourceGroups.get(0).resource_lists.get(position).id);
            }
        });


        ImageListener imageListener = new ImageListener() {

            @Override
            public void setImageForPosition(int position, ImageView imageView) {

                // Any exception while building the request falls back to loading the logo. The
                // logo is also the placeholder and error image of the normal request.
                try {
                    // The image name is recast by AppUtil.imageRecast and encoded by
                    // app.EncodeS3Urls before it is appended to a fixed base address.
                    Picasso.with(getActivity())
                            .load("https://s3.ap-south-1.amazonaws.com/example-bucket/images/" + app.EncodeS3Urls(AppUtil.imageRecast(resourceGroups.get(0).resource_lists.get(position).image, 0)))
                            .placeholder(R.drawable.gv_logo)
                            .fit()
                            .error(R.drawable.gv_logo)
                            .into(imageView);
                }catch(Exception e){
                    Picasso.with(getActivity()).load(R.drawable.gv_logo).into(imageView);
                    }

            }
        };

        cv.setImageListener(imageListener);


        TextView[] itemTitles = {
                (TextView) view.findViewById(R.id.top).findViewById(R.id.itemTitle1),
                (TextView) view.findViewById(R.id.top).findViewById(R.id.itemTitle2),
                (TextView) view.findViewById(R.id.top).findViewById(R.id.itemTitle3),
                (TextView) view.findViewById(R.id.top).findViewById(R.id.itemTitle4)
        };


        // Each group must have at least four top items, or get throws.
        for(int i=0; i<4; i++){
            itemTitles[i].setText(resourceGroups.get(0).top_items.get(i).title);
            itemTitles[i].setTag(new TopItemsTag(0, i));

            itemTitles[i].setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    TopItemsTag tag = (TopItemsTag) v.getTag();

                    // The jump target is set before navigating, so it is already in place when
                    // goToPlayActivity runs.
                    app.jumpToItemId = resourceGroups.get(tag.resourceGroup).top_items.get(tag.position).item_id;

                    ((HomeActivity) getActivity()).goToPlayActivity(resourceGroups.get(tag.resourceGroup).top_items.get(tag.position).res_id);
                }
            });
        }

        TextView resourceGroupName;

        // Slot 0 stays null so that group index i maps straight to sections[i]. The loop below
        // starts at 1 and never touches slot 0.
        View[] sections = { null,
                view.findViewById(R.id.group1),
                view.findViewById(R.id.group2),
                view.findViewById(R.id.group3),
                view.findViewById(R.id.group4),
                view.findViewById(R.id.group5),
                view.findViewById(R.id.group6),
                view.findViewById(R.id.group7),
                view.findViewById(R.id.group8),
                view.findViewById(R.id.group9),
                view.findViewById(R.id.group10),
                view.findViewById(R.id.group11),
                view.findViewById(R.id.group12),
                view.findViewById(R.id.group13),
                view.findViewById(R.id.group14),
                view.findViewById(R.id.group15),
                view.findViewById(R.id.group16)

        };

        // Skips group 0, which fills the header, and the last group. Example: with 5 groups, i
        // runs from 1 to 3 and fills group1 to group3. More than 18 groups would index past the
        // end of sections.
        for(int i=1; i<resourceGroups.size()-1; i++) {

            // Only the sections that receive a group are made visible here.
            sections[i].setVisibility(View.VISIBLE);
            resourceGroupName = ((TextView) sections[i].findViewById(R.id.resourceGroupName));

            resourceGroupName.setText(resourceGroups.get(i).name);


            RecyclerView resourceRecyclerView = (RecyclerView) sections[i].findViewById(R.id.resourceGroupList);
            // Reverse layout and stack-from-end are set together, and changing either one moves
            // where the first item sits and which end the row fills from.
            LinearLayoutManager resourceLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, true);
            resourceLayoutManager.setStackFromEnd(true);
            resourceRecyclerView.setLayoutManager(resourceLayoutManager);

            // Copies the group's descs into a new list, so the adapter never holds the wrapper's
            // own list, though the desc objects themselves are still shared.
            List<ResourcesWrapper.ResourceDesc> rlists = new ArrayList<>();

            for(ResourcesWrapper.ResourceDesc l: resourceGroups.get(i).resource_lists) {
                rlists.add(l);
            }

            // Passes this fragment as the click listener and i as the group index.
            ResourceListAdapter resourceListAdapter = new ResourceListAdapter(rlists, this, i);
            resourceRecyclerView.setAdapter(resourceListAdapter);

            itemTitles = new TextView[]{
                    (TextView) sections[i].findViewById(R.id.itemTitle1),
                    (TextView) sections[i].findViewById(R.id.itemTitle2),
                    (TextView) sections[i].findViewById(R.id.itemTitle3),
                    (TextView) sections[i].findViewById(R.id.itemTitle4)
            };

            for(int j=0; j<4; j++){
                itemTitles[j].setText(resourceGroups.get(i).top_items.get(j).title);
                // The tag records the real group index i, so the click handler reads the same
                // group that this section shows.
                itemTitles[j].setTag(new TopItemsTag(i,j));
                itemTitles[j].setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        TopItemsTag tag = (TopItemsTag) v.getTag();

                        app.jumpToItemId = resourceGroups.get(tag.resourceGroup).top_items.get(tag.position).item_id;

                        ((HomeActivity) getActivity()).goToPlayActivity(resourceGroups.get(tag.resourceGroup).top_items.get(tag.position).res_id);
                    }
                });
            }
        }

        return view;

    }

}
