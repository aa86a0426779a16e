// Stand-in for the map engine's marker layer: a vector layer of markers.
package com.nutiteq.vectorlayers;

import com.nutiteq.geometry.Marker;
import com.nutiteq.projections.Projection;

public class MarkerLayer extends VectorLayer<Marker> {
	public MarkerLayer(Projection projection) {
		super(projection);
	}
}
