package org.torteren.mobilevaani;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.devbrackets.android.exomedia.EMAudioPlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.torteren.mobilevaani.activity.AudioListActivity;
import org.torteren.mobilevaani.adapter.AudioItemAdapter;
import org.torteren.mobilevaani.helper.LocalData;
import org.torteren.mobilevaani.helper.VolleyHelper;
import org.torteren.mobilevaani.model.Item;
import org.torteren.mobilevaani.model.ResourceList;
import org.torteren.mobilevaani.model.ResourcesWrapper;

/**
 * Holds what outlives the screens: the local data, the play queue and its state, the shared
 * audio player and the row whose video plays.
 */
public class App extends Application {
    private static App application;
    public static LocalData localData;

    public List<String> tempSessionData = new ArrayList<>();
    public long jumpToItemId;
    public ResourceList currentResourceList;
    public List<Item> onPlayItems = new ArrayList<>();
    public int currentItemIndex;
    public boolean isPlaying;
    /**
     * -1 means there is no previous list to go back to.
     */
    public int previousResourcelistId = -1;
    public EMAudioPlayer emAudioPlayer;
    public AudioItemAdapter.AudioItemViewHolder app_holder;
    public YouTubePlayerView app_ytview;

    public Map<Integer, List<ResourcesWrapper.ResourceDesc>> foldersInFolderMap = new HashMap<>();
    public int rootFolderId;
    public int currentFolderId;

    public static App getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        localData = new LocalData();
        localData.init(this);
        emAudioPlayer = new EMAudioPlayer(this);
    }

    public RequestQueue getRequestQueue() {
        return VolleyHelper.getInstance(this).getRequestQueue();
    }

    /**
     * Pauses the video of the row that last started one.
     */
    public void checkAndPauseYT() {
        if (app_holder != null && app_holder.ytview != null) {
            app_holder.ytview.getYouTubePlayerWhenReady(YouTubePlayer::pause);
        }
    }

    /**
     * Pauses the shared player; on the player screen its button shows play again.
     */
    public void audioPause(Context context) {
        if (emAudioPlayer.isPlaying()) {
            emAudioPlayer.pause();
        }
        isPlaying = false;
        if (context instanceof AudioListActivity) {
            ((AudioListActivity) context).playerPlayPause.setImageResource(R.drawable.ic_play);
        }
    }

    /**
     * Escapes a file name for use as one segment of a URL path.
     */
    public String EncodeS3Urls(String fileName) {
        return Uri.encode(fileName);
    }
}
