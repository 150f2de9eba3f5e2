/*
 * Opens a zip archive and keeps its File. Equality and hash code use the absolute path, so two
 * instances for the same path act as one key in hash collections. getName returns only the file
 * name.
 */
package com.welvavex.mobile.android.map;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * This class wraps the Java ZipFile
 */
public class WelvavexZipFile extends ZipFile {

	public File internalFile;

	public WelvavexZipFile(File file) throws IOException {
		super(file);
		this.internalFile = file;
	}

	@Override
	public int hashCode() {
		return internalFile.getAbsolutePath().hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof WelvavexZipFile) {
			return internalFile.getAbsolutePath().equals(((WelvavexZipFile)o).internalFile.getAbsolutePath());
		}
		
		return false;
	}

	@Override
	public String getName() {
		return internalFile.getName();
	}
}
