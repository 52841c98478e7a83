/*
 * Shows the items in App.onPlayItems as rows of a RecyclerView, with each row offering play, like,
 * share, download, delete and hashtag actions. onCreateViewHolder builds a holder and installs its
 * click listeners once, and onBindViewHolder writes holder.position, which every listener reads
 * when clicked. So each action works on the item last bound to that row. Rows share state through
 * the App singleton (onPlayItems, currentResourceList, localData) and through the preference key
 * playing_mode, which switches between "audio" and "video". Play and delete requests go back to
 * the host through AudioAdapterListener, and most user actions are logged with
 * localData.addJsonToSession using R (list id), I (item id) and A (action) keys.
 */
package org.torteren.mobilevaani.adapter;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.greenfrvr.hashtagview.HashtagView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.torteren.mobilevaani.App;
import org.torteren.mobilevaani.R;
import org.torteren.mobilevaani.activity.AudioListActivity;
import org.torteren.mobilevaani.helper.AppSharedPreference;
import org.torteren.mobilevaani.helper.AppUtil;
import org.torteren.mobilevaani.helper.LocalData;
import org.torteren.mobilevaani.model.HashTag;
import org.torteren.mobilevaani.model.Item;
import org.jetbrains.annotations.NotNull;

public class AudioItemAdapter extends RecyclerView.Adapter<AudioItemAdapter.AudioItemViewHolder> {
    /**
     * Application singleton whose onPlayItems, currentResourceList and localData back every row
     * and every click handler.
     */
    App app = App.getApplication();
    /**
     * Must be an AudioListActivity, because the share, top panel and hashtag handlers cast it to
     * that type.
     */
    Context activityContext;
    /**
     * Target package for the second share button, read from the constructor bundle; when it is
     * null, that button only shows a toast.
     */
    String packageName;

    /**
     * Holds playing_mode, which the click handlers and the detach callback read to decide whether
     * a video must be paused, and userId, which goes into share links.
     */
    AppSharedPreference sharedPref;

    /**
     * The bundle must not be null, since getString is called on it. The listener goes into a
     * static field, so the adapter constructed last supplies the callback that every holder uses.
     */
    public AudioItemAdapter(Context context, AudioAdapterListener listener, Bundle data) {
        // The application context keeps the preference singleton from holding on to the activity.
        sharedPref = AppSharedPreference.getInstance(context.getApplicationContext());

        activityContext = context;
        itemListener    = listener;
        packageName     = data.getString("packageName");
    }

    //Holds the views for adding it to play
    public class AudioItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * Copies of the adapter's fields, passed in by onCreateViewHolder so the listeners can use
         * them directly.
         */
        AppSharedPreference sharedPref;
        Context activityContext;
        App app;


        /**
         * Rewritten on every bind, and read only when a click happens, so handlers always index
         * app.onPlayItems with the row's current position.
         */
        public int position;//To know the position of the clicked cardview
        public int item_id; //item_id

        TextView title;
        TextView transcription;
        TextView labelLikes;
        ImageView likes;
        TextView contributorName;
        TextView contributorDescription;
        ImageView contributorImage;
        TextView labelTimeLapse;

        TextView labelDownloadFile;
        ImageView downloadFile;
        TextView labelShare;
        ImageView share;
        TextView labelDelete;
        ImageView delete;


        //Social share links
        ImageView whatsapp;
        ImageView facebook;
        ImageView commentIcon;
        ImageView itemImage;
        TextView commentPanel;
        View topPanel;//opens the contributor's list or plays the item
        View middlePanel;//used for playing the audio
        View bottomPanel;//Contains the like, share and download buttons
        View bottomPanelDownloads;//present only if the currentResourceList.getType().equals("DOWNLOADS")
        HashtagView hashtags_view;
        LinearLayout mainContainer;
        public YouTubePlayerView ytview;
        View ytcardview;
        AbstractYouTubePlayerListener playerListener;//the listener of the item last bound to this row


