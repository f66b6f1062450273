/*
 * Plays songs from MusicProvider's shared list through one MediaPlayer, steered by broadcasts on
 * the CTL_ACTION filter whose integer "control" extra picks an action. After each control, and
 * after an automatic track change on completion, it broadcasts UPDATE_ACTION with status, current
 * index and duration, plus a list-history update, so screens can redraw. Each time a song starts,
 * onWritePlayLog stores its play time in the playhistory table and HISTORY_ACTION is broadcast.
 * Bound clients read the same state through ServiceBinder. The fields status, current and playMode
 * are shared by the receiver, the completion listener and the binder.
 */
package cn.pelveno.jevons.musicplayer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.pelveno.jevons.musicplayer.db.MusicHistorySQLiteHelper;
import cn.pelveno.jevons.musicplayer.enty.Music;
import cn.pelveno.jevons.musicplayer.provider.MusicProvider;

import java.io.IOException;
import java.util.List;

public class MusicService extends Service {

    /**
     * Player states kept in status and sent as the "update" extra, so clients compare against
     * these constants.
     */
    public static final int STOP = 0X101;

    public static final int PLAYING = 0X102;

    public static final int PAUSE = 0X103;
    private MediaPlayer player;
    /**
     * Play modes held in playMode; control 6 cycles through them.
     */
    public static final int SINGLE = 0x201;
    public static final int LOOP = 0x202;
    public static final int RANDOM = 0x203;
    private ServiceReceiver serviceReceiver;
    private MusicHistorySQLiteHelper mHelper;
    private int playMode = LOOP;

    private int status = STOP;
    /**
     * The same list object MusicProvider fills, so songs loaded after onCreate show up here
     * without reloading.
     */
    private List<Music> musics;

    /**
     * Index into musics of the selected song; read by the binder and sent as the "current" extra.
     */
    private int current = 0;

    public static final String HISTORY_ACTION = "cn.jevons.action.HISTORY_ACTION";
    /**
     * Built once and resent each time a play is logged.
     */
    private Intent historyUpdate = new Intent(HISTORY_ACTION);

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.musics = MusicProvider.getMusics();
        serviceReceiver = new ServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.jevons.action.CTL_ACTION");
        registerReceiver(serviceReceiver, filter);

        // Opens the media.db database at version 1; the playhistory table is read and written
        // through this helper.
        mHelper = new MusicHistorySQLiteHelper(this, "media.db", null, 1);

        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // LOOP moves forward and wraps: with 5 songs, current 4 becomes 5, then 0. RANDOM
                // picks any index, possibly the same song. SINGLE leaves current unchanged, so the
                // same song is prepared again.
                if (playMode == LOOP) {
                    current++;

                    if(current>=musics.size()){
                        current = 0;
                    }
                }else if(playMode == RANDOM){
                    // Math.random() lies in [0,1), so the cast gives 0 to size-1; for 5 songs,
                    // 0.87 gives 4.35, cast to 4.
                    current = (int) (Math.random() * musics.size());
                }

