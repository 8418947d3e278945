/* Stand-in for SciSpark's SciSparkContext (SciSpark is served by no registry), with only what the tools call:
 * it starts Spark, and reads a folder of NetCDF files (hdfs:// or local) through Spark's binaryFiles and netCDF-Java,
 * one SciTensor a file, with scale_factor/add_offset applied. */
package org.dia.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.rdd.RDD;

import scala.collection.JavaConversions;
import scala.collection.immutable.List;

import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;

public class SciSparkContext {

	private final JavaSparkContext sc;

	public SciSparkContext(SparkConf conf) {
		sc = new JavaSparkContext(conf);
	}

	public RDD<SciTensor> netcdfDFSFiles(String dir, List<String> vars, int partitions) {
		java.util.List<String> names = new ArrayList<String>(JavaConversions.seqAsJavaList(vars));
		return sc.binaryFiles(dir, partitions).map(file -> read(file._1(), file._2().toArray(), names)).rdd();
	}

	private static SciTensor read(String path, byte[] bytes, java.util.List<String> names) throws IOException {
		HashMap<String, double[]> data = new HashMap<String, double[]>();
		HashMap<String, int[]> shapes = new HashMap<String, int[]>();
		try (NetcdfDataset file = new NetcdfDataset(NetcdfFile.openInMemory(path, bytes))) {
			for (String name : names) {
				Variable variable = file.findVariable(name);
				data.put(name, (double[]) variable.read().get1DJavaArray(double.class));
				shapes.put(name, variable.getShape());
			}
		}
		return new SciTensor(path, data, shapes);
	}
}
