/*
 * Reads maximum-temperature tensors from NetCDF files with Spark and tags each one with a
 * six-character year-month taken from its source path. For every location in a local coordinate
 * CSV, it turns the time series at the matching grid cell into per-day maxima. The per-file lists
 * of Temperature records are collected on the driver, flattened and written as one tab-separated
 * table to both HDFS and the local disk. findFor maps a location onto grid indices, and
 * writeOnHDFS performs every HDFS write; the other helpers build CSV, JSON, averaged or per-month
 * views of a date-keyed map.
 */
package tools;

import au.com.bytecode.opencsv.CSVReader;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.BufferedWriter;
import java.io.FileReader;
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
import java.util.TreeMap;
import java.util.stream.DoubleStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.Progressable;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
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

public class ClimaDateTempObj {

	public static void main(String[] args) throws IOException, InvalidRangeException {

		SparkConf conf = new SparkConf()
				.setAppName("SciSparkTest")
				.setMaster("local[*]")
				.set("spark.kryoserializer.buffer.max", "2047m");

		// Registers the record classes that cross between driver and executors with Kryo; the
		// 2047m limit set above caps how large one serialized object may grow.
		Class[] arr = {Temperature.class, Coordinates.class, String.class};

		conf.registerKryoClasses(arr);

		SciSparkContext ssc = new SciSparkContext(conf);


		// netcdfDFSFiles takes a Scala immutable List, so the four variable names are chained as
		// cons cells ending in Nil; mx2t is read as values and the other three as grid axes.
		List<String> varList = new $colon$colon("mx2t", new $colon$colon("latitude", new $colon$colon("longitude", new $colon$colon("time", (List) Nil$.MODULE$))));


		// args[2] gives the location of the NetCDF files and is the only argument read.
		RDD<SciTensor> srdd = ssc.netcdfDFSFiles(args[2], varList, 1);		//apro il file con spark

		JavaRDD<SciTensor> javad = srdd.toJavaRDD();


		JavaRDD<SciTensor> labeled = javad.map((tensor) -> {							//labello con la data il tensore aperto

			String[] splitted = tensor.metaData().get("SOURCE").toString().split("/");
			String last = splitted[splitted.length-1];
			// Takes the six characters ending four before the end of the file name: a name ending
			// in 201507.abc yields 201507, the year and month prefix of every yyyyMMdd date built
			// later.
			String date = last.substring(last.length()-10,last.length()-4);

			java.util.List metaData = new ArrayList<Tuple2<String,String>>();
			metaData.add(new Tuple2<String, String>("DATE",date));
			Seq<Tuple2<String, String>> metaDataVar = JavaConversions.asScalaBuffer(metaData).seq();

			tensor.insertDictionary(metaDataVar);

			// This print runs inside the Spark task, so it goes to executor output.
			System.out.println(date);

			return tensor;
		});


		JavaRDD<java.util.List<Temperature>> tempLists = labeled.map((tensor) -> {    //in labeled ora si trova il tensore con data e dati di temperatura massima

			//prendo tutte le coordinate delle località africane:

			java.util.List<Coordinates> coords = parseCsvIntoC("/root/ClimaDate/AfricaCoord.csv");

			java.util.List<Temperature> tList = new ArrayList<Temperature>();

			int leng = tensor.apply("mx2t").shape()[0];

			//latitudini e longitudini utili per fare il match con i valori del tensore:

			double[] latArray = tensor.apply("latitude").data();
			double[] lonArray = tensor.apply("longitude").data();


			for (Coordinates c : coords) {

				java.util.List<Double> dList = new ArrayList<Double>();
				java.util.List<Double> maxList = new ArrayList<Double>();

				double lat = c.getLat();
				double lon= c.getLon();


				//cerco gli indici corrispettivi dei valori del tensore

				int indLat = findFor(latArray, lat);
				// Longitudes are looked up in the 0–360 range, so a western longitude of -10.5 is
				// searched as 349.5; latitude is used as is.
				int indLon = findFor(lonArray,lon<0 ? lon+360 : lon);



				for (int i = 0; i < leng; i++) {

					java.util.List<Object> indexList = new ArrayList<Object>();
					indexList.add(i);
					indexList.add(indLat);
					indexList.add(indLon);

					//deve essere convertito in un type scala sequence affinchè .apply lo accetti.
					Seq<Object> seq = JavaConversions.asScalaBuffer(indexList).seq();

					// Reads the single value at time i, latitude indLat, longitude indLon.
					dList.add(tensor.apply("mx2t").apply().apply(seq));   //prendo il valore corrispondente a ognuno di quei tempi

					// Every eighth sample closes a group: with leng 248, indices 0–7 give the
					// first maximum and 240–247 the thirty-first. Samples after the last full
					// group of eight never reach maxList.
					if((i+1) % 8 == 0) {

						maxList.add((Double) Collections.max(dList));         //prendo il valore massimo 8 a 8
						dList.clear();
					}
				}


				TreeMap<String, Double> summedMap=new TreeMap<String, Double>();

				//itero sull'arraylist con i valori massimi ogni 8 di ogni indice di tempo fissato

				int size = leng / 8;

				// size counts complete groups, so day i reads maxList.get(i-1); leng 248 gives
				// days 1 to 31.
				for (int i = 1; i <= size; i++) {       //contando i corrisponde al giorno del mese
					Temperature tmax = new Temperature();

					//devo tirare fuori dal path la data del file:

					String[] splitted = tensor.metaData().get("SOURCE").toString().split("/");

					String last = splitted[splitted.length-1];

					String date = last.substring(last.length()-10,last.length()-4);


					// Days below ten get a leading zero so every date has eight characters: 201507
					// with day 3 gives 20150703, with day 12 gives 20150712, the layout writeCSV
					// slices by position.
					if(i<=9){

						tmax.setDate(date+"0"+i);     //creo la data per ogni giorno del mese con corrisondente valore tmax
						tmax.setTmax(maxList.get(i-1));
						tmax.setLat(c.getLat());
						tmax.setLon(c.getLon());
						tmax.setCountry(c.getCountry());

					} else {

						tmax.setDate(date+i);

						tmax.setTmax(maxList.get(i-1));
						tmax.setLat(c.getLat());

						tmax.setLon(c.getLon());


						tmax.setCountry(c.getCountry());
					}

					tList.add(tmax);
				}
			}

			return tList;
		} );

		// collect pulls every per-tensor list onto the driver, so the whole result must fit in
		// driver memory; the loop below flattens them in collected order.
		java.util.List<java.util.List<Temperature>> listV = tempLists.collect();


		java.util.List<Temperature> unionList = new ArrayList<>();

		for (java.util.List<Temperature> list : listV) {

			for (Temperature tl : list) {

				unionList.add(tl);
			}
		}


		 writeCSV(unionList);


		System.out.println("\nSTOP");
	}

