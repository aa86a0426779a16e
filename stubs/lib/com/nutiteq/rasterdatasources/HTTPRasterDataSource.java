// Stand-in for the map engine's HTTP tile source: keeps the URL template ({zoom}, {quadkey}) and fetches nothing.
package com.nutiteq.rasterdatasources;

import com.nutiteq.projections.Projection;

public class HTTPRasterDataSource extends RasterDataSource {
	private final String urlTemplate;

	public HTTPRasterDataSource(Projection projection, int minZoom, int maxZoom, String urlTemplate) {
		super(projection, minZoom, maxZoom);
		this.urlTemplate = urlTemplate;
	}
}
