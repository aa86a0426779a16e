/*
 * Holds one route step as public mutable fields with no behaviour. The list fields start as empty
 * lists, so callers can add without null checks, while the String fields start null.
 */
package rs.jallerex;

import com.nutiteq.components.MapPos;

import java.util.ArrayList;

public class Segment {
	public long x, y;
	public int direction;
	public String instruction;
	public ArrayList<MapPos> koordinatePeske = new ArrayList<MapPos>();
	public String distance;
	public String time;
	public String msg;
	public ArrayList<String> linije = new ArrayList<String>();
	public ArrayList<Integer> linijeType = new ArrayList<Integer>();
	public String silazak;
	public ArrayList<Integer> stops = new ArrayList<Integer>();
	public ArrayList<MapPos> linijaKoordinate = new ArrayList<MapPos>(); 
	
}
