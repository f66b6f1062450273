/*
 * Feeds a ListView from a list of songs kept by reference, so later changes to that list show once
 * the list redraws. getView inflates a row only when no recycled view is given, and then fills the
 * title, singer and cover from the song at that position.
 */
package cn.pelveno.jevons.musicplayer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelveno.jevons.musicplayer.R;
import cn.pelveno.jevons.musicplayer.enty.Music;

import java.util.List;

/**
 * Row adapter over a list of songs: title, singer and cover from list_item_music, with the playing
 * marker hidden. MainMusicAdapter extends it to show the marker.
 */
public class MyBaseAdapter extends BaseAdapter {
    protected List<Music> musics;
    protected LayoutInflater inflater;

    public MyBaseAdapter(List<Music> musics, LayoutInflater inflater) {
        this.musics = musics;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return musics.size();
    }

    @Override
    public Object getItem(int position) {
        return musics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so the id a click listener gets equals the index into musics.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Music music = musics.get(position);
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.list_item_music, parent, false);
            // The marker is hidden only when a row is freshly inflated; a recycled row keeps
            // whatever visibility it already has.
            rowView.findViewById(R.id.imageView_item_is_playing).setVisibility(View.GONE);
        }
        ((TextView) rowView.findViewById(R.id.music_title)).setText(music.getTitle());
        ((TextView) rowView.findViewById(R.id.music_singer)).setText(music.getSinger());
        ((ImageView) rowView.findViewById(R.id.music_image)).setImageBitmap(music.getBitmap());
        return rowView;
    }
}
