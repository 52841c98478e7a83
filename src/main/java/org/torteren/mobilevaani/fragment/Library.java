/*
 * Shows one level of the library folder tree in a list, and keeps which folder is open in fields
 * on the shared App object. On each view creation it turns the folder records from the resources
 * wrapper into one list per folder: its child folders followed by its resource lists. These lists
 * are stored in app.foldersInFolderMap, and the adapter is filled with the entry for
 * app.currentFolderId. The up button, or any caller of resetToLibraryHome, brings the view back to
 * the root folder's contents.
 */
package org.torteren.mobilevaani.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.torteren.mobilevaani.App;
import org.torteren.mobilevaani.R;
import org.torteren.mobilevaani.adapter.LibraryItemAdapter;
import org.torteren.mobilevaani.model.ResourcesWrapper;

public class Library extends Fragment {

    LibraryItemAdapter libraryItemAdapter;
    FloatingActionButton fab;
    /**
     * Taken once when the fragment is created, and all folder navigation state is read and written
     * through it.
     */
    App app = App.getApplication();

    ListView folderList;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_library, container, false);

        ResourcesWrapper resourcesWrapper =  App.getApplication().localData.resourcesWrapper;

        libraryItemAdapter = new LibraryItemAdapter(getActivity(), R.layout.row_library);

        Map<Integer,ResourcesWrapper.ResourceDesc> createdFoldersMap = new HashMap<>();
        for(ResourcesWrapper.LibraryFolder f: resourcesWrapper.libraries_map){
            // ResourceDesc is an inner class, so a new ResourcesWrapper serves as its enclosing
            // instance. Each folder becomes one entry keyed by its id.
            ResourcesWrapper.ResourceDesc r =(new ResourcesWrapper()).new ResourceDesc(f.id, f.name, f.image, 0, f.root_folder);
            createdFoldersMap.put(f.id, r);

            // If several folders are flagged as root, the last one wins. The current folder is set
            // only while it is still 0, so an open subfolder is kept when the view is rebuilt.
            if(f.root_folder){
                app.rootFolderId = f.id;
                if (app.currentFolderId == 0) {
                    app.currentFolderId = f.id;
                }
            }
        }

        for(ResourcesWrapper.LibraryFolder folder: resourcesWrapper.libraries_map){
            List<ResourcesWrapper.ResourceDesc> foldersInFolder = new ArrayList<>();
            // Child ids with no matching folder record are skipped. Folders are added before
            // resource lists, so subfolders head each level.
            for(Integer fo: folder.folders){
                if(createdFoldersMap.get(fo) != null)
                    foldersInFolder.add(createdFoldersMap.get(fo));
            }
            for(ResourcesWrapper.ResourceDesc res: folder.resource_lists){
                // Marks each resource list desc as type 1. This changes the wrapper's own objects,
                // not copies of them.
                res.type = 1;
                foldersInFolder.add(res);
            }

            app.foldersInFolderMap.put(folder.id, foldersInFolder);
        }

        libraryItemAdapter.addAll(app.foldersInFolderMap.get(app.currentFolderId));

        folderList = (ListView) view.findViewById(R.id.libraryList);
        folderList.setAdapter(libraryItemAdapter);
        // Shown in place of the list whenever the adapter holds no rows.
        folderList.setEmptyView(view.findViewById(R.id.emptyDownloads));

        fab = (FloatingActionButton) view.findViewById(R.id.icon_up);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetToLibraryHome();
            }
        });
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Returns false and does nothing when the root is already open. Otherwise it swaps the adapter
     * contents for the root folder's list, invalidates the list view, shows a toast and returns
     * true, so the caller can tell that the view changed.
     */
    public boolean resetToLibraryHome(){
        if(app.currentFolderId == app.rootFolderId) {
            return false;
        }

        app.currentFolderId = app.rootFolderId;
        libraryItemAdapter.ClearAndAddAll(app.foldersInFolderMap.get(app.currentFolderId));
        libraryItemAdapter.notifyDataSetInvalidated();

        Toast.makeText(getContext(), R.string.library_home, Toast.LENGTH_SHORT).show();
        return true;
    }
}
