package com.welvavex.mobile.android.map;

import java.io.File;
import java.io.FileFilter;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This utility class is primarily used to facilitate scanning for directories and creating a sequential listing of file objects held within them.
 * Users will need to construct a FileEnumerator which takes a directory object as part of it's constructor method ( the base directory to scan )
 * The constructor lists the files and subdirectories of the base directory.  Note: nested directories are
 * scanned while the enumeration is traversed.
 */
public class FileEnumerator 
{
	/**
	 * The object reference for the desired base directory to be scanned for.  
	 * This is determined when the user instantiates the FileEnumerator through
	 * it's constructor.  FileEnumerator only works with one base directory at a time.
	 */
	private File directory;
	/**
	 * Files array contains the files found directly within the base directory.
	 * Note: no directories are listed in this array.
	 */
	private File [] files;
	/**
	 * Subdirs array contains the directories found directly within the base directory.
	 * Note: no files are listed in this array.
	 */
	private File [] subdirs;
	
	/**
	 * listFiles returns null when the path is not a readable directory. The two listings are
	 * separate, so a change in between can make them disagree.
	 */
	public FileEnumerator( File directory ) {
		this.directory = directory;
		files = this.directory.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return !pathname.isDirectory();
			}});
		
		subdirs = this.directory.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}});
	}
	
	/**
	 * This method creates a file enumeration which will be used by interested file clients to process the files contained within the enumeration.
	 * @return the enumeration, containing all discovered files within the directory scanned, including nested directories
	 */
	public Enumeration getEnumeration() {
		return new FileEnumeration();
	}
	
	/**
	 * Depth first: all direct files of a directory first, then each subdirectory's files in turn.
	 * Directories themselves are never returned.
	 */
	private class FileEnumeration implements Enumeration {
		private Object next;
		private int fileIndex = 0;
		private FileEnumeration fileEnumeration;
		int subDirIndex=0;
		
		public FileEnumeration() {
			// One element is read ahead, so hasMoreElements only checks next.
			next = getNext();
		}
		
		public boolean hasMoreElements() {
			return next != null;
		}
		
		public Object nextElement() {
			if (next == null) {
				throw new NoSuchElementException();
			} else {
				Object result = next;
				next = getNext();
				return result;
			}
			
		}
		private Object getNext() {
			// try to get the next file
			if (files == null) {
				return null;
			} else if (fileIndex < files.length) {
				return files[fileIndex++];
			} 
			// Loops past subdirectories that yield no files.
			do {
				if (fileEnumeration != null && fileEnumeration.hasMoreElements()) {
					return fileEnumeration.nextElement();
				}
				if (subdirs != null && subDirIndex < subdirs.length) {
					// Each subdirectory is listed only when its turn comes, not in the outer
					// constructor.
					fileEnumeration = (FileEnumeration) (new FileEnumerator(subdirs[subDirIndex++]).getEnumeration()); 
				} else {
					return null;
				}
			} while (fileEnumeration != null);
			
			return null;
		}
	}
}
