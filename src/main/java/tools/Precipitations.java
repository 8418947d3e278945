/*
 * Serializable record pairing one precipitation value with its Coordinates and a yyyyMMdd date.
 * toString prints all three and throws NullPointerException if coord is unset.
 */
package tools;

import java.io.Serializable;

public class Precipitations implements Serializable {
	
	Coordinates coord; 
	double prp;
	String date;  //yyyyMMdd
	
	public double getPrp() {
		return prp;
	}
	
	public void setPrp(double prp) {
		this.prp = prp;
	}
	
	public String getDate() {
		return date;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public Coordinates getCoord() {
		return coord;
	}
	
	public void setCoord(Coordinates coord) {
		this.coord = coord;
	}
	
	@Override
	public String toString(){
		return "date: " + this.date + " prp: " + this.prp + " " + this.coord.toString();
	}
	
	
}
