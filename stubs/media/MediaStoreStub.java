/*
 * Stand-in for the device's media library, which Robolectric does not have: a ContentProvider for
 * MediaStore's authority "media", filled by scanning a folder of WAV files named
 * "Singer - Title.wav" (the system property music.dir, by default stubs/music). It answers queries
 * on MediaStore.Audio.Media.EXTERNAL_CONTENT_URI from an SQLite table, album art with the PNG of
 * the same base name beside the WAV, and tells Robolectric's MediaPlayer each file's duration.
 */
package media;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Serves the WAV files found in the music folder at creation as the audio library, from an
 * in-memory SQLite table, and gives each file's duration to Robolectric's MediaPlayer.
 */
public class MediaStoreStub extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the media library for the authority "media". */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table audio(_id integer primary key, title text, artist text,"
                + " _data text, album_id integer, is_music integer, date_added integer)");
        // A player with no source yet has no duration: the device reports 0 there.
        DataSource none = DataSource.toDataSource("");
        ShadowMediaPlayer.addMediaInfo(none, new ShadowMediaPlayer.MediaInfo(0, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(none));
        File[] files = new File(System.getProperty("music.dir", "stubs/music")).listFiles();
        Arrays.sort(files);
        int id = 0;
        for (File file : files) {
            String name = file.getName();
            if (!name.endsWith(".wav") || !name.contains(" - ")) {
                continue;
            }
            String base = name.substring(0, name.length() - 4);
            ContentValues values = new ContentValues();
            values.put("_id", ++id);
            values.put("album_id", id);
            values.put("artist", base.substring(0, base.indexOf(" - ")));
            values.put("title", base.substring(base.indexOf(" - ") + 3));
            values.put("_data", file.getAbsolutePath());
            values.put("is_music", 1);
            values.put("date_added", file.lastModified() / 1000);
            db.insert("audio", null, values);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(durationOf(file), 0));
        }
        return true;
    }

    private static int durationOf(File wav) {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            return (int) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
        } catch (Exception e) {
            throw new IllegalArgumentException("not a WAV file: " + wav, e);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("READ_EXTERNAL_STORAGE is not granted");
        }
        // Any other path gives null here, while the real media provider also answers images,
        // video, albums and single audio items.
        if (!uri.getPath().equals("/external/audio/media")) {
            return null;
        }
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** content://media/external/audio/albumart/ID: the PNG beside the album's WAV. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = db.rawQuery("select _data from audio where album_id=?",
                new String[]{uri.getLastPathSegment()})) {
            if (uri.getPath().startsWith("/external/audio/albumart/") && c.moveToFirst()) {
                File png = new File(c.getString(0).replaceAll("\\.wav$", ".png"));
                if (png.exists()) {
                    return ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        }
        throw new FileNotFoundException("no album art for " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, while the real media provider returns a MIME type for its
        // audio URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writing fails here, unlike the real media provider, which accepts inserts, updates and
        // deletes on audio.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
