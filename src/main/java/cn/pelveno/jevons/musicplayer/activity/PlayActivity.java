package cn.pelveno.jevons.musicplayer.activity;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelveno.jevons.musicplayer.R;
import cn.pelveno.jevons.musicplayer.business.DialogManager;
import cn.pelveno.jevons.musicplayer.db.MusicLoveSQLiteHelper;
import cn.pelveno.jevons.musicplayer.enty.Music;
import cn.pelveno.jevons.musicplayer.provider.MusicProvider;
import cn.pelveno.jevons.musicplayer.service.MusicService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen player. It reads state from MusicService through the bound binder and sends commands
 * by broadcasting CTL_ACTION with an int "control" extra. It listens to UPDATE_ACTION for track
 * and state changes.
 */
public class PlayActivity extends Activity {
    public static final String CTL_ACTION = "cn.jevons.action.CTL_ACTION";
    public static final String UPDATE_ACTION = "cn.jevons.action.UPDATE_ACTION";
    public static final String LOVE_UPDATE_ACTION = "cn.jevons.action.LOVE_UPDATE_ACTION";

    TextView musicTitle, musicSinger;
    ImageView disc_image;
    ImageButton previous, play, next, playModeButton;
    ImageView background;
    SeekBar seekBar;
    CheckBox loveButton;
    TextView textView_MusicTime,textView_CurrentTime;
    /**
     * Only PLAYING and PAUSE are checked. PLAYING shows the pause icon and lets the timer refresh
     * the seek bar; PAUSE stops the disc. It stays PAUSE until the service reports its own status.
     */
    private int status = MusicService.PAUSE;
    private Handler handler;
    private int music_current_time;
    private ServiceConn conn;
    private MusicService.ServiceBinder binder;
    private Music music;
    private ObjectAnimator disc_anim;
    private MusicLoveSQLiteHelper mHelper;
    /**
     * True only while the user drags the seek bar, so the timer leaves the bar alone and progress
     * set by code is not sent back as a seek command.
     */
    private boolean isTouch=false;
    private Timer timer;
    /**
     * Formats a length in milliseconds as "mm:ss". onCreate sets it to UTC, so no zone offset is
     * added to the length.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");

    ActivityReceiver activityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // With no songs there is nothing to play: the player closes at once.
        if (MusicProvider.getMusics().isEmpty()) {
            finish();
            return;
        }
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        //从binder中获取music对象，否则取第一首
        if (binder != null)
            music = binder.getMusic();
        else
            music = MusicProvider.getMusics().get(0);
        // binder is assigned only in onServiceConnected, which cannot have run yet, so music here
        // is the first provider track. initialView and setAnim both need
        // music, and setAnim needs disc_image, so this order matters.
        initialView();//初始化界面
        setAnim();//初始化CD放图片动画
        registerActivityReceiver();
        Intent intent = new Intent(PlayActivity.this, MusicService.class);
        conn = new ServiceConn();
        bindService(intent, conn, BIND_AUTO_CREATE);
        // Created on the main thread, so ticks sent from the Timer thread are handled on the UI
        // thread, where views may be touched.
        handler = new Handler() {
            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void handleMessage(Message msg) {
                // On each tick while status is PLAYING, refresh the position and total length.
                // "mm:ss" formats a millisecond count, e.g. 185000 gives "03:05"; minutes roll over
                // past an hour.
                if (msg.what == 258 && status == MusicService.PLAYING) {
                    music_current_time = binder.getCurrentPlayTime();
                    if (!isTouch)
                        seekBar.setProgress(music_current_time);
                    String musicTimeStr = sdf.format(new Date(music_current_time));
                    textView_CurrentTime.setText(musicTimeStr);
                    int musicTime=binder.getTotalTime();
                    String musicTotalTimeStr = sdf.format(new Date(musicTime));
                    textView_MusicTime.setText(musicTotalTimeStr);
                    seekBar.setMax(musicTime);
                }
                // While status is PAUSE, each tick stops the disc. pause() keeps the angle; before
                // KitKat only cancel() is available, so the receiver rebuilds the animator on the
                // next PLAYING.
                if (msg.what == 258 && status == MusicService.PAUSE) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        disc_anim.pause();
                    } else {
                        disc_anim.cancel();
                    }
                }
            }
        };
    }

    public void initialView() {
        musicTitle = (TextView) findViewById(R.id.textView_title);
        musicSinger = (TextView) findViewById(R.id.textView_singer);
        disc_image = (ImageView) findViewById(R.id.disc_view);
        disc_image.setImageBitmap(music.getBitmap());
        previous = (ImageButton) findViewById(R.id.button_previous);
        play = (ImageButton) findViewById(R.id.button_play);
        next = (ImageButton) findViewById(R.id.button_next);
        background = (ImageView) findViewById(R.id.background);

        musicTitle.setText(music.getTitle());
        musicSinger.setText(music.getSinger());
        textView_MusicTime=(TextView) findViewById(R.id.music_time);
        textView_CurrentTime=(TextView)findViewById(R.id.music_current_time);
        seekBar=(SeekBar) findViewById(R.id.music_seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also fires for setProgress calls from the timer. Only user drags become
                // control 4, carrying the new position.
                if(isTouch) {
                    Intent intent = new Intent(CTL_ACTION);
                    intent.putExtra("control", 4);
                    intent.putExtra("progress", progress);
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTouch=true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isTouch=false;
            }
        });
        //为返回按钮添加事件
        ImageButton backBn=(ImageButton)findViewById(R.id.back);
        backBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        //为播放模式按钮添加事件
        playModeButton=(ImageButton)findViewById(R.id.play_mode);
        playModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The mode is read before the control-6 broadcast, and the icon and toast shown
                // are those onServiceConnected gives the next value. SINGLE gets the icon LOOP
                // gets there, so the cycle is SINGLE→LOOP→RANDOM→SINGLE. Any other value only
                // triggers the broadcast.
                int playMode=binder.getPlayMode();
                switch (playMode)
                {
                    case MusicService.SINGLE:
                        playModeButton.setImageResource(R.drawable.play_loop);
                        Toast.makeText(PlayActivity.this,"顺序播放",Toast.LENGTH_SHORT).show();
                        break;
                    case MusicService.LOOP:
                        playModeButton.setImageResource(R.drawable.play_radom);
                        Toast.makeText(PlayActivity.this,"随机播放",Toast.LENGTH_SHORT).show();
                        break;
                    case MusicService.RANDOM:
                        playModeButton.setImageResource(R.drawable.play_single);
                        Toast.makeText(PlayActivity.this,"单曲循环",Toast.LENGTH_SHORT).show();
                        break;
                }

                Intent intent = new Intent(CTL_ACTION);
                intent.putExtra("control", 6);
                sendBroadcast(intent);
            }
        });
        //为播放列表按钮添加事件
        ImageButton playlist=(ImageButton)findViewById(R.id.button_playlist);
        playlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.showPlaylistDialog(PlayActivity.this,MusicProvider.getMusics());
            }
        });
    }
    /**
     * Only UPDATE_ACTION is received; the receiver is unregistered in onDestroy.
     */
    public void registerActivityReceiver() {
        activityReceiver = new ActivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_ACTION);
        registerReceiver(activityReceiver, filter);
    }

    /**
     * Previous and next reset the bar to 0 so the old position is not shown until the next update.
     * An id outside these three still broadcasts CTL_ACTION with no control extra.
     */
    public void onClick(View v) {
        Intent intent = new Intent(CTL_ACTION);
        switch (v.getId())
        {
            case R.id.button_previous:
                intent.putExtra("control",3);
                seekBar.setProgress(0);
                break;
            case R.id.button_play:
                intent.putExtra("control",1);
                break;
            case R.id.button_next:
                intent.putExtra("control", 2);
                seekBar.setProgress(0);
                break;
        }
        sendBroadcast(intent);
    }

    /**
     * Called from onServiceConnected, so mHelper and loveButton exist only from then on.
     * setLoveButton relies on both.
     */
    private void initLoveButton(){
        mHelper = new MusicLoveSQLiteHelper(this, "media.db", null, 1);
        loveButton = (CheckBox) findViewById(R.id.radio_love);
        setLoveButton();
        loveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                // isChecked already holds the state after the click. Checked adds a playlove row
                // for this track; unchecked removes every row with its id.
                if (cb.isChecked()) {
                    ContentValues values = new ContentValues();
                    values.put("music_id", music.getId());
                    mHelper.insert("playlove", values);
                } else {
                    mHelper.delete("playlove", "music_id=?",
                            new String[] { String.valueOf(music.getId()) });
                }
                // Sent after either change so other screens can reload the favourites.
                Intent sendIntent=new Intent(LOVE_UPDATE_ACTION);
                sendBroadcast(sendIntent);
            }
        });
    }

    /**
     * The box is checked when at least one playlove row matches the current track's id. The cursor
     * is closed on both paths.
     */
    private void setLoveButton(){
        mHelper.getWritableDatabase();
        String sql = "select * from playlove where music_id=?";
        Cursor c = mHelper.query(sql, new String[] { String.valueOf(music
                .getId()) });
        if (c.getCount() > 0) {
            loveButton.setChecked(true);
        } else {
            loveButton.setChecked(false);
        }
        c.close();
    }
    /**
     * One turn every 30 s at constant speed, repeating forever. A freshly built animator starts
     * again from 0°.
     */
    private void setAnim(){
        disc_anim= ObjectAnimator.ofFloat(disc_image,"rotation",0.0f,360.f);
        disc_anim.setRepeatCount(ObjectAnimator.INFINITE);
        disc_anim.setDuration(30000);
        disc_anim.setInterpolator(new LinearInterpolator());
    }

    /**
     * Starts MainActivity instead of calling super, so this activity is not finished here.
     */
    @Override
    public void onBackPressed() {
        Intent intent=new Intent(this,MainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registerReceiver and bindService calls from onCreate, which a player opened
        // with no songs never made.
        if (conn != null) {
            unregisterReceiver(activityReceiver);
            unbindService(conn);
        }
        if (timer != null)
            timer.cancel();
        if (mHelper != null)
            mHelper.close();
        super.onDestroy();
    }

    private class ServiceConn implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Replaces the first-track placeholder from onCreate with the service's current track,
            // length and position.
            binder = (MusicService.ServiceBinder) service;
            music = binder.getMusic();
            musicTitle.setText(music.getTitle());
            musicSinger.setText(music.getSinger());
            timer = new Timer();
            // One tick per second through handler, with the first tick immediate.
            timer.schedule(new MyTimerTask(), 0, 1000);
            status = binder.getStatus();
            int musicTime=binder.getTotalTime();
            String musicTimeStr = sdf.format(new Date(musicTime));
            textView_MusicTime.setText(musicTimeStr);
            seekBar.setMax(musicTime);
            seekBar.setProgress(binder.getCurrentPlayTime());
            if (status == MusicService.PLAYING) {
                play.setImageResource(R.drawable.music_pause);
            }
            disc_image.setImageBitmap(music.getBitmap());
            if (status == MusicService.PLAYING) {
                disc_anim.start();
            }
            // Runs after music is replaced above, so the heart reflects the playing track.
            initLoveButton();

            //为播放模式图片赋值
            int playMode=binder.getPlayMode();
            switch (playMode)
            {
                case MusicService.SINGLE:
                    playModeButton.setImageResource(R.drawable.play_single);
                    break;
                case MusicService.LOOP:
                    playModeButton.setImageResource(R.drawable.play_loop);
                    break;
                case MusicService.RANDOM:
                    playModeButton.setImageResource(R.drawable.play_radom);
                    break;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("TAG", "链接断开");
            timer.cancel();
        }
    }

    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            handler.sendEmptyMessage(258);
        }
    }

    public class ActivityReceiver extends BroadcastReceiver {
        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void onReceive(Context context, Intent intent) {
            // Missing extras read as -1. current -1 keeps the shown track; any other value indexes
            // MusicProvider.getMusics().
            int update = intent.getIntExtra("update", -1);
            int current = intent.getIntExtra("current", -1);
            int musicTime=intent.getIntExtra("totalTime",-1);
            String musicTimeStr = sdf.format(new Date(musicTime));
            textView_MusicTime.setText(musicTimeStr);
            seekBar.setMax(musicTime);
            if (current >= 0) {
                music = MusicProvider.getMusics().get(current);
                musicTitle.setText(music.getTitle());
                musicSinger.setText(music.getSinger());//title和singer显示
                disc_image.setImageBitmap(music.getBitmap());
            }
            // The heart is there only once the service has connected.
            if (mHelper != null)
                setLoveButton();
            // Only PLAYING and PAUSE change the icon and status; other values leave both as they
            // were.
            switch (update) {
                case MusicService.PLAYING:
                    play.setImageResource(R.drawable.music_pause);
                    // From KitKat on, a paused disc resumes at its angle and a stopped one starts.
                    // Before that, the disc is rebuilt and restarted only when coming from PAUSE,
                    // so a disc that is already spinning is not reset.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (disc_anim.isPaused())
                            disc_anim.resume();
                        else if (!disc_anim.isRunning())
                            disc_anim.start();
                    } else {
                        if (status == MusicService.PAUSE) {
                            setAnim();
                            disc_anim.start();
                        }
                    }
                    status = MusicService.PLAYING;
                    break;
                case MusicService.PAUSE:
                    play.setImageResource(R.drawable.music_play);
                    status = MusicService.PAUSE;
                    break;
            }
        }
    }
}
