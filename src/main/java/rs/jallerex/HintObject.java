/*
 * Holds one hint record as twelve string fields, which the constructor stores in parameter order
 * without parsing or checks.
 */
package rs.jallerex;

public class HintObject {

	public String s, id, type, x, y, more, id2, x1, y1, x2, y2,oldName;

	public HintObject(String s, String id, String type, String x, String y, String more, String id2, String x1,
			String y1, String x2, String y2,String oldName) {
		this.s = s;
		this.id = id;
		this.type = type;
		this.x = x;
		this.y = y;
		this.more = more;
		this.id2 = id2;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.oldName = oldName;
	}

}
