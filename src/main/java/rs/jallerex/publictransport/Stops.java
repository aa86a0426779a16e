package rs.jallerex.publictransport;

/**
 * One stop of a line: its id and its place on the map.
 */
public class Stops {
	public int id;
	public long x, y;

	public Stops(int id, long x, long y) {
		this.id = id;
		this.x = x;
		this.y = y;
	}
}
