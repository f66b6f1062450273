/*
 * Tests the list tabs against a library of three songs: Autumn, Blue Sky and River, which is the
 * order the title-sorted Music tab shows them in. Each test drives the screens through taps and
 * clicks and checks the result on the service's binder or in the adapters' rows.
 */
package cn.pelveno.jevons.musicplayer;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import cn.pelveno.jevons.musicplayer.activity.PlayActivity;
import cn.pelveno.jevons.musicplayer.enty.Music;
import cn.pelveno.jevons.musicplayer.fragment.HistoryFragment;
import cn.pelveno.jevons.musicplayer.fragment.LoveFragment;
import cn.pelveno.jevons.musicplayer.fragment.MusicFragment;
import cn.pelveno.jevons.musicplayer.fragment.SingerFragment;
import cn.pelveno.jevons.musicplayer.provider.MusicProvider;
import cn.pelveno.jevons.musicplayer.service.MusicService;

import java.util.List;

public class ListsTest extends AppHarness {

    /**
     * A new row is built for the position with no recycled view, so the marker shows only what the
     * adapter sets now.
     */
    private static boolean marked(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return row.findViewById(R.id.imageView_item_is_playing).getVisibility() == View.VISIBLE;
    }

    @Test
    public void musicTabPlaysTheTappedSongAndHighlightsIt() {
        ListView list = tab(R.id.radio_music_list, MusicFragment.class);
        tap(list, 2);
        assertEquals("River", binder.getMusic().getTitle());
        assertEquals(MusicService.PLAYING, binder.getStatus());
        assertEquals(true, marked(list, 2));
        // Next from River, the last song, wraps round to Autumn, so the marker moves from row 2 to
        // row 0.
        click(main, R.id.bottomBar_next);
        assertEquals(true, marked(list, 0));
        assertEquals(false, marked(list, 2));

        ListView letters = ((View) list.getParent()).findViewById(R.id.nav_list);
        // The letter list is indexed by alphabet, so 'R' - 'A' = 17 is R's row; no title starts
        // with C, and the expected selection for it is Blue Sky at 1.
        tap(letters, 'R' - 'A');
        assertEquals(2, list.getSelectedItemPosition());
        tap(letters, 'C' - 'A');
        assertEquals(1, list.getSelectedItemPosition());
    }

    @Test
    public void heartAddsAndRemovesTheSongInTheLoveTab() {
        ListView love = tab(R.id.radio_love_list, LoveFragment.class);
        click(main, R.id.bottomBar_next);
        PlayActivity player = openPlayer();
        click(player, R.id.radio_love);
        assertEquals("Blue Sky;", titles(love));
        // Blue Sky is moved off before it is tapped in the Love tab, so that tap is what makes it
        // current again.
        click(main, R.id.bottomBar_next);
        tap(love, 0);
        assertEquals("Blue Sky", binder.getMusic().getTitle());
        click(player, R.id.radio_love);
        assertEquals("", titles(love));
    }

    @Test
    public void historyListsPlayedSongsNewestFirstOncePerSong() throws InterruptedException {
        ListView music = tab(R.id.radio_music_list, MusicFragment.class);
        tap(music, 2);
        Thread.sleep(5); // play dates are the wall clock's
        tap(music, 1);
        Thread.sleep(5);
        ListView history = tab(R.id.radio_record_list, HistoryFragment.class);
        // Newest first: River and then Blue Sky were played, so Blue Sky leads; playing River
        // again moves it to the top without adding a second entry.
        assertEquals("Blue Sky;River;", titles(history));
        tap(history, 1);
        assertEquals("River", binder.getMusic().getTitle());
        assertEquals("River;Blue Sky;", titles(history));
        tab(R.id.radio_love_list, LoveFragment.class);
        assertEquals("River;Blue Sky;", titles(tab(R.id.radio_record_list, HistoryFragment.class)));
    }

    @Test
    public void singerTabSortsACopyBySingerIgnoringCase() {
        ListView singers = tab(R.id.radio_singer_list, SingerFragment.class);
        // Ignoring case, mia sorts before Zhou and River's singer sorts before both, while the
        // Music tab keeps title order, which shows that the sort changed only a copy.
        assertEquals("River;Autumn;Blue Sky;", titles(singers));
        assertEquals("Autumn;Blue Sky;River;", titles(tab(R.id.radio_music_list, MusicFragment.class)));
        tap(singers, 0);
        // Row 0 of the singer list plays River because the song's id is sent, not the row's index.
        assertEquals("River", binder.getMusic().getTitle());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void coverComesFromTheAlbumArtElseTheDefault() {
        List<Music> musics = MusicProvider.getMusics();
        // Index 2 in library order is River, whose album has art, and its first pixel is checked;
        // Autumn and Blue Sky have no art and get default_cover.
        assertEquals(Color.rgb(198, 40, 40), musics.get(2).getBitmap().getPixel(0, 0));
        assertEquals(Color.rgb(158, 158, 158), musics.get(0).getBitmap().getPixel(0, 0));
        assertEquals(Color.rgb(158, 158, 158), musics.get(1).getBitmap().getPixel(0, 0));
    }
}
