package tools;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.DoubleStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.Progressable;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.rdd.RDD;
import org.dia.core.SciSparkContext;
import org.dia.core.SciTensor;

import scala.Tuple2;
import scala.collection.JavaConversions;
import scala.collection.Seq;
import scala.collection.immutable.$colon$colon;
import scala.collection.immutable.List;
import scala.collection.immutable.Nil$;

import ucar.ma2.InvalidRangeException;

/*
 * Questo script connettendosi all'HDFS preleva i file contenenti la Tmax e li elabora estraendo la temperatura massima giornaliera
 * alle coordinate specificate, mediata su 3 giorni.
 * Viene dunque prodotto in output un file .json (importabile in R) e un file .csv contenenti la Tmax e la data della rilevazione.
 */
public class ClimaDateTemp {

	/**
	 * Expects args[0] as latitude, args[1] as longitude and args[2] as the input directory. The
	 * coordinates are parsed inside each Spark function.
	 */
	public static void main(String[] args) throws IOException, InvalidRangeException {

		// Settings path
		SparkConf conf = new SparkConf().setAppName("SciSparkTest").setMaster("local[*]");
		SciSparkContext ssc = new SciSparkContext(conf);

		// list to keep variables of interest
		List<String> varList = new $colon$colon<String>("mx2t", new $colon$colon<String>("latitude",
				new $colon$colon<String>("longitude", new $colon$colon<String>("time", (List) Nil$.MODULE$))));

		// Acquisition of the SparkRDD datasets (multiple time series) from directory
		// passed as argument
		RDD<SciTensor> srdd = ssc.netcdfDFSFiles(args[2], varList, 1);

		// Spark RDD conversion to Java RDD
		JavaRDD<SciTensor> javad = srdd.toJavaRDD();

		// Setting metadata
		JavaRDD<SciTensor> labeled = javad.map(new Function<SciTensor, SciTensor>() {
			public SciTensor call(SciTensor tensor) {

				// Acquiring informations regarding date from filename metadata
				String[] splitted = tensor.metaData().get("SOURCE").toString().split("/");
				String last = splitted[splitted.length - 1];
				// Takes the six characters before the last four of the file name as yyyyMM. Names
				// shorter than 10 characters throw.
				String date = last.substring(last.length() - 10, last.length() - 4);

				// Creating list that will contain the added info
				java.util.List metaData = new ArrayList<Tuple2<String, String>>();
				metaData.add(new Tuple2("DATE", date));

				// list converted to meet SciSpark format
				Seq<Tuple2<String, String>> metaDataVar = JavaConversions.asScalaBuffer(metaData).seq();

				// inserted in the SciTensor by insertDictionary method
				tensor.insertDictionary(metaDataVar);
				System.out.println(date);
				return tensor;
			}
		});

		/*
		 * variable labeled is a JavaRDD object where each single SciTensor is
		 * considered nested in the treemap map; maps within the feature are not
		 * orderded. Therefore: 
		 * 1)map the latitude and longitude idexes, 
		 * 2)get the variable
		 * values, 
		 * 3)save the date as the main key
		 */
		JavaRDD<Map<String, Double>> var = labeled.map(new Function<SciTensor, Map<String, Double>>() {
			public Map<String, Double> call(SciTensor tensor) {

				// create list of readings and of daily maximums
				java.util.List<Double> dList = new ArrayList<Double>();
				java.util.List<Double> maxList = new ArrayList<Double>();
				
				// take dimension
				int leng = tensor.apply("mx2t").shape()[0];
				double sum = 0.0;
				double[] latArray = tensor.apply("latitude").data();
				double[] lonArray = tensor.apply("longitude").data();
				double lat = Double.parseDouble(args[0]);
				double lon = Double.parseDouble(args[1]);

				// Mapping of coordinates through the findFor method
				int indLat = findFor(latArray, lat);
				// Negative longitudes are searched shifted by 360, e.g. -10 as 350.
				int indLon = findFor(lonArray, lon < 0 ? lon + 360 : lon);

				// Every 8 consecutive time steps form one day: after each eighth reading, the
				// maximum of those 8 is kept and the buffer is cleared. A trailing group of fewer
				// than 8 is dropped, e.g. leng=250 gives 31 days and 2 unused readings.
				for (int i = 0; i < leng; i++) {
					// SciTensor with a time series.Depending on the parameters that the Cartesian Interface takes tensor.apply(variableName).apply() ma aggiungere coordinate
					java.util.List<Object> indexList = new ArrayList<Object>();
					indexList.add(i);
					indexList.add(indLat);
					indexList.add(indLon);
					Seq<Object> seq = JavaConversions.asScalaBuffer(indexList).seq();
					dList.add(tensor.apply("mx2t").apply().apply(seq));
					if ((i+1)%8==0){
						maxList.add((Double) Collections.max(dList));
						dList.clear();
					}
				}

				Map<String, Double> hmap = new TreeMap<String, Double>();
				// This equals the number of entries in maxList, since both count the full groups
				// of 8.
				int size = leng/8;
				for(int i = 1; i <= size; i++){
					String[] splitted = tensor.metaData().get("SOURCE").toString().split("/");
					String last = splitted[splitted.length - 1];
					String date = last.substring(last.length() - 10, last.length() - 4);
					// The key is the file's yyyyMM plus a two-digit day, e.g. "201701" + "05" =
					// "20170105".
					if(i<=9)
						hmap.put(date+"0"+i, maxList.get(i-1));
					else
						hmap.put(date+i, maxList.get(i-1));
				}

				return hmap;
			}			
		});

		// taking the list of maps collected on the master node
		java.util.List<Map<String, Double>> listV = var.collect();
		// One TreeMap orders all days by key, which for yyyyMMdd is time order. The moving average
		// relies on this to run across file boundaries. A duplicate key keeps the value merged
		// last.
		Map<String, Double> ordered = new TreeMap<String, Double>();
		for (Map<String, Double> map : listV)
			for (String key : map.keySet())
				ordered.put(key, map.get(key));

		/*
		 * scale daily tmax to 3 days by applying a moving average
		 */
		java.util.List<Double> listTmax = new ArrayList<Double>();
		java.util.List listDates = new ArrayList<String>();
		for (String key : ordered.keySet()) {
			listTmax.add(ordered.get(key));
			listDates.add(key);
		}
		// n days yield n-2 averages.
		Double[] summed3d = sumToScale(listTmax);

		// Each average is stored under the latest of its three days.
		TreeMap<String, Double> summedMap = joinLists(summed3d, listDates);
		
		calcSHI(summedMap);
		// writeJSON method write on local, writeCSV on HDFS and on local
		writeJSON(summedMap, args[0], args[1]);
		writeCSV(summedMap, args[0], args[1]);
		System.out.println("\nSTOP");

	}

