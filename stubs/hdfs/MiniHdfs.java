/* Stand-in for the HDFS server the tools read from and write to: a one-node HDFS on hdfs://localhost:9000,
 * run by Hadoop's MiniDFSCluster (hadoop-client-minicluster) with its data under target/hdfs, formatted at each start.
 * main keeps it up until the JVM is stopped. */
package hdfs;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;

public class MiniHdfs {

	public static MiniDFSCluster start() throws IOException {
		Configuration conf = new Configuration();
		conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File("target/hdfs").getAbsolutePath());
		return new MiniDFSCluster.Builder(conf).nameNodePort(9000).numDataNodes(1).build();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("HDFS is up at hdfs://localhost:9000");
		Thread.currentThread().join();
	}
}
