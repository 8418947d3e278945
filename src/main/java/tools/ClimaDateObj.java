package tools;

import au.com.bytecode.opencsv.CSVReader;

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
import java.util.ArrayList;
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

/* Questo script connettendosi all'HDFS preleva i file contenenti pioggia e li elabora estraendo la precipitazione globale alle coordinate
 * lette dal file CSV delle coordinate. Viene dunque prodotto in output un file .csv contenente la precipitazione mensile in Kg/m2 durante il periodo selezionato
 */
public class ClimaDateObj {

	/**
	 * args[2] is the directory of input files. The points come from the coordinate CSV, not from
	 * the arguments.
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
				// The date is the six characters before the last four of the file name, e.g.
				// "201701" from "tp_201701.grb". A name shorter than 10 characters throws.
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
		
		/* for each coordinate read from the CSV: 1)map the latitude and longitude idexes, 2)get the variable values,
		 * 3)sum them and save them with the date and the coordinate*/
		JavaRDD<java.util.List<Precipitations>> var = labeled.map(new Function<SciTensor, java.util.List<Precipitations>>() {
			public java.util.List<Precipitations> call(SciTensor tensor)  {
								
				//create a list that will contain the summed PRP of each coordinate
				java.util.List<Precipitations> pList = new ArrayList<Precipitations>();
				// The coordinate file is read again for every tensor, from a local path, so it
				// must exist at that path wherever a task runs.
				java.util.List<Coordinates> coords = parseCsvIntoC("/root/ClimaDate/AfricaCoord.csv");
				// take dimension
				int leng = tensor.apply("tp").shape()[0];
				double[] latArray = tensor.apply("latitude").data();
				double[] lonArray = tensor.apply("longitude").data();
				
				for(Coordinates c : coords){
					// create list of addends
					java.util.List<Double> dList = new ArrayList<Double>();
					double sum = 0.0;
					double lat = c.getLat();
					double lon = c.getLon();
					int indLat = findFor(latArray, lat);
					int indLon;
					// Negative longitudes are searched shifted by 360, e.g. -10 as 350.
					if (lon<0)
						indLon = findFor(lonArray, lon + 360);
					else
						indLon = findFor(lonArray, lon);
									
					// The index order is (time, latitude, longitude). All time steps at this point
					// are added up.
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
					Precipitations prp = new Precipitations();
					prp.setCoord(c);
					prp.setDate(tensor.metaData().get("DATE").toString().substring(5, 11));
					// A negative sum is stored as 0.0; any other sum is scaled by 1000.
					if (sum<0) prp.setPrp(0.0);
					else prp.setPrp(sum*1000);
					pList.add(prp);
					System.out.println(prp.toString());
				}
				return pList;
			}

		});
		
		//taking the list of lists collected on the master node
		java.util.List<java.util.List<Precipitations>> listV = var.collect();
		// create the union list that will contain all the precipitations
		java.util.List<Precipitations> unionList = new ArrayList<Precipitations>();
		// The flattened list keeps collect order: tensor by tensor, and within a tensor in CSV
		// line order. It is not sorted by date.
		for (java.util.List<Precipitations> monthlyList : listV) {
			for(Precipitations p : monthlyList)
				unionList.add(p);
		}
		// writeCSV method write on HDFS and on local the CSV file that will contain date, summed precipitation, Lat, Lon and Country
		writeCSV(unionList);
		System.out.println("\nSTOP");

	}
	
	// reads the coordinates (lat, lon, country) from the CSV file
	private static java.util.List<Coordinates> parseCsvIntoC(String string) {
		java.util.List<Coordinates> retList = new ArrayList<Coordinates>();
		CSVReader reader = null;
		
		try {
			// Every line, including the first, must hold lat, lon and country separated by commas.
			// A header line fails parseDouble, and a line with fewer than three fields throws
			// ArrayIndexOutOfBoundsException.
			reader = new CSVReader(new FileReader(string), ',');
			String[] line;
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

	//this method takes as input the longitude/latitude coordinates and return the longitude and latitude index of the selected point
	// Note that it starts with the input value and it finds the first n point that it intersects with a list of coordinate: if it does not find a match, 
	//it uses the next multiple of 0.25 above n to search for a match (up to the largest value of the list).
	private static int findFor(double[] coordArray, double coord) {
		// Exact equality relies on grid values and 0.25 steps being exact in binary. A miss is
		// rounded down to a multiple of 0.25 plus 0.25, e.g. 12.3 -> 12.5. Each call raises coord,
		// so recursion ends on a match or at the exception.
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
	private static void writeCSV(java.util.List<Precipitations> unionList) {
		StringBuilder sb = new StringBuilder();
		sb.append("Year,Month,PrpSummed,Lat,Lon,Country\n");
		for (Precipitations p : unionList) {
			// The date is read as yyyyMM: characters 0-3 give the year and 4-5 the month.
			sb.append(p.getDate().substring(0, 4) + ",");
			sb.append(p.getDate().substring(4, 6) + ",");
			sb.append(p.getPrp() + ",");
			sb.append(p.getCoord().getLat() + ",");
			sb.append(p.getCoord().getLon() + ",");
			sb.append(p.getCoord().getCountry() + "\n");
		}
		// A URISyntaxException from HDFS is only printed and the local copy is still written. An
		// IOException skips the local copy.
		try {
			try {
				writeOnHDFS("/user/prpData/MonthlyPrp" + ".csv", sb);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			// The name is fixed, and FileWriter truncates, so each run replaces the previous local
			// file.
			Writer writer = new  FileWriter("/MonthlyPrp" + ".csv");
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
