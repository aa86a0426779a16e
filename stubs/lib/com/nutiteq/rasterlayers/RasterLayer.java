// Stand-in for the map engine's raster (tile) layer: keeps its source, id and caching flag; loads and draws no tiles.
package com.nutiteq.rasterlayers;

import com.nutiteq.layers.Layer;
import com.nutiteq.rasterdatasources.RasterDataSource;

public class RasterLayer extends Layer {
	private final RasterDataSource dataSource;
	private final int id;
	private volatile boolean persistentCaching;

	public RasterLayer(RasterDataSource dataSource, int id) {
		super(dataSource.projection);
		this.dataSource = dataSource;
		this.id = id;
	}

	public void setPersistentCaching(boolean on) {
		persistentCaching = on;
	}
}
