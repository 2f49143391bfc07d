/*
 * Writes two files, zips them with Zip, reads the archive back with ZipInputStream to check each
 * entry's name, order and bytes, and checks that zip() returns false when a listed file does not
 * exist.
 */
package com.fenvevo.fiberdroid.general;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zipHoldsTheFilesUnderTheirNames() throws Exception {
		byte[] big = new byte[5000];	// more than one 2048-byte buffer
		// A fixed seed keeps the random content the same on every run.
		new Random(7).nextBytes(big);
		byte[] small = "[FIBERDROID LTS FILE]".getBytes();
		// b sits in a subfolder to show that an entry is named by the file name alone, with no
		// folder part.
		File a = tmp.newFile("Route 9.sor"), b = new File(tmp.newFolder("sub"), "Span A.lts");
		Files.write(a.toPath(), big);
		Files.write(b.toPath(), small);
		File zip = new File(tmp.getRoot(), "out.zip");

		assertTrue(new Zip(new String[] { a.getPath(), b.getPath() }, zip.getPath()).zip());

		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			// Entries come out in the order the paths were given.
			assertEquals("Route 9.sor", in.getNextEntry().getName());
			assertArrayEquals(big, in.readAllBytes());
			assertEquals("Span A.lts", in.getNextEntry().getName());
			assertArrayEquals(small, in.readAllBytes());
			assertNull(in.getNextEntry());
		}
		// A listed file that is gone: the caller is told.
		assertFalse(new Zip(new String[] { a.getPath(), new File(tmp.getRoot(), "gone.sor").getPath() }, zip.getPath()).zip());
	}
}
