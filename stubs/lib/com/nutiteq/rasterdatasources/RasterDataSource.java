// Stand-in for the map engine's raster data source: where a raster layer's tiles would come from.
package com.nutiteq.rasterdatasources;

import com.nutiteq.projections.Projection;

public abstract class RasterDataSource {
	public final Projection projection;
	private final int minZoom;
	private final int maxZoom;

	protected RasterDataSource(Projection projection, int minZoom, int maxZoom) {
		this.projection = projection;
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
	}
}
