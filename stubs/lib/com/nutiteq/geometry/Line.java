// Stand-in for the map engine's line: a polyline with one style or a style per zoom.
package com.nutiteq.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.nutiteq.components.MapPos;
import com.nutiteq.style.LineStyle;
import com.nutiteq.style.StyleSet;
import com.nutiteq.ui.Label;

public class Line extends VectorElement {
	private final List<MapPos> points;
	private final StyleSet<LineStyle> styles;

	public Line(List<MapPos> points, Label label, LineStyle style, Object userData) {
		this(points, label, new StyleSet<LineStyle>(), userData);
		styles.setZoomStyle(0, style);
	}

	/** The list is copied: callers reuse and clear theirs. */
	public Line(List<MapPos> points, Label label, StyleSet<LineStyle> styles, Object userData) {
		super(label, userData);
		this.points = Collections.unmodifiableList(new ArrayList<MapPos>(points));
		this.styles = styles;
	}

	/** Read by MapView to draw the line. */
	public List<MapPos> getPoints() {
		return points;
	}

	/** Read by MapView to draw the line. */
	public StyleSet<LineStyle> getStyles() {
		return styles;
	}
}
