// Stand-in for the MBTilesDroidSpitter library (no served artefact): a small reader of MBTiles
// files (SQLite with a metadata table of name/value rows and a tiles table of images) on
// Android's SQLite. Tiles are asked for by zoom, column and row; the row is the file's own,
// counted from the bottom (TMS), as the callers pass it.
package org.tilespitter.mapboxtiles;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

public class MBTilesDroidSpitter {
    private final Context mContext;
    private final File mFile;
    private SQLiteDatabase mDb;
    private MbTilesMetadata mMetadata;

    public MBTilesDroidSpitter(Context context, File file) {
        mContext = context;
        mFile = file;
    }

    /** Opens the file read-only; false when it is no SQLite database. */
    public boolean open() {
        try {
            mDb = SQLiteDatabase.openDatabase(mFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }

    public void close() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    /**
     * Reads the metadata table. Returns null when it cannot be read or lacks what the given
     * version of the MBTiles specification requires; 1.3, the only one known here, requires
     * name and format.
     */
    public MbTilesMetadata fetchMetadata(String specVersion) {
        if (!"1.3".equals(specVersion)) {
            return null;
        }
        MbTilesMetadata m = new MbTilesMetadata();
        Cursor c;
        try {
            c = mDb.rawQuery("SELECT name, value FROM metadata", null);
        } catch (SQLiteException e) {
            return null;
        }
        try {
            while (c.moveToNext()) {
                String name = c.getString(0);
                String value = c.getString(1);
                if ("name".equals(name)) m.name = value;
                else if ("description".equals(name)) m.description = value;
                else if ("type".equals(name)) m.type = value;
                else if ("version".equals(name)) m.version = value;
                else if ("format".equals(name)) m.format = value;
                else if ("attribution".equals(name)) m.attribution = value;
                else if ("bounds".equals(name)) m.bounds = toFloats(value);
                else if ("center".equals(name)) m.center = toFloats(value);
                else if ("minzoom".equals(name)) m.minzoom = Integer.valueOf(value.trim());
                else if ("maxzoom".equals(name)) m.maxzoom = Integer.valueOf(value.trim());
            }
        } finally {
            c.close();
        }
        if (m.name == null || m.format == null) {
            return null;
        }
        mMetadata = m;
        return m;
    }

    private static Float[] toFloats(String commaSeparated) {
        String[] parts = commaSeparated.split(",");
        Float[] values = new Float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Float.valueOf(parts[i].trim());
        }
        return values;
    }

    /** The metadata of the last successful fetchMetadata, or null. */
    public MbTilesMetadata getMetadata() {
        return mMetadata;
    }

    /** The tile image at zoom z, column x and (TMS) row y, or null when the file has none there. */
    public Bitmap getTileAsBitmap(int z, int x, int y) {
        Cursor c = mDb.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                new String[] { Integer.toString(z), Integer.toString(x), Integer.toString(y) });
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            byte[] data = c.getBlob(0);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } finally {
            c.close();
        }
    }

    public Drawable getTileAsDrawable(int z, int x, int y) {
        Bitmap b = getTileAsBitmap(z, x, y);
        return b == null ? null : new BitmapDrawable(mContext.getResources(), b);
    }
}
