package com.fenvevo.fiberdroid.general;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
	 * Any failure is only printed, so the caller gets no sign that the archive is missing or
	 * partial.
	 */
	public void zip() {
		try {
			BufferedInputStream origin;
			byte data[] = new byte[BUFFER];
			FileOutputStream dest = new FileOutputStream(zipFilePath);
			ZipOutputStream outStream = new ZipOutputStream(
					new BufferedOutputStream(dest));
			for (int i = 0; i < files.length; i++) {
				FileInputStream inStream = new FileInputStream(files[i]);
				origin = new BufferedInputStream(inStream, BUFFER);
				// The entry name is the text after the last '/', so two inputs with the same file
				// name in different folders collide.
				ZipEntry entry = new ZipEntry(files[i].substring(files[i]
						.lastIndexOf("/") + 1));
				outStream.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					outStream.write(data, 0, count);
				}
				origin.close();
			}
			// Closing writes the archive directory and also closes the file.
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
