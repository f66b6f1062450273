/*
 * Each test gets a fresh start in @Before, which keeps the main activity and the service's binder
 * so tests can check state directly. The helpers act as a user would, through clicks, item taps
 * and menu actions. Those that act end by letting 100 ms of frames pass, so that broadcasts and
 * redraws are handled before the test reads anything.
 */
package cn.pelveno.jevons.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.pelveno.jevons.musicplayer.activity.MainActivity;
import cn.pelveno.jevons.musicplayer.activity.PlayActivity;
import cn.pelveno.jevons.musicplayer.enty.Music;
import cn.pelveno.jevons.musicplayer.service.MusicService;

/** Starts the app as MusicPlayerHost does, with what the tests use to drive it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected MainActivity main;
    protected MusicService.ServiceBinder binder;

    @Before
    public void start() {
        main = MusicPlayerHost.start();
        // The binder is taken straight from the service's onBind, so tests can read play state
        // without waiting for a connection.
        binder = (MusicService.ServiceBinder) MusicPlayerHost.service.onBind(null);
    }

    /** Lets a few frames pass: what was sent is handled and drawn. */
    protected static void idle() {
        MusicPlayerHost.run(100);
    }

    protected static void pass(long millis) {
        MusicPlayerHost.run(millis);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The drawable resource an image button shows. */
    protected static int icon(Activity activity, int id) {
        // The shadow records which resource the drawable was created from, so an icon is compared
        // by its resource id.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The titles of a list of songs, each followed by ';'. */
    protected static String titles(ListView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(((Music) list.getAdapter().getItem(i)).getTitle()).append(';');
        }
        return titles.toString();
    }

    /** Checks a tab and returns the list of its fragment. */
    protected ListView tab(int radioId, Class<? extends Fragment> page) {
        // Fragments are searched by type after the click, so the page must be attached by then;
        // otherwise the helper fails with an AssertionError.
        click(main, radioId);
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return fragment.getView().findViewById(android.R.id.list);
            }
        }
        throw new AssertionError(page + " is not shown");
    }

    protected static void tap(ListView list, int position) {
        // No row view is passed, and the position also serves as the id, which matches
        // MyBaseAdapter's getItemId.
        list.performItemClick(null, position, position);
        idle();
    }

    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // Robolectric does not launch a started activity by itself, so the recorded intent is
        // taken and the target activity is built from it, with the same extras.
        Intent intent = shadowOf(from).getNextStartedActivity();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected PlayActivity openPlayer() {
        click(main, R.id.playBar_img);
        return next(main, PlayActivity.class);
    }
}
