/*
 * Shows the items of app.currentResourceList in a list, plays them one at a time through the
 * shared app.emAudioPlayer, and lets the user record or pick an audio clip, review it, and upload
 * it with a title, a transcription, an optional image and an optional parent item. Most state
 * lives on the App object: currentResourceList, onPlayItems, currentItemIndex, isPlaying, and
 * localData, which receives a session event for most user actions. jumpTo loads and starts an
 * item, and playNext, playPrev, resume, onResume and the adapter callbacks all route through it. A
 * one-second runnable, posted in onResume and removed in onPause, drives either the recorder timer
 * or the player seek bar, chosen by recordingState. The remaining flows are a callback request and
 * item forwarding over Volley, favourite toggling, and switching to a linked or previous resource
 * list by starting a fresh instance of this activity.
 */
package org.torteren.mobilevaani.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.torteren.mobilevaani.App;
import org.torteren.mobilevaani.R;
import org.torteren.mobilevaani.adapter.AudioItemAdapter;
import org.torteren.mobilevaani.helper.AppSharedPreference;
import org.torteren.mobilevaani.helper.AppUtil;
import org.torteren.mobilevaani.helper.LocalData;
import org.torteren.mobilevaani.helper.VolleyHelper;
import org.torteren.mobilevaani.model.Item;
import org.torteren.mobilevaani.model.ResourceList;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Receives list events through AudioAdapterListener. The navigation listener returns false for
 * every item.
 */
public class AudioListActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, AudioItemAdapter.AudioAdapterListener {

    private static final String MULTIPART_FORM_DATA = "multipart/form-data";
    /**
     * Request codes that onActivityResult uses to tell a contact pick from an audio pick.
     * PICK_IMAGE_REQUEST below is the image pick.
     */
    public final int RESULT_PICK_CONTACT = 1506;
    public final int PICK_AUDIO_REQUEST = 1507;
    App app;
    AudioItemAdapter audioItemAdapter;
    RecyclerView audioList;
    int linked_rs_counter = -1;
    /**
     * Set true in onCreate so the first onResume starts playback, then cleared there.
     * forwardToContact also clears it, so returning from the contact picker does not restart the
     * queue.
     */
    Boolean auto_play;
    public ImageView playerPlayPause;
    HashMap<String, String> postDataParams;
    MenuItem callback, callback_barred, favourite_on, favourite_off;
    ImageView channelArtwork;
    TextView resourceListDescription;
    FloatingActionButton microphone;
    ImageView playerNext, playerPrev;
    ProgressDialog progress;
    View player_tab, recording_tab, linked_rsl;
    MediaRecorder recorder;
    RequestQueue requestQueue;
    ImageView record_icon, record_delete_icon, record_upload_icon, record_collapse_icon,
            record_item_image_icon, record_on_comment, transcription_yn;
    TextView timeString, record_timer, record_instructions, record_delete_label,
            record_upload_label, record_item_image_label;
    SeekBar seekBar;
    File recording, forwardRecording;
    AppSharedPreference sharedPref;
    Date recordStart;
    /**
     * Number chosen in the contact picker, reduced to digits and dots, and sent as forwarded_to by
     * forwardRecording.
     */
    String forwardToNumber;
    EditText pre_recording_transcription;
    Boolean trans_visible;
    /**
     * Item id stored by forwardToContact and read later by forwardRecording, once the contact pick
     * returns.
     */
    private long forwardItemId;
    /**
     * False until the first jumpTo. Until then the play, next and previous buttons all call jumpTo
     * on the current index instead of toggling or moving.
     */
    private boolean started = false;
    /**
     * Drives both the record button and the meaning of mRunnable. While RECORDING or PLAYING the
     * timer shows elapsed time; in the other states the seek bar follows the list player.
     */
    RecordingState recordingState = RecordingState.NOTSTARTED;
    /**
     * Toggle for the forwarding record dialog: false means the next press starts recording, true
     * means the next press stops it.
     */
    boolean forwardedAudioRecorded = false;
    /**
     * Content Uri of the image picked for the next upload. It is cleared on a cancelled pick and
     * after a completed upload.
     */
    Uri fileImageUpload = null;
    /**
     * -1 means the next upload is a plain item. Any other value is an index into app.onPlayItems
     * whose itemId is sent as parent_id.
     */
    int commentOnItemIndex = -1;
    /**
     * The extension is appended to every recording path. The title and transcription defaults are
     * overwritten by the two input dialogs before uploadRecording reads them.
     */
    String recordingExtension = ".mp3",
            recordingTitle = "Title",
            recordingTranscription = "Tr";
    /**
     * Cycle driven by the record button: NOTSTARTED goes to RECORDING, RECORDING to RECORDED,
     * RECORDED to PLAYING, and PLAYING back to RECORDED. Whenever a step ends, the state falls
     * back to NOTSTARTED if the recording file is missing.
     */
    enum RecordingState{NOTSTARTED,RECORDING,RECORDED,PLAYING}
    /**
     * Created with the activity on the main thread, so mRunnable and its reposts run there and can
     * touch views.
     */
    private Handler mHandler = new Handler();
    Bundle bundleAdaptor = new Bundle();
    /**
     * Reposts itself every 1000 ms from the end of run. onResume starts it and onPause removes it,
     * so it runs only while the activity is in the foreground.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if(recordingState == RecordingState.PLAYING || recordingState == RecordingState.RECORDING){
                    // Elapsed time since recordStart, split into minutes and leftover seconds. For
                    // example, 125000 ms gives 2 minutes, and 125000 - 120000 = 5000 ms gives 5
                    // seconds, shown as "02:05".
                    long time = new Date().getTime() - recordStart.getTime();
                    long recordingMinutes = TimeUnit.MILLISECONDS.toMinutes(time);
                    long recordingSeconds=TimeUnit.MILLISECONDS.toSeconds(time - recordingMinutes*60*1000);
                    record_timer.setText(String.format("%02d:%02d", recordingMinutes, recordingSeconds));
                }
                else {
                    if(app.emAudioPlayer.isPlaying()) {
                        // The seek bar max is set to the track length in milliseconds, so progress
                        // and the values in onProgressChanged are milliseconds. A position of
                        // 75300 ms shows as 01 minute and 75 - 60 = 15 seconds, "01:15".
                        int totalDuration = (int) app.emAudioPlayer.getDuration();
                        int currentDuration = (int) app.emAudioPlayer.getCurrentPosition();
                        seekBar.setMax(totalDuration);
                        seekBar.setProgress(currentDuration);
                        // Displaying time completed playing
                        timeString.setText(String.format("%02d:%02d/%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(currentDuration),
                                TimeUnit.MILLISECONDS.toSeconds(currentDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentDuration)),
                                TimeUnit.MILLISECONDS.toMinutes(totalDuration),
                                TimeUnit.MILLISECONDS.toSeconds(totalDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalDuration))
                        ));
                    }
                }
            }
            catch (Exception e){
            }
            // The repost sits outside the try, so an exception in one update does not end the
            // loop.
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy. On a ringing call it stores the
     * isRinging flag and pauses list playback; other call states pass straight to the superclass.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                //Incoming call: pause playback

                sharedPref.putBoolean("isRinging",true);
                pause();
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Request codes passed to requestPermissions for the microphone, storage and contacts prompts.
     */
    private final int MY_PERMISSIONS_RECORD_AUDIO=1;
    final int REQUEST_READ_STORAGE = 111;
    final int REQUEST_READ_CONTACT = 122;

    private int PICK_IMAGE_REQUEST = 1505;

