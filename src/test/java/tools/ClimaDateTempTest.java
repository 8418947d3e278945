/*
 * Tests ClimaDateTemp at one point over two months of three-hourly readings. It expects a
 * three-day running mean of daily maxima in three places: a JSON file in the working directory, a
 * local CSV, and an HDFS copy.
 */
package tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ClimaDateTempTest extends HdfsTestBase {

	@Test
	public void averagesDailyMaximaOverThreeDays() throws Exception {
		double[] lats = { 6.75, 6.0 };
		double[] lons = { 359.25, 0.0, 0.75 };
		// the last reading of each day is its highest
		Field mx2t = (m, t, y, x) -> (short) (1200 + 40 * m + 5 * (t % 8) + (13 * t) % 17 + 3 * y + x);
		String dir = writeMonths("/data/mx2t", "mx2t", new String[] { "201501", "201502" }, 24, lats, lons, mx2t);

		// 5.9 steps to 6.0; -0.75 is 359.25 on the 0..360 grid
		ClimaDateTemp.main(new String[] { "5.9", "-0.75", dir });

		List<String> dates = new ArrayList<String>();
		List<Double> maxima = new ArrayList<Double>();
		for (int m = 0; m < 2; m++)
			for (int d = 0; d < 3; d++) {
				dates.add("20150" + (m + 1) + "0" + (d + 1));
				// Grid index 1 is latitude 6.0 and index 0 is longitude 359.25, the cell the
				// arguments step to.
				maxima.add(dailyMax(mx2t, m, d, 1, 0));
			}
		StringBuilder json = new StringBuilder();
		StringBuilder csv = new StringBuilder("Year,Month,Day,TmaxScaled\n");
		// The first row is the third day. Each value averages that day's maximum with the two
		// before it, across the month boundary. Six days therefore give four rows, 20150103 to
		// 20150202.
		for (int i = 2; i < dates.size(); i++) {
			double scaled = (maxima.get(i) + maxima.get(i - 1) + maxima.get(i - 2)) / 3;
			String date = dates.get(i);
			json.append(",\"" + date + "\":" + scaled);
			csv.append(date.substring(0, 4) + "," + date.substring(4, 6) + "," + date.substring(6, 8) + "," + scaled + "\n");
		}
		File jsonFile = new File("DailyMax_lat5.9_lon-0.75.json");
		assertEquals("{" + json.substring(1) + "}", readLocal(jsonFile.getPath()));
		// The JSON file is removed so a later run cannot read a stale copy.
		jsonFile.delete();
		assertEquals(csv.toString(), readLocal("/DailyMax_lat5.9_lon-0.75.csv"));
		assertEquals(csv.toString(), readHdfs("/user/tmaxData/DailyMax_lat5.9_lon-0.75.csv"));
	}
}
