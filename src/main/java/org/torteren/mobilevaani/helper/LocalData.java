/*
 * Holds the app's local state and persists all of it as one JSON file, written and read with Gson,
 * in the app's external files directory. init must run first. It builds a default downloads list,
 * loads the file if it exists and copies in each non-null field, and falls back to bundled asset
 * defaults for the resource wrapper. It then registers downloads under key 0. addItems and
 * setResourceWrapper save the whole object at once, while addJsonToSession and purgeResourceLists
 * change only memory until the next save. SessionJson builds timestamped event records.
 */
package org.torteren.mobilevaani.helper;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.torteren.mobilevaani.R;
import org.torteren.mobilevaani.model.Item;
import org.torteren.mobilevaani.model.ResourceList;
import org.torteren.mobilevaani.model.ResourcesWrapper;
import org.json.JSONObject;

public class LocalData {

    public List<Integer> favourites = new ArrayList<>();
    public List<Long> likedItems = new ArrayList<>();
    public ResourceList downloads = new ResourceList();
    public ResourcesWrapper resourcesWrapper = new ResourcesWrapper();
    public List<String> sessionData = new ArrayList<>();

    /**
     * Cached resource lists keyed by integer id; resourceListsCacheMap holds the cache time for
     * each key.
     */
    public HashMap<Integer, ResourceList> resourceListsMap = new HashMap<>();
    public HashMap<Integer, Date> resourceListsCacheMap = new HashMap<>();