    /**
     * Shows exactly one of callback and callback_barred, chosen by the stored isRegistered flag.
     * It also shows one of the two favourite items, chosen by whether the current list id is in
     * localData.favourites. onOptionsItemSelected swaps these same MenuItem references later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_audio_list, menu);
        callback = menu.findItem(R.id.callback);
        callback_barred = menu.findItem(R.id.callback_barred);
        favourite_on = menu.findItem(R.id.favourite_on);
        favourite_off = menu.findItem(R.id.favourite_off);
        if(sharedPref.getBoolean("isRegistered")){
            callback.setVisible(true);
            callback_barred.setVisible(false);
        }
        else{
            callback.setVisible(false);
            callback_barred.setVisible(true);
        }
        if(app.localData.favourites.contains(app.currentResourceList.getId())){
            favourite_on.setVisible(true);
            favourite_off.setVisible(false);
        }
        else{
            favourite_on.setVisible(false);
            favourite_off.setVisible(true);
        }
        return true;
    }

    /**
     * Each menu id is checked on its own, and the method always ends by returning the superclass
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Confirmation dialog for a callback; choosing yes runs setCallBack and choosing no only
        // closes the dialog.
        if (id == R.id.callback) {
            postDataParams = new HashMap<String, String>();
            postDataParams.put("mv_app_user_id", sharedPref.getString("userId"));
            postDataParams.put("resourceList_id", Integer.toString(app.currentResourceList.getId()));
            postDataParams.put("device_id", AppUtil.getDeviceId(getApplicationContext()));
            postDataParams.put("app_version", "3.5.0");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("कॉल करें");
            builder.setMessage("क्या आप मोबाइल वाणी से कॉल प्राप्त करना चाहते हैं?");

            builder.setPositiveButton("हाँ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setCallBack();
                }
            });

            builder.setNegativeButton("नहीं", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            AlertDialog alert=builder.create();
            alert.show();
                    }
        // Unregistered users get the callback_barred item, which only shows a prompt to register.
        if (id == R.id.callback_barred) {
            Toast.makeText(this,R.string.request_registration,Toast.LENGTH_SHORT).show();
        }

        // Unfavourites the list: it removes the list id, swaps the visible menu item, and logs an
        // UNFAV session event with item 0. favourite_off below does the reverse and logs FAV.
        if (id == R.id.favourite_on) {
            app.localData.favourites.remove(new Integer(app.currentResourceList.getId()));
            favourite_on.setVisible(false);
            favourite_off.setVisible(true);
            app.localData.addJsonToSession(new LocalData.SessionJson()
            .put("ACTIVITY", this.getClass().getSimpleName())
            .put("R",app.currentResourceList.getId())
            .put("A","UNFAV")
            .put("I","0")
            );
            Toast.makeText(this,R.string.mark_Favourite_off,Toast.LENGTH_SHORT).show();
        }

        if (id == R.id.favourite_off) {
            app.localData.favourites.add(new Integer(app.currentResourceList.getId()));
            favourite_on.setVisible(true);
            favourite_off.setVisible(false);
            app.localData.addJsonToSession(new LocalData.SessionJson()
                    .put("ACTIVITY", this.getClass().getSimpleName())
                    .put("R",app.currentResourceList.getId())
                    .put("A","FAV")
                    .put("I","0"));
            Toast.makeText(this,R.string.mark_Favourite_on,Toast.LENGTH_SHORT).show();

        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Toolbar up behaves like back: it returns to the previous linked list if one is recorded, or
     * otherwise finishes.
     */
    @Override
    public boolean onSupportNavigateUp() {
        checkAndGoPrevious();
        return true;
    }

