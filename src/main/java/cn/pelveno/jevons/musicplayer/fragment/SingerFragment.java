/*
 * Builds a list page from a sorted copy of the library. A tap broadcasts control 5 with the song's
 * id, which plays that song, and then broadcasts a request to refresh the history list. The copy
 * is taken each time the view is created, so a page that is made again picks up the library as it
 * is at that moment.
 */
package cn.pelveno.jevons.musicplayer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.pelveno.jevons.musicplayer.R;
import cn.pelveno.jevons.musicplayer.adapter.MyBaseAdapter;
import cn.pelveno.jevons.musicplayer.enty.Music;
import cn.pelveno.jevons.musicplayer.provider.MusicProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the songs sorted by singer ignoring case. It sorts a copy, because MusicService indexes
 * MusicProvider's own list, which stays in title order.
 */
public class SingerFragment extends Fragment {
    private List<Music> musics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment, null);
        musics = new ArrayList<>(MusicProvider.getMusics());
        // Collections.sort is stable, so songs by the same singer keep the order they have in the
        // source list.
        Collections.sort(musics, new Comparator<Music>() {
            @Override
            public int compare(Music lhs, Music rhs) {
                return lhs.getSinger().toUpperCase().compareTo(rhs.getSinger().toUpperCase());
            }
        });
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(new MyBaseAdapter(musics, inflater));
        //为列表设置单击监听器
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent("cn.jevons.action.CTL_ACTION");
                intent.putExtra("control", 5);
                // The id identifies the song, not the position, because a row's position in this
                // sorted copy is generally not that song's position in the service's list.
                intent.putExtra("music_id", musics.get(position).getId());
                getActivity().sendBroadcast(intent);
                //发送广播通知activity更新列表状态
                Intent intentUpdateList = new Intent("cn.jevons.action.UPDATE_LIST_HISTORY_ACTION");
                getActivity().sendBroadcast(intentUpdateList);
            }
        });
        return view;
    }
}
