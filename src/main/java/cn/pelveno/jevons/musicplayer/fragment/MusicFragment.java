/*
 * Shows every track from MusicProvider with the current one highlighted, plus an A-Z index strip
 * that appears while the list scrolls. The list is in single-choice mode, and MainMusicAdapter
 * reads the checked position to style its rows. Moving the highlight therefore means calling
 * setItemChecked and then notifyDataSetChanged. Tapping a row broadcasts the control intent. An
 * UPDATE_LIST_ACTION broadcast, sent by the history and love lists, makes the receiver re-check
 * the row of MainActivity's current track. Tapping a letter on the index strip jumps to the first
 * title that starts with it, or to the nearest earlier letter that has titles.
 */
package cn.pelveno.jevons.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.pelveno.jevons.musicplayer.R;
import cn.pelveno.jevons.musicplayer.activity.MainActivity;
import cn.pelveno.jevons.musicplayer.adapter.MainMusicAdapter;
import cn.pelveno.jevons.musicplayer.enty.Music;
import cn.pelveno.jevons.musicplayer.provider.MusicProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("HandlerLeak")
public class MusicFragment extends Fragment {
    /**
     * This is the same action string the history and love fragments send after a tap.
     */
    public final static String UPDATE_LIST_ACTION = "cn.jevons.action.UPDATE_LIST_HISTORY_ACTION";
    private List<Music> musics;
    private MainMusicAdapter musicadapter;
    private UpdateListViewReceiver receiver;
    /**
     * Set while a scroll is in progress, so that reaching idle schedules the hide only once per
     * scroll.
     */
    private boolean scrolled = false;
    private ListView listView_nav;
    private List<String> chars;
    private ListView listView;
    private View view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment, null);
        musics = MusicProvider.getMusics();
        listView = (ListView)view.findViewById(android.R.id.list);
        // Single-choice mode is what gives getCheckedItemPosition a value for the adapter to
        // highlight.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        musicadapter = new MainMusicAdapter(musics, inflater);
        listView.setAdapter(musicadapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Music music = musics.get(position);
                int music_id = music.getId();
                Intent intent = new Intent("cn.jevons.action.CTL_ACTION");//动作字符串
                intent.putExtra("control",5);
                intent.putExtra("music_id",music_id);
                getActivity().sendBroadcast(intent);
                // In single-choice mode the ListView checks the tapped position before this
                // listener runs, so the redraw moves the highlight at once.
                musicadapter.notifyDataSetChanged();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //监听手指滑动列表的状态
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    listView_nav.setVisibility(View.VISIBLE);
                    scrolled = true;
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && scrolled == true) {
                    //2秒后隐藏索引条
                    Handler handler = new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == 1025 ) {
                                listView_nav.setVisibility(View.INVISIBLE);
                            }
                        }
                    };
                    handler.sendEmptyMessageDelayed(1025, 2000);
                    //置状态为false
                    scrolled = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // The cast requires the host activity to be MainActivity.
        Music music = ((MainActivity)getActivity()).getCurrentMusic();//获取当前播放的音乐
        int position = musicadapter.getPosition(music);//根据选中音乐获取listView的位置
        // If the current track is not in the list (indexOf gives -1), the first row is checked
        // instead.
        if (position < 0) position = 0;
        listView.setItemChecked(position,true);
        musicadapter.notifyDataSetChanged();
        //初始化索引A到Z
        initialNavList();
        //注册广播接收器
        receiver = new UpdateListViewReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_LIST_ACTION);
        // Registered on each view creation and removed in onDestroyView.
        getActivity().registerReceiver(receiver, filter);
        return view;
    }

    //初始化索引A到Z
    private void initialNavList() {
        listView_nav = (ListView) view.findViewById(R.id.nav_list);
        chars = new ArrayList<String>();
        // Fills 26 entries, from A to Z in char order.
        for (char i = 'A'; i <= 'Z'; i++) {
            chars.add(String.valueOf(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item_nav, chars);
        listView_nav.setAdapter(adapter);
        //索引列表点击监听器
        listView_nav.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String ch=chars.get(position);
                listView.setSelection(getPositionByNav(ch));
            }
        });
    }
    /**
     * 根据传递进来的字符创，获取musics第一个该字母所在的position值，若没有，则取前一个position值，以此类推
     * @param ch 索引栏传递进来的字符串
     */
    private int getPositionByNav(String ch) {
        // Rebuilt on every tap. Each letter maps to the index of the first title, in list order,
        // whose first character matches it ignoring case. A letter with no match gets the last
        // matched position before it, or 0 if none matched yet. With an empty list the map stays
        // empty, and unboxing the null result throws a NullPointerException.
        HashMap<String, Integer> positionMap = new HashMap<String, Integer>();
        List<String> musicsCharacters = new ArrayList<String>();
        for (Music s : musics) {
            String chara = String.valueOf(s.getTitle().charAt(0));
            musicsCharacters.add(chara);
        }
        int beforePosition = 0;
        char start = 'A';
        char end = 'Z';
        // For titles ["Apple", "banana", "Cat"]: A maps to 0, b matches B at 1, C maps to 2, and D
        // through Z all carry 2.
        for (char y = start; y <= end; y++) {
            for (int i = 0; i < musicsCharacters.size(); i++) {
                String name = musicsCharacters.get(i);
                if (name.equalsIgnoreCase(String.valueOf(y))) {
                    beforePosition = i;
                    positionMap.put(String.valueOf(y), beforePosition);
                    break;
                }else if(i==musicsCharacters.size()-1){
                    positionMap.put(String.valueOf(y), beforePosition);
                }
            }
        }
        return positionMap.get(ch);
    }


    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView.
        getActivity().unregisterReceiver(receiver);
        super.onDestroyView();
    }

    /**
     *广播接收器，接收到Update_List_Action时，更新列表状态
     */
    public class UpdateListViewReceiver extends BroadcastReceiver{

        public UpdateListViewReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-reads the current track from the activity rather than from the intent, which
            // carries no extras here.
            Music music = ((MainActivity)getActivity()).getCurrentMusic();
            int position = musicadapter.getPosition(music);
            // A track missing from the list leaves the previous check in place.
            if (position >= 0) {
                listView.setItemChecked(position, true);
                musicadapter.notifyDataSetChanged();
            }
        }
    }
}
