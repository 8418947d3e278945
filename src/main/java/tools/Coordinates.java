/*
 * A point's latitude, longitude and country, set once by the constructor and read through getters;
 * it is Serializable, and toString prints the three fields with labels.
 */
package tools;

import java.io.Serializable;

public class Coordinates implements Serializable {
	
	double lat;
	double lon;
	String country;
	
	public Coordinates(double lat, double lon, String country) {
		this.lat = lat;
		this.lon = lon;
		this.country = country;
	}
	
	public double getLat() {
		return lat;
	}
	
	public double getLon() {
		return lon;
	}
	
	public String getCountry() {
		return country;
	}
	
	@Override
	public String toString(){
		return "lat: " + this.lat + " lon: " + this.lon + " country: " + this.country;
	}
	
}
