// Stand-in for the map engine's bounds: a box in map units, given as (left, top, right, bottom) with y north.
package com.nutiteq.components;

public class Bounds {
	public final double left;
	public final double top;
	public final double right;
	public final double bottom;

	public Bounds(double left, double top, double right, double bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
