package org.torteren.mobilevaani;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mvserver.MvServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.torteren.mobilevaani.helper.AppSharedPreference;
import org.torteren.mobilevaani.helper.AppUtil;
import org.torteren.mobilevaani.helper.VolleyHelper;

/**
 * Runs the app as Android would under Robolectric, with the device's part played here: media
 * info for the player's sources, granted permissions, and the stand-in server of stubs/server.
 */
public final class TestSupport {
    public static final int MEDIA_DURATION_MS = 60000;

    private TestSupport() {
    }

    /** The stand-in server's work folder; the server starts once for the whole run. */
    public static Path serverWork() throws Exception {
        String work = System.getProperty("mvserver.work");
        if (work == null) {
            work = Files.createTempDirectory("mvserver").toString();
            System.setProperty("mvserver.work", work);
            serverUp();
        }
        return Path.of(work);
    }

    public static void serverUp() throws Exception {
        System.getProperties().put("mvserver", MvServer.start(8765, Path.of("stubs/server/data"), serverWork()));
    }

    /** Stops the server; serverUp starts it again on the same folders. */
    public static void serverDown() {
        ((HttpServer) System.getProperties().get("mvserver")).stop(0);
    }

    /** Singletons of the app live as long as the class loader: each test starts without them. */
    public static void freshDevice() throws Exception {
        for (Object[] field : new Object[][]{{AppSharedPreference.class, "appSharedPreference"},
                {VolleyHelper.class, "volleyHelper"}, {AppUtil.class, "sharedPref"}}) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2e9a01c3b4d6e7");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
    }

    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity named in the manifest and follows it to the screen it opens. */
    public static Activity launch(Intent extras) throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (extras != null) launch.putExtras(extras);
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(launcher, launch).setup();
        return next();
    }

    /** Opens the activity that the app started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity was started");
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the activity that the app starts once the server's reply came. */
    public static <T extends Activity> T opened() throws Exception {
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return next();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds, as replies from the server come in. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static String read(Path file) throws Exception {
        return Files.exists(file) ? Files.readString(file) : "";
    }
}
