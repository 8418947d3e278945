package tools;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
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

/* Questo script connettendosi all'HDFS preleva i file contenenti pioggia e li elabora estraendo la precipitazione globale alle coordinate specificate
 * (args[0]=lat e args[1]=lon). Viene dunque prodotto in output un file .csv contenente la precipitazione mensile in Kg/m2 durante il periodo selezionato
 */
public class ClimaDate {

	/**
	 * Expects args[0] as latitude, args[1] as longitude and args[2] as the directory of input
	 * files. The coordinates are parsed inside the Spark function, so a malformed number makes the
	 * task fail.
	 */
	public static void main(String[] args) throws IOException, InvalidRangeException {
		
		/* Settings path */
		SparkConf conf = new SparkConf().setAppName("SciSparkTest").setMaster("local[*]");
		SciSparkContext ssc = new SciSparkContext(conf);

		/* list to keep variables of interest */
		List<String> varList = new $colon$colon<String>("tp",
				new $colon$colon<String>("latitude", new $colon$colon<String>("longitude", (List) Nil$.MODULE$)));

		/* Acquisition of the SparkRDD datasets (multiple time series) */
		RDD<SciTensor> srdd = ssc.netcdfDFSFiles(args[2], varList, 1);

		/* Spark RDD conversion to Java RDD */
		JavaRDD<SciTensor> javad = srdd.toJavaRDD();
		
		/* setting metadata */
		JavaRDD<SciTensor> labeled = javad.map(new Function<SciTensor, SciTensor>() {
			public SciTensor call(SciTensor tensor)  {
				
				// Acquiring informations regarding date from filename metadata
				String[] splitted = tensor.metaData().get("SOURCE").toString().split("/");
				String last = splitted[splitted.length - 1];
				System.out.println(tensor.metaData().get("SOURCE"));
				System.out.println("LAST = " + last);
				// The date is the six characters just before the last four of the file name. For
				// "tp_201701.grb" (13 chars) this is substring(3, 9) = "201701". A name shorter
				// than 10 characters throws.
				String date = last.substring(last.length() - 10, last.length() - 4);

				// Creating list that will contain the added info
				java.util.List metaData = new ArrayList<Tuple2<String, String>>();
				// DATE
				metaData.add(new Tuple2("DATE", date));

				// list converted to meet SciSpark format
				Seq<Tuple2<String, String>> metaDataVar = JavaConversions.asScalaBuffer(metaData).seq();

				// inserted in the SciTensor by insertDictionary method
				tensor.insertDictionary(metaDataVar);
				System.out.println("DATE = " + date);
				return tensor;
			}
		});
		
		/* variable labeled is a JavaRDD object where each single SciTensor is considered nested in the treemap map; maps within the feature are
		 * not orderded. Therefore: 1)map the latitude and longitude idexes, 2)get the variable values, 3)save the date as the main key*/
		JavaRDD<TreeMap<String, Double>> var = labeled.map(new Function<SciTensor, TreeMap<String, Double>>() {
			public TreeMap<String, Double> call(SciTensor tensor)  {
				
				// create list of addends
				java.util.List<Double> dList = new ArrayList<Double>();
				// take dimension
				int leng = tensor.apply("tp").shape()[0];
				double sum = 0.0;
				double[] latArray = tensor.apply("latitude").data();
				double[] lonArray = tensor.apply("longitude").data();
				double lat = Double.parseDouble(args[0]);
				double lon = Double.parseDouble(args[1]);
				
				//Mapping of coordinates through the findFor method
				int indLat = findFor(latArray, lat);
				// Negative longitudes are looked up shifted by 360, e.g. -10 is searched as 350.
				int indLon = findFor(lonArray, lon < 0 ? lon + 360 : lon);
				
				// The index order is (time, latitude, longitude). Every time step at the chosen
				// cell is added into the sum.
				for (int i = 0; i < leng; i++) {
					// SciTensor with a time series.Depending on the parameters that the Cartesian
					// Interface takes tensor.apply(variableName).apply() ma aggiungere coordinate
					java.util.List<Object> indexList = new ArrayList<Object>();
					indexList.add(i);
					indexList.add(indLat);
					indexList.add(indLon);
					Seq<Object> seq = JavaConversions.asScalaBuffer(indexList).seq();
					dList.add(tensor.apply("tp").apply().apply(seq));
				}

				// calc the sum
				for (Double d : dList) {
					sum += d;
				}
				
				//create a map that will contain the summed PRP and the dates (as key)
				TreeMap<String, Double> hmap = new TreeMap<String, Double>();
				// Each map holds exactly one entry: the file's DATE and its sum scaled by 1000.
				hmap.put(tensor.metaData().get("DATE").toString(), sum*1000);
				return hmap;
			}

		});
		
		//taking the list of maps collected on the master node
		java.util.List<TreeMap<String, Double>> listV = var.collect();
		// create the union map that will contain all the date-sum tuples 
		TreeMap<String, Double> unionMap = new TreeMap<String, Double>();
		// Merging by date means two files with the same DATE keep only the value collected later.
		// TreeMap order puts yyyyMM keys in time order.
		for (TreeMap<String, Double> map : listV) {
			unionMap.put(map.firstKey(), map.get(map.firstKey()));
		}
		// writeCSV method write on HDFS and on local the CSV file that will contain year, month and summed precipitation
		writeCSV(unionMap, args[0], args[1]);
		System.out.println("\nSTOP");

	}
	//this method takes as input the longitude/latitude coordinates passed as arguments and return the longitude and latitude index of the selected point
	// Note that it starts with the input value and it finds the first n point that it intersects with a list of coordinate: if it does not find a match, 
	//it uses the next multiple of 0.25 above n to search for a match (up to the largest value of the list).
	private static int findFor(double[] coordArray, double coord) {
		// Matching uses exact equality. Multiples of 0.25 are exact in binary, so the stepped
		// values can equal grid points exactly. Stepping rounds down to a multiple of 0.25 and
		// adds 0.25, e.g. 12.3 -> 12.5 and 12.5 -> 12.75. Each call raises coord, so recursion
		// ends on a match or at the exception once coord passes the largest grid value.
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

	//writing the local and HDFS CSV containing date and precipitation summed
	private static void writeCSV(TreeMap<String, Double> summedMap, String lat, String lon) {
		StringBuilder sb = new StringBuilder();
		sb.append("Year,Month,PrpSummed\n");
		for (String key : summedMap.keySet()) {
			sb.append(key.substring(5, 9) + ",");
			sb.append(key.substring(9, 11) + ",");
			sb.append(summedMap.get(key).toString() + "\n");
		}
		// A URISyntaxException from the HDFS write is only printed, so the local copy is still
		// written. An IOException from HDFS skips the local copy.
		try {
			try {
				writeOnHDFS("/user/prpData/MonthlyPrp" + "_lat" + lat + "_lon" + lon + ".csv", sb);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			// The local copy goes under the filesystem root, and its name carries lat and lon
			// exactly as typed on the command line.
			Writer writer = new  FileWriter("/MonthlyPrp" + "_lat" + lat + "_lon" + lon + ".csv");
			writer.append(sb);
			writer.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

	}

	// method to write on HDFS
	private static void writeOnHDFS(String uri, StringBuilder sb) throws IOException, URISyntaxException {
		Configuration configuration = new Configuration();
		// by default it is good to point at HDFS root
		FileSystem hdfs = FileSystem.get(new URI("hdfs://localhost:9000"), configuration);
		Path file = new Path("hdfs://localhost:9000" + uri);
		// Any existing file at this path is removed first. The delete is recursive, so a directory
		// of that name goes too.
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
