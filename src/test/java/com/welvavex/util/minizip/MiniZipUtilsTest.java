/*
 * Builds a zip with two entries and reads the second one back with MiniZipUtils in two ways. It
 * reads it once by name, and once through the name, position and number fields of the index line
 * that the paged listing returns.
 */
package com.welvavex.util.minizip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MiniZipUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsAnEntryOfAZipByNameAndByItsListedPosition() throws Exception {
        File zip = folder.newFile("bundle.zip");
        byte[] tile = "a map tile".getBytes(StandardCharsets.UTF_8);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // .metadata is written first, so the tile is entry 1 when counting from 0.
            out.putNextEntry(new ZipEntry(".metadata"));
            out.write("name=Test bundle".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("MapPack/topo/0123.png"));
            out.write(tile);
        }
        String path = zip.getPath();

        assertArrayEquals(tile, MiniZipUtils.loadFileFromZipFile(path, "MapPack/topo/0123.png", true));
        // A name that is not in the zip gives null rather than an exception.
        assertNull(MiniZipUtils.loadFileFromZipFile(path, "MapPack/topo/missing.png", true));

        // the index the bundle manager stores: "name,position in zip directory,number of file" per entry
        assertEquals(2, MiniZipUtils.loadUNZ64FilePosFromFileGetSize(path, false));
        // Starting at entry 1 with a page size of 10000 leaves only the tile's line.
        String[] second = MiniZipUtils.loadUNZ64FilePosFromFilePaged(path, 1, 10000, false).split("\n");
        assertEquals(1, second.length);
        String[] fields = second[0].split(",");
        assertEquals("MapPack/topo/0123.png", fields[0]);
        assertArrayEquals(tile, MiniZipUtils.loadFileFromZipFileUsingPos(path, fields[0],
                Long.parseLong(fields[1]), Long.parseLong(fields[2]), false));
    }
}
