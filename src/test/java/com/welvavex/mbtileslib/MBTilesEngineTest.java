/*
 * Checks that MBTilesEngine reads an MBTiles SQLite file's metadata, bounds and tiles, and that it
 * rejects a file lacking required metadata as well as a path with no file. buildMBTiles writes a
 * fresh database in a temporary folder from name/value pairs plus two solid PNG tiles made by
 * insertTile, and returns its path for the engine to open. Tests convert top-down rows with tmsRow
 * before asking for a tile. Native graphics mode makes Bitmap really encode and decode pixels, so
 * the colour checks see actual image data.
 */
package com.welvavex.mbtileslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.welvavex.mobile.geodetic.GeoRegion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MBTilesEngineTest {

    /**
     * Each test gets its own directory, removed afterwards, so the fixed name "map.mbtiles" never
     * meets a file left by another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An MBTiles file: the given metadata rows, and at zoom 1 a red tile top left and a blue one bottom right. */
    private String buildMBTiles(String... metadata) throws Exception {
        // newFile only reserves a path inside the folder; the empty file is deleted so that
        // openOrCreateDatabase creates the database itself.
        File file = folder.newFile("map.mbtiles");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // The arguments alternate name and value, so an odd count makes metadata[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < metadata.length; i += 2) {
            ContentValues row = new ContentValues();
            row.put("name", metadata[i]);
            row.put("value", metadata[i + 1]);
            db.insert("metadata", null, row);
        }
        // rows count from the bottom (TMS): at zoom 1 the top row is 1
        insertTile(db, 1, 0, 1, Color.RED);
        insertTile(db, 1, 1, 0, Color.BLUE);
        db.close();
        return file.getPath();
    }

    /**
     * PNG is lossless, so every decoded pixel of the 256 by 256 tile equals the erase colour
     * exactly, which lets the test compare with Color.RED and Color.BLUE.
     */
    private static void insertTile(SQLiteDatabase db, int z, int x, int tmsRow, int color) {
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues row = new ContentValues();
        row.put("zoom_level", z);
        row.put("tile_column", x);
        row.put("tile_row", tmsRow);
        row.put("tile_data", png.toByteArray());
        db.insert("tiles", null, row);
    }

    /**
     * Turns a row counted from the top into a TMS row. At zoom 1 there are 2 rows, so y = 0 gives
     * 1 and y = 1 gives 0.
     */
    private static int tmsRow(int z, int y) {
        return (1 << z) - 1 - y;
    }

    @Test
    public void showsTheTilesAndMetadataOfAnMBTilesFile() throws Exception {
        // As the assertions below read them, the bounds are west, south, east, north.
        String path = buildMBTiles("name", "Trail map", "format", "png", "bounds", "-10.5,20,30,40.25",
                "minzoom", "0", "maxzoom", "1");
        MBTilesEngine engine = new MBTilesEngine(RuntimeEnvironment.getApplication(), path);
        assertTrue(engine.isValidMBTile());

        HashMap<String, Object> metadata = engine.getMetadataAsMap();
        assertEquals("Trail map", metadata.get("name"));
        // The value is stored as the text "1", so the engine is expected to return it as an
        // Integer.
        assertEquals(1, metadata.get("maxzoom"));
        GeoRegion region = engine.getGeoRegion();
        assertEquals(40.25, region.getNorthBoundary(), 1e-6);
        assertEquals(20, region.getSouthBoundary(), 1e-6);
        assertEquals(30, region.getEastBoundary(), 1e-6);
        assertEquals(-10.5, region.getWestBoundary(), 1e-6);

        // tmsRow(1, 0) is 1, the row where the red tile was inserted.
        Bitmap topLeft = engine.getTileAsBitmap(1, 0, tmsRow(1, 0));
        assertEquals(256, topLeft.getWidth());
        assertEquals(Color.RED, topLeft.getPixel(128, 128));
        assertEquals(Color.BLUE, engine.getTileAsBitmap(1, 1, tmsRow(1, 1)).getPixel(5, 5));
        // Column 0 at TMS row 0 holds no tile, so the engine must return null rather than throw.
        assertNull(engine.getTileAsBitmap(1, 0, tmsRow(1, 1)));
        engine.close();
    }

    @Test
    public void rejectsAFileWithoutTheMetadataTheSpecRequires() throws Exception {
        // MBTiles 1.3 requires name and format
        String path = buildMBTiles("name", "Trail map");
        // Name alone is not enough, and a path with no file behind it must also report invalid
        // instead of failing.
        assertFalse(new MBTilesEngine(RuntimeEnvironment.getApplication(), path).isValidMBTile());
        assertFalse(new MBTilesEngine(RuntimeEnvironment.getApplication(), path + ".missing").isValidMBTile());
    }
}
