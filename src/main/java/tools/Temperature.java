/*
 * A mutable record of one maximum temperature reading: its date, value, latitude, longitude and
 * country. Every field starts at its default and is filled through its setter.
 */
package tools;

public class Temperature {
	
	String date;  //yyyyMMdd
	double tmax;
	double lat;
	double lon;
	String country;
	
	public String getDate() {
		return date;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public double getTmax() {
		return tmax;
	}
	
	public void setTmax(double tmax) {
		this.tmax = tmax;
	}
	
	public double getLat() {
		return lat;
	}
	
	public void setLat(double lat) {
		this.lat = lat;
	}
	
	public double getLon() {
		return lon;
	}
	
	public void setLon(double lon) {
		this.lon = lon;
	}
	
	public String getCountry() {
		return country;
	}
	
	public void setCountry(String country) {
		this.country = country;
	}
	
}
