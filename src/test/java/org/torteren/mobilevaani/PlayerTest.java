/*
 * Drives the list player screen end to end under Robolectric. It acts as a user would and checks
 * the shared App state, toasts, started intents and what the server writes to its work folder.
 * Each test starts from serverWork and freshDevice, opens a resource list by id through
 * HomeActivity, then taps rows, menu items and dialog buttons. RulesTest also calls the static
 * helpers here; click and confirm idle the main looper after acting, so posted work has run before
 * the next assertion. The Picked provider answers the content queries made after a contact or
 * photo is picked.
 */
package org.torteren.mobilevaani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.torteren.mobilevaani.TestSupport.app;
import static org.torteren.mobilevaani.TestSupport.idle;
import static org.torteren.mobilevaani.TestSupport.next;
import static org.torteren.mobilevaani.TestSupport.opened;
import static org.torteren.mobilevaani.TestSupport.texts;
import static org.torteren.mobilevaani.TestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.gotev.uploadservice.UploadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.torteren.mobilevaani.activity.AudioListActivity;
import org.torteren.mobilevaani.activity.HomeActivity;
import org.torteren.mobilevaani.activity.UserRegistrationActivity;
import org.torteren.mobilevaani.adapter.AudioItemAdapter;
import org.torteren.mobilevaani.helper.AppSharedPreference;
import org.torteren.mobilevaani.helper.AppUtil;
import org.torteren.mobilevaani.model.Item;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private HomeActivity home;

    /** The device's content: a picked contact or photo answers the value in the uri's "v". */
    public static class Picked extends ContentProvider {
        /**
         * Builds a one-row cursor in whatever columns the caller projected, holding the uri's
         * decoded v parameter, or null when the uri has none. The row carries one value, so the
         * caller must project exactly one column. The tests register this provider under the
         * contacts or media authority and put a phone number or a file path in v.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{uri.getQueryParameter("v")});
            return cursor;
        }

        /**
         * Only query is exercised; onCreate reports success so setupContentProvider can attach the
         * provider, and the write methods change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Both helpers run before every test; serverWork is called again inside tests to get the
     * folder where the server writes its logs and uploads.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.serverWork();
        TestSupport.freshDevice();
    }

    /**
     * Launches HomeActivity with no intent, asks it to play the list with this id and returns the
     * player that opened() hands back; the tests show that this player is already playing item 0
     * of the list.
     */
    static AudioListActivity open(int listId) throws Exception {
        HomeActivity home = (HomeActivity) TestSupport.launch(null);
        home.goToPlayActivity(listId);
        return opened();
    }

    /**
     * Writes the preference keys that mark the device as registered. The id 1001, key k1001 and
     * number reappear in the forward log, the upload fields and the signed request urls, where
     * RulesTest recomputes the secret from k1001. Tests that need another userId overwrite it
     * after this call.
     */
    static void register() {
        AppSharedPreference preferences = AppSharedPreference.getInstance(app());
        preferences.putBoolean("isRegistered", true);
        preferences.putString("userId", "1001");
        preferences.putString("mv_app_user_id", "1001");
        preferences.putString("mv_app_user_key", "k1001");
        preferences.putString("number", "9800000001");
    }

    /**
     * Returns the holder laid out at that adapter position; a position with no bound view yields
     * null, which the cast passes on.
     */
    static AudioItemAdapter.AudioItemViewHolder row(Activity player, int position) {
        RecyclerView list = player.findViewById(R.id.audioList);
        return (AudioItemAdapter.AudioItemViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    static View in(AudioItemAdapter.AudioItemViewHolder row, int id) {
        return row.itemView.findViewById(id);
    }

    /**
     * Performs the click and then idles the main looper, so the handlers, dialogs and started
     * activities the click posts exist before the caller asserts.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Presses the positive button of the most recently shown dialog and idles. A dialog must have
     * been shown first, or getLatestAlertDialog yields null and the call fails. Chained dialogs
     * are answered by calling this once per dialog, in order.
     */
    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void playsTheListWithItsControls() throws Exception {
        // Opening list 101 starts playback at once, with the first item's quoted title on screen.
        AudioListActivity player = open(101);
        assertTrue(app().isPlaying);
        assertTrue(app().emAudioPlayer.isPlaying());
        assertTrue(texts(player.findViewById(R.id.coordinatorRootLayout)).contains("\"Road repaired in Rampur\""));

        click(player, R.id.playerPlayPause);
        assertFalse(app().emAudioPlayer.isPlaying());
        click(player, R.id.playerPlayPause);
        assertTrue(app().emAudioPlayer.isPlaying());

        // Next steps from 0 to 1 to 2, and a third press wraps to 0, while previous at index 0
        // stays at 0 instead of wrapping to the end.
        click(player, R.id.playerNext);
        click(player, R.id.playerNext);
        assertEquals(2, app().currentItemIndex);
        click(player, R.id.playerNext);
        assertEquals(0, app().currentItemIndex);
        click(player, R.id.playerPrev);
        assertEquals(0, app().currentItemIndex);

        // Moving the seek bar to 30000 ms of the 60-second item and running one second of looper
        // time leaves the label at 00:3x/01:00, so both the seek and the label update take effect
        // on the looper.
        SeekBar seekBar = player.findViewById(R.id.seekBarPlayer);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(((TextView) player.findViewById(R.id.timeString)).getText().toString().matches("00:3\\d/01:00"));

        // Thirty more seconds carry playback past the item's end, so completion moves to index 1
        // and keeps playing rather than stopping.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, app().currentItemIndex);
        assertTrue(app().emAudioPlayer.isPlaying());
    }

    @Test
    public void rowsShowTheirItemsAndPlayWhenTapped() throws Exception {
        // Row 0 holds a video item: its contributor description is invisible, the video card
        // shows, and the image and comment panels are gone. Its age label must read as a whole
        // number of days.
        AudioListActivity player = open(101);
        AudioItemAdapter.AudioItemViewHolder video = row(player, 0);
        assertEquals(View.INVISIBLE, in(video, R.id.contributorDescription).getVisibility());
        assertEquals("Mobile Vaani", texts(in(video, R.id.topPanel)).get(0));
        assertTrue(texts(in(video, R.id.timeLapse)).get(0).matches("\\(\\d+ " + player.getString(R.string.timeage_days_earlier) + "\\)"));
        assertEquals(List.of("Road repaired in Rampur", "The road to the market was repaired after two years."),
                texts(in(video, R.id.middlePanel)));
        assertEquals("12", ((TextView) in(video, R.id.labelLikes)).getText().toString());
        assertEquals(View.VISIBLE, in(video, R.id.ytviewcard).getVisibility());
        assertEquals(View.GONE, in(video, R.id.itemImage).getVisibility());
        assertEquals(View.GONE, in(video, R.id.commentPanel).getVisibility());

        // Row 1 carries two hashtags and an image; row 2 starts its top panel with the
        // contributor's name and role, and the role text ends in a space.
        assertEquals(List.of("#health", "#farming"), texts(in(row(player, 1), R.id.hashtags_view)));
        assertEquals(View.VISIBLE, in(row(player, 1), R.id.itemImage).getVisibility());
        assertEquals(List.of("Sunita", "Community reporter "), texts(in(row(player, 2), R.id.topPanel)).subList(0, 2));

        // Tapping a row's middle panel makes that row the current item and plays it.
        in(row(player, 1), R.id.middlePanel).performClick();
        assertEquals(1, app().currentItemIndex);
        assertTrue(app().emAudioPlayer.isPlaying());
    }

    @Test
    public void reboundRowsShowOnlyTheirNewItem() throws Exception {
        // Binding rows 0 and 1 to item 2's data must hide the video card and the hashtag strip, so
        // a recycled holder keeps nothing from its earlier item.
        AudioListActivity player = open(101);
        RecyclerView.Adapter<AudioItemAdapter.AudioItemViewHolder> adapter = ((RecyclerView) player.findViewById(R.id.audioList)).getAdapter();
        AudioItemAdapter.AudioItemViewHolder video = row(player, 0), tagged = row(player, 1);
        adapter.bindViewHolder(video, 2);
        adapter.bindViewHolder(tagged, 2);
        assertEquals(View.GONE, in(video, R.id.ytviewcard).getVisibility());
        assertEquals(View.GONE, in(tagged, R.id.hashtags_view).getVisibility());

        // After each holder is rebound to its own item, starting the video must log a single
        // VIDEOSTART session event, and the rebound hashtag strip must still react to a tap, seen
        // here as exactly one new toast.
        adapter.bindViewHolder(video, 0);
        adapter.bindViewHolder(tagged, 1);
        startVideo(video);
        assertEquals(1, App.localData.sessionData.stream().filter(event -> event.contains("VIDEOSTART")).count());
        int toasts = ShadowToast.shownToastCount();
        ((ViewGroup) in(tagged, R.id.hashtags_view)).getChildAt(0).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void likeAndUnlike() throws Exception {
        // Row 1 starts at 4 likes: the icon adds item 1002 to likedItems and shows 5, and a tap on
        // the label then undoes it, so the icon and the label toggle the same state.
        AudioListActivity player = open(101);
        in(row(player, 1), R.id.iconLikes).performClick();
        assertEquals("5", ((TextView) in(row(player, 1), R.id.labelLikes)).getText().toString());
        assertTrue(app().localData.likedItems.contains(1002L));
        in(row(player, 1), R.id.labelLikes).performClick();
        assertEquals("4", ((TextView) in(row(player, 1), R.id.labelLikes)).getText().toString());
        assertFalse(app().localData.likedItems.contains(1002L));
    }

    @Test
    public void downloadKeepsTheItemInYourDownloads() throws Exception {
        // The download icon asks first; confirming puts item 1002 at the front of downloads and
        // hands DownloadManager one request for the item's media url.
        AudioListActivity player = open(101);
        in(row(player, 1), R.id.iconDownloadFile).performClick();
        confirm();
        assertEquals(1002, App.localData.downloads.item_List.get(0).itemId);
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("http://localhost:8765/media/audios/talk.wav",
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        // A second download of the same item through the label leaves downloads at one entry and
        // shows the duplicate toast.
        in(row(player, 1), R.id.labelDownloadFile).performClick();
        confirm();
        assertEquals(1, App.localData.downloads.item_List.size());
        assertEquals(player.getString(R.string.download_duplicate), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a saved item with the given id and title, the media file talk.wav and a 60000 ms
     * duration; the remaining fields are empty, zero, false or null.
     */
    private static Item downloaded(long id, String title) {
        return new Item(id, "talk.wav", "Mobile Vaani", "2026-11-20 10:00:00", "item.png", 0, "", "", "", 0,
                title, "Saved", 60000, 0, "", "", "user.png", false, false, 0, "", 0, null);
    }

    @Test
    public void deletingTheLastDownloadReturnsHome() throws Exception {
        // List id 0 is the downloads list, so after two items are added directly,
        // goToPlayActivity(0, 0, false) opens them in a new player that shows the download panel.
        TestSupport.launch(null);
        App.localData.addItems(downloaded(1004, "Fever in the rainy season"), app());
        App.localData.addItems(downloaded(1006, "Sowing wheat"), app());
        AppUtil.goToPlayActivity(0, 0, false);
        AudioListActivity player = next();
        assertEquals(View.VISIBLE, in(row(player, 0), R.id.bottomPanelDownloads).getVisibility());
        // Deleting the first of two downloads leaves the other at the front, shrinks the playing
        // list to one item and starts no activity.
        in(row(player, 0), R.id.iconDelete).performClick();
        confirm();
        assertEquals("Sowing wheat", App.localData.downloads.item_List.get(0).title);
        assertEquals(1, app().onPlayItems.size());
        assertTrue(shadowOf(app()).peekNextStartedActivity() == null);

        // Deleting the last download empties the list, finishes the player and sends the user to
        // HomeActivity.
        in(row(player, 0), R.id.labelDelete).performClick();
        confirm();
        assertTrue(App.localData.downloads.item_List.isEmpty());
        assertTrue(player.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharesToWhatsAppAndFacebook() throws Exception {
        // Only the second share target's package is installed here; the first target still gets an
        // intent addressed to its package.
        shadowOf(app().getPackageManager()).installPackage(new android.content.pm.PackageInfo() {{
            packageName = "com.facebook.katana";
            applicationInfo = new android.content.pm.ApplicationInfo();
            applicationInfo.packageName = packageName;
        }});
        AudioListActivity player = open(101);
        in(row(player, 1), R.id.iconWhatsapp).performClick();
        Intent whatsapp = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        // The shared text quotes the row's title and carries a share link built from the media
        // file name with a d parameter; both targets receive identical text.
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT).contains("\"Clean water camp\""));
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost:8765/r/audio?i=talk.wav&d="));
        in(row(player, 1), R.id.iconFacebook).performClick();
        Intent facebook = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals(whatsapp.getStringExtra(Intent.EXTRA_TEXT), facebook.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void forwardsAnItemToAContact() throws Exception {
        // Picked serves the picked contact under the contacts authority, and its v value decodes
        // to a number with a plus, a space and a dash.
        Robolectric.setupContentProvider(Picked.class, "com.android.contacts");
        register();
        AudioListActivity player = open(101);
        in(row(player, 2), R.id.iconShare).performClick();
        // Sharing starts a chooser for a result, so the test answers that exact intent with the
        // picked contact's uri.
        Intent picker = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(player).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/1?v=%2B91%2098765-43210")));
        idle();
        // After the confirm dialog, the forward reaches the server in the background. waitFor
        // polls the log, treating a read failure as not yet written, until a line shows item 1003
        // and the number reduced to its digits, 919876543210.
        confirm();
        Path forwards = TestSupport.serverWork().resolve("forwards.log");
        waitFor(() -> {
            try {
                return TestSupport.read(forwards).contains("item_id=1003 forwarded_to=919876543210 mv_app_user_id=1001");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void forwardingAsksUnregisteredUsersToRegister() throws Exception {
        // Without registration, the share label shows the registration request toast and opens
        // UserRegistrationActivity instead of the contact picker.
        AudioListActivity player = open(101);
        in(row(player, 0), R.id.labelShare).performClick();
        assertEquals(player.getString(R.string.request_registration), ShadowToast.getTextOfLatestToast());
        assertEquals(UserRegistrationActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void marksAndUnmarksTheListAsFavourite() throws Exception {
        // The menu of list 102 shows favourite_off while the list is not a favourite; clicking it
        // stores 102, and favourite_on removes it again.
        AudioListActivity player = open(102);
        shadowOf(player).clickMenuItem(R.id.favourite_off);
        assertEquals(List.of(102), App.localData.favourites);
        shadowOf(player).clickMenuItem(R.id.favourite_on);
        assertTrue(App.localData.favourites.isEmpty());
    }

    @Test
    public void asksForACallBack() throws Exception {
        // userId is overwritten after register so that the callback request carries that value;
        // success shows in the toast and in the server's callbacks.log holding the list id.
        register();
        AppSharedPreference.getInstance(app()).putString("userId", "callback-job");
        AudioListActivity player = open(103);
        shadowOf(player).clickMenuItem(R.id.callback);
        confirm();
        waitFor(() -> player.getString(R.string.obd_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TestSupport.read(TestSupport.serverWork().resolve("callbacks.log")).contains("resource_list_id=103"));
    }

    @Test
    public void callBackTellsUnregisteredUsersToRegister() throws Exception {
        // With no registration the menu offers callback_barred, which asks the user to register.
        AudioListActivity player = open(103);
        shadowOf(player).clickMenuItem(R.id.callback_barred);
        assertEquals(player.getString(R.string.request_registration), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordsPreviewsDeletesAndUploads() throws Exception {
        // Picked serves the media authority, so a picked photo's uri returns the file path placed
        // in its v parameter.
        Robolectric.setupContentProvider(Picked.class, "media");
        register();
        AudioListActivity player = open(101);
        // The directory and file name are joined with no separator, the same form the recorder
        // tests use for a list's recording file.
        Path recording = Path.of(app().getExternalFilesDir(null) + "101.mp3");
        click(player, R.id.fab);
        assertEquals(View.VISIBLE, player.findViewById(R.id.mod_recorder).getVisibility());

        // The record icon cycles through four states: start recording, stop, play the recording,
        // stop playback; the test writes the file itself between start and stop.
        click(player, R.id.rec_iconrecord);
        assertEquals(player.getString(R.string.recording_started), texts(player.findViewById(R.id.rec_instructions)).get(0));
        Files.write(recording, new byte[]{1, 2, 3}); // the microphone's part
        click(player, R.id.rec_iconrecord);
        assertEquals(player.getString(R.string.recording_stopped), texts(player.findViewById(R.id.rec_instructions)).get(0));
        click(player, R.id.rec_iconrecord);
        assertTrue(app().emAudioPlayer.isPlaying());
        click(player, R.id.rec_iconrecord);
        assertFalse(app().emAudioPlayer.isPlaying());

        // Deleting with confirmation removes the file and resets the instructions to the record
        // prompt.
        click(player, R.id.rec_labeldelete);
        confirm();
        assertFalse(Files.exists(recording));
        assertEquals(player.getString(R.string.record), texts(player.findViewById(R.id.rec_instructions)).get(0));

        // with nothing recorded, upload offers audio from the phone
        click(player, R.id.rec_iconupload);
        // After the confirm, the app asks for audio; the three-byte stream registered for the
        // picked uri is copied into the recording path, so its size becomes 3.
        confirm();
        Intent pick = shadowOf(player).getNextStartedActivityForResult().intent;
        Uri song = Uri.parse("content://media/external/audio/7");
        shadowOf(app().getContentResolver()).registerInputStream(song, new ByteArrayInputStream(new byte[]{4, 5, 6}));
        shadowOf(player).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(song));
        assertEquals(3, Files.size(recording));

        // After the comment step, a one-byte photo is written and the upload helper picks it
        // through a media uri whose v is that path.
        click(player, R.id.rec_addcomment);
        Path photo = Files.write(Path.of(app().getExternalFilesDir(null).toString(), "photo.png"), new byte[]{7});
        upload(player, Uri.parse("content://media/external/images/1?v=" + Uri.encode(photo.toString())));
        // the library holds the app's delegate weakly; the test keeps it for the run's GC
        Field delegates = UploadService.class.getDeclaredField("uploadDelegates");
        // Each map value is a weak reference; dereferencing it into kept holds the delegate
        // strongly until the assertion at the end.
        delegates.setAccessible(true);
        List<Object> kept = new java.util.ArrayList<>();
        for (Object delegate : ((java.util.Map<?, ?>) delegates.get(null)).values()) kept.add(((WeakReference<?>) delegate).get());

        // The app's copy of the recording sits under audios/recording1.mp3, and the duration
        // registered for that source is the 3000 the saved item must report.
        String copy = app().getExternalFilesDir(null) + "/audios/recording1.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), Uri.parse(copy)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000"); // the device reads the duration
        // The upload was queued as a service start that Robolectric records but does not run, so
        // the test builds UploadService from that intent and starts it by hand; the item appears
        // in downloads only when the upload finishes.
        Intent upload = shadowOf(app()).getNextStartedService();
        assertNotNull(upload);
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        waitFor(() -> !App.localData.downloads.item_List.isEmpty());
        assertFalse(kept.isEmpty());

        // The finished upload is saved as a download with the title from the dialog, credited to
        // self_recording and carrying the read duration; the original recording file is gone.
        Item saved = App.localData.downloads.item_List.get(0);
        assertEquals("Our well", saved.title);
        assertEquals(player.getString(R.string.self_recording), saved.contributor);
        assertEquals(3000, saved.duration);
        assertFalse(Files.exists(recording));
        // Upload folders are named by number, so the highest number is the latest upload; a
        // non-numeric name would make parseInt throw.
        Path uploads = TestSupport.serverWork().resolve("uploads");
        Path folder;
        try (var all = Files.list(uploads)) {
            folder = all.max((a, b) -> Integer.compare(Integer.parseInt(a.getFileName().toString()),
                    Integer.parseInt(b.getFileName().toString()))).get();
        }
        // Each expected field is matched with its trailing newline, so a value that merely starts
        // with the expected text does not pass.
        String fields = Files.readString(folder.resolve("fields.txt"));
        for (String field : new String[]{"title=Our well", "transcript=The well is dry", "mv_app_user_id=1001",
                "resource_list_id=101", "parent_id=1001"}) {
            assertTrue(fields, fields.contains(field + "\n"));
        }
        // The folder holds exactly the audio, the fields file and the photo, and each file name is
        // prefixed by its form field name.
        try (var files = Files.list(folder)) {
            assertEquals(List.of("audio_file-" + recording.getFileName(), "fields.txt", "image_file-photo.png"),
                    files.map(f -> f.getFileName().toString()).sorted().toList());
        }
    }

    /** Picks the photo, then uploads with a title and a transcription. */
    static void upload(AudioListActivity player, Uri photo) {
        // The steps run in a fixed order. The photo label opens a picker that is answered with the
        // given uri, and the upload label then asks for confirmation. A title dialog and a
        // transcript dialog each take text in their EditText view before the next confirm. Each
        // getLatestAlertDialog call picks up the dialog that the previous confirm opened.
        click(player, R.id.rec_labelphoto);
        shadowOf(player).receiveResult(shadowOf(player).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(photo));
        click(player, R.id.rec_labelupload);
        confirm();
        AlertDialog title = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(title).getView()).setText("Our well");
        confirm();
        AlertDialog transcript = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(transcript).getView()).setText("The well is dry");
        confirm();
    }

    @Test
    public void uploadGoesOnWithoutAPhotoPathAndReportsAFailure() throws Exception {
        Robolectric.setupContentProvider(Picked.class, "media");
        register();
        AudioListActivity player = open(101);
        Files.write(Path.of(app().getExternalFilesDir(null) + "101.mp3"), new byte[]{1, 2, 3});
        upload(player, Uri.parse("content://media/external/images/2")); // the photo has no file path
        assertNotNull(shadowOf(app()).getNextStartedService());

        // A file uri to a photo that was never written starts no new service, because the earlier
        // start was already taken, and the screen shows unable_to_upload.
        upload(player, Uri.fromFile(new File(app().getExternalFilesDir(null), "photo.png")));
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(texts(player.findViewById(R.id.coordinatorRootLayout)).contains(player.getString(R.string.unable_to_upload)));
    }

    @Test
    public void opensALinkedList() throws Exception {
        // The linked-list button opens a popup whose second item names list 103; choosing it and
        // confirming opens that list and remembers 101 as the previous one.
        AudioListActivity player = open(101);
        click(player, R.id.linked_res_list);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Farming tips", popup.getMenu().getItem(1).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        confirm();
        opened();
        assertEquals(103, app().currentResourceList.getId());
        assertEquals(101, app().previousResourcelistId);
    }

    @Test
    public void hashtagsAndReportersOpenTheirLists() throws Exception {
        // The first hashtag of row 1 opens list 102 and finishes the old player rather than
        // stacking on it.
        AudioListActivity player = open(101);
        ((ViewGroup) in(row(player, 1), R.id.hashtags_view)).getChildAt(0).performClick();
        AudioListActivity tagged = opened();
        assertEquals(102, app().currentResourceList.getId());
        assertTrue(player.isFinishing());

        tagged.goToPlayActivity(101);
        AudioListActivity again = next();
        // Row 2's top panel opens the reporter's own list, named after the reporter.
        in(row(again, 2), R.id.topPanel).performClick();
        opened();
        assertEquals("Reporter Sunita", app().currentResourceList.getName());
    }

    @Test
    public void backReturnsOnceToThePreviousList() throws Exception {
        AudioListActivity player = open(101);
        ((ViewGroup) in(row(player, 1), R.id.hashtags_view)).getChildAt(1).performClick();
        AudioListActivity tagged = opened();
        assertEquals(103, app().currentResourceList.getId());
        tagged.onBackPressed();
        AudioListActivity back = next();
        assertEquals(101, app().currentResourceList.getId());
        // Up from the reopened list finishes it without starting another, so the return happens
        // only once.
        back.onSupportNavigateUp();
        assertTrue(back.isFinishing());
        assertTrue(shadowOf(app()).peekNextStartedActivity() == null);
    }

    @Test
    public void playingAVideoPausesAudioAndAudioPausesTheVideo() throws Exception {
        AudioListActivity player = open(101);
        AudioItemAdapter.AudioItemViewHolder video = row(player, 0);
        // Starting the row's video stops the audio player, clears isPlaying and records video as
        // the playing_mode.
        WebView web = startVideo(video);
        assertFalse(app().isPlaying);
        assertFalse(app().emAudioPlayer.isPlaying());
        assertEquals("video", AppSharedPreference.getInstance(app()).getString("playing_mode"));

        // Tapping an audio row pauses the video by loading javascript:pauseVideo() into its web
        // view, and audio plays again.
        in(row(player, 1), R.id.middlePanel).performClick();
        idle();
        assertEquals("javascript:pauseVideo()", shadowOf(web).getLastLoadedUrl());
        assertTrue(app().emAudioPlayer.isPlaying());
    }

    /** The row's player comes up once the device is online, and its video starts playing. */
    static WebView startVideo(AudioItemAdapter.AudioItemViewHolder row) throws Exception {
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // the device is online
        idle();
        WebView web = webViewIn(row.ytview);
        // Only the JavaScript interface object is at hand, so its methods are called by
        // reflection, with readiness reported before the PLAYING state change.
        Object bridge = shadowOf(web).getJavascriptInterface("YouTubePlayerBridge");
        bridge.getClass().getMethod("sendReady").invoke(bridge);
        bridge.getClass().getMethod("sendStateChange", String.class).invoke(bridge, "PLAYING");
        idle();
        return web;
    }

    /**
     * Searches depth first in child order and returns the first WebView, or null when the subtree
     * holds none.
     */
    static WebView webViewIn(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
