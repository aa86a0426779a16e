// Stand-in for the map engine's dynamic marker: a marker whose position, rotation and style change in place.
package com.nutiteq.geometry;

import com.nutiteq.components.MapPos;
import com.nutiteq.style.MarkerStyle;
import com.nutiteq.ui.Label;

public class DynamicMarker extends Marker {
	private volatile float rotation;

	public DynamicMarker(MapPos mapPos, Label label, MarkerStyle style, Object userData) {
		super(mapPos, label, style, userData);
	}

	public void setMapPos(MapPos mapPos) {
		this.mapPos = mapPos;
	}

	/** Degrees, as last set; 0 at first. */
	public float getRotation() {
		return rotation;
	}

	public void setRotation(float degrees) {
		rotation = degrees;
	}

	public void setStyle(MarkerStyle style) {
		this.style = style;
	}
}
