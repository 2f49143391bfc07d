package com.fenvevo.fiberdroid.general;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
		new Random(7).nextBytes(big);
		byte[] small = "[FIBERDROID LTS FILE]".getBytes();
		File a = tmp.newFile("Route 9.sor"), b = new File(tmp.newFolder("sub"), "Span A.lts");
		Files.write(a.toPath(), big);
		Files.write(b.toPath(), small);
		File zip = new File(tmp.getRoot(), "out.zip");

		new Zip(new String[] { a.getPath(), b.getPath() }, zip.getPath()).zip();

		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			assertEquals("Route 9.sor", in.getNextEntry().getName());
			assertArrayEquals(big, in.readAllBytes());
			assertEquals("Span A.lts", in.getNextEntry().getName());
			assertArrayEquals(small, in.readAllBytes());
			assertNull(in.getNextEntry());
		}
	}
}
