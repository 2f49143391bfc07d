/*
 * A Robolectric test that puts three files of set sizes and dates in the app's Downloads folder,
 * starts the FMS screen and reads the rows its list shows. Row 0 is a header, and the file rows
 * are keyed by name in a TreeMap so the test does not depend on the order they are listed in.
 */
package com.fenvevo.fiberdroid.fms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvevo.fiberdroid.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FMSTest {

	private static void file(File dir, String name, long size, int y, int m, int d) throws Exception {
		File f = new File(dir, name);
		// setLength makes a file of exactly size bytes without writing any data.
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) { raf.setLength(size); }
		Calendar c = Calendar.getInstance();
		// Month is taken 1-based and made 0-based for Calendar; seconds and milliseconds keep the
		// current time's values.
		c.set(y, m - 1, d, 12, 0);
		f.setLastModified(c.getTimeInMillis());
	}

	private static String row(ListView lv, int pos) {
		// A null convertView makes the adapter build a fresh row, so no earlier row's text can
		// carry over.
		View v = lv.getAdapter().getView(pos, null, lv);
		StringBuilder s = new StringBuilder();
		for (int id : new int[] { R.id.fmsItemName, R.id.fmsItemDate, R.id.fmsItemRange, R.id.fmsItemPulseWidth })
			s.append(((TextView) v.findViewById(id)).getText()).append('|');
		return s.toString();
	}

	@Test
	public void listsDownloadsWithDateAndSize() throws Exception {
		// Marks external storage as mounted so that getExternalFilesDir gives a folder to write
		// into.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		file(dir, "Span A.lts", 999, 2015, 3, 7);
		file(dir, "Patch.bmp", 48054, 2021, 11, 23);
		file(dir, "Route 9.sor", 1500000, 2024, 12, 1);

		FMS fms = Robolectric.buildActivity(FMS.class).setup().get();	// as the manifest starts it
		ListView lv = (ListView) fms.findViewById(R.id.FMSListView);
		// Four rows: the header plus one per file.
		assertEquals(4, lv.getAdapter().getCount());
		// Idling the main looper lets layout run, so the rows have real heights.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lv.getChildAt(0).getHeight() > 20);	// rows laid out visibly
		assertEquals("Name|Date|Type|Size|", row(lv, 0));
		Map<String, String> rows = new TreeMap<>();
		// split takes a regular expression, so '|' is escaped; field 0 is the file name.
		for (int i = 1; i < 4; i++) rows.put(row(lv, i).split("\\|")[0], row(lv, i));
		assertEquals("Span A.lts|03/07/15|OTDR|999 B|", rows.get("Span A.lts"));
		// 48054 B is shown as 48 KB, so sizes are divided by 1000 (1024 would give 46); the
		// 1500000 B file shows 1 MB, not 2. Every extension, .bmp included, is typed OTDR.
		assertEquals("Patch.bmp|11/23/21|OTDR|48 KB|", rows.get("Patch.bmp"));
		assertEquals("Route 9.sor|12/01/24|OTDR|1 MB|", rows.get("Route 9.sor"));
	}
}