    public void purgeResourceLists() {
        Iterator it = resourceListsCacheMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            System.out.println(pair.getKey() + " = " + pair.getValue());
            // An entry is dropped when it is older than 36 milliseconds by wall-clock time, its
            // key is not in favourites, and its key is not 0, the downloads list. Removal goes
            // through the iterator so the map can change during the loop, and the list with the
            // same key goes too. Lists without a cache time are never purged.
            if( new Date().getTime() - ((Date) pair.getValue()).getTime() > 36  && !favourites.contains(pair.getKey()) && ((Integer) pair.getKey()) != 0){
                it.remove();
                resourceListsMap.remove(pair.getKey());
            }
        }
    }

    /**
     * Appends with no duplicate check, then rewrites the whole file.
     */
    public void addItems(Item item, Context context){
        downloads.item_List.add(item);
        save(context);
    }

    public void setResourceWrapper(ResourcesWrapper resourcesWrapper, Context context){
        this.resourcesWrapper = resourcesWrapper;
        save(context);
    }

    public void init(Context context){
        // java.io.File collapses the doubled separator, and save builds the same path, so both
        // methods use one file.
        File file = new File(context.getExternalFilesDir(null) + "/data//localData.txt");
        try {
            // Built before the file is read, so this default downloads list stays in place when
            // the file is missing or holds no downloads.
            this.downloads = new ResourceList(0, context.getString(R.string.your_downloads),"", context.getString(R.string.your_downloads),0, context.getExternalFilesDir(null).toString() + "/", context.getString(R.string.not_available), "DOWNLOADS",new ArrayList(),new ArrayList(), "1110");
            if(file.exists()){
                FileInputStream stream = new FileInputStream(file);
                String jsonString = "";
                try {
                    FileChannel fc = stream.getChannel();
                    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                    // Decodes with the platform default charset, the same one that save's
                    // OutputStreamWriter encodes with.
                    jsonString = Charset.defaultCharset().decode(bb).toString();
                }catch(Exception e){
                    e.printStackTrace();
                }finally {
                    stream.close();
                }
                Gson gson = new Gson();
                // Gson returns null for an empty file, and in that case every field keeps its
                // current value.
                LocalData data = gson.fromJson(jsonString, LocalData.class);
                if(data != null) {
                    if(data.favourites != null) {
                        // Lists and maps are cleared and refilled rather than replaced, so
                        // existing references to these objects stay valid.
                        this.favourites.clear();
                        this.favourites.addAll(data.favourites);
                    }
                    if(data.downloads != null){
                        this.downloads = data.downloads;
                    }
                    if(data.sessionData != null) {
                        this.sessionData.clear();
                        this.sessionData.addAll(data.sessionData);
                    }
                    if(data.likedItems != null){
                        this.likedItems.clear();
                        this.likedItems.addAll(data.likedItems);
                    }
                    if(data.resourceListsMap != null){
                        resourceListsMap.clear();
                        resourceListsMap.putAll(data.resourceListsMap);
                    }
                    if(data.resourceListsCacheMap != null){
                        resourceListsCacheMap.clear();
                        resourceListsCacheMap.putAll(data.resourceListsCacheMap);
                    }
                    // Asset defaults replace the wrapper when it is missing, has no groups, or has
                    // any group with fewer than 4 top_items. For example, groups with 4, 5 and 2
                    // top items trigger defaults at the third group, and the loop stops there.
                    if(data.resourcesWrapper == null || data.resourcesWrapper.resource_group_map.size() == 0){
                        createDefaultWrapper(context);
                    }else {
                        this.resourcesWrapper = data.resourcesWrapper;
                        for (ResourcesWrapper.ResourceGroup resourceGroup : data.resourcesWrapper.resource_group_map){
                            if(resourceGroup.top_items == null || resourceGroup.top_items.size() < 4) {
                                createDefaultWrapper(context);
                                break;
                            }
                        }
                    }
                }
            }else{
                // First run: create the directory and an empty file. createDefaultWrapper then
                // saves, which fills the file.
                file.getParentFile().mkdirs();
                file.createNewFile();
                file.setReadable(true);
                file.setWritable(true);
                createDefaultWrapper(context);
            }
            // Key 0 always maps to the downloads list itself, not to a saved copy of it.
            resourceListsMap.put(0, downloads);
        }catch (Exception e){
            e.printStackTrace();
        }
}

    /**
     * Overwrites the file with the whole object, including resourceListsMap, where key 0 is the
     * downloads list. Write errors are printed, and close errors are ignored.
     */
    public void save(Context context){
        File file = new File(context.getExternalFilesDir(null) + "/data//localData.txt");
        OutputStreamWriter writer = null;
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            Gson gson = new Gson();
            writer = new OutputStreamWriter(fOut);
            writer.write(gson.toJson(LocalData.this, LocalData.class));
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            try {
                if (writer != null) {
                    writer.close();
                }
            }catch (Exception e){

            }
        }
    }

    public void createDefaultWrapper(Context context){
        try {
            InputStream is = context.getAssets().open("defaultResourceWrapper.json");
            // available() is taken as the asset's full size, and a single read fills the buffer.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            String json = new String(buffer, "UTF-8");
            JSONObject jsonObject = new JSONObject(json);
            Gson gson = new Gson();
            // Only the top-level "data" object of the asset is mapped onto ResourcesWrapper.
            this.resourcesWrapper = gson.fromJson(String.valueOf((JSONObject) jsonObject.get("data")), ResourcesWrapper.class);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even if loading the asset failed, so whatever wrapper is currently held gets
        // persisted.
        save(context);
    }

    public void addJsonToSession(SessionJson sessionJson){
        // Capped at 2000 records; further events are dropped silently.
        if(sessionData.size() >= 2000)
            return;
        sessionData.add(sessionJson.obj.toString());
    }

    /**
     * Each record starts with key "T", the local time as yyyy-MM-dd HH:mm:ss. Both put methods
     * return this for chaining, and reusing a key, including "T", overwrites its value.
     */
    public static class SessionJson{
        private JSONObject obj = new JSONObject();

        public SessionJson(){
            try {
                obj.put("T", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            }catch(Exception e){

            }
        }

        public SessionJson put(String key, String value){
            try {
                obj.put(key, value);
            }catch(Exception e){

            }
            return this;
        }

        public SessionJson put(String key, long value){
            try {
                obj.put(key, value);
            }catch(Exception e){

            }
            return this;
        }
    }
}
