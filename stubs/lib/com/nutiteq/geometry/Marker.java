// Stand-in for the map engine's marker: a styled point element that can be tapped.
package com.nutiteq.geometry;

import com.nutiteq.components.MapPos;
import com.nutiteq.style.MarkerStyle;
import com.nutiteq.ui.Label;

public class Marker extends VectorElement {
	protected volatile MapPos mapPos;
	protected volatile MarkerStyle style;

	public Marker(MapPos mapPos, Label label, MarkerStyle style, Object userData) {
		super(label, userData);
		this.mapPos = mapPos;
		this.style = style;
	}

	public MapPos getMapPos() {
		return mapPos;
	}

	/** Read by MapView to draw the marker. */
	public MarkerStyle getStyle() {
		return style;
	}
}
