// Stand-in for the map engine's point: a styled dot on a geometry layer.
package com.nutiteq.geometry;

import com.nutiteq.components.MapPos;
import com.nutiteq.style.PointStyle;
import com.nutiteq.ui.Label;

public class Point extends VectorElement {
	private final MapPos mapPos;
	private final PointStyle style;

	public Point(MapPos mapPos, Label label, PointStyle style, Object userData) {
		super(label, userData);
		this.mapPos = mapPos;
		this.style = style;
	}

	/** Read by MapView to draw the point. */
	public MapPos getMapPos() {
		return mapPos;
	}

	/** Read by MapView to draw the point. */
	public PointStyle getStyle() {
		return style;
	}
}
