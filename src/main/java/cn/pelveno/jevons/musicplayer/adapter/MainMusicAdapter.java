/*
 * Binds each Music in the shared list to a row showing its title, singer and cover bitmap. The row
 * at the ListView's checked position gets a highlight color and a visible playing icon. Rows are
 * recycled: a row is inflated only when no convertView is passed, and its child views are cached
 * in a ViewHolder stored as the view's tag. getPosition maps a Music back to its index through
 * indexOf, so it depends on Music.equals comparing ids.
 */
package cn.pelveno.jevons.musicplayer.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelveno.jevons.musicplayer.R;
import cn.pelveno.jevons.musicplayer.enty.Music;

import java.util.List;

public class MainMusicAdapter extends MyBaseAdapter {
    public MainMusicAdapter(List<Music> musics, LayoutInflater inflater) {
        super(musics, inflater);
    }
    /**
     * 根据music获取它在集合中的位置
     */
    public int getPosition(Music item) {
        // Returns -1 when no element has the same id; callers treat a negative result as "not in
        // the list".
        return musics.indexOf(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Music music = musics.get(position);

        View rowView = convertView;
        ViewHolder viewHolder = null;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.list_item_music, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) rowView.findViewById(R.id.music_title);
            viewHolder.singer = (TextView) rowView.findViewById(R.id.music_singer);
            viewHolder.imageView = (ImageView) rowView.findViewById(R.id.music_image);
            viewHolder.isPlaying = (ImageView)rowView.findViewById(R.id.imageView_item_is_playing);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        viewHolder.title.setText(music.getTitle());
        viewHolder.singer.setText(music.getSinger());
        Bitmap bitmap = music.getBitmap();
        viewHolder.imageView.setImageBitmap(bitmap);

        // The cast assumes the adapter is attached to a ListView; the checked position set through
        // setItemChecked is what picks the highlighted row.
        ListView listView = (ListView) parent;
        int curPosition = listView.getCheckedItemPosition();
        // Both branches set the background and the icon visibility because a recycled row still
        // carries whatever styling a previous position gave it.
        if (position == curPosition) {
            rowView.setBackgroundResource(R.color.colorPrimaryLight );
            viewHolder.isPlaying.setVisibility(View.VISIBLE);
        } else {
            rowView.setBackgroundResource(R.color.colorWhite);
            viewHolder.isPlaying.setVisibility(View.GONE);
        }
        return rowView;
    }

    private class ViewHolder {
        TextView title;
        TextView singer;
        ImageView imageView;
        ImageView isPlaying;
    }

}
