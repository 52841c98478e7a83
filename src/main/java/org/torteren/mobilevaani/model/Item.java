/*
 * Models one content item with its audio, media, author and tagging fields, filled once through
 * the all-arguments constructor. The constructor overwrites the empty-string initializers with
 * whatever it is given, so fields can end up null. removeNulls then replaces those nulls with
 * string resources from a Context, so callers should run it after construction and before the
 * fields are displayed.
 */
package org.torteren.mobilevaani.model;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.torteren.mobilevaani.R;

public class Item {


    public long itemId;
    public String audio = "";
    public String contributor = "";
    public String creation_datetime = "";
    public String image = "";
    public int likes;
    public String location = "";
    public String msisdn = "";
    public String published_datetime = "";
    public int rating;
    public String title = "";
    public String transcription = "";
    public int duration;
    public long user_id;

    public String userName = "";
    public String userShortDesc = "";
    public String user_image = "";
    public boolean is_reporter = false;
    public boolean is_comment = false;
    public long parent_id;
    public String youtubeUrl = "";
    public String video_id = "";
    public int user_resourcelist_id;
    /**
     * Can be null when passed to the constructor; removeNulls replaces it with an empty list.
     */
    public ArrayList<HashTag> hashtags;
    /**
     * Not set by the constructor, so it keeps the default 0 unless assigned directly.
     */
    public int ai_id;

    public Item(long itemId, String audio, String contributor,
                String creation_datetime, String image, int likes, String location,
                String msisdn, String published_datetime, int rating, String title,
                String transcription, int duration, long user_id, String userName,
                String userShortDesc, String user_image,
                boolean is_reporter, boolean is_comment, long parent_id, String url,
                int user_resourcelist_id, ArrayList<HashTag> hashtags ){
        // Logs the url argument under tag YT on every construction.
        Log.wtf("YT", "Item | " + url);
        this.itemId = itemId;
        this.audio = audio;
        this.contributor = contributor;
        this.creation_datetime = creation_datetime;
        this.image = image;
        this.likes = likes;
        this.location = location;
        this.msisdn = msisdn;
        this.published_datetime = published_datetime;
        this.rating = rating;
        this.title = title;
        this.transcription = transcription;
        this.duration = duration;
        this.user_id = user_id;
        this.userName = userName;
        this.userShortDesc = userShortDesc;
        this.user_image = user_image;
        this.is_reporter = is_reporter;
        this.is_comment = is_comment;
        this.parent_id = parent_id;
        // The single url argument is stored in both youtubeUrl and video_id, so the two fields
        // start identical.
        youtubeUrl = url;
        video_id = url;
        this.user_resourcelist_id = user_resourcelist_id;
        this.hashtags = hashtags;
    }

    /**
     * Only null fields are replaced, and empty strings stay as they are. audio, the numeric fields
     * and the booleans are not touched. user_image falls back to the literal file name
     * default.jpeg, and the date fields get dummy_date rather than not_available. Calling it again
     * changes nothing, since replaced fields are no longer null.
     */
    public void removeNulls(Context v){
        if( contributor == null )
            contributor = v.getString( R.string.not_available );
        if( creation_datetime  == null )
            creation_datetime = v.getString( R.string.dummy_date );
        if( image == null )
            image = v.getString( R.string.not_available );
        if( location == null )
            location = v.getString( R.string.not_available );
        if( msisdn == null )
            msisdn = v.getString( R.string.not_available );
        if( published_datetime == null )
            published_datetime = v.getString( R.string.dummy_date );
        if( title == null )
            title = v.getString( R.string.not_available );
        if( transcription == null )
            transcription =  v.getString( R.string.not_available );
        if( userName == null )
            userName =  v.getString( R.string.not_available );
        if( userShortDesc == null )
            userShortDesc =  v.getString( R.string.not_available );
        if( user_image == null )
            user_image =  "default.jpeg";
        if( hashtags == null )
            hashtags = new ArrayList<HashTag>();
    }
}
