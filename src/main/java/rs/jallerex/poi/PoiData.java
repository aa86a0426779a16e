/*
 * Plain mutable record for one row of the poi table, whose public fields PoiDataSource reads and
 * writes directly.
 */
package rs.jallerex.poi;

public class PoiData {
	
	/**
	 * Filled from the autoincrement _id column when rows are read back; addPoi ignores it.
	 */
	public long id;
	public String x;
	public String y;
	public String s1;
	public String s2;
	public String t;
	public String m;
	public String e;
	public String w;
	
	public PoiData(){
		super();
	}

	public PoiData(long id, String x, String y, String s1, String s2, String t, String m, String e, String w) {
		super();
		this.id = id;
		this.x = x;
		this.y = y;
		this.s1 = s1;
		this.s2 = s2;
		this.t = t;
		this.m = m;
		this.e = e;
		this.w = w;
	}

}