        /**
         * Looks up every child view once and then installs the listeners once for the life of the
         * holder; binding never replaces them.
         */
        public AudioItemViewHolder(View view, Context context, App app, AppSharedPreference sharedPref) {
            super(view);

            this.sharedPref = sharedPref;
            this.activityContext = context;
            this.app = app;

            title       = (TextView) view.findViewById(R.id.itemTitle);
            transcription       = (TextView) view.findViewById(R.id.itemTranscription);
            // Makes links in the HTML transcription (set in onBindViewHolder) clickable; the
            // transcription click handler below relies on the selection this leaves.
            transcription.setMovementMethod(LinkMovementMethod.getInstance());

            labelLikes                  = (TextView) view.findViewById(R.id.labelLikes);
            likes                   = (ImageView) view.findViewById(R.id.iconLikes);
            contributorName           = (TextView) view.findViewById(R.id.contributorName);
            contributorDescription      = (TextView) view.findViewById(R.id.contributorDescription);
            contributorImage            = (ImageView) view.findViewById(R.id.contributorImage);
            labelTimeLapse              = (TextView) view.findViewById(R.id.timeLapse);

            labelDownloadFile       = (TextView) view.findViewById(R.id.labelDownloadFile);
            downloadFile            = (ImageView) view.findViewById(R.id.iconDownloadFile);
            labelShare              = (TextView) view.findViewById(R.id.labelShare);
            share                   = (ImageView) view.findViewById(R.id.iconShare);
            labelDelete             = (TextView) view.findViewById(R.id.labelDelete);
            delete                  = (ImageView) view.findViewById(R.id.iconDelete);


            whatsapp                = (ImageView) view.findViewById(R.id.iconWhatsapp);
            facebook                = (ImageView) view.findViewById(R.id.iconFacebook);
            itemImage               = (ImageView) view.findViewById(R.id.itemImage);
            commentPanel            = (TextView)  view.findViewById(R.id.commentPanel);

            topPanel                = view.findViewById(R.id.topPanel);
            bottomPanel             = view.findViewById(R.id.bottomPanel);
            middlePanel             = view.findViewById(R.id.middlePanel);
            bottomPanelDownloads    = view.findViewById(R.id.bottomPanelDownloads);

            hashtags_view           = (HashtagView) view.findViewById(R.id.hashtags_view);

            mainContainer           = (LinearLayout) view.findViewById(R.id.main_container);

            ytview                  = (YouTubePlayerView) view.findViewById(R.id.youtube_player_view);
            ytcardview              = view.findViewById(R.id.ytviewcard);


            setOnClickListeners();
        }

