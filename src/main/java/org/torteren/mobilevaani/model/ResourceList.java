/*
 * Holds one resource list: its descriptive fields, the Item objects it contains, linked resource
 * descriptors and a perms string that defaults to 1111. Instances come either from the no-argument
 * constructor plus setters or from the full constructor. removeNullsFromItems then fills null
 * fields with defaults and calls each Item's removeNulls, so it should run before the data is
 * shown.
 */
package org.torteren.mobilevaani.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.torteren.mobilevaani.R;
import org.torteren.mobilevaani.helper.AppUtil;

public class ResourceList {
    private int id;
    private String description = "";
    private String image = "";
    private String name = "";
    /**
     * A boxed Integer that the no-argument constructor leaves null; getPosition unboxes it and
     * throws NullPointerException until setPosition or the full constructor assigns it.
     */
    private Integer position;
    private String resource_url = "";
    private String ticker = "";
    private String type = "";
    public List<Item> item_List = new ArrayList<>();
    public List<ResourcesWrapper.ResourceDesc> linked_rs = new ArrayList<>();
    public String perms = "1111";

    public ResourceList() {

    }

    public ResourceList(int id, String description, String image,
                        String name, int position, String resource_url,
                        String ticker, String type, List<Item> item_List,
                        List<ResourcesWrapper.ResourceDesc> linked_rs, String perms) {
        this.id = id;
        this.description = description;
        this.image = image;
        this.name = name;
        this.position = position;
        this.resource_url = resource_url;
        this.ticker = ticker;
        this.type = type;
        // Copies the argument lists into this object's own lists with addAll, so later changes to
        // the caller's lists don't show here; a null list argument throws NullPointerException.
        this.item_List.addAll(item_List);
        this.linked_rs.addAll(linked_rs);
        this.perms = perms;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public List<Item> getItem_List() {
        return item_List;
    }

    /**
     * Unlike the constructor, this stores the given reference itself, which may be null;
     * removeNullsFromItems restores an empty list in that case.
     */
    public void setItem_List(List<Item> item_List) {
        this.item_List = item_List;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getResource_url() {
        return resource_url;
    }

    public void setResource_url(String resource_url) {
        this.resource_url = resource_url;
    }

    public String getTicker() {
        return ticker;
    }

    public void setTicker(String ticker) {
        this.ticker = ticker;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void removeNullsFromItems(Context v){
        if( image == null )
            image = "mv_logo.jpeg";
        if( name == null )
            name = v.getString( R.string.not_available );
        if( ticker == null )
            ticker =  v.getString( R.string.not_available );
        if( description == null )
            description =  v.getString( R.string.not_available );
        // Builds the fallback URL by passing the default_s3_url string resource through
        // AppUtil.formRequestUrl.
        if( resource_url == null )
            resource_url =  AppUtil.formRequestUrl(v, v.getString(R.string.default_s3_url) );
        if( type == null )
            type =  "CHANNEL";
        if( perms == null )
            perms =  "1111";
        if( linked_rs == null )
            linked_rs =  new ArrayList<>();
        if( item_List == null )
            item_List =  new ArrayList<>();
        // Runs after the null check above, so item_List is not null here; each element's
        // removeNulls is called, and a null element would throw NullPointerException.
        for (int i = 0; i < item_List.size(); i++) {
            item_List.get(i).removeNulls(v);
        }

    }
}
