package tools;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.BeforeClass;

import hdfs.MiniHdfs;
import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/* Starts HDFS as the README does, and writes small monthly NetCDF files onto it, packed as ECMWF packs them. */
public abstract class HdfsTestBase {

	/**
	 * Must match the port MiniHdfs binds.
	 */
	static final String HDFS = "hdfs://localhost:9000";
	/**
	 * Unpacked = packed * 0.25 - 1.0, e.g. packed 1200 gives 299.0 and packed 0 gives -1.0.
	 */
	static final double SCALE = 0.25, OFFSET = -1.0;

	// packed value of the variable in the file-th file at (time, lat, lon)
	interface Field {
		short at(int file, int t, int lat, int lon);
	}

	@BeforeClass
	public static void startHdfs() throws Exception {
		MiniHdfs.start();
	}

	static double value(Field f, int file, int t, int lat, int lon) {
		// Mirrors the unpacking a reader applies through scale_factor and add_offset, so expected
		// values match what was written.
		return f.at(file, t, lat, lon) * SCALE + OFFSET;
	}

	// the daily maximum: day d holds the readings 8d to 8d+7
	static double dailyMax(Field f, int file, int d, int lat, int lon) {
		// Eight readings a day holds because writeMonths stamps step t at hour 3t.
		double max = value(f, file, 8 * d, lat, lon);
		for (int t = 8 * d + 1; t < 8 * d + 8; t++)
			max = Math.max(max, value(f, file, t, lat, lon));
		return max;
	}

	// writes var_YYYYMM.nc for each month into the HDFS folder dir; returns its hdfs:// path
	static String writeMonths(String dir, String var, String[] months, int steps, double[] lats, double[] lons, Field f)
			throws Exception {
		// newInstance gives an uncached FileSystem, so closing it leaves instances from
		// FileSystem.get open.
		FileSystem fs = FileSystem.newInstance(new URI(HDFS), new Configuration());
		for (int m = 0; m < months.length; m++) {
			File file = File.createTempFile("month", ".nc");
			NetcdfFileWriter writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file.getPath());
			Dimension time = writer.addDimension(null, "time", steps);
			Dimension lat = writer.addDimension(null, "latitude", lats.length);
			Dimension lon = writer.addDimension(null, "longitude", lons.length);
			Variable vTime = writer.addVariable(null, "time", DataType.INT, Arrays.asList(time));
			Variable vLat = writer.addVariable(null, "latitude", DataType.FLOAT, Arrays.asList(lat));
			Variable vLon = writer.addVariable(null, "longitude", DataType.FLOAT, Arrays.asList(lon));
			Variable v = writer.addVariable(null, var, DataType.SHORT, Arrays.asList(time, lat, lon));
			// These attributes make a reader unpack the shorts; without them the raw packed values
			// are read.
			writer.addVariableAttribute(v, new Attribute("scale_factor", SCALE));
			writer.addVariableAttribute(v, new Attribute("add_offset", OFFSET));
			writer.create();
			Array packed = Array.factory(DataType.SHORT, new int[] { steps, lats.length, lons.length });
			Array hours = Array.factory(DataType.INT, new int[] { steps });
			for (int t = 0; t < steps; t++) {
				// Step t is hour 3t, so a day has eight steps and t = 8 starts the second day.
				hours.setInt(t, 3 * t);
				for (int y = 0; y < lats.length; y++)
					for (int x = 0; x < lons.length; x++)
						packed.setShort((t * lats.length + y) * lons.length + x, f.at(m, t, y, x));
			}
			writer.write(vTime, hours);
			writer.write(vLat, Array.factory(DataType.FLOAT, new int[] { lats.length }, toFloats(lats)));
			writer.write(vLon, Array.factory(DataType.FLOAT, new int[] { lons.length }, toFloats(lons)));
			writer.write(v, packed);
			writer.close();
			// Deletes the local temp file and overwrites a file left by an earlier run.
			fs.copyFromLocalFile(true, true, new Path(file.getPath()), new Path(dir + "/" + var + "_" + months[m] + ".nc"));
		}
		fs.close();
		// The scheme and host are kept so the tools resolve the folder on HDFS, not locally.
		return HDFS + dir;
	}

	private static float[] toFloats(double[] values) {
		float[] floats = new float[values.length];
		for (int i = 0; i < values.length; i++)
			floats[i] = (float) values[i];
		return floats;
	}

	static String readHdfs(String path) throws Exception {
		FileSystem fs = FileSystem.newInstance(new URI(HDFS), new Configuration());
		String text = new String(fs.open(new Path(path)).readAllBytes(), "UTF-8");
		fs.close();
		return text;
	}

	static String readLocal(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
	}

	// the coordinate rows the Obj programs read, copied from the project when the machine lacks them
	static List<String[]> africaCoord() throws Exception {
		// Copied only when absent: a file already there is read as it is, not replaced.
		File csv = new File("/root/ClimaDate/AfricaCoord.csv");
		if (!csv.exists()) {
			csv.getParentFile().mkdirs();
			Files.copy(Paths.get("AfricaCoord.csv"), csv.toPath());
		}
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(csv.toPath()))
			rows.add(line.split(","));
		return rows;
	}

	// the lines of a CSV with its rows sorted under the header: the Obj programs write them in the order Spark collects them
	static List<String> sorted(String csv) {
		List<String> lines = Arrays.asList(csv.split("\n"));
		// The header stays first; sorting the subList writes through to the list from
		// Arrays.asList, which allows set.
		Collections.sort(lines.subList(1, lines.size()));
		return lines;
	}

	static int indexOf(double[] grid, double coord) {
		for (int i = 0; i < grid.length; i++)
			if (grid[i] == coord)
				return i;
		throw new IllegalArgumentException(coord + " is not on the test grid");
	}
}
