package cn.pelveno.jevons.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cn.pelveno.jevons.musicplayer.activity.MainActivity;
import cn.pelveno.jevons.musicplayer.provider.MusicProvider;
import cn.pelveno.jevons.musicplayer.service.MusicService;
import media.MediaStoreStub;

import java.time.Duration;

/**
 * The host's part of a start, with Robolectric as the phone: it installs the stubs/ media library,
 * grants READ_EXTERNAL_STORAGE as a user would, creates MusicService as Android does and hands its
 * binder to bindService, starts MainActivity and runs the main looper until the library has loaded.
 * The launcher and the tests start the app through it.
 */
public class MusicPlayerHost {
    /** The service of the last start. */
    public static MusicService service;

    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        MediaStoreStub.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The library loads in line, so it is there before the service's first message is handled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Frames wait for the clock, as on a phone (by default Robolectric moves the clock on to
        // finish an animation, and the player's disc turns for ever).
        ShadowChoreographer.setPaused(true);
        service = Robolectric.setupService(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class),
                service.onBind(new Intent(app, MusicService.class)));
        // Each start is a new process: the provider's static list starts empty. (Cleared after
        // setupService, which runs the looper, where an earlier start's timers still post.)
        MusicProvider.getMusics().clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(100);
        return activity;
    }

    /** Lets the given time pass on the main looper, a frame at a time. */
    public static void run(long millis) {
        long frame = ShadowChoreographer.getFrameDelay().toMillis();
        for (long passed = 0; passed < millis; passed += frame) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(frame, millis - passed)));
        }
    }
}
