// Stand-in for the map engine's map position: a point in map units (x east, y north).
package com.nutiteq.components;

public class MapPos {
	public final double x;
	public final double y;

	public MapPos(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