    /**
     * The whole setup runs inside one try. Any exception, for example from a null
     * app.currentResourceList at the first getId call, starts SplashActivity and finishes this
     * activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finds the first installed package whose name contains the checked prefix and passes its
        // name to the adapter through bundleAdaptor under packageName. If no package matches, the
        // bundle stays empty.
        List<ApplicationInfo> list = getPackageManager()
                .getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo info: list) {
            if(info.packageName.contains("com.facebook")){
                bundleAdaptor.putString("packageName",info.packageName);
                break;
            }

        }
        // Keep screen on while the activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        auto_play = true;
        try {
            app  = App.getApplication();

            // Logs a session event holding only the resource list id, marking that this list was
            // opened.
            app.localData.addJsonToSession(new LocalData.SessionJson()
                    .put("R", app.currentResourceList.getId())
            );

            // Every new instance starts at the first item. onResume may then move to
            // app.jumpToItemId.
            app.currentItemIndex = 0;
            // Initialised here so mRunnable never reads a null start time. setRecordingState
            // resets it when recording or playback of a recording begins.
            recordStart = new Date();
            sharedPref = AppSharedPreference.getInstance(getApplication());

            requestQueue = VolleyHelper.getInstance(getApplicationContext()).getRequestQueue();

            setContentView(R.layout.activity_audio_list);
            Toolbar toolbar = (Toolbar) findViewById(R.id.AudioActivityToolbar);
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Call-state listening lets an incoming call pause playback. It is undone in onDestroy
            // with LISTEN_NONE.
            TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if(mgr != null) {
                mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }

            // Non-cancelable loading dialog covering the setup below. It is dismissed at the end
            // of the try.
            progress = new ProgressDialog(this);
            progress.setCancelable(false);
            progress.setTitle(getString(R.string.app_name));
            progress.setMessage(getString(R.string.loading));
            progress.show();

            sharedPref.putBoolean("isRinging",false);

            setTitle(app.currentResourceList.getName());

            channelArtwork = (ImageView) findViewById(R.id.ResourceListImage);
            resourceListDescription = (TextView) findViewById(R.id.ResourceListDescription);

            player_tab = findViewById(R.id.mod_player);
            playerPlayPause = (ImageView) findViewById(R.id.playerPlayPause);
            playerNext = (ImageView) findViewById(R.id.playerNext);
            playerPrev = (ImageView) findViewById(R.id.playerPrev);

            timeString = (TextView) findViewById(R.id.timeString);

            seekBar = (SeekBar) findViewById(R.id.seekBarPlayer);
            seekBar.setProgress(0);
            seekBar.setMax(100);

            // Per-list recording path, built by appending the list id and extension directly to
            // the external files directory path. The recorder, the recording playback and the
            // picked-audio copy all rebuild this same string, so they all read or write this one
            // file.
            recording = new File(getApplicationContext().getExternalFilesDir(null)+  String.valueOf(app.currentResourceList.getId()) + recordingExtension);

            microphone = (FloatingActionButton) findViewById(R.id.fab);
            // Single shared path for the forwarding voice message, reused and overwritten on each
            // forward.
            forwardRecording = new File(getApplicationContext().getExternalFilesDir(null)+ "forwardRecording" + recordingExtension);

            // If the animated drawable fails to load, the null drawable is still set, so the
            // button shows no image.
            GifDrawable gifFromResource = null;
            try {
                gifFromResource = new GifDrawable( getResources(), R.drawable.microphone_gif_700 );
            } catch (IOException e) {
                e.printStackTrace();
            }

            microphone.setImageDrawable(gifFromResource);

            recording_tab = findViewById(R.id.mod_recorder);
            record_icon = (ImageView) findViewById(R.id.rec_iconrecord);
            record_instructions = (TextView) findViewById(R.id.rec_instructions);
            record_delete_icon = (ImageView) findViewById(R.id.rec_icondelete);
            record_delete_label = (TextView) findViewById(R.id.rec_labeldelete);
            record_upload_icon = (ImageView) findViewById(R.id.rec_iconupload);
            record_upload_label = (TextView) findViewById(R.id.rec_labelupload);
            record_collapse_icon = (ImageView) findViewById(R.id.rec_collapse);
            record_timer = (TextView) findViewById(R.id.rec_timer);
            record_item_image_icon = (ImageView) findViewById(R.id.rec_iconphoto);
            record_item_image_label = (TextView) findViewById(R.id.rec_labelphoto);
            record_on_comment = (ImageView) findViewById(R.id.rec_addcomment);
            pre_recording_transcription = findViewById(R.id.pre_recording_transcript);
            transcription_yn = findViewById(R.id.transcription_yn);
            trans_visible = false;

            // A file left from an earlier visit puts the panel straight into RECORDED, ready to
            // play or upload.
            if(recording.exists())
                setRecordingState(RecordingState.RECORDED);
            else
                setRecordingState(RecordingState.NOTSTARTED);

            // Toggles the transcription field and swaps the edit icon. The field's text is later
            // used to prefill the transcription dialog.
            transcription_yn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(pre_recording_transcription.getVisibility()==View.GONE) {
                        pre_recording_transcription.setVisibility(View.VISIBLE);
                        transcription_yn.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit_black));
                        pre_recording_transcription.requestFocus();

                    }
                    else{
                        pre_recording_transcription.clearFocus();
                        pre_recording_transcription.setVisibility(View.GONE);
                        transcription_yn.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit_white));
                    }
                }
            });

            pre_recording_transcription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pre_recording_transcription.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(getApplication().INPUT_METHOD_SERVICE);
                    imm.showSoftInput(pre_recording_transcription, 0);
                }
            });

            // Shows the soft keyboard when the transcription field gains focus and hides it when
            // the field loses focus.
            pre_recording_transcription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Log.wtf("Focus","hasFocus: ");
                    InputMethodManager imm = (InputMethodManager) getSystemService(getApplication().INPUT_METHOD_SERVICE);
                    if (hasFocus) {
                        imm.showSoftInput(pre_recording_transcription, 0);
                    }
                    else{
                        imm.hideSoftInputFromWindow(pre_recording_transcription.getWindowToken(), 0);
                    }
                }
            });

            // Swaps the player panel for the recorder panel and clears any earlier transcription.
            microphone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    microphone.setVisibility(View.INVISIBLE);
                    player_tab.setVisibility(View.INVISIBLE);
                    recording_tab.setVisibility(View.VISIBLE);
                    pre_recording_transcription.setText("");


                    // Asks for microphone permission only when it is not granted yet. Recording
                    // itself starts from the record icon.
                    requestAudioPermissions();

                }
            });

            // Only swaps the panels back. A recording in progress keeps running until the record
            // icon is pressed or onPause stops it.
            record_collapse_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    microphone.setVisibility(View.VISIBLE);
                    player_tab.setVisibility(View.VISIBLE);
                    recording_tab.setVisibility(View.INVISIBLE);

                }
            });

            // Record button state machine. It first pauses list playback, because the same
            // app.emAudioPlayer also plays back the recording.
            View.OnClickListener recordIconClickListener = new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                    pause();

                    // In video mode, the view held by app.app_holder is paused too, so nothing
                    // plays over the recorder.
                    if(sharedPref.getString("playing_mode").equals("video")){
                        if(app.app_holder!=null && app.app_holder.ytview!=null){

                            app.checkAndPauseYT();

                        }
                    }

                    switch(recordingState){
                        case NOTSTARTED:
                            try {
                                // Mono AAC in an MPEG-4 container at 64 kbps and 44.1 kHz, written
                                // to the same path as the recording field. The maximum of 300000
                                // ms is five minutes.
                                recorder = new MediaRecorder();
                                recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                                recorder.setAudioChannels(1);
                                recorder.setAudioEncodingBitRate(64000);
                                recorder.setAudioSamplingRate(44100);
                                recorder.setOutputFile(getApplicationContext().getExternalFilesDir(null) + String.valueOf(app.currentResourceList.getId()) + recordingExtension);
                                recorder.setMaxDuration(300000);

                                recorder.prepare();
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), R.string.unable_to_record, Toast.LENGTH_LONG).show();
                                requestAudioPermissions();
                                requestExternalReadPermission();
                                break;
                            }

                            // The state is set before start so recordStart is reset and the timer
                            // counts from 00:00. If start throws, the state goes back to
                            // NOTSTARTED.
                            setRecordingState(RecordingState.RECORDING);
                            try {
                                recorder.start();
                            } catch (Exception e) {
                                setRecordingState(RecordingState.NOTSTARTED);
                            }
                            break;
                        case RECORDING:
                            try {
                                // stop throws a RuntimeException when no valid data was captured,
                                // for example after a very short press. The error is ignored and
                                // the recorder is still released.
                                recorder.stop();
                            } catch (Exception e) {
                            }
                            recorder.release();

                            // The file's existence, not the stop result, decides whether the panel
                            // offers playback or a new recording.
                            if (recording.exists())
                                setRecordingState(RecordingState.RECORDED);
                            else
                                setRecordingState(RecordingState.NOTSTARTED);
                            break;
                        case RECORDED:
                            try {
                                // Plays the recording through the shared player. PLAYING resets
                                // recordStart so the timer shows playback time. The completion
                                // listener in onCreate returns the state to RECORDED at the end.
                                app.emAudioPlayer.setDataSource(getApplicationContext(), Uri.parse(getApplicationContext().getExternalFilesDir(null) + String.valueOf(app.currentResourceList.getId()) + recordingExtension));
                                app.emAudioPlayer.start();
                                setRecordingState(RecordingState.PLAYING);
                            } catch (Exception e) {
                            }
                            break;
                        case PLAYING:
                            try {
                                // Stopping early goes to RECORDED or NOTSTARTED, again chosen by
                                // whether the file exists.
                                app.emAudioPlayer.stopPlayback();
                            } catch (Exception e) {
                            }

                            if (recording.exists())
                                setRecordingState(RecordingState.RECORDED);
                            else
                                setRecordingState(RecordingState.NOTSTARTED);
                            break;
                    }
                }
            };

            record_icon.setOnClickListener(recordIconClickListener);

            // Shared by the delete icon and its label. Outside RECORDED it only shows help text.
            // In RECORDED it asks for confirmation, deletes the file and returns to NOTSTARTED.
            View.OnClickListener deleteClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (recordingState != RecordingState.RECORDED) {
                        record_instructions.setText(getString(R.string.description_delete_button));
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getRootView().getContext());
                        builder.setMessage(getApplicationContext().getString(R.string.prompt_delete_recording));

                        builder.setPositiveButton(getApplicationContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (recording.exists()) {
                                    try {
                                        recording.delete();
                                    } catch (Exception e) {
                                    }
                                    setRecordingState(RecordingState.NOTSTARTED);
                                }
                            }
                        });

                        builder.setNegativeButton(getApplicationContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }

                        });
                        builder.create().show();

                    }

                }
            };

            record_delete_icon.setOnClickListener(deleteClickListener);
            record_delete_label.setOnClickListener(deleteClickListener);

            // Shared by the upload icon and its label. With no recording it offers to pick an
            // audio file from the device. With a recording it requires registration, then chains
            // inputTitle, inputTranscription and uploadRecording.
            View.OnClickListener uploadClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ends any recording or recording playback first, so recordingState is settled
                    // to RECORDED or NOTSTARTED before it is checked.
                    stopRecordAndPlayActivity();

                    if (recordingState == RecordingState.NOTSTARTED) {
                        record_instructions.setText(getString(R.string.description_upload_button));
                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getRootView().getContext());
                        builder.setMessage(getApplicationContext().getString(R.string.upload_audio_from_phone));
                        builder.setPositiveButton(getApplicationContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The audio picker opens only while no recording file exists. The
                                // picked file is copied into that path in onActivityResult.
                                if (!recording.exists()) {
                                    try {
                                        pause();

                                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(intent, PICK_AUDIO_REQUEST);

                                    } catch (Exception e) {

                                    }
                                }
                            }
                        });

                        builder.setNegativeButton(getApplicationContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }

                        });

                        builder.create().show();

                        return;
                    }

                    // Unregistered users are sent to registration and this activity finishes,
                    // which ends the current session on this list.
                    if(!sharedPref.getBoolean("isRegistered")){
                        Toast.makeText(getApplicationContext(),R.string.request_registration,Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(AudioListActivity.this, UserRegistrationActivity.class);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    // Confirmation before upload. The title dialog opens only if the recording
                    // file still exists when yes is pressed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getRootView().getContext());
                    builder.setMessage(getApplicationContext().getString(R.string.prompt_upload_recording));

                    builder.setPositiveButton(getApplicationContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (recording.exists()) {
                                try {
                                    inputTitle();
                                } catch (Exception e) {
                                }
                            }
                        }
                    });

                    builder.setNegativeButton(getApplicationContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }

                    });
                    builder.create().show();
                }
            };

            record_upload_icon.setOnClickListener(uploadClickListener);
            record_upload_label.setOnClickListener(uploadClickListener);

            // Consume clicks so they do not reach the views behind the recorder panel
            recording_tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            // Opens the gallery picker, shared by the photo icon and its label. The chosen Uri is
            // stored in onActivityResult under PICK_IMAGE_REQUEST.
            View.OnClickListener imagePickClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, PICK_IMAGE_REQUEST);
                }
            };

            record_item_image_icon.setOnClickListener(imagePickClickListener);
            record_item_image_label.setOnClickListener(imagePickClickListener);

            // Toggles whether the next upload is a comment. The index is captured at the moment of
            // the press. For example, pressing while item 3 plays ties the upload to item 3 even
            // if playback has moved on.
            View.OnClickListener commentClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(commentOnItemIndex < 0) {
                        record_instructions.setText(getString(R.string.comment_on) + " \"" + app.onPlayItems.get(app.currentItemIndex).title + "\"");
                        commentOnItemIndex = app.currentItemIndex;
                        record_on_comment.setImageResource(R.drawable.ic_comment_on);
                    } else {
                        commentOnItemIndex = -1;
                        record_instructions.setText(getString(R.string.comment_off));
                        record_on_comment.setImageResource(R.drawable.ic_comment_off);
                    }
                }
            };

            record_on_comment.setOnClickListener(commentClickListener);

            // Play and pause share one button. Its first press starts the current item; after that
            // it toggles between pause and resume, and both are logged as session events.
            playerPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Before any item has started, video mode is ended by pausing that view and
                    // storing playing_mode as audio, so the audio does not overlap.
                    if (!started) {
                        if(sharedPref.getString("playing_mode").equals("video")){
                            if(app.app_holder!=null && app.app_holder.ytview!=null){
                                Log.wtf("YT","playing_mode: " + sharedPref.getString("playing_mode"));
                                app.checkAndPauseYT();
                                sharedPref.putString("playing_mode","audio");
                            }
                        }
                        jumpTo(app.currentItemIndex);
                    } else {
                        // app.isPlaying is kept by jumpTo and resume and is cleared through
                        // app.audioPause.
                        if (app.isPlaying) {
                            app.localData.addJsonToSession(new LocalData.SessionJson()
                                    .put("R", app.currentResourceList.getId())
                                    .put("I", app.onPlayItems.get(app.currentItemIndex).itemId)
                                    .put("A", "BTNPAUSE")
                            );
                            pause();
                        }
                        else {
                            app.localData.addJsonToSession(new LocalData.SessionJson()
                                    .put("R", app.currentResourceList.getId())
                                    .put("I", app.onPlayItems.get(app.currentItemIndex).itemId)
                                    .put("A", "BTNPLAY")
                            );
                            if(sharedPref.getString("playing_mode").equals("video")){

                                if(app.app_holder!=null && app.app_holder.ytview!=null){

                                    Log.wtf("YT","playing_mode: " + sharedPref.getString("playing_mode"));
                                    app.checkAndPauseYT();
                                    sharedPref.putString("playing_mode","audio");

                                }
                            }
                            resume();
                        }
                    }
                }
            });

            // Next and previous log the item being left, then move. Before the first start they
            // only start the current item.
            playerNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.localData.addJsonToSession(new LocalData.SessionJson()
                            .put("R",app.currentResourceList.getId())
                            .put("I",app.onPlayItems.get(app.currentItemIndex).itemId)
                            .put("A","BTNNEXT")
                    );

                    if(!started)
                        jumpTo(app.currentItemIndex);
                    else
                        playNext();
                }
            });

            playerPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.localData.addJsonToSession(new LocalData.SessionJson()
                        .put("R",app.currentResourceList.getId())
                        .put("I",app.onPlayItems.get(app.currentItemIndex).itemId)
                        .put("A","BTNPREV")
                    );

                    if(!started)
                        jumpTo(app.currentItemIndex);
                    else
                        playPrev();
                }
            });



            // Artwork and microphone depend on the list type. DOWNLOADS uses a bundled folder icon
            // and hides the microphone.
            if(app.currentResourceList.getType().equals("DOWNLOADS"))
            {
                Picasso.with(getApplicationContext()).load(R.drawable.ic_downloads_folder_3).placeholder(R.drawable.ic_downloads_folder_3).error(R.drawable.gv_logo).into(channelArtwork);
                microphone.setVisibility(View.INVISIBLE);
            }

            else if(app.currentResourceList.getType().equals("USER"))
            {
                // USER lists load the raw image name and hide the microphone. Other lists load the
                // name passed through AppUtil.imageRecast and app.EncodeS3Urls, with the logo as
                // placeholder and as error image.
                Picasso.with(getApplicationContext()).load(app.currentResourceList.getResource_url() + "images/" + app.currentResourceList.getImage()).placeholder(R.drawable.gv_logo).error(R.drawable.gv_logo).fit().into(channelArtwork);
                microphone.setVisibility(View.INVISIBLE);
            }
            else
                Picasso.with(getApplicationContext()).load(app.currentResourceList.getResource_url() + "images/" + app.EncodeS3Urls(AppUtil.imageRecast(app.currentResourceList.getImage(),0))).placeholder(R.drawable.gv_logo).error(R.drawable.gv_logo).fit().into(channelArtwork);

            // Hide the microphone when there are no permissions or the last permission flag is off
            String ResourceListPerm = app.currentResourceList.perms;
            // For example, perms ending in '0' hides the microphone and perms ending in '1' keeps
            // it. An empty string throws at charAt(-1), which the outer catch turns into a restart
            // at SplashActivity.
            if(ResourceListPerm ==null || ResourceListPerm.charAt(ResourceListPerm.length() -1) == '0')
                microphone.setVisibility(View.INVISIBLE);

            getSupportActionBar().setTitle(app.currentResourceList.getName());

            linked_rsl = findViewById(R.id.linked_res_list);
            // The popup is built on each tap. Each entry's item id is its position in linked_rs,
            // which goToLinkedResource uses as an index.
            if(app.currentResourceList.linked_rs.size()>0){
                linked_rsl.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        Log.wtf("LRS","in onclick");

                        PopupMenu linked_rs_popup = new PopupMenu(AudioListActivity.this, linked_rsl);

                        MenuInflater inflater = linked_rs_popup.getMenuInflater();
                        inflater.inflate(R.menu.linked_resource_lists_popup, linked_rs_popup.getMenu());

                        for(int i=0;i<app.currentResourceList.linked_rs.size();i++){
                            linked_rs_popup.getMenu().add(0, i,0, app.currentResourceList.linked_rs.get(i).name);
                        }

                        linked_rs_popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                                       @Override
                                                                       public boolean onMenuItemClick(MenuItem item) {
                                                                           goToLinkedResource(item.getItemId());
                                                                           return true;
                                                                       }
                                                                   });
                        linked_rs_popup.show();
                    }
                });
            }
            else {
                linked_rsl.setVisibility(View.GONE);
            }

            resourceListDescription.setText(app.currentResourceList.getDescription());
            // The adapter receives this activity as both context and listener, plus the bundle
            // that may carry the package name found above.
            audioItemAdapter = new AudioItemAdapter(this, this, bundleAdaptor);
            audioList = (RecyclerView) findViewById(R.id.audioList);

            LinearLayoutManager eLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
            audioList.setLayoutManager(eLayoutManager);
            audioList.setAdapter(audioItemAdapter);
            audioList.setNestedScrollingEnabled(false);

            // When the holder recycled is the one held in app.app_holder, its view is paused so it
            // does not keep playing off screen.
            audioList.setRecyclerListener(new RecyclerView.RecyclerListener() {
                                              @Override
                                              public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
                                                  if(holder.equals(app.app_holder) && app.app_holder!=null && app.app_holder.ytview!=null){
                                                      Log.wtf("YT", "recycle listener recycled");
                                                      app.checkAndPauseYT();
                                                  }

                                              }

        });

            // Any child leaving the window pauses the app_holder view while in video mode,
            // whichever child it was.
            audioList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(@NonNull View view) {

                }

                @Override
                public void onChildViewDetachedFromWindow(@NonNull View view) {
                    if(sharedPref.getString("playing_mode").equals("video")) {
                        if(app.app_holder!=null && app.app_holder.ytview!=null){
                            Log.wtf("YT","child view detached");
                            app.checkAndPauseYT();
                        }
                    }
                }
            });

            // One completion listener serves both uses of the shared player. A finished recording
            // playback goes back to RECORDED; a finished list item logs ITEMCOMPLETE and advances
            // through playNext.
            app.emAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if(recordingState == RecordingState.PLAYING){
                        setRecordingState(RecordingState.RECORDED);
                    }
                    else{
                        Log.wtf("Test: ", String.valueOf(app.currentItemIndex));

                        // The advance is posted to the main looper, so playNext and its view
                        // updates run on the main thread.
                        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                app.localData.addJsonToSession(new LocalData.SessionJson()
                                        .put("R", app.currentResourceList.getId())
                                        .put("A", "ITEMCOMPLETE")
                                        .put("I", app.onPlayItems.get(app.currentItemIndex).itemId)
                                );
                                playNext();
                            }
                        });
                    }
                }
            });

            // Player errors are reported as handled and nothing else is done; the play button and
            // isPlaying keep their current values.
            app.emAudioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    return true;
                }
            });

            // Only user drags seek; updates made by mRunnable pass false. Before the first update
            // the max is 100, so a drag then seeks within the first 100 ms.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                    if (b) {
                        // We're not interested in programmatically generated changes to
                        // the progress bar's position.
                        app.emAudioPlayer.seekTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Setup ends by refreshing the adapter, closing the loading dialog, and asking for
            // storage permission if it is missing.
            audioItemAdapter.notifyDataSetChanged();
            progress.dismiss();
            requestExternalReadPermission();
        }
        catch(Exception e) {
            Intent intent = new Intent(this,SplashActivity.class);
            startActivity(intent);
            finish();
        }
    }
    /**
     * Brings the recorder panel to a resting state. It stops recording playback or ends and
     * releases the recorder, then sets RECORDED or NOTSTARTED from whether the file exists. Called
     * before every item start, before uploads, and from onPause.
     */
    public void stopRecordAndPlayActivity() {

        if (recordingState == RecordingState.PLAYING) {
            try {
                app.emAudioPlayer.stopPlayback();
            } catch (Exception e) {
            }
        }

        if (recordingState == RecordingState.RECORDING) {
            try {
                recorder.stop();
            } catch (Exception e) {
            }
            recorder.release();
        }

        if (recording.exists())
            setRecordingState(RecordingState.RECORDED);
        else
            setRecordingState(RecordingState.NOTSTARTED);

    }

