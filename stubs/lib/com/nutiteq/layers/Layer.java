// Stand-in for the map engine's layer: what MapView's layer list holds (raster and vector layers alike).
package com.nutiteq.layers;

import com.nutiteq.projections.Projection;

public abstract class Layer {
	private final Projection projection;

	protected Layer(Projection projection) {
		this.projection = projection;
	}

	/** Read by MapView for the width of the projection's bounds (its scale). */
	public Projection getProjection() {
		return projection;
	}
}
