/*
 * Runs as a JUnit test so that Robolectric provides the device. It starts the app through
 * MusicPlayerHost, reads the play bar's two TextViews and the row count of the Music tab's list,
 * then draws the decor view into a bitmap and saves it as a PNG. NATIVE graphics mode makes that
 * drawing produce real pixels.
 */
package cn.pelveno.jevons.musicplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.pelveno.jevons.musicplayer.activity.MainActivity;
import cn.pelveno.jevons.musicplayer.fragment.MusicFragment;

import java.io.FileOutputStream;

/**
 * Starts the music player on Robolectric (mvn -B test -Dtest=MusicPlayerLauncher), prints what
 * its play bar and Music tab show and writes a screenshot of the main window to
 * target/main-window.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicPlayerLauncher {
    @Test
    public void start() throws Exception {
        MainActivity activity = MusicPlayerHost.start();
        TextView title = activity.findViewById(R.id.playBar_title);
        TextView singer = activity.findViewById(R.id.playBar_singer);
        System.out.println("Play bar: " + title.getText() + " - " + singer.getText());
        // The Music tab is found by type among the attached fragments; if it is not attached,
        // nothing is printed for it.
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MusicFragment) {
                ListView list = fragment.getView().findViewById(android.R.id.list);
                System.out.println("Music tab: " + list.getAdapter().getCount() + " songs");
            }
        }
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the window must already have been
        // measured by the time start returns.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-window.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-window.png");
    }
}