    /**
     * Pausing is delegated to the App object, which receives this activity as its argument.
     */
    public void pause()  {
        app.audioPause(this);
    }

    /**
     * Logs FUNRESUME. When the player is paused it continues from the same position and shows the
     * pause icon. When isPlaying is already true it restarts the current item through jumpTo.
     */
    public void resume() {
        app.localData.addJsonToSession(new LocalData.SessionJson()
                .put("R", app.currentResourceList.getId())
                .put("I", app.onPlayItems.get(app.currentItemIndex).itemId)
                .put("A", "FUNRESUME")
        );


        if(app.isPlaying==false) {
                app.emAudioPlayer.start();
                app.isPlaying = true;
                playerPlayPause.setImageResource(R.drawable.playerpause);
        }
        else
            jumpTo(app.currentItemIndex);
    }

    /**
     * Leaving the foreground stops the timer loop, pauses list and video playback, and stops any
     * recording or recording playback. recordingState is therefore RECORDED or NOTSTARTED when the
     * activity returns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        app.localData.addJsonToSession(new LocalData.SessionJson()
            .put("ACTIVITY", this.getClass().getSimpleName())
                .put("METHOD","ONPAUSE")
        );
        mHandler.removeCallbacks(mRunnable);
        pause();
        if(sharedPref.getString("playing_mode").equals("video")){

            if(app.app_holder!=null && app.app_holder.ytview!=null){

                app.checkAndPauseYT();

            }
        }
        stopRecordAndPlayActivity();
    }



    @Override
    protected void onResume() {
        super.onResume();
        app.localData.addJsonToSession(new LocalData.SessionJson()
            .put("ACTIVITY", this.getClass().getSimpleName())
                .put("METHOD","ONRESUME")
                .put("R", app.currentResourceList.getId())
        );
        // Called on the main thread, so mRunnable runs at once and then keeps reposting itself
        // every second until onPause removes it.
        runOnUiThread(mRunnable);
        // Runs only on the first resume after onCreate. A pending app.jumpToItemId starts the
        // matching item; for example, id 42 found at position 5 calls jumpTo(5). The id is then
        // reset to 0 even when no item matched, in which case nothing starts.
        if (app.jumpToItemId!=0 && auto_play) {
            for(int i=0;i<app.onPlayItems.size();i++) {
                if (app.onPlayItems.get(i).itemId == app.jumpToItemId) {
                    jumpTo(i);
                    break;
                }
            }
            app.jumpToItemId =0;
        }
        else if(auto_play) jumpTo(app.currentItemIndex);
        // auto_play is cleared after this first resume, so later resumes leave playback alone.
        if(auto_play)
            auto_play = !auto_play;
    }

    /**
     * Moves forward with wrap-around. With 5 items, index 2 becomes 3, while index 4, or any index
     * outside the range, becomes 0.
     */
    public void playNext() {
        if (app.currentItemIndex >= 0 && app.currentItemIndex < app.onPlayItems.size() - 1)
            app.currentItemIndex = app.currentItemIndex + 1;
        else
            app.currentItemIndex = 0;
        jumpTo(app.currentItemIndex);
    }

