/* Stand-in for SciSpark's SciTensor (SciSpark is served by no registry), with only what the tools call:
 * the variables of one NetCDF file as read by SciSparkContext, and the file's metadata (SOURCE = the file's path). */
package org.dia.core;

import java.io.Serializable;
import java.util.HashMap;

import scala.Tuple2;
import scala.collection.JavaConversions;
import scala.collection.Seq;

public class SciTensor implements Serializable {

	private final scala.collection.mutable.HashMap<String, String> metaData;
	private final HashMap<String, double[]> data;
	private final HashMap<String, int[]> shapes;
	private final String varInUse;

	SciTensor(String source, HashMap<String, double[]> data, HashMap<String, int[]> shapes) {
		this(new scala.collection.mutable.HashMap<String, String>(), data, shapes, null);
		metaData.put("SOURCE", source);
	}

	private SciTensor(scala.collection.mutable.HashMap<String, String> metaData, HashMap<String, double[]> data,
			HashMap<String, int[]> shapes, String varInUse) {
		this.metaData = metaData;
		this.data = data;
		this.shapes = shapes;
		this.varInUse = varInUse;
	}

	public scala.collection.mutable.HashMap<String, String> metaData() {
		return metaData;
	}

	public void insertDictionary(Seq<Tuple2<String, String>> entries) {
		for (Tuple2<String, String> entry : JavaConversions.seqAsJavaList(entries))
			metaData.put(entry._1(), entry._2());
	}

	// chooses a variable of the file; the metadata stays shared
	public SciTensor apply(String variable) {
		return new SciTensor(metaData, data, shapes, variable);
	}

	public int[] shape() {
		return shapes.get(varInUse);
	}

	// the values of the chosen variable, flattened in row-major order
	public double[] data() {
		return data.get(varInUse);
	}

	public SciTensor apply() {
		return this;
	}

	// the value at an index of the chosen variable, e.g. (time, lat, lon)
	public double apply(Seq<Object> index) {
		int[] shape = shape();
		int flat = 0;
		for (int k = 0; k < shape.length; k++)
			flat = flat * shape[k] + (Integer) index.apply(k);
		return data()[flat];
	}
}
