// Part of the device stand-in: the phone's own notification tones, as its media store lists them,
// each with a sound the phone's player can open.
package standin.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class Tones extends ContentProvider {
    /** The tones' titles; tone n is content://media/internal/audio/media/n. */
    static final String[] TITLES = {"Chime", "Bell", "Pop"};
    private static final Uri BASE = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

    /** Puts the tones on the phone: the media store answers for them, and the player can open each. */
    static void install() {
        Robolectric.buildContentProvider(Tones.class).create(MediaStore.AUTHORITY);
        for (int n = 1; n <= TITLES.length; n++) {
            Uri tone = Uri.withAppendedPath(BASE, String.valueOf(n));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), tone),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A tone's row; a column is its id or its title. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{BaseColumns._ID, MediaStore.MediaColumns.TITLE};
        MatrixCursor c = new MatrixCursor(columns);
        for (int n = 1; n <= TITLES.length; n++) {
            if (!uri.equals(Uri.withAppendedPath(BASE, String.valueOf(n)))) continue;
            Object[] row = new Object[columns.length];
            for (int k = 0; k < columns.length; k++) {
                row[k] = columns[k].equals(BaseColumns._ID) ? n : columns[k].equals(MediaStore.MediaColumns.TITLE) ? TITLES[n - 1] : null;
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return "audio/ogg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
