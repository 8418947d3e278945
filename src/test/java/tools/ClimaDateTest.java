/*
 * Tests ClimaDate at a single point. Each month's four readings there are unpacked and summed, and
 * the program must write sum times 1000 per month, both locally and on HDFS.
 */
package tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClimaDateTest extends HdfsTestBase {

	@Test
	public void sumsMonthlyPrecipitationAtThePointFoundOnTheGrid() throws Exception {
		double[] lats = { 6.75, 6.0 };
		double[] lons = { 359.25, 0.0, 0.75 };
		Field tp = (m, t, y, x) -> (short) (10 * m + t + 2 * y + 3 * x);
		String dir = writeMonths("/data/tp", "tp", new String[] { "201501", "201502" }, 4, lats, lons, tp);

		// 5.9 lies off the grid and its 0.25 steps: findFor steps to 6.0; -0.75 is 359.25 on the 0..360 grid
		ClimaDate.main(new String[] { "5.9", "-0.75", dir });

		StringBuilder expected = new StringBuilder("Year,Month,PrpSummed\n");
		for (int m = 0; m < 2; m++) {
			double sum = 0.0;
			for (int t = 0; t < 4; t++)
				sum += value(tp, m, t, 1, 0);
			// For January at index (1, 0), the packed values are 2, 3, 4 and 5. They unpack to
			// -0.5, -0.25, 0 and 0.25, summing to -0.5, so the expected line is "2015,01,-500.0".
			expected.append("2015,0" + (m + 1) + "," + sum * 1000 + "\n");
		}
		assertEquals(expected.toString(), readLocal("/MonthlyPrp_lat5.9_lon-0.75.csv"));
		assertEquals(expected.toString(), readHdfs("/user/prpData/MonthlyPrp_lat5.9_lon-0.75.csv"));
	}
}
