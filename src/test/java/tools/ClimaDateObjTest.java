/*
 * Tests ClimaDateObj end to end. It writes two monthly precipitation files onto HDFS and runs the
 * program on that folder. It then checks that the CSV written both locally and on HDFS holds, for
 * each row of the coordinate file and each month, the summed readings times 1000. The rows are
 * compared sorted.
 */
package tools;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class ClimaDateObjTest extends HdfsTestBase {

	@Test
	public void sumsMonthlyPrecipitationAtEveryPointOfAfricaCoord() throws Exception {
		double[] lats = { 6.75, 6.0 };
		double[] lons = { 359.25, 0.0, 0.75, 1.5 };
		// every reading at (6.75, 359.25) is -1: its sums are negative
		Field tp = (m, t, y, x) -> (short) (y == 0 && x == 0 ? 0 : 10 * m + t + 2 * y + 3 * x);
		String dir = writeMonths("/data/tpObj", "tp", new String[] { "201501", "201502" }, 3, lats, lons, tp);

		List<String[]> coords = africaCoord();

		ClimaDateObj.main(new String[] { "x", "x", dir });

		StringBuilder expected = new StringBuilder("Year,Month,PrpSummed,Lat,Lon,Country\n");
		for (String[] row : coords) {
			double lat = Double.parseDouble(row[0]);
			double lon = Double.parseDouble(row[1]);
			// a negative longitude is found on the 0..360 grid
			int y = indexOf(lats, lat);
			int x = indexOf(lons, lon < 0 ? lon + 360 : lon);
			for (int m = 0; m < 2; m++) {
				double sum = 0.0;
				for (int t = 0; t < 3; t++)
					sum += value(tp, m, t, y, x);
				// A negative sum is expected as 0.0. At (6.75, 359.25), three readings of -1 give
				// -3, so that row shows 0.0 rather than -3000.0.
				expected.append("2015,0" + (m + 1) + "," + (sum < 0 ? 0.0 : sum * 1000) + "," + lat + "," + lon + "," + row[2] + "\n");
			}
		}
		assertEquals(sorted(expected.toString()), sorted(readLocal("/MonthlyPrp.csv")));
		assertEquals(sorted(expected.toString()), sorted(readHdfs("/user/prpData/MonthlyPrp.csv")));
	}
}
