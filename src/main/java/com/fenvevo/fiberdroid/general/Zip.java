/*
 * Writes a given list of files into one zip archive at a given path, with no folders: each entry
 * is named after the last segment of its path. The constructor only stores the inputs, and zip()
 * opens the target, copies each file through one 2048-byte buffer into its own entry, then closes
 * the archive.
 */
package com.fenvevo.fiberdroid.general;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zip {
	private static final int BUFFER = 2048;
	private String[] files;
	private String zipFilePath;

	public Zip(String[] files, String zipFilePath) {
		this.files = files;
		this.zipFilePath = zipFilePath;
	}

	/**
	 * Returns false when the archive could not be written whole: a failure is printed, and the
	 * streams are closed either way.
	 */
	public boolean zip() {
		BufferedInputStream origin = null;
		ZipOutputStream outStream = null;
		try {
			byte data[] = new byte[BUFFER];
			FileOutputStream dest = new FileOutputStream(zipFilePath);
			outStream = new ZipOutputStream(
					new BufferedOutputStream(dest));
			for (int i = 0; i < files.length; i++) {
				FileInputStream inStream = new FileInputStream(files[i]);
				origin = new BufferedInputStream(inStream, BUFFER);
				// A path with no "/" gives lastIndexOf -1, so the name starts at 0 and is the
				// whole path. Two files with the same last segment give the same name, and
				// ZipOutputStream rejects the second with a ZipException, so zip() returns false.
				ZipEntry entry = new ZipEntry(files[i].substring(files[i]
						.lastIndexOf("/") + 1));
				outStream.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					outStream.write(data, 0, count);
				}
				origin.close();
			}
			// Closing finishes the last entry and writes the archive's central directory; without
			// it the archive is unreadable.
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			try { if (origin != null) origin.close(); if (outStream != null) outStream.close(); } catch (IOException e2) {}
			return false;
		}
		return true;
	}

}
