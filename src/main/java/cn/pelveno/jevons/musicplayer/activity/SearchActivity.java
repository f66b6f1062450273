/*
 * Shows a searchable list of track titles above a small play bar, and turns user actions into
 * CTL_ACTION broadcasts for the music service. Titles are copied from the provider list in the
 * same order, so a title's index in musics is also its index in provider. Once MusicService is
 * bound and its binder stored, a one-second timer posts messages, and the handler answers each by
 * reading the position and length from the binder. UPDATE_ACTION broadcasts keep the play bar's
 * track, icon and progress maximum in step. onDestroy undoes the binding, the receiver and the
 * timer.
 */
package cn.pelveno.jevons.musicplayer.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import cn.pelveno.jevons.musicplayer.R;
import cn.pelveno.jevons.musicplayer.enty.Music;
import cn.pelveno.jevons.musicplayer.provider.MusicProvider;
import cn.pelveno.jevons.musicplayer.service.MusicService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends Activity {

    private List<Music> provider;
    /**
     * Titles at the same indices as provider. The adapter filters its own view of this list, but
     * item clicks look titles up here to find the track.
     */
    private List<String> musics;
    private SearchView searchView;
    private ListView list;
    private ImageView musicImage;
    private TextView music_title;
    private TextView music_singer;
    private ImageButton play;
    private ImageButton next;
    private ProgressBar musicProgressBar;
    /**
     * STOP is neither of the two values the receiver or connection set. It is replaced once the
     * service connects or an update arrives.
     */
    private int status = MusicService.STOP;
    private Handler handler;
    private SearchActivityReceiver activityReceiver;
    private MusicService.ServiceBinder binder;
    private SearchServiceConn conn;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        musics = new ArrayList<>();
        provider = MusicProvider.getMusics();
        // Built before initView, because the adapter is created over this list.
        for (Music music : provider) {
            musics.add(music.getTitle());
        }
        initView();
        // Track shown in the play bar before the service connects. It defaults to the first track;
        // an index past the list throws. With no songs the bar stays empty.
        int current = getIntent().getIntExtra("current", 0);
        if (!provider.isEmpty()) {
            Music currentMusic = provider.get(current);
            initialPlayBar(currentMusic);
        }
        // Every message gets this work, whatever its what or status. The only sender is the timer
        // from onServiceConnected, which starts after binder is set, so binder is non-null here.
        // Each tick moves the bar to the current position, then sets its maximum to the track
        // length.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 289 && status == MusicService.PLAYING) {

                }
                int music_current_time = binder.getCurrentPlayTime();
                musicProgressBar.setProgress(music_current_time);
                musicProgressBar.setMax(binder.getTotalTime());
            }
        };
        Intent intent = new Intent(SearchActivity.this, MusicService.class);
        conn = new SearchServiceConn();
        bindService(intent, conn, BIND_AUTO_CREATE);
        registerActivityReceiver();
    }

    private void initView() {
        list = (ListView) findViewById(R.id.search_list);
        // ArrayAdapter's filter keeps titles that start with the query, or that have a word
        // starting with it, ignoring case.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, musics);
        list.setAdapter(adapter);
        list.setTextFilterEnabled(true);
        searchView = (SearchView) findViewById(R.id.search_button);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (adapter instanceof Filterable) {
                    Filter filter = adapter.getFilter();
                    // An empty query passes null, which brings back the whole title list.
                    if (TextUtils.isEmpty(newText)) {
                        filter.filter(null);
                    } else {
                        filter.filter(newText);
                    }
                }

                // Returning false leaves SearchView's default handling of the text change in
                // place.
                return false;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position refers to the filtered list, so look the title up in the full list
                int index = musics.indexOf(parent.getItemAtPosition(position));
                // indexOf finds the first equal title, so of two tracks with the same title the
                // first is always chosen. The track is then sent by id with control 5, not by
                // index.
                Music music = provider.get(index);
                Intent intent = new Intent(PlayActivity.CTL_ACTION);
                intent.putExtra("control", 5);
                intent.putExtra("music_id", music.getId());
                sendBroadcast(intent);
            }
        });
        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        musicImage = (ImageView) findViewById(R.id.playBar_img);
        music_title = (TextView) findViewById(R.id.playBar_title);
        music_singer = (TextView) findViewById(R.id.playBar_singer);
        play = (ImageButton) findViewById(R.id.bottomBar_play);
        next = (ImageButton) findViewById(R.id.bottomBar_next);
        musicProgressBar = (ProgressBar) findViewById(R.id.playBar_progress);
        // Tapping the cover opens the full player and finishes this screen, so this screen is not
        // left on the back stack.
        musicImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchActivity.this, PlayActivity.class);
                startActivity(intent);
                SearchActivity.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                SearchActivity.this.finish();
            }
        });
    }

    /**
     * Fills the bar from one track and wires play (control 1, as PlayActivity's play button sends)
     * and next (control 2). It runs only when the list has tracks, so with none the buttons send
     * nothing.
     */
    private void initialPlayBar(Music music) {
        musicImage.setImageBitmap(music.getBitmap());
        music_title.setText(music.getTitle());
        music_singer.setText(music.getSinger());
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PlayActivity.CTL_ACTION);
                intent.putExtra("control", 1);
                sendBroadcast(intent);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PlayActivity.CTL_ACTION);
                intent.putExtra("control", 2);
                sendBroadcast(intent);
            }
        });
    }

    public void registerActivityReceiver() {
        activityReceiver = new SearchActivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(PlayActivity.UPDATE_ACTION);
        registerReceiver(activityReceiver, filter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // onCreate always binds and registers, so both are undone here unconditionally. The timer
        // exists only if the service connected.
        unbindService(conn);
        unregisterReceiver(activityReceiver);
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    public class SearchActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int update = intent.getIntExtra("update", -1);
            int current = intent.getIntExtra("current", -1);
            // Each update resets the bar's maximum from totalTime, which is -1 when the extra is
            // absent.
            int musicTime = intent.getIntExtra("totalTime", -1);
            musicProgressBar.setMax(musicTime);
            // current indexes the provider list. A negative value means no track was sent, and the
            // bar keeps the track it shows.
            if (current >= 0) {
                Music music = MusicProvider.getMusics().get(current);
                music_title.setText(music.getTitle());
                music_singer.setText(music.getSinger());//title和singer显示
                musicImage.setImageBitmap(music.getBitmap());
            }
            // Only PLAYING and PAUSE switch the icon and status.
            switch (update) {
                case MusicService.PLAYING:
                    play.setImageResource(R.drawable.ic_media_pause);
                    status = MusicService.PLAYING;
                    break;
                case MusicService.PAUSE:
                    play.setImageResource(R.drawable.ic_media_play);
                    status = MusicService.PAUSE;
                    break;
            }
        }
    }

    private class SearchServiceConn implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (MusicService.ServiceBinder) service;
            // The service's status replaces STOP. The switch shows the matching icon, and any
            // other value leaves the icon from the layout.
            status = binder.getStatus();
            timer = new Timer();//设置定时器每隔一秒执行一次
            // The first tick fires at once, then one fires every second. The timer runs on its own
            // thread, so it only posts a message, and the handler updates the views on the main
            // thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(258);
                }
            }, 0, 1000);
            switch (status) {
                case MusicService.PLAYING:
                    play.setImageResource(R.drawable.ic_media_pause);
                    status = MusicService.PLAYING;
                    break;
                case MusicService.PAUSE:
                    play.setImageResource(R.drawable.ic_media_play);
                    status = MusicService.PAUSE;
                    break;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("TAG", "链接断开");
            // Stops the ticks, so the handler no longer queries the binder of a disconnected
            // service.
            timer.cancel();
        }
    }
}
