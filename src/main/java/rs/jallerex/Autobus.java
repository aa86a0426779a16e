/*
 * Groups one result's data: a segment list, an integer list, time text, map bounds, a count, and
 * start and end markers; both lists start empty.
 */
package rs.jallerex;

import com.nutiteq.components.Bounds;
import com.nutiteq.geometry.DynamicMarker;

import java.util.ArrayList;

public class Autobus {

	public ArrayList<Segment> segmenti;
	public ArrayList<Integer> bitmaps;
	public String time;
	public Bounds bounds;
	public int presedanja;
	public DynamicMarker start;
	public DynamicMarker end;

	public Autobus() {
		this.segmenti = new ArrayList<Segment>();
		this.bitmaps = new ArrayList<Integer>();
	}

}
