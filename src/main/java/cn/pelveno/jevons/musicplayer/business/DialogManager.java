/*
 * Builds AlertDialogs on the given activity and turns each pick into a CTL_ACTION broadcast
 * carrying a control code, and also the song's id for a playlist pick. The sleep timer keeps no
 * state of its own: each pick posts one delayed broadcast on the main looper, and nothing here
 * cancels it, so two picks send two broadcasts.
 */
package cn.pelveno.jevons.musicplayer.business;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.pelveno.jevons.musicplayer.R;
import cn.pelveno.jevons.musicplayer.activity.MainActivity;
import cn.pelveno.jevons.musicplayer.activity.PlayActivity;
import cn.pelveno.jevons.musicplayer.adapter.MyBaseAdapter;
import cn.pelveno.jevons.musicplayer.enty.Music;

import java.util.List;

/**
 * The dialogs of the drawer (about, sleep timer) and of the player (playlist). They command
 * MusicService through CTL_ACTION broadcasts, as the lists do.
 */
public class DialogManager {

    public static void showAboutDialog(MainActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.about)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The user picks a number of minutes; once they have passed, control 8 pauses what plays.
     */
    public static void showTimerDialog(final MainActivity activity) {
        // These entries are both the dialog's labels and the number of minutes, so each must parse
        // as a plain integer.
        final String[] minutes = activity.getResources().getStringArray(R.array.timer_minutes);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.timer_title)
                .setItems(minutes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int minute = Integer.parseInt(minutes[which]);
                        Toast.makeText(activity, activity.getString(R.string.timer_set, minute),
                                Toast.LENGTH_SHORT).show();
                        // Posted to the main looper, so it fires after the dialog has closed; the
                        // delay is worked out in long, for example 10 minutes gives 10 * 60 * 1000
                        // = 600000 ms.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(PlayActivity.CTL_ACTION);
                                intent.putExtra("control", 8);
                                activity.sendBroadcast(intent);
                            }
                        }, minute * 60 * 1000L);
                    }
                })
                .show();
    }

    /**
     * The songs with title and singer; a tap plays that song and closes the dialog.
     */
    public static void showPlaylistDialog(final PlayActivity activity, final List<Music> musics) {
        // The rows reuse MyBaseAdapter, so they show cover, title and singer with the playing
        // marker hidden.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.playlist)
                .setAdapter(new MyBaseAdapter(musics, activity.getLayoutInflater()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(PlayActivity.CTL_ACTION);
                                intent.putExtra("control", 5);
                                // The song is sent by its id rather than by row index, so the list
                                // passed in may be in any order.
                                intent.putExtra("music_id", musics.get(which).getId());
                                activity.sendBroadcast(intent);
                            }
                        })
                .show();
    }
}