    /**
     * Moves back without wrap-around. Index 3 becomes 2, while index 0, or any index outside the
     * range, stays or becomes 0.
     */
    public void playPrev() {
        if (app.currentItemIndex > 0  && app.currentItemIndex <= app.onPlayItems.size() - 1)
            app.currentItemIndex = app.currentItemIndex - 1;
        else
            app.currentItemIndex = 0;
        jumpTo(app.currentItemIndex);
    }

    /**
     * Single place that stores the recorder state and updates the record icon, instructions and
     * timer text to match. Callers change recordingState only through this method.
     */
    public void setRecordingState(RecordingState recordingState){
        this.recordingState = recordingState;
        switch(recordingState){
            case NOTSTARTED:
                record_icon.setImageResource(R.drawable.ic_record_mic);
                record_icon.setColorFilter(getResources().getColor(R.color.redcolor));
                record_instructions.setText(R.string.record);
                record_timer.setText("00:00");

                break;
            // Both RECORDING and PLAYING reset recordStart, so mRunnable's timer counts each
            // recording or playback from zero.
            case RECORDING:
                record_icon.setImageResource(R.drawable.ic_stop);
                record_icon.setColorFilter(getResources().getColor(R.color.redcolor));
                record_instructions.setText(R.string.recording_started);
                recordStart = new Date();

                break;
            case RECORDED:
                record_icon.setImageResource(R.drawable.ic_play);
                record_icon.setColorFilter(getResources().getColor(R.color.redcolor));
                record_instructions.setText(R.string.recording_stopped);
                break;
            case PLAYING:
                record_icon.setImageResource(R.drawable.ic_stop);
                record_icon.setColorFilter(getResources().getColor(R.color.redcolor));
                record_instructions.setText(R.string.recording_stopped);
                recordStart = new Date();
                break;
        }
    }

    /**
     * PLAY_POSITION starts the given index, STOP_PLAY_ACTIVITY pauses and settles the recorder,
     * and BACK_TO_HOME opens HomeActivity and finishes this activity.
     */
    @Override
    public void AudioAdapterListener(AudioItemAdapter.AudioAdapterListener.FUNC type , int action) {
        if(AudioItemAdapter.AudioAdapterListener.FUNC.PLAY_POSITION == type) {
            jumpTo(action);
        }
        else if(AudioItemAdapter.AudioAdapterListener.FUNC.STOP_PLAY_ACTIVITY == type) {
            pause();
            stopRecordAndPlayActivity();
        } else if (AudioItemAdapter.AudioAdapterListener.FUNC.BACK_TO_HOME == type){
            Intent intent = new Intent(this, HomeActivity.class);
            finish();
            startActivity(intent);
        }
    }

    /**
     * Starts item index through the shared player. It first stops recorder activity, marks
     * started, and stores the index. It then shows the title, stops current playback, resets the
     * seek bar, sets the data source and starts playback. Any exception is only printed; for
     * example, an index outside onPlayItems throws at the title lookup after started and
     * currentItemIndex have already been set.
     */
    public void jumpTo(int index) {

        try{


            stopRecordAndPlayActivity();
            started = true;
            app.isPlaying = false;
            app.currentItemIndex = index;
            // setDuration(6000) overrides LENGTH_INDEFINITE, so the title banner closes after six
            // seconds.
            Snackbar.make(findViewById(R.id.coordinatorRootLayout), "\"" + app.onPlayItems.get(index).title + "\"", Snackbar.LENGTH_INDEFINITE).setDuration(6000).show();

        // A running track is stopped before the new source is set.
        if(app.emAudioPlayer.isPlaying())
            app.emAudioPlayer.stopPlayback();


            // The bar shows 0 of 100 until mRunnable replaces the max with the real duration.
            seekBar.setMax(100);
            seekBar.setProgress(0);


            // DOWNLOADS items use the stored audio name as it stands. All other lists pass it
            // through app.EncodeS3Urls before joining it to resource_url and "audios/".
            if (app.currentResourceList.getType().equals("DOWNLOADS")) {
                    app.emAudioPlayer.setDataSource(getApplicationContext(),Uri.parse(app.currentResourceList.getResource_url() + "audios/" + app.onPlayItems.get(app.currentItemIndex).audio));
            } else {
                    app.emAudioPlayer.setDataSource(getApplicationContext(),Uri.parse(app.currentResourceList.getResource_url() + "audios/" + app.EncodeS3Urls(app.onPlayItems.get(app.currentItemIndex).audio)));
                    }
                    app.emAudioPlayer.start();

                    playerPlayPause.setImageResource(R.drawable.playerpause);
                    app.isPlaying = true;


            // ITEMSTART is logged only after start returns without throwing.
            app.localData.addJsonToSession(new LocalData.SessionJson()
                .put("R", app.currentResourceList.getId())
                .put("I", app.onPlayItems.get(app.currentItemIndex).itemId)
                .put("A", "ITEMSTART")
            );

        }
        catch (Exception e){
           e.printStackTrace();
        }
    }

