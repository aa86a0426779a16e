// Stand-in for the map engine's range: a closed float interval, used for the zoom and tilt constraints.
package com.nutiteq.components;

public class Range {
	public final float min;
	public final float max;

	public Range(float min, float max) {
		this.min = min;
		this.max = max;
	}

	/** The value moved into [min, max]; the ends come back exactly. */
	public float clamp(float v) {
		return v < min ? min : (v > max ? max : v);
	}
}
