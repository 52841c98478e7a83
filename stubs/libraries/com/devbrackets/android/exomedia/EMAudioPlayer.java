package com.devbrackets.android.exomedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Stand-in for ExoMedia's EMAudioPlayer (only ExoMedia 5, with another API, is served): the calls
 * the app makes, handed on to android.media.MediaPlayer. Each data source gets a new, prepared
 * MediaPlayer, so the player can be used again after stopPlayback or release.
 */
public class EMAudioPlayer {
    private MediaPlayer player;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;

    public EMAudioPlayer(Context context) {
    }

    public void setDataSource(Context context, Uri uri) {
        release();
        player = new MediaPlayer();
        player.setOnCompletionListener(onCompletionListener);
        player.setOnErrorListener(onErrorListener);
        try {
            player.setDataSource(context, uri);
            player.prepare();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to play " + uri, e);
        }
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
        if (player != null) player.setOnCompletionListener(listener);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
        if (player != null) player.setOnErrorListener(listener);
    }

    public void start() {
        if (player != null) player.start();
    }

    public void pause() {
        if (player != null) player.pause();
    }

    /** Stops and lets the player go, as start afterwards does nothing until a new data source. */
    public void stopPlayback() {
        release();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void seekTo(long milliseconds) {
        if (player != null) player.seekTo((int) milliseconds);
    }

    public long getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    public long getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