    /**
     * super.onBackPressed finishes this instance. checkAndGoPrevious may then start a new instance
     * for the previous list.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        checkAndGoPrevious();
    }

    /**
     * Logs CALLBACK, then posts a callback request for the current list and shows a message for
     * each kind of reply.
     */
    private void setCallBack() {

        app.localData.addJsonToSession(new LocalData.SessionJson()
                .put("R", app.currentResourceList.getId())
                .put("I", app.onPlayItems.get(app.currentItemIndex).itemId)
                .put("A", "CALLBACK")
        );

        // resource_list_id and app_version are appended with '&' to the url_setcallback string.
        // The result then passes through AppUtil.addDeviceIdToUrl and AppUtil.formRequestUrl.
        String callbackUrl = getResources().getString(R.string.url_setcallback) + "&resource_list_id=" + app.currentResourceList.getId() + "&app_version=3.5.0";
        String callbackUrlFinal = AppUtil.addDeviceIdToUrl(getApplicationContext(),callbackUrl);
        String mUrl = AppUtil.formRequestUrl(getApplicationContext(), callbackUrlFinal);

        StringRequest setCallBackRequest = new StringRequest(Request.Method.POST, mUrl,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // Re-reads the response as UTF-8 text. For example, 'é' sent as UTF-8 but
                        // read as Latin-1 arrives as 'Ã©'; encoding with iso8859-1 gives "%C3%A9",
                        // which decodes as UTF-8 back to 'é'.
                        String iso = URLEncoder.encode(response, "iso8859-1");
                        response = URLDecoder.decode(iso, "UTF-8");
                        JSONObject jsonObj = new JSONObject(response);

                        // getBoolean throws when a key is missing. A failed reply without
                        // obd_limit_exceeded therefore lands in the catch and shows
                        // connection_error_1 instead of the retry message.
                        if (jsonObj.getBoolean("success")) {
                            Toast.makeText(getApplicationContext(),getString(R.string.obd_success),Toast.LENGTH_LONG).show();
                            app.localData.addJsonToSession(new LocalData.SessionJson()
                                    .put("R", app.currentResourceList.getId())
                                    .put("I", app.onPlayItems.get(app.currentItemIndex).itemId)
                                    .put("A", "CALLBACK_ACK")
                            );
                        } else if(jsonObj.getBoolean("obd_limit_exceeded")){
                            Toast.makeText(getApplicationContext(),"कॉल सीमा पार",Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(getApplicationContext(),"कृपया पुन: प्रयास करें",Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        Toast.makeText(AudioListActivity.this, R.string.connection_error_1, Toast.LENGTH_LONG).show();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(AudioListActivity.this, R.string.connection_error_2, Toast.LENGTH_LONG).show();
                    return;
                }
            }

        );
        // 5000 ms timeout and no retries, so a slow server produces connection_error_2 after one
        // attempt.
        setCallBackRequest.setRetryPolicy(new DefaultRetryPolicy(
            5000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        requestQueue.add(setCallBackRequest);

    }

    /**
     * First step of the upload chain. A blank or all-space title ends the chain silently, and no
     * upload happens.
     */
    private void inputTitle() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AudioListActivity.this);
        builder.setTitle(R.string.prompt_recording_title);

        final EditText input = new EditText(AudioListActivity.this);
        builder.setView(input);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                recordingTitle = input.getText().toString();
                if(recordingTitle != null && !recordingTitle.trim().isEmpty()) {
                    inputTranscription();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Second step of the upload chain. It is prefilled from the pre-recording transcription field,
     * and a blank value again ends the chain without uploading.
     */
    private void inputTranscription() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AudioListActivity.this);
        builder.setTitle(R.string.prompt_recording_transcription);

        final EditText input = new EditText(AudioListActivity.this);
        input.setText(pre_recording_transcription.getText());
        builder.setView(input);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                recordingTranscription = input.getText().toString();
                if(recordingTranscription != null && !recordingTranscription.trim().isEmpty()) {
                    uploadRecording();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Sends the recording as a multipart upload with the title, transcript, user id and list id.
     * It optionally adds parent_id and an image file. On completion it saves a local copy and
     * resets the recorder panel. Any exception while building the request shows unable_to_upload.
     */
    private void uploadRecording() {
        Toast.makeText(this, R.string.uploading_recording, Toast.LENGTH_LONG).show();

        try {
            String httpMultipartPostUrl = AppUtil.addDeviceIdToUrl(this,getResources().getString(R.string.url_recording_upload));
            MultipartUploadRequest recording_upload_intent;
            final String userId = sharedPref.getString("userId", "");
            // The two builders differ only in the notification config, which is set below Android
            // O. Both allow one retry and use UTF-8.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                recording_upload_intent = new MultipartUploadRequest(this, httpMultipartPostUrl)
                    .addFileToUpload(recording.getPath(), "audio_file")
                    .addParameter("title", recordingTitle)
                    .addParameter("transcript", recordingTranscription)
                    .addParameter("mv_app_user_id", userId)
                    .addParameter("resource_list_id", String.valueOf(app.currentResourceList.getId()))
                    .setMaxRetries(1)
                    .setUtf8Charset();
            } else {
                recording_upload_intent = new MultipartUploadRequest(this, httpMultipartPostUrl)
                    .addFileToUpload(recording.getPath(), "audio_file")
                    .addParameter("title", recordingTitle)
                    .addParameter("transcript", recordingTranscription)
                    .addParameter("mv_app_user_id", userId)
                    .addParameter("resource_list_id", String.valueOf(app.currentResourceList.getId()))
                    .setNotificationConfig(new UploadNotificationConfig())
                    .setMaxRetries(1)
                    .setUtf8Charset();
            }

            // Add commented-on-recording ID for comments. Otherwise the request will not
            // have this parameter and will be handled as a normal item.
            if(commentOnItemIndex >= 0) {
                recording_upload_intent.addParameter("parent_id", String.valueOf(app.onPlayItems.get(commentOnItemIndex).itemId));
            }

            String cloneImageAbsolutePath = null;

            if(fileImageUpload != null) {
                // The picked content Uri is resolved to a file path through the DATA column. The
                // image is attached only when there is such a path and it exists on disk, and the
                // same path is stored as the saved item's image.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // A null cursor, or one with no row, throws here; the outer catch then shows
                // unable_to_upload and nothing is sent.
                Cursor cursor = getContentResolver().query(fileImageUpload, filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                cloneImageAbsolutePath = cursor.getString(columnIndex);

                cursor.close();
                if(cloneImageAbsolutePath != null && new File(cloneImageAbsolutePath).exists())
                    recording_upload_intent.addFileToUpload(cloneImageAbsolutePath, "image_file");
            }

            // Final copy so the delegate can pass the image path to saveUploadedItem.
            final String cloneImageAbsolutePathFinal = cloneImageAbsolutePath;
            recording_upload_intent.setDelegate(new UploadStatusDelegate() {
                @Override
                public void onProgress(Context context, UploadInfo uploadInfo) {
                }

                @Override
                public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
                    Snackbar.make(findViewById(R.id.coordinatorRootLayout), getString(R.string.unable_to_upload), Snackbar.LENGTH_INDEFINITE).setDuration(8000).show();
                }

                @Override
                public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                    // The local copy is saved before the recording is deleted, because
                    // saveUploadedItem copies from that file.
                    saveUploadedItem(cloneImageAbsolutePathFinal);

                    deleteRecordingAfterUpload();

                    recording_tab.setVisibility(View.INVISIBLE);
                    player_tab.setVisibility(View.VISIBLE);
                    microphone.setVisibility(View.VISIBLE);
                    Snackbar.make(findViewById(R.id.coordinatorRootLayout), getString(R.string.uploaded_recording), Snackbar.LENGTH_INDEFINITE).setDuration(8000).show();

                }

                @Override
                public void onCancelled(Context context, UploadInfo uploadInfo) {
                    Snackbar.make(findViewById(R.id.coordinatorRootLayout), getString(R.string.unable_to_upload), Snackbar.LENGTH_INDEFINITE).setDuration(8000).show();
                }
            });


        recording_upload_intent.startUpload();

    }catch(Exception exc ) {
        Snackbar.make(findViewById(R.id.coordinatorRootLayout), getString(R.string.unable_to_upload), Snackbar.LENGTH_INDEFINITE).setDuration(8000).show();
    }


}

    /**
     * Saves the uploaded recording into local downloads as a self-recorded Item. The file copy,
     * duration lookup, item creation and session event all sit in one try, and any failure there
     * is ignored.
     */
    private void saveUploadedItem(String imageId) {
        Item item;
        File downloadedFile;

        // The new id is one more than the highest itemId among self recordings. For example, ids 3
        // and 7 give 8 and the file name "recording8.mp3"; with no self recordings the id is 1.
        long userNewestItemId = 0;
        for (Item downloadedItem : app.localData.downloads.item_List)
            if(downloadedItem.contributor.equals(getString(R.string.self_recording)) && userNewestItemId < downloadedItem.itemId)
                userNewestItemId = downloadedItem.itemId;

        userNewestItemId++;
        String userRecFilenameString = "recording" + String.valueOf(userNewestItemId) + recordingExtension;
        downloadedFile = new File(getExternalFilesDir(null).toString() + "/audios/" + userRecFilenameString);

        // If a file with that name already exists, nothing is copied or added.
        if (!downloadedFile.exists()) {
            try {
                AppUtil.copy(recording, downloadedFile);

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(getApplicationContext(), Uri.parse(getExternalFilesDir(null).toString() + "/audios/" + userRecFilenameString));
                // If the duration metadata is missing, parseInt throws and the item is not added,
                // although the copied file remains under audios.
                int timeInMillisec = Integer.parseInt(retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION));
                retriever.release();
                item = new Item(
                    userNewestItemId,
                    userRecFilenameString,
                    getResources().getString(R.string.self_recording),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
                    imageId == null ? "" : imageId,
                    0,
                    getResources().getString(R.string.not_available),
                    sharedPref.getString("number", getString(R.string.not_available)),
                    getResources().getString(R.string.dummy_date),
                    5,
                    recordingTitle,
                    recordingTranscription,
                    timeInMillisec,
                    0L,
                    getResources().getString(R.string.not_available),
                    getResources().getString(R.string.not_available),
                    getResources().getString(R.string.not_available),
                    false,
                    false,
                    0L,
                    null,
                    0,
                    null
                );

                app.localData.addItems(item,getApplicationContext());

                Toast.makeText(this, R.string.recording_saved, Toast.LENGTH_LONG).show();
                app.localData.addJsonToSession(new LocalData.SessionJson()
                        .put("R", app.currentResourceList.getId())
                        .put("I", app.onPlayItems.get(app.currentItemIndex).itemId)
                        .put("A", "UPLOADRECORD")
                );
            } catch (Exception e) {
            }
        }
    }

