package cn.pelveno.jevons.musicplayer.business;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import cn.pelveno.jevons.musicplayer.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Covers of songs, read from MediaStore's album art.
 */
public class BitmapUtil {
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * Returns the cover of the song's album; where there is none, the default cover when
     * allowDefault is true, else null.
     */
    public static Bitmap getArtwork(Context context, long song_id, long album_id, boolean allowDefault) {
        Bitmap bm = null;
        Uri uri = ContentUris.withAppendedId(ALBUM_ART_URI, album_id);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bm = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // no cover for this album
        }
        if (bm == null && allowDefault) {
            bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_cover);
        }
        return bm;
    }
}
