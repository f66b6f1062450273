/*
 * Queries the device's media store for music tracks on a background thread, fills one static list
 * shared by the whole process, and hands that list to a caller's Handler when the query ends.
 * loadMusicsAsync starts MusicLoaderTask and stores the handler. doInBackground reads each row
 * into a Music with its artwork, skips entries already in the list, and sorts the list by title.
 * onPostExecute then sends the list in a Message under the key "data". getMusics returns that same
 * list object, so readers see whatever loads have added so far.
 */
package cn.pelveno.jevons.musicplayer.provider;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import cn.pelveno.jevons.musicplayer.business.BitmapUtil;
import cn.pelveno.jevons.musicplayer.enty.Music;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MusicProvider {
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 0x01;
    /**
     * Static, so every MusicProvider and every caller of getMusics shares one list; repeated loads
     * add to it instead of replacing it.
     */
    private static List<Music> musics = new ArrayList<>();
    private Handler handler;
    public MusicProvider() {}

    public void loadMusicsAsync(Context context, Handler handler){
        new MusicLoaderTask(context).execute();
        this.handler = handler;
    }
    public static List<Music> getMusics(){
        return musics;
    }

    class MusicLoaderTask extends AsyncTask<Void,Void,Void>{
        /**
         * Held weakly so the task does not keep the context alive; if it is gone before the work
         * runs, nothing is queried and the unchanged list is still sent.
         */
        private WeakReference<Context> wReference;
        public MusicLoaderTask(Context context){
            wReference = new WeakReference<Context>(context);
        }
        @Override
        protected Void doInBackground(Void... voids) {
            Context mContext = wReference.get();
            if(mContext != null){
                Cursor c = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null,"is_music=?",new String[]{"1"},"date_added desc ");
                while(c.moveToNext()){
                    int id = c.getInt(c.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                    String title = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                    String album_art = "";
                    String singer = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
                    String url = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                    long album_id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID));
                    Bitmap bm = BitmapUtil.getArtwork(mContext, id, album_id, true);
                    Music m = new Music(id,title,album_art,singer,url);
                    // indexOf relies on Music.equals, so a row equal to an entry already loaded is
                    // not added a second time.
                    if(musics.indexOf(m) == -1){
                        musics.add(m);
                    }
                    m.setBitmap(bm);
                }
                c.close();
                Collections.sort(musics, new Comparator<Music>() {
                    @Override
                    public int compare(Music lhs, Music rhs) {
                        // Titles are upper-cased before comparing, so "abc" and "ABC" compare
                        // equal and case does not split the order.
                        return lhs.getTitle().toUpperCase().compareTo(rhs.getTitle().toUpperCase());
                    }
                });
            }
            return null;
            }
        @Override
        protected void onPostExecute(Void result) {
            Message msg = new Message();
            msg.what = 0x123;
            Bundle bundle = new Bundle();
            bundle.putSerializable("data",(Serializable)musics);
            msg.setData(bundle);
            handler.sendMessage(msg);
            Log.i("TAG","Provider_music"+musics);
            Log.i("TAG","Provider_music"+musics.size());
            Log.i("TAG","sendMessage");
        }

    }
}