    /**
     * Resets the panel for the next recording after a completed upload. It deletes the file,
     * returns to NOTSTARTED, clears the comment target and clears the picked image.
     */
    private void deleteRecordingAfterUpload() {
        if (recording.exists()) {
            try {
                recording.delete();
            } catch (Exception e) {
            }
        }

        setRecordingState(RecordingState.NOTSTARTED);

        // Reset all comment indicators
        commentOnItemIndex = -1;
        record_instructions.setText(getString(R.string.comment_off));
        record_on_comment.setImageResource(R.drawable.ic_comment_off);

        fileImageUpload = null;
        record_item_image_icon.setImageResource(R.drawable.ic_add_photo);
    }

    /**
     * Confirms the jump to the linked list at position linkCounter, then passes that entry's id to
     * goToPlayActivity.
     */
    private void goToLinkedResource(final int linkCounter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AudioListActivity.this);

        builder.setMessage(getString(R.string.jump_to_linked_rs));
        builder.setTitle("\""+app.currentResourceList.linked_rs.get(linkCounter).name+"\"");
        // Add an OK button to the dialog
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goToPlayActivity(app.currentResourceList.linked_rs.get(linkCounter).id);
            }
        });// Add a cancel button to the dialog
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setCancelable(false);
        builder.show();

    }


    /**
     * Requests the microphone permission only when it is missing. When the system asks for a
     * rationale, a message is shown first, and the same request follows in both cases.
     */
    private void requestAudioPermissions() {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED ) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO)) {

                Toast.makeText(this,R.string.request_audio_permissions,Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_RECORD_AUDIO);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_RECORD_AUDIO);
            }
        }
    }

    /**
     * Requests storage read permission only when it is missing.
     */
    private void requestExternalReadPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
        }
    }

    /**
     * Same pattern as requestAudioPermissions, for reading contacts.
     */
    private void requestContactReadPermissions() {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {

                Toast.makeText(this,R.string.request_contact_read_permissions,Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        REQUEST_READ_CONTACT);


            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        REQUEST_READ_CONTACT);
            }
        }
    }
    /**
     * Starts forwarding itemId to a contact. Unregistered users are sent to registration and this
     * activity finishes. Otherwise the item id is stored and the phone-number picker opens; the
     * rest continues in onActivityResult.
     */
    public void forwardToContact(long itemId) {
        auto_play = false;
        if(!sharedPref.getBoolean("isRegistered")){
            Toast.makeText(getApplicationContext(),R.string.request_registration,Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, UserRegistrationActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        forwardItemId = itemId;
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(Intent.createChooser(intent, "Select Contact"), RESULT_PICK_CONTACT);

    }

    /**
     * Handles three request codes. A picked contact leads to a forward confirmation, a picked
     * image is stored and previewed, and a picked audio file is copied into the recording path.
     * Any exception, such as a null cursor or stream, shows connection_error_3.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        try{
            if (resultCode == RESULT_OK && reqCode == RESULT_PICK_CONTACT){
                Uri contactData = data.getData();
                // Reads the phone number of the picked row. A cursor with no row throws, and the
                // catch below shows the error.
                Cursor c =  getContentResolver().query(contactData, new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                c.moveToFirst();
                forwardToNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                c.close();
                if(forwardToNumber !=null){
                    // Keeps only digits and dots; for example, "(12) 345-67" becomes "1234567".
                    // The confirmation dialog then calls forwardRecording.
                    forwardToNumber = forwardToNumber.replaceAll("[^\\d.]","");
                    AlertDialog.Builder builder = new AlertDialog.Builder(AudioListActivity.this);
                    builder.setCancelable(true);
                    builder.setMessage(getString(R.string.prompt_confirm_forwarding) + " \"" + forwardToNumber + "\" ?");

                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            forwardRecording();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }

            } else if (reqCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null ) {
                // The image is only stored and previewed here; it is read when the upload is
                // built.
                fileImageUpload = data.getData();
                Picasso.with(getApplicationContext()).load(fileImageUpload)
                    .error(R.drawable.ic_add_photo)
                    .fit()
                    .into(record_item_image_icon);
            } else if (reqCode == PICK_IMAGE_REQUEST) {

                // A cancelled or empty image pick clears any earlier image and restores the
                // add-photo icon.
                fileImageUpload = null;
                record_item_image_icon.setImageResource(R.drawable.ic_add_photo);
            } else if (reqCode == PICK_AUDIO_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null ) {

                // Copies the picked audio in 1024-byte chunks over the per-list recording path,
                // replacing any earlier recording, and then offers it as RECORDED.
                Uri uri = data.getData();
                InputStream in = getContentResolver().openInputStream(uri);

                OutputStream out = new FileOutputStream(new File(getApplicationContext().getExternalFilesDir(null) + String.valueOf(app.currentResourceList.getId()) + recordingExtension));

                // Copy the bits from inputstream to outputstream
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.close();
                in.close();
                setRecordingState(RecordingState.RECORDED);
                return;
            }

        } catch (Exception e){
            Toast.makeText(this, R.string.connection_error_3, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks whether to attach the forwarding voice message. Yes sends the forward, record_new runs
     * forwardingGetRecording again, and the neutral button previews the file.
     */
    public void forwardConfirmRecording(){
        AlertDialog.Builder builder = new AlertDialog.Builder(AudioListActivity.this);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.prompt_attach_this_audio));
        // Add an OK button to the dialog
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                forwardRecording();
            }
        });// Add a button that records a new message instead
        builder.setNegativeButton(getString(R.string.record_new), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                forwardingGetRecording();
            }
        });
        builder.setNeutralButton(getString(R.string.play_forwarded_pre), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog alertDialog = builder.create();

        alertDialog.show();
        // The preview button plays the recording without closing the dialog
        Button neutral = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // The listener is replaced after show so pressing preview does not close the dialog. Each
        // press creates a new MediaPlayer, released when it ends or fails.
        neutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaPlayer preview = new MediaPlayer();
                try {
                    preview.setDataSource(
                            getApplicationContext().getExternalFilesDir(null)+ "forwardRecording" + recordingExtension
                    );
                    preview.prepare();
                    // Each preview player releases itself when playback ends; a failed setup
                    // releases it in the catch.
                    preview.setOnCompletionListener(MediaPlayer::release);
                    preview.start();
                }  catch (Exception e){
                    e.printStackTrace();
                    preview.release();
                };
            }
        });

    }

    /**
     * Dialog for recording the forwarding voice message. It needs a fresh MediaRecorder on each
     * call because the previous one is released after stopping.
     */
    public void forwardingGetRecording(){
        recorder = new MediaRecorder();
        forwardedAudioRecorded = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(AudioListActivity.this);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.prompt_record_message));
        // Add an OK button to the dialog
        builder.setPositiveButton(getString(R.string.label_record), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alertDialog = builder.create();

        alertDialog.show();
        // The positive button toggles recording without closing the dialog
        Button pos = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // The first press configures and starts the recorder and relabels the button; any failure
        // shows a message, asks for permissions and closes the dialog. The second press stops only
        // if the output file exists, then moves on to forwardConfirmRecording.
        pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!forwardedAudioRecorded){
                    try {
                        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        recorder.setAudioChannels(1);
                        recorder.setAudioEncodingBitRate(64000);
                        recorder.setAudioSamplingRate(44100);
                        recorder.setOutputFile(
                                getApplicationContext().getExternalFilesDir(null)+ "forwardRecording" + recordingExtension
                        );
                        // Forward messages are capped at 120000 ms, two minutes, shorter than the
                        // five-minute limit for uploads.
                        recorder.setMaxDuration(120000);

                        recorder.prepare();
                        recorder.start();
                        forwardedAudioRecorded = true;
                        alertDialog.getButton(alertDialog.BUTTON_POSITIVE).setText(getResources().getString(R.string.stop_recording));

                    } catch (Exception e){
                        Toast.makeText(getApplicationContext(), R.string.unable_to_record,Toast.LENGTH_LONG).show();
                        requestAudioPermissions();
                        requestExternalReadPermission();
                        alertDialog.dismiss();
                    }
                } else {
                    if(forwardRecording.exists()){
                        forwardedAudioRecorded = true;
                        try {
                            recorder.stop();
                        } catch (Exception e){

                        }
                        recorder.release();
                        alertDialog.dismiss();
                        forwardConfirmRecording();
                    }
                }
            }
        });


    }


    /*
     Asks the server to forward the selected item to the chosen phone number.
    */

    public void forwardRecording() {
        try {
            // item_id and forwarded_to are appended directly to the apiForwarding string, which
            // already has to end where a query parameter can begin. AppUtil.formRequestUrl then
            // completes the URL.
            String  apiForwarding = getString(R.string.apiForwarding) +
                    "item_id="        + forwardItemId +
                    "&forwarded_to="      + forwardToNumber;

            String mUrl = AppUtil.formRequestUrl(getApplicationContext(), apiForwarding);

            StringRequest sr = new StringRequest(
                Request.Method.POST,
                mUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    return;
                }
            }
            ) {
                // Adds an Authorization header to this request.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put(
                        "Authorization",
                        "ApiKey <API_USER>:<API_KEY>"
                    );
                    return headers;
                }
            };

            // The thank-you message and the PHFWD event come right after queueing, before any
            // reply; both response listeners ignore the outcome.
            requestQueue.add(sr);

            Snackbar.make(findViewById(R.id.coordinatorRootLayout), getString(R.string.thanks_request_taken), Snackbar.LENGTH_LONG).show();
            app.localData.addJsonToSession(new LocalData.SessionJson()
                    .put("ACTIVITY", this.getClass().getSimpleName())
                    .put("R", app.currentResourceList.getId())
                    .put("A","PHFWD")
                    .put("I",forwardItemId)
                    .put("TO",forwardToNumber)
            );
        }
        catch(Exception exc) {
        }
    }


    /**
     * Switches to resource list fResourceListId. If the cached copy is missing or stale, it
     * fetches the list, caches it, and calls itself again.
     */
    public void goToPlayActivity(int fResourceListId)
    {
        try {
            // A fetch happens when a nonzero id has no stored list, when there is no cache time,
            // or when the cache time is older than 10*60*1000 = 600000 ms. For example, a list
            // cached 9 minutes ago is used directly, while one cached 11 minutes ago is fetched
            // again.
            if((fResourceListId != 0 && app.localData.resourceListsMap.get(fResourceListId) == null) || app.localData.resourceListsCacheMap.get(fResourceListId) == null || new Date().getTime() - app.localData.resourceListsCacheMap.get(fResourceListId).getTime() > 10*60*1000) {
                Toast.makeText(this, getString(R.string.updating_resourcelist), Toast.LENGTH_SHORT).show();

                //Fetching the latest
                String url = getString(R.string.resourcelists) + (Integer.toString(fResourceListId));
                Log.wtf("Reporters","url: " + url);
                StringRequest resourceListRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                Gson gson = new Gson();
                                ResourceList update_resourcelist = gson.fromJson(response, ResourceList.class);
                                // A reply with no items, or with a different id, is dropped
                                // without any message.
                                if (update_resourcelist != null) {
                                    if (update_resourcelist.getItem_List().size() == 0)
                                        return;
                                    if (fResourceListId != update_resourcelist.getId()) {
                                        return;
                                    }
                                    update_resourcelist.removeNullsFromItems(getApplicationContext());
                                    app.localData.resourceListsMap.put(fResourceListId, update_resourcelist);
                                    app.localData.resourceListsCacheMap.put(fResourceListId, new Date());

                                    // The cache time was just set, so this second call passes the
                                    // freshness check and switches lists.
                                    goToPlayActivity(fResourceListId);
                                }
                            } catch (Exception e) {
                                Toast.makeText(AudioListActivity.this, getString(R.string.connection_error_3), Toast.LENGTH_LONG).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(AudioListActivity.this,getString(R.string.connection_error_4),Toast.LENGTH_LONG).show();
                        }
                    }
                );
                // 25000 ms timeout and no retries. The request goes through app.getRequestQueue
                // rather than this activity's queue field.
                resourceListRequest.setRetryPolicy(new DefaultRetryPolicy(
                        25000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                app.getRequestQueue().add(resourceListRequest);
                return;
            }

            // Stores the current id so back or up can return to this list through
            // checkAndGoPrevious.
            app.previousResourcelistId = app.currentResourceList.getId();

            app.currentResourceList = app.localData.resourceListsMap.get(fResourceListId);
            // By this point currentResourceList already points at the new list, so an empty list
            // stays current after the message.
            if(app.currentResourceList.getItem_List().size() == 0) {
                Toast.makeText(this, app.currentResourceList.getName() + ": " + getString(R.string.unable_to_enqueue_empty_queue), Toast.LENGTH_SHORT).show();
                return;
            }

            app.onPlayItems.clear();
            app.onPlayItems.addAll(app.currentResourceList.getItem_List());

            app.currentItemIndex = 0;

            // A fresh instance loads the new list, and this one finishes, so each list gets its
            // own onCreate.
            Intent intent = new Intent(this, AudioListActivity.class);
            startActivity(intent);
            finish();
        }
        catch (Exception exc){
            Toast.makeText(this,R.string.unable_to_enqueue,Toast.LENGTH_SHORT).show();
        }

    }



    /**
     * Stops call-state updates and releases the view held in app.app_holder, if there is one.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        if (app.app_holder!=null && app.app_holder.ytview != null) {
            Log.wtf("YT", "ytview on destroy: " + app.app_holder.ytview.toString());
            app.app_holder.ytview.release();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Returns to the list that was open before a linked-list jump. That works only when a previous
     * id is recorded and has a cache time. The queue is then rebuilt from that list and a fresh
     * instance starts at item 0. In both branches previousResourcelistId is reset to -1, so a
     * second back finishes normally.
     */
    public void checkAndGoPrevious(){
        if(app.previousResourcelistId != -1 && app.localData.resourceListsCacheMap.get(app.previousResourcelistId) != null){
            app.currentResourceList = app.localData.resourceListsMap.get(app.previousResourcelistId);

            app.onPlayItems.clear();
            app.onPlayItems.addAll(app.currentResourceList.getItem_List());

            app.currentItemIndex = 0;
            app.previousResourcelistId = -1;

            Intent intent = new Intent(this, AudioListActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        app.previousResourcelistId = -1;
        this.finish();
    }
    /**
     * Wraps the base context with the locale chosen by AppUtil.updateBaseContextLocale, so
     * resources and strings in this activity use that locale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppUtil.updateBaseContextLocale(newBase));
    }
}
