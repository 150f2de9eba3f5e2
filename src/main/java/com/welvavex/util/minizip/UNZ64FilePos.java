package com.welvavex.util.minizip;

// mirrors minizip's unz64_file_pos structure
public class UNZ64FilePos {

    /**
     * Kept as long so the 64-bit positions fit without truncation.
     */
    public long pos_in_zip_directory;
    public long num_of_file;

}
