/*
 * Declares static native methods that read entries, entry position data and modification times
 * from zip archives given by path, each taking a case-sensitivity flag; the static block loads the
 * native library when the class is first used, before any of these methods can run.
 */
package com.welvavex.util.minizip;

public class MiniZipUtils {

    // native helpers for reading entries from zip archives
    static public native byte[] loadFileFromZipFile(final String zippedFilePath, final String fileName, final boolean caseSensitive);

    /**
     * Takes the same archive path, entry name and flag as loadFileFromZipFile, plus two long
     * position and size values passed straight to native code.
     */
    static public native byte[] loadFileFromZipFileUsingPos(
            final String zippedFilePath,
            final String fileName,
            long pos_in_zipfile,
            long size_of_zipfile,
            final boolean caseSensitive);

    static public native String loadUNZ64FilePosFromFile(final String zippedFilePath, final boolean caseSensitive);
    static public native long loadUNZ64FilePosFromFileGetSize(final String zippedFilePath, final boolean caseSensitive);
    static public native String loadUNZ64FilePosFromFilePaged(final String zippedFilePath, long pagestart, long pageend, final boolean caseSensitive);

    static public native long getModDateTime(final String zippedFilePath, final String fileName, final boolean caseSensitive);

    /**
     * If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class fails
     * to initialize.
     */
    static
    {
        System.loadLibrary("miniziputils");
    }
}
