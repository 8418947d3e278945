/*
 * Writes a latitude,longitude grid at 0.75-degree spacing, one pair per line, to a fixed local
 * file.
 */
package tools;

import eu.bitm.NominatimReverseGeocoding.NominatimReverseGeocodingJAPI;

import java.io.FileWriter;
import java.io.IOException;

import ucar.ma2.InvalidRangeException;

public class GeoFilter {

	public static void main(String[] args) throws IOException, InvalidRangeException {


		NominatimReverseGeocodingJAPI nominatim = new NominatimReverseGeocodingJAPI();

		StringBuilder sb = new StringBuilder();

		// 0.75 is exact in binary, so both bounds are hit: 97 latitudes times 83 longitudes give
		// 8051 lines.
		for (double i = -34.5; i<=37.5; i+=0.75) {

			for(double j = -10.5; j<=51; j+=0.75) {

				sb.append(i+","+j+"\n");
			}

		}

		FileWriter writer = new FileWriter("//Users/jdoe/Coordinates.txt");
		writer.append(sb);
		writer.close();

	}
}