	/**
	 * Keys must be yyyyMMdd or LocalDate.parse throws. Grouping is by month number only, so the
	 * same month of different years shares one slot. Put keeps the last key in order, i.e. the
	 * latest day, and only that value is printed.
	 */
	private static void calcSHI(TreeMap<String, Double> summedMap) {
		TreeMap<Integer, Tuple2<String, Double>> grouped = new TreeMap<Integer, Tuple2<String, Double>>();
		for (String key : summedMap.keySet()) {
			
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
			LocalDate localDate = LocalDate.parse(key, formatter);
			grouped.put(localDate.getMonthValue(), new Tuple2<String, Double>(key, summedMap.get(key)));
		}
		for(Integer month : grouped.keySet()){
			System.out.println(grouped.get(month)._2());
		}
	}

	private static void writeCSV(TreeMap<String, Double> summedMap, String lat, String lon) {
		StringBuilder sb = new StringBuilder();
		sb.append("Year,Month,Day,TmaxScaled\n");
		for (String key : summedMap.keySet()) {
			sb.append(key.substring(0, 4) + ",");
			sb.append(key.substring(4, 6) + ",");
			sb.append(key.substring(6, 8) + ",");
			sb.append(summedMap.get(key).toString() + "\n");
		}
		// A URISyntaxException from HDFS is only printed and the local copy is still written. An
		// IOException skips it.
		try {
			try {
				writeOnHDFS("/user/tmaxData/DailyMax" + "_lat" + lat + "_lon" + lon + ".csv", sb);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			Writer writer = new FileWriter("/DailyMax" + "_lat" + lat + "_lon" + lon + ".csv");
			writer.append(sb);
			writer.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void writeJSON(TreeMap<String, Double> summedMap, String lat, String lon) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (String key : summedMap.keySet()) {
			sb.append("\"" + key + "\"" + ":" + summedMap.get(key) + ",");
		}
		// Removes the trailing comma. On an empty map lastIndexOf returns -1 and deleteCharAt
		// throws StringIndexOutOfBoundsException.
		sb.deleteCharAt(sb.lastIndexOf(","));
		sb.append("}");
		try {
			// The JSON is written relative to the working directory, while the CSV goes under the
			// root.
			Writer writer = new FileWriter("DailyMax" + "_lat" + lat + "_lon" + lon + ".json");
			writer.append(sb);
			writer.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static TreeMap<String, Double> joinLists(Double[] summed3d, java.util.List<String> listDates) {
		TreeMap<String, Double> returnMap = new TreeMap<String, Double>();
		// Starts at 2 because the first two dates have no full three-day window.
		for (int i = 2; i < listDates.size(); i++) {
			returnMap.put(listDates.get(i), summed3d[i - 2]);
		}
		return returnMap;
	}

	private static Double[] sumToScale(java.util.List<Double> listTmax) {
		// With fewer than 2 values the size is negative and this throws
		// NegativeArraySizeException. Exactly 2 values give an empty array.
		Double[] summedTmax = new Double[listTmax.size() - 2];
		for (int i = 2; i < listTmax.size(); i++) {
			// Trailing three-day mean, e.g. 30, 33, 36 -> 33.0.
			summedTmax[i - 2] = (listTmax.get(i) + listTmax.get(i - 1) + listTmax.get(i - 2)) / 3;
		}
		return summedTmax;
	}

	private static int findFor(double[] coordArray, double coord) {
		// Exact equality works because grid values and 0.25 steps are exact in binary. A miss is
		// rounded down to a multiple of 0.25 plus 0.25, e.g. 12.3 -> 12.5. Recursion ends on a
		// match or at the exception.
		if (DoubleStream.of(coordArray).anyMatch(x -> x == coord)) {
			for (int i = 0; i < coordArray.length; i++) {
				if (coordArray[i] == coord)
					return i;
			}
		} else if (DoubleStream.of(coordArray).anyMatch(x -> x > coord))
			return findFor(coordArray, Math.floor(coord * 4) / 4 + 0.25);
		else
			throw new IllegalArgumentException("no grid value at or above " + coord);
		// Never reached: when anyMatch sees the value, the loop returns its index.
		return 0;
	}

	private static void writeOnHDFS(String uri, StringBuilder sb) throws IOException, URISyntaxException {
		Configuration configuration = new Configuration();
		// by default it is good to point at HDFS root
		FileSystem hdfs = FileSystem.get(new URI("hdfs://localhost:9000"), configuration);
		Path file = new Path("hdfs://localhost:9000" + uri);
		// Any existing file or directory at this path is deleted recursively first.
		if (hdfs.exists(file)) {
			hdfs.delete(file, true);
		}
		OutputStream os = hdfs.create(file, new Progressable() {
			public void progress() {
				System.out.println("...bytes written: ");
			}
		});
		BufferedWriter br = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		br.write(sb.toString());
		br.close();
		hdfs.close();
	}

}
