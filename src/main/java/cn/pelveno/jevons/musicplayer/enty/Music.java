/*
 * Describes one track with an id, title, album art string, url, singer and a cover Bitmap, and is
 * marked Serializable. Equality depends only on the id, so a bare new Music(id) works as a lookup
 * key for indexOf on lists of fully built tracks.
 */
package cn.pelveno.jevons.musicplayer.enty;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * 模型，用于描述一首音乐，需序列化
 */
public class Music implements Serializable {
    private String title;
    private String album_art;
    private String url;
    private String singer;
    private int id;
    /**
     * No constructor sets this field, so it stays null until setBitmap is called; the adapter
     * passes it straight to setImageBitmap.
     */
    private Bitmap bitmap;

    public Music(String title, String album_art) {
        this.title = title;
        this.album_art = album_art;
    }

    /**
     * Leaves every field except id unset; the fragments use it as a probe whose equals matches any
     * Music with the same id.
     */
    public Music(int id) {
        this.id = id;
    }

    public Music(int id, String title, String album_art, String singer, String url) {
        this(title, album_art);
        this.id = id;
        this.url = url;
        this.singer = singer;
    }

    public String getAlbum() {
        return album_art;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public int getId() {
        return id;
    }

    public String getSinger() {
        return singer;
    }

    @Override
    public String toString() {
        return "Music [title=" + title +  ", created="
                + album_art + ", url=" + url + "]";
    }
    /**
     * Two Music objects with id 7 are equal even if their titles differ, and a null or non-Music
     * argument gives false.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEquals = false;
        if (obj != null) {
            if (this == obj) {
                isEquals = true;
            } else if (obj instanceof Music) {
                Music anotherMusic = (Music) obj;
                if (anotherMusic.getId() == this.id) {
                    isEquals = true;
                }
            }
        }
        return isEquals;
    }
    public void setBitmap(Bitmap bitmap){
        this.bitmap = bitmap;
    }
    public Bitmap getBitmap(){
        return this.bitmap;
    }
}
