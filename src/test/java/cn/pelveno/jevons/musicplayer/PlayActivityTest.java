/*
 * Tests the player screen: the song details, the turning disc, skips, seeking, play modes and what
 * follows a finished song, and the playlist dialog. The time zone is reset after each test because
 * one test changes the JVM's default.
 */
package cn.pelveno.jevons.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.pelveno.jevons.musicplayer.activity.MainActivity;
import cn.pelveno.jevons.musicplayer.activity.PlayActivity;
import cn.pelveno.jevons.musicplayer.service.MusicService;

import java.util.TimeZone;

public class PlayActivityTest extends AppHarness {

    @After
    public void restoreTimeZone() {
        // Null restores the JVM's own default zone, so the change made below cannot reach other
        // tests.
        TimeZone.setDefault(null);
    }

    @Test
    public void playerShowsTheSongMovesSeeksAndGoesBack() {
        // This zone has a half-hour offset, so if the 5 s length were formatted as a date in the
        // default zone, it would not read 00:05.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        click(main, R.id.bottomBar_play);
        PlayActivity player = openPlayer();
        assertEquals("Autumn", text(player, R.id.textView_title));
        assertEquals("mia", text(player, R.id.textView_singer));
        assertEquals("00:05", text(player, R.id.music_time));
        pass(3000);
        // The disc's rotation grows as frames pass while the song plays.
        assertTrue(player.findViewById(R.id.disc_view).getRotation() > 0);

        // Previous from Autumn, the first song, wraps to River, the last; next wraps back to
        // Autumn.
        click(player, R.id.button_previous);
        assertEquals("River", text(player, R.id.textView_title));
        click(player, R.id.button_next);
        assertEquals("Autumn", text(player, R.id.textView_title));

        SeekBar seekBar = player.findViewById(R.id.music_seekBar);
        // The tap lands at 60% of the bar's width, and the progress must come out above 2000; the
        // service's position must then agree with it within 100 ms.
        float x = seekBar.getWidth() * 0.6f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        idle();
        assertTrue(seekBar.getProgress() > 2000);
        assertEquals(seekBar.getProgress(), binder.getCurrentPlayTime(), 100);

        click(player, R.id.back);
        assertEquals(MainActivity.class.getName(),
                shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playModeCyclesAndDecidesWhatFollowsACompletedSong() {
        PlayActivity player = openPlayer();
        // The mode starts at LOOP, and each click moves on through RANDOM, SINGLE and back to
        // LOOP, with the icon, the toast and the service's mode checked at every step.
        assertEquals(R.drawable.play_loop, icon(player, R.id.play_mode));
        int[] icons = {R.drawable.play_radom, R.drawable.play_single, R.drawable.play_loop};
        String[] toasts = {"随机播放", "单曲循环", "顺序播放"};
        int[] modes = {MusicService.RANDOM, MusicService.SINGLE, MusicService.LOOP};
        for (int i = 0; i < 3; i++) {
            click(player, R.id.play_mode);
            assertEquals(icons[i], icon(player, R.id.play_mode));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], binder.getPlayMode());
        }

        click(player, R.id.button_play);
        // Back in LOOP, Autumn's 5 s plus 100 ms lets it finish, so the next song, Blue Sky, is
        // playing.
        pass(5100);
        assertEquals("Blue Sky", binder.getMusic().getTitle());
        assertEquals(MusicService.PLAYING, binder.getStatus());
        Intent update = null;
        // Only the last UPDATE_ACTION sent is kept, and its totalTime must equal the new song's
        // length.
        for (Intent sent : shadowOf(main.getApplication()).getBroadcastIntents()) {
            if (sent.getAction().equals(PlayActivity.UPDATE_ACTION)) {
                update = sent;
            }
        }
        assertEquals(binder.getTotalTime(), update.getIntExtra("totalTime", -1));

        // Two clicks from LOOP go through RANDOM to SINGLE.
        click(player, R.id.play_mode);
        click(player, R.id.play_mode);
        pass(3000);
        assertEquals("Blue Sky", binder.getMusic().getTitle());
        // After 3 s in SINGLE the title is still Blue Sky but the position is under 1000 ms, so
        // the finished song was started again.
        assertTrue(binder.getCurrentPlayTime() < 1000);
        assertEquals(MusicService.PLAYING, binder.getStatus());
    }

    @Test
    public void playlistPlaysTheTappedSong() {
        PlayActivity player = openPlayer();
        click(player, R.id.button_playlist);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is Blue Sky, because the dialog lists the library in its own order.
        shadowOf(dialog).clickOnItem(1);
        idle();
        // The dialog closes itself on the tap, and the player's title follows the new song.
        assertFalse(dialog.isShowing());
        assertEquals("Blue Sky", binder.getMusic().getTitle());
        assertEquals(MusicService.PLAYING, binder.getStatus());
        assertEquals("Blue Sky", text(player, R.id.textView_title));
    }
}
