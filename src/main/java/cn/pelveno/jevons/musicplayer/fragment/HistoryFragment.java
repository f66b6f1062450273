/*
 * Shows the play history, newest play first, by reading playhistory rows and looking up each
 * music_id in MusicProvider's list. The same musics list object is handed to the adapter once and
 * is later cleared and refilled in place. Because of that, a HISTORY_ACTION broadcast only needs
 * initData followed by notifyDataSetChanged. Clicking a row broadcasts a control intent with the
 * track id, then a list-update broadcast. The receiver is registered in onCreateView and
 * unregistered in onDestroyView, so the two calls must stay paired.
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
import java.util.List;

public class HistoryFragment extends Fragment {
    private MyBaseAdapter adapter;
    private List<Music> musics = new ArrayList<>();
    private View view;
    private DataUpdateReceiver activityReceiver;
    //初始化historyFragment的内容
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment,null);
        // initData runs before the adapter is built, so the list is already filled for the first
        // layout.
        initData();
        registerDataUpdateReceiver();
        ListView listView = (ListView)view.findViewById(android.R.id.list);
        adapter = new MyBaseAdapter(musics,inflater);
        listView.setAdapter(adapter);
        //为列表设置单击监听器
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes musics directly, which holds because the adapter wraps this
                // same list.
                Music music = musics.get(position);
                int music_id = music.getId();
                Intent intent = new Intent("cn.jevons.action.CTL_ACTION");//动作字符串
                // The CTL_ACTION listener reads the control and music_id extras; the other two
                // list fragments send the same pair.
                intent.putExtra("control",5);
                intent.putExtra("music_id",music_id);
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
        // Clearing here serves the receiver and a view made again, as the fragment outlives it.
        musics.clear();
        MusicHistorySQLiteHelper dbHelper = new MusicHistorySQLiteHelper(getActivity(), "media.db",
                null, 1);
        //查询数据库
        String sql = "select * from playhistory order by playdate desc";
        Cursor cursor = dbHelper.query(sql, null);
        List<Music> pl = MusicProvider.getMusics();
        while(cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("music_id"));
            Music basicMusic = new Music(id);
            // Matching by id through Music.equals gives -1 when the provider no longer lists that
            // track.
            int position = pl.indexOf(basicMusic);
            //播放记录中的音乐可能已被删除
            if (position >= 0) {
                Music music = pl.get(position);
                musics.add(music);
            }
        }
        // Closing the cursor is the caller's job, since the helper's query left it open.
        cursor.close();
    }
    //注册广播接收器
    public void registerDataUpdateReceiver() {
        activityReceiver = new DataUpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.jevons.action.HISTORY_ACTION");
        getActivity().registerReceiver(activityReceiver, filter);
    }
    /**
     * 广播接收器
     */
    public class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // initData clears and refills the same list object in place.
            initData();
            // The adapter still holds the same list object, so only a redraw is needed.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView; each new view registers a new receiver, so
        // the old one has to go here.
        getActivity().unregisterReceiver(activityReceiver);
        super.onDestroyView();
    }
}
