// Stand-in for the map engine's geometry layer: a vector layer of lines, points and other elements.
package com.nutiteq.vectorlayers;

import com.nutiteq.geometry.VectorElement;
import com.nutiteq.projections.Projection;

public class GeometryLayer extends VectorLayer<VectorElement> {
	public GeometryLayer(Projection projection) {
		super(projection);
	}
}
