/*
 * Builds the Downloads screen as a vertical list of resource lists. The list starts with the
 * user's downloads, then the favourite lists, then each list of the last resource group that is
 * not a favourite. It reads and updates the shared App.localData store, registering the downloads
 * list under key 0 and creating placeholder entries for group lists it does not yet hold, then
 * hands the assembled list to DownLoadItemAdapter.
 */
package org.torteren.mobilevaani.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.torteren.mobilevaani.App;
import org.torteren.mobilevaani.R;
import org.torteren.mobilevaani.adapter.DownLoadItemAdapter;
import org.torteren.mobilevaani.model.ResourceList;
import org.torteren.mobilevaani.model.ResourcesWrapper;

public class Download extends Fragment {

    DownLoadItemAdapter downLoadItemAdapter;
    RecyclerView downloadList;
    public void Download(){

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_download, container, false);

        // The downloads list takes its title from the string resource each time the view is built.
        App.localData.downloads.setName(getString(R.string.your_downloads));

        List<ResourceList> resourceLists = new ArrayList<>();
        // Key 0 holds the downloads list in the map. save runs here, before the loop below adds
        // any placeholders to the same map.
        App.localData.resourceListsMap.put(0, App.localData.downloads);
        App.localData.save(getContext());

        resourceLists.add(App.localData.downloads);

        // Favourites hold list ids, and ids with no entry in the map are skipped rather than added
        // as null rows.
        for(int i=0; i< App.localData.favourites.size(); i++){
            ResourceList list = App.localData.resourceListsMap.get(App.localData.favourites.get(i));
            if (list != null) {
                resourceLists.add(list);
            }
        }

        // Non-favourite lists of the last resource group follow the favourites
        int j = App.localData.resourcesWrapper.resource_group_map.size() -1;

        // Needs at least one resource group: with an empty group map, j is -1 and get throws.
        List<ResourcesWrapper.ResourceDesc> otherResources = App.localData.resourcesWrapper.resource_group_map.get(j).resource_lists;

        for(ResourcesWrapper.ResourceDesc d : otherResources){
            if(!App.localData.favourites.contains(d.id)) {
                if (!App.localData.resourceListsMap.containsKey(d.id)) {
                    // A list the map does not hold yet gets a placeholder with empty item lists,
                    // the root URL and a not-available label, so every row has a ResourceList to
                    // show. Once stored, later builds of this view reuse it instead of creating
                    // another.
                    ResourceList resourceList = new ResourceList(d.id, d.name, d.image, d.name, 0, App.localData.resourcesWrapper.root_url, getContext().getString(R.string.not_available), "CHANNEL", new ArrayList<>(), new ArrayList<>(), "1111");
                    App.localData.resourceListsMap.put(d.id, resourceList);
                }

                resourceLists.add(App.localData.resourceListsMap.get(d.id));
            }
        }

        downLoadItemAdapter = new DownLoadItemAdapter(getContext(), resourceLists);

        downloadList =  view.findViewById(R.id.downloadList);

        RecyclerView.LayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        downloadList.setLayoutManager(manager);

        downloadList.setAdapter(downLoadItemAdapter);

        // Stops the list from taking part in nested scrolling with an enclosing scrolling parent.
        downloadList.setNestedScrollingEnabled(false);

        downloadList = (RecyclerView) view.findViewById(R.id.downloadList);
        downloadList.setAdapter(downLoadItemAdapter);

        return view;
    }

    @Override
    public void onStop(){
        super.onStop();
    }
}