        private void setOnClickListeners() {
            // Shared play action: if the mode is video and some row has already started a video
            // (g_holder set), the video is paused first. The mode is then set to audio and the
            // host is asked to play this row's position.
            View.OnClickListener playItemListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.wtf("YT","in playItem, playing_mode: "+sharedPref.getString("playing_mode"));
                    if(sharedPref.getString("playing_mode").equals("video") && g_holder != null && g_holder.ytview != null) {
                        Log.wtf("YT","in playItem");
                        app.checkAndPauseYT();
                    }
                    // Switching to audio after the pause means onViewDetachedFromWindow stops
                    // pausing video when rows scroll away.
                    sharedPref.putString("playing_mode","audio");
                    itemListener.AudioAdapterListener(AudioAdapterListener.FUNC.PLAY_POSITION, position);
                }
            };

            middlePanel.setOnClickListener(playItemListener);

            // The transcription has its own handler because its text is both a tap target and a
            // container for links.
            transcription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getSelectionStart and getSelectionEnd return -1 when nothing is selected;
                    // playback starts only then, so a tap that leaves a selection, such as one on
                    // a link, does not also play.
                    if(transcription.getSelectionStart() == -1 && transcription.getSelectionEnd() == -1) {
                        Log.wtf("YT","in playItem, playing_mode: "+sharedPref.getString("playing_mode"));
                        if(sharedPref.getString("playing_mode").equals("video") && g_holder != null && g_holder.ytview != null) {
                            Log.wtf("YT","in playItem");
                            app.checkAndPauseYT();
                        }
                        sharedPref.putString("playing_mode","audio");
                        itemListener.AudioAdapterListener(AudioAdapterListener.FUNC.PLAY_POSITION, position);
                    }
                }
            });


            //This indicates the border of the item panel where no click is entertained
            bottomPanel.setOnClickListener(new View.OnClickListener() {
                // Setting a listener makes the panel clickable, so taps on its empty areas are
                // consumed here instead of reaching a parent view.
                @Override
                public void onClick(View view) {

                }
            });

            // In the downloads list, a download tap only shows a failure toast. In any other list
            // it asks for confirmation, and Yes hands the row's item to DownloadData.
            View.OnClickListener downloadListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(app.currentResourceList.getType().equals("DOWNLOADS")) {
                        Toast.makeText(activityContext, R.string.download_failure, Toast.LENGTH_SHORT).show();

                    } else {
                        // The dialog is built on the root view's context, the window the row is
                        // shown in.
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(view.getRootView().getContext());
                        builder.setMessage(activityContext.getString(R.string.prompt_download_file));
                        builder.setPositiveButton(activityContext.getString(R.string.yes),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // position is read when Yes is tapped, not when the dialog opened.
                                DownloadData(app.onPlayItems.get(position));
                            }
                        });
                        builder.setNegativeButton(activityContext.getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        android.app.AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            };

            downloadFile.setOnClickListener(downloadListener);
            labelDownloadFile.setOnClickListener(downloadListener);


            // Toggles a local like by keeping item ids in localData.likedItems. The label shows
            // the server count plus one while the item is liked locally, so likes = 4 shows 5
            // after a like and 4 after an unlike. This matches what onBindViewHolder shows on
            // rebind.
            View.OnClickListener likesListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each toggle also logs a LIKE or UNLIKE event for the current list and the
                    // item.
                    if(!app.localData.likedItems.contains(app.onPlayItems.get(position).itemId)) {
                        app.localData.likedItems.add(app.onPlayItems.get(position).itemId);
                        app.localData.addJsonToSession(new LocalData.SessionJson()
                                .put("R", app.currentResourceList.getId())
                                .put("I", app.onPlayItems.get(position).itemId)
                                .put("A", "LIKE"));
                        likes.setImageResource(R.drawable.ic_thumbup);
                        labelLikes.setText(Integer.toString(app.onPlayItems.get(position).likes+1));
                    } else {
                        app.localData.likedItems.remove(app.onPlayItems.get(position).itemId);
                        app.localData.addJsonToSession(new LocalData.SessionJson()
                                .put("R", app.currentResourceList.getId())
                                .put("I", app.onPlayItems.get(position).itemId)
                                .put("A", "UNLIKE"));
                        likes.setImageResource(R.drawable.ic_thumbs1);
                        labelLikes.setText(Integer.toString(app.onPlayItems.get(position).likes));
                    }
                }
            };

            likes.setOnClickListener(likesListener);
            labelLikes.setOnClickListener(likesListener);

            // Sharing to a contact is delegated to the host activity, which receives only the item
            // id.
            View.OnClickListener shareListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioListActivity audioListActivity = (AudioListActivity) activityContext;
                    audioListActivity.forwardToContact(app.onPlayItems.get(position).itemId);
                }
            };


            labelShare.setOnClickListener(shareListener);
            share.setOnClickListener(shareListener);

            // Opens the contributor's own list when the item is from a reporter, otherwise plays
            // the item. Any playing video is paused first, and the mode is set to audio after
            // either branch.
            View.OnClickListener topPanelListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(sharedPref.getString("playing_mode").equals("video") && g_holder != null && g_holder.ytview != null) {
                        Log.wtf("YT","in playItem");
                        app.checkAndPauseYT();
                    }
                    // The list id is user_resourcelist_id when it is non-zero, otherwise user_id +
                    // 100000000. For example, user_resourcelist_id 0 and user_id 42 give
                    // 100000042.
                    int rll_id = app.onPlayItems.get(position).user_resourcelist_id != 0 ?
                            app.onPlayItems.get(position).user_resourcelist_id : (int) app.onPlayItems.get(position).user_id + 100000000;
                    // If that list is already the current one, the tap plays the item instead of
                    // reopening the same list.
                    if(app.onPlayItems.get(position).is_reporter == true && app.currentResourceList.getId() != rll_id ) {
                        AudioListActivity audioList = (AudioListActivity) activityContext;
                        audioList.goToPlayActivity( rll_id );
                    } else {
                        itemListener.AudioAdapterListener(AudioAdapterListener.FUNC.PLAY_POSITION, position);
                    }
                    sharedPref.putString("playing_mode","audio");
                }
            };
            topPanel.setOnClickListener(topPanelListener);

            // Builds a plain-text share for one fixed package. The message is the greeting, a
            // blank line, the quoted title with a listen prompt, an audio redirect URL, a download
            // prompt and a link redirect URL.
            View.OnClickListener whatsappListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    // Limiting the intent to one package makes startActivity throw
                    // ActivityNotFoundException when that package is not installed, which the
                    // catch below turns into a toast.
                    share.setPackage("com.whatsapp");
                    // Both URLs carry the same query: the item's audio name, the device ANDROID_ID
                    // and the stored userId, which defaults to "0".
                    String query =  "i=" + app.onPlayItems.get(position).audio
                            + "&d=" + Settings.Secure.getString(activityContext.getContentResolver(), Settings.Secure.ANDROID_ID)
                            + "&u=" + sharedPref.getString("userId","0");
                    String greeting = activityContext.getString(R.string.welcome_mobilevaani)+"\n\n";
                    String title_string = "\""+app.onPlayItems.get(position).title + "\" -- " +  activityContext.getString(R.string.click_to_listen)+"\n";
                    String url_1_string = activityContext.getString(R.string.url_redirect) + "audio?" + query+"\n";
                    String download_string = activityContext.getString(R.string.download_mobilevaani)+"\n";
                    String url_2_string = activityContext.getString(R.string.url_redirect) + "link?" + query+"\n";
                    share.putExtra(Intent.EXTRA_TEXT, greeting + title_string + url_1_string + download_string + url_2_string);

                    share.setType("text/plain");

                    try {
                        activityContext.startActivity(share);
                        // The WAFWD event is logged only after startActivity returns, so a failed
                        // launch records nothing; the event also names the activity class.
                        app.localData.addJsonToSession(new LocalData.SessionJson().put("ACTIVITY", activityContext.getClass().getSimpleName())
                                .put("R", app.currentResourceList.getId()).put("A", "WAFWD")
                                .put("I", app.onPlayItems.get(position).itemId));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activityContext, activityContext.getString(R.string.whatsapp_error), Toast.LENGTH_SHORT).show();
                    }

                }
            };

            whatsapp.setOnClickListener(whatsappListener);


            // Same message and query as the share above, but the target package comes from the
            // constructor bundle, and a successful launch is logged as FBFWD.
            View.OnClickListener facebookListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(packageName != null ) {
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        // One specific bundle value is swapped for a different fixed package
                        // before use; any other value is used as given.
                        if(packageName.equalsIgnoreCase("com.facebook.services")) {
                            share.setPackage("com.facebook.katana");
                        } else {
                            share.setPackage(packageName);
                        }
                        String query =  "i=" + app.onPlayItems.get(position).audio
                                + "&d=" + Settings.Secure.getString(activityContext.getContentResolver(), Settings.Secure.ANDROID_ID)
                                + "&u=" + sharedPref.getString("userId","0");
                        String greeting = activityContext.getString(R.string.welcome_mobilevaani)+"\n\n";
                        String title_string = "\""+app.onPlayItems.get(position).title + "\" -- " +  activityContext.getString(R.string.click_to_listen)+"\n";
                        String url_1_string = activityContext.getString(R.string.url_redirect) + "audio?" + query+"\n";
                        String download_string = activityContext.getString(R.string.download_mobilevaani)+"\n";
                        String url_2_string = activityContext.getString(R.string.url_redirect) + "link?" + query+"\n";
                        share.putExtra(Intent.EXTRA_TEXT, greeting + title_string + url_1_string + download_string + url_2_string);
                        share.setType("text/plain");

                        try {
                            activityContext.startActivity(share);
                            app.localData.addJsonToSession(new LocalData.SessionJson().put("ACTIVITY", activityContext.getClass().getSimpleName())
                                    .put("R", app.currentResourceList.getId()).put("A", "FBFWD")
                                    .put("I", app.onPlayItems.get(position).itemId));

                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activityContext, activityContext.getString(R.string.facebook_error), Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(activityContext, R.string.facebook_app_not_exist, Toast.LENGTH_SHORT).show();
                    }
                }
            };

            facebook.setOnClickListener(facebookListener);

            // After confirmation, removes the item from the downloads list: stops the play
            // activity, empties onPlayItems, deletes the audio file, updates and saves local data,
            // then refills onPlayItems from what remains.
            View.OnClickListener deleteListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(view.getRootView().getContext());
                    builder.setMessage(activityContext.getString(R.string.deleting_file_permission));
                    builder.setPositiveButton(activityContext.getString(R.string.yes),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                dialog.cancel();

                                // The host is told to stop playback before the list it plays from
                                // is cleared.
                                itemListener.AudioAdapterListener(AudioAdapterListener.FUNC.STOP_PLAY_ACTIVITY, position);

                                app.currentItemIndex = 0;
                                app.onPlayItems.clear();

                                String dir= String.valueOf(activityContext.getApplicationContext().getExternalFilesDir(null));
                                // This button sits in bottomPanelDownloads, which is shown only
                                // when the current list type is DOWNLOADS, so position is used as
                                // an index into localData.downloads.item_List.
                                String FilePath =dir + "/audios/" + app.localData.downloads.item_List.get(position).audio;
                                File fdelete = new File(FilePath);
                                if (fdelete.exists()) {
                                    // Only the audio file is deleted here; a missing file is
                                    // skipped silently.
                                    fdelete.delete();
                                } 

                                app.localData.downloads.item_List.remove(position);
                                // The downloads list is stored in resourceListsMap under key 0
                                // before local data is saved.
                                app.localData.resourceListsMap.put(0, app.localData.downloads);
                                app.localData.save(activityContext);

                                // With no downloads left, the host is sent back home; the code
                                // below still runs and refills onPlayItems with the empty list.
                                if(app.localData.downloads.getItem_List().size() == 0) {
                                    itemListener.AudioAdapterListener(AudioAdapterListener.FUNC.BACK_TO_HOME, position);
                                }

                                app.onPlayItems.addAll(app.localData.downloads.getItem_List());


                                // Rebinding every row refreshes each holder's position after the
                                // removal shifted the indexes.
                                notifyDataSetChanged();
                            } catch (Exception error) {
                                // Any failure is only printed; the dialog was already dismissed at
                                // the start.
                                error.printStackTrace();
                            }

                        }
                    });
                    builder.setNegativeButton(activityContext.getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    android.app.AlertDialog dialog = builder.create();
                    dialog.show();

                }
            };

            delete.setOnClickListener(deleteListener);
            labelDelete.setOnClickListener(deleteListener);

        }

        /**
         * Queues the item's audio and image with the system DownloadManager and records the item
         * in local data. It returns 0 when the item id is already among the downloads or the audio
         * file already exists; otherwise it returns the audio request's id.
         */
        private long DownloadData(final Item item) {
            // Duplicates are found by comparing itemId with every stored download; a match only
            // shows a toast.
            for(Item downloadedItem : app.localData.downloads.item_List) {
                if(downloadedItem.itemId == item.itemId) {
                    Toast.makeText(activityContext, R.string.download_duplicate, Toast.LENGTH_LONG).show();
                    return 0;
                }
            }
            Toast.makeText(activityContext, R.string.downloading_file, Toast.LENGTH_LONG).show();
            long downloadReference = 0;

            // Create request for android download manager
            DownloadManager downloadManager = (DownloadManager) activityContext.getSystemService(Context.DOWNLOAD_SERVICE);

            // The request below writes to the same external files path, so an existing file skips
            // the network request.
            File file_audio = new File(activityContext.getExternalFilesDir(null).toString()+"/audios/"+item.audio);

            if(!file_audio.exists()) {
                // The remote URL is resource_url + "audios/" + the encoded name, while the local
                // file keeps the raw name.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(app.currentResourceList.getResource_url() +"audios/"+app.EncodeS3Urls(item.audio)));

                //Setting title of item on download manager notification tray
                request.setTitle("AudioDownload "+item.audio);

                //Setting description of request on download manager notification tray
                request.setDescription("AudioDownload "+item.audio);

                //Set the local destination for the downloaded file to a path
                //within the application's external files directory
                request.setDestinationInExternalFilesDir(activityContext,"/audios/", item.audio);

                //Enqueue download and save the referenceId
                downloadReference = downloadManager.enqueue(request);
            }

            // The image is fetched the same way under images/, but its request id is not kept.
            File file_image = new File(activityContext.getExternalFilesDir(null).toString()+"/images/"+item.image);

            if(!file_image.exists()) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(app.currentResourceList.getResource_url() + "images/"+app.EncodeS3Urls(item.image)));

                //Setting title of item on download manager notification tray
                request.setTitle("ImageDownload "+item.image);

                //Setting description of request on download manager notification tray
                request.setDescription("ImageDownload "+ item.itemId);

                //Set the local destination for the downloaded file to a path
                //within the application's external files directory
                request.setDestinationInExternalFilesDir(activityContext,"/images/", item.image);

                //Enqueue download
                downloadManager.enqueue(request);
            }


            // The item is added to local data as soon as the requests are queued, before either
            // file has arrived, and a DOWNLOAD event is logged.
            app.localData.addItems(item, activityContext);
            app.localData.addJsonToSession(new LocalData.SessionJson().put("R", app.currentResourceList.getId())
                    .put("I", item.itemId).put("A", "DOWNLOAD"));
            return downloadReference;
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        //pause the video when the adapter is detached
        app.checkAndPauseYT();
        Log.wtf("YT","detached");
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull AudioItemViewHolder holder) {
        //pause while removing from screen
        if(sharedPref.getString("playing_mode").equals("video")) {
            app.checkAndPauseYT();
            Log.wtf("YT","window detached");
        }
    }

    /**
     * Static, so it is shared across adapter instances and overwritten by each constructor.
     */
    private static AudioAdapterListener itemListener;
    /**
     * Row whose video last entered PLAYING. The click handlers use it as the sign that a video may
     * need pausing, and onBindViewHolder passes its player view to the App.
     */
    AudioItemViewHolder g_holder;


    //Inflates a row and creates its holder
    @Override
    public AudioItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audio_item, parent, false);
        // Overwritten for each created row, so it refers to the play/pause view of the most
        // recently created row.
        playerPlayPause = (ImageView) view.findViewById(R.id.playerPlayPause);
        return new AudioItemViewHolder(view, activityContext, app, sharedPref);
    }

    ImageView playerPlayPause;

    //Binds the item at the position to the row views
    @Override
    public void onBindViewHolder(final AudioItemViewHolder holder, final int position) {
        // The item is changed in place, so the youtubeUrl and video_id values settled below stay
        // on the object in onPlayItems.
        final Item audioItem = app.onPlayItems.get(position);
        if(audioItem.youtubeUrl != null) {
            if (!Patterns.WEB_URL.matcher(audioItem.youtubeUrl).matches()) {
                audioItem.youtubeUrl = null;
            } else if (audioItem.youtubeUrl.trim() == "") {
                //empty
                audioItem.youtubeUrl = null;
                audioItem.video_id   = null;
            } else if (AppUtil.isValidDomainUrl(audioItem.youtubeUrl, "www.youtube.com") || AppUtil.isValidDomainUrl(audioItem.youtubeUrl, "youtube.com")) {
                //pull the video_id and assign
                audioItem.video_id = AppUtil.getUriParamData(audioItem.youtubeUrl, "v");
            } else {
                //All other url see that we empty the video_id and make it null
                audioItem.video_id   = null;
            }
        } else if(audioItem.youtubeUrl == null) {
            audioItem.video_id   = null;
        }

        if(audioItem.youtubeUrl != null) {
            Log.wtf("YT", audioItem.video_id + "|" + audioItem.itemId + "|" + audioItem.title + " " + audioItem.youtubeUrl + " | " + audioItem.image);
        }


        holder.position = position;
        holder.title.setText(audioItem.title);
        // The transcription is treated as HTML, so markup and links render, and 119 makes those
        // links tappable.
        holder.transcription.setText(Html.fromHtml(audioItem.transcription));
        // The not_available placeholder text hides the transcription entirely.
        if(audioItem.transcription.equals(activityContext.getString(R.string.not_available))) {
            holder.transcription.setVisibility(View.GONE);
        } else {
            holder.transcription.setVisibility(View.VISIBLE);
        }

        // Uses the same local like rule as the likes handler, so a rebound row shows the same
        // count as just after the tap.
        if(app.localData.likedItems.contains(app.onPlayItems.get(position).itemId)) {
            holder.likes.setImageResource(R.drawable.ic_thumbup);
            holder.labelLikes.setText(Integer.toString(audioItem.likes + 1));
        } else {
            holder.likes.setImageResource(R.drawable.ic_thumbs1);
            holder.labelLikes.setText(Integer.toString(audioItem.likes));
        }

        holder.labelTimeLapse.setText(AppUtil.getTimeAge(audioItem.creation_datetime.toString(), activityContext));
        //decide if to show name or contributor
        if(audioItem.userName.equals(activityContext.getString(R.string.not_available))) {
            holder.contributorName.setText(audioItem.contributor);
        } else {
            holder.contributorName.setText(audioItem.userName);
        }
        // The visibility check compares the raw description, not the text with the appended space.
        holder.contributorDescription.setText(audioItem.userShortDesc + " ");
        if(audioItem.userShortDesc.equals(activityContext.getString(R.string.not_available))) {
            // INVISIBLE rather than GONE keeps the description's space in the layout.
            holder.contributorDescription.setVisibility(View.INVISIBLE);
        } else {
            holder.contributorDescription.setVisibility(View.VISIBLE);
        }

        // The contributor image loads from resource_url + "images/" + user_image, scaled to fit,
        // with gv_logo shown while loading and on failure.
        Picasso.with(activityContext)
                .load(app.currentResourceList.getResource_url() + "images/" + audioItem.user_image)
                .placeholder(R.drawable.gv_logo)
                .error(R.drawable.gv_logo)
                .fit()
                .into(holder.contributorImage);

        // Downloaded items show their image only from the local images folder. It is hidden for
        // self recordings and when the file is missing, so nothing is fetched from the network
        // here.
        if(app.currentResourceList.getType().equals("DOWNLOADS")) { //is downloaded file
            holder.itemImage.setVisibility(View.VISIBLE);
            if(audioItem.contributor.equals(activityContext.getResources().getString(R.string.self_recording))) {
                holder.itemImage.setVisibility(View.GONE);
            } else {
                File localFileImage = new File(activityContext.getApplicationContext().getExternalFilesDir(null) + "/images/" + audioItem.image);
                if (localFileImage.exists()) {
                    Picasso.with(activityContext)
                            .load(localFileImage)
                            .placeholder(R.drawable.gv_logo)
                            .error(R.drawable.gv_logo)
                            .into(holder.itemImage);
                } else {
                    holder.itemImage.setVisibility(View.GONE);
                }
            }
        } else if(!audioItem.image.equals(activityContext.getString(R.string.not_available))) { //if the item has image by default.
            holder.itemImage.setVisibility(View.VISIBLE);
            Picasso.with(activityContext)
                    .load(app.currentResourceList.getResource_url() + "images/" + app.EncodeS3Urls(AppUtil.imageRecast(audioItem.image, 0)))
                    .placeholder(R.drawable.gv_logo)
                    .error(R.drawable.gv_logo)
                    .into(holder.itemImage);
        } else {
            holder.itemImage.setVisibility(View.GONE);
        }

        if(audioItem.is_comment) {
            holder.commentPanel.setVisibility(View.VISIBLE);
        } else {
            holder.commentPanel.setVisibility(View.GONE);
        }

        if(audioItem.hashtags != null && audioItem.hashtags.size() != 0) {
            Log.wtf("HT","hashtags is not null: "+audioItem.hashtags.toString());
            holder.hashtags_view.setVisibility(View.VISIBLE);
            // Tags are copied into new HashTag objects holding only display_name and
            // resourcelist_id; if copying fails partway, the tags already copied are still shown.
            List<HashTag> dataList = new ArrayList<HashTag>();
            try {
                for (int i = 0; i < audioItem.hashtags.size(); i++) {
                    HashTag hashTag = new HashTag();
                    hashTag.display_name = audioItem.hashtags.get(i).display_name;
                    hashTag.resourcelist_id = audioItem.hashtags.get(i).resourcelist_id;
                    dataList.add(hashTag);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            holder.hashtags_view.setData(dataList, new HashtagView.DataTransform<HashTag>() {
                @Override
                public CharSequence prepare(HashTag item) {
                    // Each tag is displayed as its display_name.
                    return new SpannableString(item.display_name);
                }
            });

            // The listener of the item bound to this row before goes, so a tap opens the list once.
            holder.hashtags_view.removeListeners();
            holder.hashtags_view.addOnTagClickListener(new HashtagView.TagsClickListener() {
                @Override
                public void onItemClicked(Object item) {
                    HashTag hashTag = (HashTag) item;
                    // A tag that points at the list already open does nothing; any other tag opens
                    // its list in the host activity.
                    if(hashTag.resourcelist_id != app.currentResourceList.getId()) {
                        AudioListActivity audioList = (AudioListActivity) activityContext;
                        audioList.goToPlayActivity( hashTag.resourcelist_id );
                    }
                }
            });
        } else {
            holder.hashtags_view.setVisibility(View.GONE);
        }

        // Downloads rows get the panel with the delete action, and all other rows get the
        // like/share/download panel.
        if(app.currentResourceList.getType().equals("DOWNLOADS")) {
            holder.bottomPanel.setVisibility(View.GONE);
            holder.bottomPanelDownloads.setVisibility(View.VISIBLE);
        } else {
            holder.bottomPanel.setVisibility(View.VISIBLE);
            holder.bottomPanelDownloads.setVisibility(View.GONE);
        }


        // A new listener is made on every bind and captures this item and holder. onReady cues
        // video_id at 0 seconds, which loads the video without starting it.
        AbstractYouTubePlayerListener playerListener = new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(@NotNull YouTubePlayer youTubePlayer) {
                Log.wtf("YT","ready");
                youTubePlayer.cueVideo(audioItem.video_id, 0.0f);
            }

            @Override
            public void onStateChange(@NotNull YouTubePlayer youTubePlayer, @NotNull PlayerConstants.PlayerState state) {
                super.onStateChange(youTubePlayer, state);
                Log.wtf("YT","title: "+audioItem.title+" state: "+state.toString());

                // When this row's video starts, audio is paused, the mode becomes video, and this
                // holder is stored in g_holder and app.app_holder so later taps and detaches can
                // pause it.
                if(state == PlayerConstants.PlayerState.PLAYING) {
                    app.audioPause(activityContext);
                    sharedPref.putString("playing_mode","video");
                    g_holder = holder;
                    app.app_holder = holder;
                    // The logged item id comes from app.currentItemIndex, the item the App marks
                    // as current, not from this row's item; the PAUSED and ENDED events below do
                    // the same.
                    app.localData.addJsonToSession(new LocalData.SessionJson()
                            .put("R", app.currentResourceList.getId())
                            .put("I", app.onPlayItems.get(app.currentItemIndex).itemId)
                            .put("A", "VIDEOSTART"));

                } else if(state == PlayerConstants.PlayerState.PAUSED) {
                    app.localData.addJsonToSession(new LocalData.SessionJson()
                            .put("R", app.currentResourceList.getId())
                            .put("I", app.onPlayItems.get(app.currentItemIndex).itemId)
                            .put("A", "VIDEOPAUSE"));
                } else if(state == PlayerConstants.PlayerState.ENDED) {
                    app.localData.addJsonToSession(new LocalData.SessionJson()
                            .put("R", app.currentResourceList.getId())
                            .put("I", app.onPlayItems.get(app.currentItemIndex).itemId)
                            .put("A", "VIDEOCOMPLETE"));
                }
            }


        };

        // A rebound row stops reporting for the item it showed before.
        if(holder.playerListener != null) {
            holder.ytview.removeYouTubePlayerListener(holder.playerListener);
        }
        // A row with a video hides its image and shows the player card. Its listener is kept on
        // the holder so the next bind can remove it.
        if(audioItem.video_id != null) {
            holder.itemImage.setVisibility(View.GONE);
            if(g_holder != null) {
                // The App's player view is set to the row that last played a video, not to the row
                // being bound.
                app.app_ytview = g_holder.ytview;
            }
            holder.ytcardview.setVisibility(View.VISIBLE);
            holder.playerListener = playerListener;
            holder.ytview.addYouTubePlayerListener(playerListener);

        } else {
            // Rows without a video keep no player card; the old listener was already removed
            // above.
            holder.ytcardview.setVisibility(View.GONE);
        }

    }


    //Returns the number of items in the recycler view
    @Override
    public int getItemCount() {
        // The row count always follows the shared onPlayItems list, which the delete handler
        // clears and refills before notifying.
        return app.onPlayItems.size();
    }

    /**
     * Callback to the host. PLAY_POSITION comes from play taps, while STOP_PLAY_ACTIVITY and
     * BACK_TO_HOME come from the delete flow; each call passes the row's position.
     */
    public interface AudioAdapterListener {
        enum FUNC{
            PLAY_POSITION,
            STOP_PLAY_ACTIVITY,
            BACK_TO_HOME
        };
        void AudioAdapterListener(FUNC func, int position);
    }

}