                // The next song is played, announced and logged only while status is PLAYING;
                // otherwise only current has moved.
                if (status == PLAYING) {
                    prepareAndPlay(musics.get(current));
                    Intent sendIntent = new Intent("cn.jevons.action.UPDATE_ACTION");
                    sendIntent.putExtra("update",status);
                    sendIntent.putExtra("current",current);
                    sendIntent.putExtra("totalTime", player.getDuration());
                    sendBroadcast(sendIntent);
                    long id = musics.get(current).getId();
                    long time = System.currentTimeMillis();
                    onWritePlayLog(id, time);
                    sendBroadcast(historyUpdate);

                    Intent intent2 = new Intent("cn.jevons.action.UPDATE_LIST_HISTORY_ACTION");
                    sendBroadcast(intent2);
                }
            }
        });
    }

    /**
     * Resets first so a new data source can be set from any prior state. Any failure is logged and
     * leaves the player unstarted, while callers set status regardless.
     */
    private void prepareAndPlay(Music music){
        player.reset();
        try {
            player.setDataSource(music.getUrl());
            player.prepare();
            player.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e){
            e.printStackTrace();
            Log.i("TAG","MediaError");
        }
    }

    /**
     * Keeps one row per music_id: an existing row only has playdate replaced, otherwise a row is
     * inserted. Both values are stored as passed, the time in milliseconds from currentTimeMillis.
     */
    private void onWritePlayLog(long music_id, long time) {
        String sql = "select * from playhistory where music_id=?";
        Cursor c = mHelper.query(sql, new String[]{String.valueOf(music_id)});
        if (c.moveToFirst()) {
            sql = "update playhistory set playdate=? where music_id=?";
            mHelper.update(sql, new String[]{String.valueOf(time), String.valueOf(music_id)});
        } else {
            ContentValues values = new ContentValues();
            values.put("music_id", music_id);
            values.put("playdate", time);
            mHelper.insert("playhistory", values);
        }
        c.close();
    }

    @Override
    public void onDestroy() {
        // Unregistered first so no control arrives while or after the player is released.
        unregisterReceiver(serviceReceiver);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public class ServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no songs there is nothing to play, move to or report.
            if (musics.isEmpty())
                return;
            int control = intent.getIntExtra("control",-1);
            long time = System.currentTimeMillis();
            switch (control){
                //toggle play/pause
                case 1:
                    // From STOP no data source is set here; start() plays what was last prepared,
                    // as by control 7, and the play is logged as a new start. Resuming from PAUSE
                    // is not logged.
                    if(status == STOP){
                        player.start();
                        status = PLAYING;
                        long id = musics.get(current).getId();
                        onWritePlayLog(id, time);
                        sendBroadcast(historyUpdate);
                    }else if(status == PLAYING){
                        player.pause();
                        status = PAUSE;
                    }else if(status == PAUSE){
                        player.start();
                        status = PLAYING;
                    }
                    break;
                case 2:
                    // Next: in SINGLE and LOOP the index steps forward and wraps to 0 past the
                    // end; RANDOM picks any index.
                    if(playMode != RANDOM) {
                        current++;
                        if(current>=musics.size()){
                            current = 0;
                        }
                    } else{
                        current = (int) (Math.random() * musics.size());
                    }

                    prepareAndPlay(musics.get(current));
                    status = PLAYING;
                    long id = musics.get(current).getId();
                    onWritePlayLog(id, time);
                    sendBroadcast(historyUpdate);
                    break;
                case 3:
                    // Previous wraps the other way, so from 0 current becomes size-1; the play
                    // mode is not consulted.
                    current--;

                    if(current<0){
                        current = musics.size()-1;
                    }

                    prepareAndPlay(musics.get(current));
                    status = PLAYING;
                    id = musics.get(current).getId();
                    onWritePlayLog(id, time);
                    sendBroadcast(historyUpdate);
                    break;
                case 4:
                    // The position goes straight to seekTo, which takes milliseconds; status does
                    // not change.
                    int progress = intent.getIntExtra("progress",0);
                    player.seekTo(progress);
                    break;
                //play the clicked music
                case 5:
                    int music_id = intent.getIntExtra("music_id",0);
                    // indexOf compares with Music.equals against a Music built from the id alone;
                    // if none matches, -1 becomes the last index.
                    Music m = new Music(music_id);
                    current = musics.indexOf(m);

                    if(current<0){
                        current = musics.size()-1;
                    }

                    status = PLAYING;
                    prepareAndPlay(musics.get(current));
                    id = musics.get(current).getId();
                    onWritePlayLog(id, time);
                    sendBroadcast(historyUpdate);
                    break;
                //cycle play mode: SINGLE -> LOOP -> RANDOM -> SINGLE
                case 6:
                    if (playMode == SINGLE) {
                        playMode = LOOP;
                    }else if(playMode == LOOP){
                        playMode = RANDOM;
                    }else{
                        playMode = SINGLE;
                    }
                    break;
                case 7:
                    // Restores a saved song and position without starting playback, so status
                    // stays STOP and a later control 1 starts from that point.
                    int newCurrent = intent.getIntExtra("current",0);
                    // Only a stopped player is restored: a main screen made again (as on rotation)
                    // leaves what plays or is paused alone.
                    if(newCurrent < 0 || newCurrent >= musics.size() || status != STOP){
                        break;
                    }
                    current = newCurrent;
                    Music m2 = musics.get(current);
                    int currentTime = intent.getIntExtra("progress",0);
                    Log.i("TAG","setMusicPlayer");
                    player.reset();
                    try {
                        player.setDataSource(m2.getUrl());
                        player.prepare();
                        player.seekTo(currentTime);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        Log.i("TAG","MediaError");
                    }
                    break;
                // Pauses only while PLAYING, then falls into default, which just breaks.
                case 8:
                    if(status == PLAYING) {
                        player.pause();
                        status = PAUSE;
                    }

                default:
                    break;
            }
            // Sent after every control that passes the empty-list check, including unknown codes
            // and the early break of case 7, so listeners always get the current state.
            Intent sendIntent = new Intent("cn.jevons.action.UPDATE_ACTION");
            sendIntent.putExtra("update",status);
            sendIntent.putExtra("current",current);
            sendIntent.putExtra("totalTime", player.getDuration());
            sendBroadcast(sendIntent);
            Intent intent2 = new Intent("cn.jevons.action.UPDATE_LIST_HISTORY_ACTION");
            sendBroadcast(intent2);
        }
    }

    public class ServiceBinder extends Binder{
        /**
         * Position and duration come straight from the MediaPlayer, in milliseconds.
         */
        public int getCurrentPlayTime(){
            return player.getCurrentPosition();
        }

        public int getStatus(){
            return status;
        }

        public int getTotalTime(){
            return player.getDuration();
        }

        public Music getMusic(){
            // Returns the song at current, the one last chosen by a control or by completion.
            return musics.get(current);
        }

        public int getPlayMode(){
            return playMode;
        }

        public int getCurrent(){
            return current;
        }
    }
}
