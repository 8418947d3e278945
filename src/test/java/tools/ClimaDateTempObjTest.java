/*
 * Tests ClimaDateTempObj on one month of three-hourly temperature files. For each coordinate row
 * and each of the two days, it expects a tab-separated line holding the day's highest unpacked
 * reading. The output is checked in the local and the HDFS copy.
 */
package tools;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class ClimaDateTempObjTest extends HdfsTestBase {

	@Test
	public void findsDailyMaximaAtEveryPointOfAfricaCoord() throws Exception {
		double[] lats = { 6.75, 6.0 };
		double[] lons = { 359.25, 0.0, 0.75, 1.5 };
		// the last reading of each day is its highest
		Field mx2t = (m, t, y, x) -> (short) (1200 + 5 * (t % 8) + (13 * t) % 17 + 3 * y + x);
		String dir = writeMonths("/data/mx2tObj", "mx2t", new String[] { "201503" }, 16, lats, lons, mx2t);
		List<String[]> coords = africaCoord();

		ClimaDateTempObj.main(new String[] { "x", "x", dir });

		StringBuilder expected = new StringBuilder("Year\tMonth\tDay\tTmax\tLat\tLon\tCountry\n");
		for (String[] row : coords) {
			double lat = Double.parseDouble(row[0]);
			double lon = Double.parseDouble(row[1]);
			// Sixteen steps at eight readings a day make exactly two days, 1 and 2 March. dailyMax
			// takes readings 8d to 8d+7 for each day.
			for (int d = 0; d < 2; d++)
				expected.append("2015\t03\t0" + (d + 1) + "\t" + dailyMax(mx2t, 0, d, indexOf(lats, lat), indexOf(lons, lon < 0 ? lon + 360 : lon))
						+ "\t" + lat + "\t" + lon + "\t" + row[2] + "\n");
		}
		assertEquals(sorted(expected.toString()), sorted(readLocal("/MonthlyTmax2015.csv")));
		assertEquals(sorted(expected.toString()), sorted(readHdfs("/user/prpData/MonthlyTmax2015.csv")));
	}
}
