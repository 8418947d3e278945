/*
 * Holds a CSV file path that its constructor sets once.
 */
package tools;

public class CalcSHI {
	private String pathCSV;

	public CalcSHI(String pathCSV) {
		this.pathCSV=pathCSV;
	}
}