	/**
	 * Each row must hold latitude, longitude and country in that order, with the first two
	 * parseable as doubles, so a text header throws NumberFormatException. Read failures are
	 * rethrown as UncheckedIOException and propagate out of the Spark task.
	 */
	private static java.util.List<Coordinates> parseCsvIntoC(String string) {

		java.util.List<Coordinates> retList = new ArrayList<Coordinates>();

		CSVReader reader = null;
		try {
			reader = new CSVReader(new FileReader(string), ',');

			String [] line;
			while ((line = reader.readNext()) != null) {
				Coordinates c = new Coordinates(Double.parseDouble(line[0]), Double.parseDouble(line[1]), line[2]);
				retList.add(c);
			}

			reader.close();

		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return retList;
	}

	/**
	 * Writes one tab-separated line per record, splitting each yyyyMMdd date into year, month and
	 * day. The year in both file names comes from the last record, since year is reassigned on
	 * every row. An empty list makes get(0) throw before anything is written.
	 */
	private static void writeCSV(java.util.List<Temperature> unionList) {

		String year;

		//creo il CSV
		StringBuilder sb = new StringBuilder();
		sb.append("Year\tMonth\tDay\tTmax\tLat\tLon\tCountry\n");

		year = unionList.get(0).getDate().substring(0, 4);

		for (Temperature p : unionList) {

			year = p.getDate().substring(0, 4);
			sb.append(year + "\t");
			sb.append(p.getDate().substring(4,6) + "\t");
			sb.append(p.getDate().substring(6,8) + "\t");
			sb.append(p.getTmax() + "\t");
			sb.append(p.getLat() + "\t");
			sb.append(p.getLon() + "\t");
			sb.append(p.getCountry() + "\n");
		}


		try {
			//Starting writing on HDFS
			try {
				// The HDFS copy is attempted first. A URISyntaxException there is only printed and
				// the local copy is still written; any IOException aborts with
				// UncheckedIOException.
				writeOnHDFS("/user/prpData/MonthlyTmax"+year+".csv", sb);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			Writer writer = new FileWriter("/MonthlyTmax"+year+".csv");
			writer.append(sb);
			writer.close();

		} catch (IOException e) {

			throw new UncheckedIOException(e);
		}

	}
	//forse inutile
	private static void calcSHI(TreeMap<String, Double> summedMap) {

		LocalDate localDate;
		DateTimeFormatter formatter;

		// Keys arrive in ascending order, so a later date overwrites an earlier one in the same
		// month: 20150701 and 20150731 leave only the 20150731 value under month 7. The same month
		// of different years also collides. The kept values print in month order.
		TreeMap<Integer, Tuple2<String,Double>> grouped = new TreeMap<Integer, Tuple2<String,Double>>();

		for (String key : summedMap.keySet()) {

			formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
			// Each key must be a valid yyyyMMdd date, or LocalDate.parse throws
			// DateTimeParseException.
			localDate = LocalDate.parse(key, formatter);

			grouped.put(localDate.getMonthValue(), new Tuple2(key ,summedMap.get(key)));

		}

		for (Integer month : grouped.keySet()) {

			System.out.println(grouped.get(month)._2());
		}
	}

	/**
	 * Turns each yyyyMMdd key into Year, Month and Day columns followed by its value, in ascending
	 * key order. It replaces a fixed HDFS file and a fixed local file, and only prints
	 * IOExceptions.
	 */
	private static void writeCSV(TreeMap<String, Double> summedMap, String lat, String lon) {

		//creo il CSV
		StringBuilder sb = new StringBuilder();
		sb.append("Year,Month,Day,TmaxScaled\n");

		for (String key : summedMap.keySet()) {

			sb.append(key.substring(0,4)+",");

			sb.append(key.substring(4,6)+",");

			sb.append(key.substring(6,8)+",");

			sb.append(summedMap.get(key).toString()+"\n");

		}


		try {
			//Starting writing on HDFS
			String path = "/user/tmaxData/DailyMax.csv";

			try {
				writeOnHDFS(path, sb);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			Writer writer = new FileWriter("/Users/jdoe/DailyMax.csv");
			writer.append(sb);
			writer.close();

		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Builds one JSON object such as {"20150701":31.2,"20150702":30.8}; the trailing comma is
	 * removed before the closing brace.
	 */
	private static void writeJSON(TreeMap<String, Double> summedMap, String lat, String lon) {      //per ora col singolo valore

		StringBuilder sb = new StringBuilder();
		sb.append("{");

		for (String key : summedMap.keySet()) {

			sb.append("\""+key+"\":"+ summedMap.get(key) + ","); //chiave valore
		}

		sb.deleteCharAt(sb.lastIndexOf(","));
		sb.append("}");

		try {

			Writer writer = new FileWriter("DailyMax_lat"+lat+"_lon"+lon+".json");
			writer.append(sb);
			writer.close();

		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Pairs dates with values two positions back: dates[2] gets summed3d[0] and dates[3] gets
	 * summed3d[1], matching the window of sumToScale. summed3d must hold at least listDates.size()
	 * - 2 values.
	 */
	private static TreeMap<String, Double> joinLists(Double[] summed3d, java.util.List<String> listDates) {

		TreeMap<String, Double> returnMap = new TreeMap<>();

		for (int i = 2; i < listDates.size(); i++) {

			returnMap.put(listDates.get(i), summed3d[i-2]);
		}

		return returnMap;

	}

	/**
	 * Trailing three-point mean: entry i-2 averages elements i-2, i-1 and i, so [10, 20, 30, 40]
	 * gives [20.0, 30.0]. Fewer than two inputs make the array size negative and throw
	 * NegativeArraySizeException.
	 */
	private static Double[] sumToScale(java.util.List<Double> listTmax) {

		Double[] summedTmax = new Double[listTmax.size()-2];
		
		//TODO scalare i valori una volta sommati

		for (int i = 2; i < listTmax.size(); i++) {

			summedTmax[i-2] = (listTmax.get(i) + listTmax.get(i-1) + listTmax.get(i-2))/3;
		}

		return summedTmax;

	}

	/**
	 * Returns the first index holding coord exactly. Otherwise, if a larger grid value exists,
	 * coord is rounded down to the quarter-degree and raised by 0.25, then searched again: 12.3
	 * becomes 12.5, and 12.75 if 12.5 is absent. With no value above coord it throws.
	 */
	private static int findFor(double[] coordArray, double coord) {

		if(DoubleStream.of(coordArray).anyMatch(x -> x == coord)) {

			for (int i = 0; i < coordArray.length; i++) {

				if (coordArray[i] == coord) {

					return i;
				}

			}

		}   else if (DoubleStream.of(coordArray).anyMatch(x -> x > coord)) {

			return findFor(coordArray, Math.floor(coord*4)/4 + 0.25);

		}   else {

			throw new IllegalArgumentException("no grid value at or above " + coord);

		}

		return 0;

	}



	/**
	 * Connects to the HDFS name node at localhost:9000, recursively deletes any existing file at
	 * uri and writes the text as UTF-8. uri must begin with a slash because it is appended
	 * directly after the authority.
	 */
	private static void writeOnHDFS(String uri, StringBuilder sb) throws IOException, URISyntaxException {

		Configuration configuration = new Configuration();
		FileSystem hdfs = FileSystem.get(new URI("hdfs://localhost:9000"), configuration);
		Path file = new Path("hdfs://localhost:9000" + uri);

		if (hdfs.exists(file)) {
			hdfs.delete(file, true);
		}

		OutputStream os = hdfs.create(file,
				new Progressable() {
					// Called as the client reports write progress; it only prints a fixed message.
					public void progress() {
						System.out.println("...bytes written: ");
					}
				});
		BufferedWriter br = new BufferedWriter( new OutputStreamWriter( os, "UTF-8" ));

		br.write(sb.toString());
		// Closing the writer flushes and closes the HDFS stream before the file system handle is
		// released.
		br.close();

		hdfs.close();
	}

}
