/*
 * Tests the main screen and what it leads to: play bar, notification, drawer dialogs, search, exit
 * and restart. It also tests how the screens behave when the service cannot be bound or the
 * library is empty. Some tests start the app a second time, through start() or
 * MusicPlayerHost.start(); after that, main and binder, or the local copies, refer to the new
 * start.
 */
package cn.pelveno.jevons.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.pelveno.jevons.musicplayer.activity.MainActivity;
import cn.pelveno.jevons.musicplayer.activity.PlayActivity;
import cn.pelveno.jevons.musicplayer.activity.SearchActivity;
import cn.pelveno.jevons.musicplayer.fragment.HistoryFragment;
import cn.pelveno.jevons.musicplayer.fragment.MusicFragment;
import cn.pelveno.jevons.musicplayer.service.MusicService;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivityTest extends AppHarness {

    @Test
    public void startShowsFirstTitleAndListsTheLibrarySorted() {
        // The play bar shows the first song in title order before anything has played.
        assertEquals("Autumn", text(main, R.id.playBar_title));
        assertEquals("mia", text(main, R.id.playBar_singer));
        assertEquals("Autumn;Blue Sky;River;", titles(tab(R.id.radio_music_list, MusicFragment.class)));
    }

    @Test
    public void screensFollowTheServiceBeforeItConnects() {
        // The new start's screens never connect: the library's message and the updates come first.
        shadowOf(main.getApplication()).declareComponentUnbindable(new ComponentName(main, MusicService.class));
        // This start() is the harness method run a second time, after the service is declared
        // unbindable, so main and binder now belong to this second start.
        start();
        assertEquals("Autumn", text(main, R.id.playBar_title));
        PlayActivity player = openPlayer();
        click(main, R.id.bottomBar_next);
        // The player's title must follow the skip even though no screen of this start is bound.
        assertEquals("Blue Sky", text(player, R.id.textView_title));
    }

    @Test
    public void anEmptyLibraryStartsOpensAndPlaysNothing() throws IOException {
        // music.dir points the library at an empty temporary directory for this start only; it is
        // cleared in finally so that later starts see the default library.
        System.setProperty("music.dir", Files.createTempDirectory("music").toString());
        try {
            start();
        } finally {
            System.clearProperty("music.dir");
        }
        assertEquals("", titles(tab(R.id.radio_music_list, MusicFragment.class)));
        tab(R.id.radio_record_list, HistoryFragment.class);
        tab(R.id.radio_music_list, MusicFragment.class); // its view made again, now connected
        ActivityController<PlayActivity> player = Robolectric.buildActivity(PlayActivity.class).setup();
        // With no song to show, PlayActivity finishes itself during setup.
        assertTrue(player.get().isFinishing());
        player.destroy();
        // Control 2 sent to the service while the library is empty must leave it at STOP.
        main.sendBroadcast(new Intent(PlayActivity.CTL_ACTION).putExtra("control", 2));
        idle();
        assertEquals(MusicService.STOP, binder.getStatus());
        shadowOf(main).clickMenuItem(R.id.search_music);
        next(main, SearchActivity.class);
        // Exit must still finish the main screen when nothing is loaded.
        click(main, R.id.exist);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aMainScreenMadeAgainLeavesWhatPlaysAlone() {
        click(main, R.id.bottomBar_next);
        pass(1000);
        // A second MainActivity is built while one exists, as on rotation; creating it must
        // neither restart nor reset the song.
        Robolectric.buildActivity(MainActivity.class).setup(); // as on rotation
        idle();
        assertEquals("Blue Sky", binder.getMusic().getTitle());
        assertEquals(MusicService.PLAYING, binder.getStatus());
        // A position of at least the 1000 ms that passed shows that the song kept running.
        assertTrue(binder.getCurrentPlayTime() >= 1000);
    }

    @Test
    public void screensStopTheirTimersWhenDestroyed() throws InterruptedException {
        // Timer threads already alive, such as the harness's own main screen's, are left out, so
        // only the three new screens' timers are counted.
        Set<Thread> before = timerThreads();
        List<ActivityController<?>> screens = Arrays.asList(
                Robolectric.buildActivity(MainActivity.class).setup(),
                Robolectric.buildActivity(PlayActivity.class).setup(),
                Robolectric.buildActivity(SearchActivity.class).setup());
        idle();
        Set<Thread> timers = timerThreads();
        timers.removeAll(before);
        // java.util.Timer names its threads Timer-N, so each screen's timer is recognised by its
        // name: three screens give three threads.
        assertEquals(3, timers.size());
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
        for (Thread timer : timers) {
            // A cancelled Timer's thread ends on its own; each one is given one second before it
            // must be dead.
            timer.join(1000);
            assertFalse(timer.isAlive());
        }
    }

    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void playBarPlaysPausesAndSkips() {
        click(main, R.id.bottomBar_play);
        assertEquals(MusicService.PLAYING, binder.getStatus());
        assertEquals(R.drawable.ic_media_pause, icon(main, R.id.bottomBar_play));
        pass(1000);
        assertTrue(binder.getCurrentPlayTime() >= 1000);
        click(main, R.id.bottomBar_play);
        assertEquals(MusicService.PAUSE, binder.getStatus());
        assertEquals(R.drawable.ic_media_play, icon(main, R.id.bottomBar_play));
        click(main, R.id.bottomBar_next);
        assertEquals(MusicService.PLAYING, binder.getStatus());
        assertEquals("Blue Sky", text(main, R.id.playBar_title));
        assertEquals("Zhou", text(main, R.id.playBar_singer));
    }

    @Test
    public void notificationShowsTheSongAndItsPlayButtonPauses() {
        click(main, R.id.bottomBar_play);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // 291 is the id under which the notification is looked up in the manager.
        Notification notification = shadowOf(manager).getNotification(291);
        // The RemoteViews are inflated into real views so their click intents can be fired as a
        // user would fire them.
        View view = notification.contentView.apply(main.getApplicationContext(), new FrameLayout(main));
        assertEquals("Autumn", ((TextView) view.findViewById(R.id.notify_title)).getText().toString());
        view.findViewById(R.id.notify_play).performClick();
        idle();
        assertEquals(MusicService.PAUSE, binder.getStatus());
        // notify_image opens the main screen, and notify_close then finishes it.
        view.findViewById(R.id.notify_image).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());
        view.findViewById(R.id.notify_close).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    private void drawer(int item) {
        NavigationView navigation = main.findViewById(R.id.nav_view);
        // performIdentifierAction runs the menu's listener just as a tap on that drawer item
        // would.
        navigation.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    @Test
    public void aboutSaysWhatTheAppIs() {
        drawer(R.id.nav_about);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void sleepTimerPausesOnceItsTimeHasPassed() {
        click(main, R.id.bottomBar_play);
        drawer(R.id.nav_clock);
        // Item 0 is the first entry of the timer list, and the toast naming 10 confirms that it is
        // ten minutes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("10"));
        // 10 * 60 * 1000 - 1000 = 599000 ms is one second short of the timer, so the song keeps
        // playing; the 2000 ms after it pass the deadline.
        pass(10 * 60 * 1000 - 1000);
        assertEquals(MusicService.PLAYING, binder.getStatus());
        pass(2000);
        assertEquals(MusicService.PAUSE, binder.getStatus());
    }

    @Test
    public void exitSavesTheSongAndANewStartResumesIt() {
        click(main, R.id.bottomBar_next);
        pass(1500);
        click(main, R.id.exist);
        SharedPreferences history = main.getSharedPreferences("history", Context.MODE_PRIVATE);
        // Exit stores the current song's id and its position in the history preferences; the
        // position is at least the 1500 ms played.
        assertEquals(binder.getMusic().getId(), history.getInt("music_id", 0));
        int position = history.getInt("current_time", 0);
        assertTrue(position >= 1500);
        assertTrue(main.isFinishing());

        // A new start, with a new service, must resume the saved song at exactly the saved
        // position.
        MainActivity again = MusicPlayerHost.start();
        MusicService.ServiceBinder service = (MusicService.ServiceBinder) MusicPlayerHost.service.onBind(null);
        assertEquals("Blue Sky", text(again, R.id.playBar_title));
        assertEquals(position, service.getCurrentPlayTime());
    }

    @Test
    public void searchFiltersTitlesAndPlaysTheTappedOne() throws Exception {
        shadowOf(main).clickMenuItem(R.id.search_music);
        SearchActivity search = next(main, SearchActivity.class);
        ListView list = search.findViewById(R.id.search_list);
        SearchView query = search.findViewById(R.id.search_button);
        // Among the three titles, Sky matches only Blue Sky.
        query.setQuery("Sky", false);
        waitForCount(list, 1);
        tap(list, 0);
        assertEquals("Blue Sky", binder.getMusic().getTitle());
        assertEquals("Blue Sky", text(search, R.id.playBar_title));
        // An empty query shows all three songs again.
        query.setQuery("", false);
        waitForCount(list, 3);
        click(search, R.id.bottomBar_play);
        // The tap left the song playing, so the play button now pauses it.
        assertEquals(MusicService.PAUSE, binder.getStatus());
        click(search, R.id.bottomBar_next);
        // Next from Blue Sky gives River, and the search screen's own play bar follows.
        assertEquals("River", text(search, R.id.playBar_title));
        click(search, R.id.playBar_img);
        assertEquals(PlayActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    /** The list filter runs on a thread of its own. */
    private static void waitForCount(ListView list, int count) throws InterruptedException {
        // Polls at most 200 times, sleeping 10 ms and idling each time, so about 2 s of wall time
        // plus the frames pass before the count is asserted.
        for (int i = 0; i < 200 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(count, list.getAdapter().getCount());
    }
}
