/*
 * Lists the favourite tracks, sorted by title without regard to case. It reads playlove rows
 * through MusicHistorySQLiteHelper on media.db and resolves each music_id against MusicProvider's
 * list. The musics list object is created once, given to the adapter, and then cleared and
 * refilled in place by initData. A LOVE_UPDATE_ACTION broadcast therefore only has to rerun
 * initData and notify the adapter. Clicking a row sends the same control broadcast and list-update
 * broadcast as the history list. The receiver registered in onCreateView is unregistered in
 * onDestroyView.
 */
package cn.pelveno.jevons.musicplayer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.pelveno.jevons.musicplayer.R;
import cn.pelveno.jevons.musicplayer.adapter.MyBaseAdapter;
import cn.pelveno.jevons.musicplayer.db.MusicHistorySQLiteHelper;
import cn.pelveno.jevons.musicplayer.enty.Music;
import cn.pelveno.jevons.musicplayer.provider.MusicProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LoveFragment extends Fragment{
    private MyBaseAdapter adapter;
    private List<Music> musics = new ArrayList<>();
    private View view;
    private DataUpdateReceiver activityReceiver;
    //初始化loveFragment的内容
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment,null);
        initData();
        registerDataUpdateReceiver();
        ListView listView = (ListView)view.findViewById(android.R.id.list);
        // Built after initData, so the first layout already shows the sorted favourites.
        adapter = new MyBaseAdapter(musics,inflater);
        listView.setAdapter(adapter);
        //为列表设置单击监听器
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into musics because the adapter wraps this same list.
                Music music = musics.get(position);
                int music_id = music.getId();
                Intent intent = new Intent("cn.jevons.action.CTL_ACTION");//动作字符串
                intent.putExtra("music_id",music_id);
                intent.putExtra("control",5);
                getActivity().sendBroadcast(intent);
                //发送广播通知activity更新列表状态
                Intent intentUpdateList = new Intent("cn.jevons.action.UPDATE_LIST_HISTORY_ACTION");//动作字符串
                getActivity().sendBroadcast(intentUpdateList);
            }
        });
        return view;
    }
    //读取数据库
    private void initData() {
        // Clearing first keeps refreshes from the receiver from appending duplicates to the list
        // the adapter already shows.
        musics.clear();
        // Uses the same database file and version as the history list; playlove exists there
        // because this helper's onCreate creates it too.
        MusicHistorySQLiteHelper dbHelper = new MusicHistorySQLiteHelper(getActivity(), "media.db",
                null, 1);
        // The query has no ORDER BY; the final order comes from the sort below.
        String sql = "select * from playlove";
        Cursor cursor = dbHelper.query(sql, null);
        List<Music> pl = MusicProvider.getMusics();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("music_id"));
            Music basicMusic = new Music(id);
            // Matching is by id only, and -1 means the provider no longer has the track.
            int position = pl.indexOf(basicMusic);
            //可能出现该音乐被删除、但是喜爱歌曲仍存储了这个音乐的id的情况
            if (position >= 0) {
                Music music = pl.get(position);
                musics.add(music);
            }
        }
        cursor.close();
        // The sort ignores case by comparing uppercase copies, so "apple" (APPLE) sorts before
        // "Banana" (BANANA).
        Collections.sort(musics, new Comparator<Music>() {
            @Override
            public int compare(Music lhs, Music rhs) {
                return lhs.getTitle().toUpperCase().compareTo(rhs.getTitle().toUpperCase());
            }
        });
    }
    //注册广播接收器
    public void registerDataUpdateReceiver() {
        activityReceiver = new DataUpdateReceiver();
        //构建IntentFilter
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.jevons.action.LOVE_UPDATE_ACTION");
        //注册广播接收器
        getActivity().registerReceiver(activityReceiver, filter);
    }

    public class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Rebuilds and re-sorts the same list object in place before the redraw.
            initData();
            adapter.notifyDataSetChanged();//喜爱歌曲变化后更新列表
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with registerDataUpdateReceiver in onCreateView, which runs again for each new
        // view.
        getActivity().unregisterReceiver(activityReceiver);
        super.onDestroyView();
    }
}
