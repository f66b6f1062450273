/*
 * Runs the main screen: a drawer, a four-page tab pager, a bottom play bar and a custom status bar
 * notification, all kept in step with MusicService. onCreate starts the song load with a Handler,
 * and when that Handler gets message 291 it looks up the saved song id and position and broadcasts
 * them to the service as a control 7 command. Binding the service starts a one-second Timer whose
 * messages make the same Handler refresh the play bar from the binder. UPDATE_ACTION broadcasts,
 * including the notification's close button, reach MainActivityReceiver, which updates the play
 * bar and notification or calls closeApp to save the song id and position before ending the
 * process.
 */
package cn.pelveno.jevons.musicplayer.activity;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.pelveno.jevons.musicplayer.R;
import cn.pelveno.jevons.musicplayer.adapter.MyFragmentPagerAdapter;
import cn.pelveno.jevons.musicplayer.business.DialogManager;
import cn.pelveno.jevons.musicplayer.enty.Music;
import cn.pelveno.jevons.musicplayer.fragment.HistoryFragment;
import cn.pelveno.jevons.musicplayer.fragment.LoveFragment;
import cn.pelveno.jevons.musicplayer.fragment.MusicFragment;
import cn.pelveno.jevons.musicplayer.fragment.SingerFragment;
import cn.pelveno.jevons.musicplayer.provider.MusicProvider;
import cn.pelveno.jevons.musicplayer.provider.UserProvider;
import cn.pelveno.jevons.musicplayer.service.MusicService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Order matters: the list index is the pager page index that the radio group switches in
     * setListener map to and from.
     */
    private List<Fragment> fragmentList;  // pages of the view pager

    private RadioGroup radiogroup_top;  // top tab bar
    private TextView music_title;
    private TextView music_singer;
    private ImageButton play;
    private ImageButton next;
    private ImageView musicImage;
    private ProgressBar musicProgressBar;

    private ViewPager mViewPager;
    private MyFragmentPagerAdapter myFragmentPagerAdapter;
    /**
     * The "history" file holds music_id and current_time, written by closeApp and read back when
     * message 291 arrives.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private UserProvider userProvider;
    private NavigationView navigationView;
    private Toolbar toolbar;
    private Notification notification;
    private NotificationManager notificationManager;
    private MainActivityReceiver activityReceiver;
    /**
     * Set from the binder on connect and from each PLAYING or PAUSE update the receiver gets.
     */
    private int status = MusicService.STOP; // initial status

    /**
     * Stays null until onServiceConnected runs, which is why the Handler and getCurrentMusic check
     * it first.
     */
    private MusicService.ServiceBinder binder;            // proxy of the music service
    private MainServiceConn conn;                         // connection to the service
    private Handler handler;
    /**
     * Created in onServiceConnected and cancelled on disconnect or in onDestroy.
     */
    private Timer timer;                                  // ticks that refresh the play bar


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initialize the page's views
        initView();
        preferences = getSharedPreferences("history", MODE_PRIVATE);
        editor = preferences.edit();
        // Created on the main thread, so handleMessage runs there; this lets Timer-thread messages
        // lead to view updates.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // With no songs (or none loaded yet) there is nothing to show or restore.
                if (MusicProvider.getMusics().isEmpty())
                    return;
                if (msg.what == 291) {
                    Log.i("TAG", "\u52a0\u8f7d\u5b8c\u6210");
                    // The loaded song list travels in the message's data bundle under the "data"
                    // key.
                    List<Music> musics = (List<Music>) msg.getData().getSerializable("data");
                    // A probe song built from only the saved id; 0 is used when nothing was saved.
                    Music m = new Music(preferences.getInt("music_id", 0));
                    // indexOf matches through Music's equals; a saved id not in the list gives -1,
                    // and the next line falls back to the first song.
                    int current = musics.indexOf(m);
                    if (current < 0)
                        current = 0;
                    Music music = musics.get(current);
                    initialPlayBar(music);
                    // Control 7 hands the service the restored list index and the position saved
                    // by closeApp from getCurrentPlayTime, so playback resumes where it stopped.
                    Intent intent = new Intent("cn.jevons.action.CTL_ACTION");
                    intent.putExtra("control", 7);
                    intent.putExtra("current", current);
                    intent.putExtra("progress", preferences.getInt("current_time", 0));
                    sendBroadcast(intent);

                    // refresh the favourites and history lists
                    Intent sendIntent = new Intent("cn.jevons.action.LOVE_UPDATE_ACTION");
                    sendBroadcast(sendIntent);
                    Intent historyIntent = new Intent("cn.jevons.action.UPDATE_LIST_HISTORY_ACTION");
                    sendBroadcast(historyIntent);
                }
                if (msg.what == 289 && status == MusicService.PLAYING) {

                }
                // refresh the play bar, once the service has connected
                if (binder == null)
                    return;
                // No return ends the 291 branch, so the load message also refreshes the play bar;
                // the Timer's 258 messages match no branch and come straight here.
                int music_current_time = binder.getCurrentPlayTime();

                Music music = binder.getMusic();
                music_title.setText(music.getTitle());
                music_singer.setText(music.getSinger());
                musicImage.setImageBitmap(music.getBitmap());
                musicProgressBar.setProgress(music_current_time);
                musicProgressBar.setMax(binder.getTotalTime());
            }
        };
        MusicProvider provider = new MusicProvider();
        // The Handler passed here is the one whose 291 branch expects the song list in the message
        // data.
        provider.loadMusicsAsync(this, handler);
        // create the fragments
        initialFragments();
        // listeners
        setListener();

        Intent intent = new Intent(this, MusicService.class);      // music service
        conn = new MainServiceConn();                              // bind to the music service
        // BIND_AUTO_CREATE starts the service if needed; the binder only arrives later in
        // MainServiceConn.onServiceConnected.
        bindService(intent, conn, BIND_AUTO_CREATE);
        // register the broadcast receiver
        registerActivityReceiver();
        userProvider = new UserProvider();             // user component
        UserProvider.getUsers();                       // create and load users
        // Must run before initialPlayBar or the receiver, since both write into
        // notification.contentView.
        initialNotification();                         // status bar notification
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }else {
            // With the drawer closed, Back shows the home screen rather than finishing, so this
            // activity, its service binding, receiver and timer stay alive.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = false;
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == R.id.search_music) {
            Intent intent = new Intent(this, SearchActivity.class);
            // Passes the service's current song index so SearchActivity knows what is playing.
            intent.putExtra("current",binder.getCurrent());
            startActivity(intent);
            overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
            flag = true;
        }else {
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_about) {
            DialogManager.showAboutDialog(this);
        }else if (id == R.id.nav_clock) {
            DialogManager.showTimerDialog(this);
        }

        // The drawer is closed for every item, including ones that match neither branch.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    //  Fragment List
    private void initialFragments(){
        Fragment mFragment1 = new LoveFragment();
        Fragment mFragment2 = new MusicFragment();
        Fragment mFragment3 = new SingerFragment();
        Fragment mFragment4 = new HistoryFragment();

        
        // Pages are added in the order love, music, singer, history, matching radio positions 0 to
        // 3.
        fragmentList = new ArrayList<Fragment>();
        fragmentList.add(mFragment1);
        fragmentList.add(mFragment2);
        fragmentList.add(mFragment3);
        fragmentList.add(mFragment4);

        //viewPager Adapter
        mViewPager = (ViewPager) findViewById(R.id.viewpager_main);
        myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(),fragmentList);
        mViewPager.setAdapter(myFragmentPagerAdapter);
    }
    // set up listeners
    private void setListener(){
        // The two listeners mirror each other; checking an already checked button or selecting the
        // page already shown fires nothing, so they do not loop.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                switch (position){
                    case 0:
                        radiogroup_top.check(R.id.radio_love_list);
                        break;
                    case 1:
                        radiogroup_top.check(R.id.radio_music_list);
                        break;
                    case 2:
                        radiogroup_top.check(R.id.radio_singer_list);
                        break;
                    case 3:
                        radiogroup_top.check(R.id.radio_record_list);
                        break;
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        radiogroup_top.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.radio_love_list:
                        mViewPager.setCurrentItem(0,true);
                        break;
                    case R.id.radio_music_list:
                        mViewPager.setCurrentItem(1,true);
                        break;
                    case R.id.radio_singer_list:
                        mViewPager.setCurrentItem(2,true);
                        break;
                    case R.id.radio_record_list:
                        mViewPager.setCurrentItem(3,true);
                        break;
                }
            }
        });
        ImageView playBar_image = (ImageView)findViewById(R.id.playBar_img);
        // Tapping the album image opens the full PlayActivity screen.
        playBar_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, PlayActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Initializes the page's views.
     */
    public void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match whether the drawer is open now.
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // horizontal tab bar
        radiogroup_top = (RadioGroup)findViewById(R.id.radio_select);
        // play bar
        musicImage = (ImageView) findViewById(R.id.playBar_img);
        music_title = (TextView) findViewById(R.id.playBar_title);
        music_singer = (TextView) findViewById(R.id.playBar_singer);
        play = (ImageButton) findViewById(R.id.bottomBar_play);
        next = (ImageButton) findViewById(R.id.bottomBar_next);
        musicProgressBar = (ProgressBar) findViewById(R.id.playBar_progress);
        Button exist = findViewById(R.id.exist);
        // The exit button in the layout runs the same shutdown as the notification's close button.
        exist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeApp();
            }
        });
    }

    /**
     * Initializes the play bar from the given song.
     *
     * @param music the song
     */
    public void initialPlayBar(Music music) {
        // Play and next listeners are only attached here, on the load message, so before songs
        // load those buttons do nothing.
        notification.contentView.setImageViewBitmap(R.id.notify_image, music.getBitmap());
        musicImage.setImageBitmap(music.getBitmap());
        music_title.setText(music.getTitle());
        music_singer.setText(music.getSinger());
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("cn.jevons.action.CTL_ACTION");
                // The play button sends control 1 and the next button control 2, the same codes
                // the notification buttons use.
                intent.putExtra("control", 1);
                sendBroadcast(intent);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("cn.jevons.action.CTL_ACTION");
                intent.putExtra("control", 2);
                sendBroadcast(intent);
            }
        });
    }

    private void initialNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notify_content);
        // Built with only a small icon; its look comes from the custom RemoteViews set as
        // contentView below.
        notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .build();
        // FLAG_NO_CLEAR keeps the notification from being removed by the user's clear-all action.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notification.contentView = contentView;

        Intent playIntent = new Intent("cn.jevons.action.CTL_ACTION");
        playIntent.putExtra("control", 1);
        // Each PendingIntent gets its own request code because PendingIntents that differ only in
        // extras would otherwise be treated as one, and the play and next intents would share a
        // single command.
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(this, 0x301, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.notify_play, playPendingIntent);

        playIntent = new Intent("cn.jevons.action.CTL_ACTION");
        playIntent.putExtra("control", 2);
        playPendingIntent = PendingIntent.getBroadcast(this, 0x302, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.notify_next, playPendingIntent);

        Intent pictureIntent = new Intent(this, MainActivity.class);
        // Tapping the notification image brings up MainActivity.
        PendingIntent picturePendingIntent = PendingIntent.getActivity(this, 0x303, pictureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.notify_image, picturePendingIntent);

        // The close button sends UPDATE_ACTION with close set to 1, which MainActivityReceiver
        // handles by calling closeApp.
        Intent closeIntent = new Intent("cn.jevons.action.UPDATE_ACTION");
        closeIntent.putExtra("close", 1);
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(this, 0x304, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.notify_close, closePendingIntent);
    }

    /**
     * Registers the broadcast receiver used to communicate with MusicService's broadcasts.
     */
    public void registerActivityReceiver() {
        activityReceiver = new MainActivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.jevons.action.UPDATE_ACTION");
        // Only UPDATE_ACTION is received; it carries both close requests and song or state
        // updates.
        registerReceiver(activityReceiver, filter);
    }

    /**
     * @return the current music
     */
    public Music getCurrentMusic() {
        // Returns null until the service is bound and the song list is non-empty, so callers can
        // use it to tell whether there is a song to save.
        return (binder != null && !MusicProvider.getMusics().isEmpty()) ? binder.getMusic() : null;

    }

    private void closeApp() {
        // Position is saved only when there is a current song; otherwise the earlier saved values
        // stay.
        if (getCurrentMusic() != null) {
            editor.putInt("music_id", binder.getMusic().getId());
            editor.putInt("current_time",binder.getCurrentPlayTime());
        }
        // commit writes synchronously, so the values are on disk before the process is killed
        // below.
        editor.commit();
        // 291 is the same id the receiver uses to post the notification, so this removes it.
        notificationManager.cancel(291);
        // finish all activities of this task affinity
        finishAffinity();
        // kill the current process
        Process.killProcess(Process.myPid());
        ActivityManager aManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        aManager.killBackgroundProcesses(getPackageName());
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration, binding and timer set up in onCreate and onServiceConnected.
        unregisterReceiver(activityReceiver);
        unbindService(conn);
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread, so it can update the play bar views directly.
     */
    public class MainActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // close request from the notification
            int closeCmd = intent.getIntExtra("close", -1);
            // A close request takes precedence; no play bar or notification update is done for it.
            if (closeCmd == 1) {
                closeApp();
            } else {
                // Each extra defaults to -1 when absent, so a broadcast may update only the song,
                // only the state, or neither.
                int update = intent.getIntExtra("update", -1);
                int current = intent.getIntExtra("current", -1);
                int musicTime = intent.getIntExtra("totalTime", -1);
                // The progress bar maximum follows totalTime from each broadcast, and becomes -1
                // when the extra is missing.
                musicProgressBar.setMax(musicTime);
                // The bounds check skips song details when current is missing (-1) or outside the
                // loaded list, for example before the list loads.
                if (current >= 0 && current < MusicProvider.getMusics().size()) {
                    Music music = MusicProvider.getMusics().get(current);
                    music_title.setText(music.getTitle());
                    music_singer.setText(music.getSinger());
                    musicImage.setImageBitmap(music.getBitmap());
                    notification.contentView.setImageViewBitmap(R.id.notify_image, music.getBitmap());
                    notification.contentView.setTextViewText(R.id.notify_title, music.getTitle());
                    notification.contentView.setTextViewText(R.id.notify_singer, music.getSinger());
                }
                // play button state in the UI and in the notification
                switch (update) {
                    case MusicService.PLAYING:
                        play.setImageResource(R.drawable.ic_media_pause);
                        notification.contentView.setImageViewResource(R.id.notify_play, R.drawable.notify_pause);
                        status = MusicService.PLAYING;
                        break;
                    case MusicService.PAUSE:
                        play.setImageResource(R.drawable.ic_media_play);
                        notification.contentView.setImageViewResource(R.id.notify_play, R.drawable.notify_play);
                        status = MusicService.PAUSE;
                        break;
                }
                // RemoteViews changes appear only when the notification is posted again; it is
                // re-posted with id 291 for every broadcast that is not a close request.
                notificationManager.notify(291, notification);
            }
        }
    }


    /**
     * Connection used when binding to the music service.
     */
    private class MainServiceConn implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the service returning its ServiceBinder from onBind; the starting
            // status comes from it too.
            binder = (MusicService.ServiceBinder) service;
            status = binder.getStatus();

            // TimerTask runs on the Timer's own thread, so it only posts a message and leaves view
            // work to the main-thread Handler.
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(258);
                }
            };
            // First tick right away, then every 1000 ms, so the play bar fills in as soon as the
            // service connects.
            timer.schedule(task, 0, 1000);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("TAG", "\u94fe\u63a5\u65ad\u5f00");
            // Stops the refresh ticks once the service connection is lost.
            timer.cancel();
        }
    }
}
