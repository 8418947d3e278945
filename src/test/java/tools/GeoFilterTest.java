/*
 * Runs GeoFilter once and checks the coordinate grid it writes, one "lat,lon" line per point.
 */
package tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class GeoFilterTest {

	@Test
	public void writesTheAfricanGrid() throws Exception {
		new File("/Users/jdoe").mkdirs();
		GeoFilter.main(new String[0]);
		List<String> lines = Files.readAllLines(new File("/Users/jdoe/Coordinates.txt").toPath());
		// With latitude outer and 0.75 steps, -34.5 to 37.5 gives 97 rows and -10.5 to 51.0 gives
		// 83 columns.
		assertEquals(97 * 83, lines.size());
		assertEquals("-34.5,-10.5", lines.get(0));
		assertEquals("-34.5,-9.75", lines.get(1));
		assertEquals("37.5,51.0", lines.get(lines.size() - 1));
	}
}
