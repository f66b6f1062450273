package cn.pelveno.jevons.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cn.pelveno.jevons.musicplayer.activity.MainActivity;
import cn.pelveno.jevons.musicplayer.provider.MusicProvider;
import cn.pelveno.jevons.musicplayer.service.MusicService;
import media.MediaStoreStub;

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
        // Each start is a new process: the provider's static list starts empty.
        MusicProvider.getMusics().clear();
        // The library loads in line, so it is there before the service's first message is handled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.setupService(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class),
                service.onBind(new Intent(app, MusicService.class)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
