// Stand-in for the map engine's EPSG:3857 projection: spherical Mercator (R = 6378137) to and from WGS84.
package com.nutiteq.projections;

import com.nutiteq.components.Bounds;
import com.nutiteq.components.MapPos;

public class EPSG3857 extends Projection {
	private static final double R = 6378137;

	public EPSG3857() {
	}

	@Override
	public MapPos fromWgs84(double lon, double lat) {
		return new MapPos(Math.toRadians(lon) * R, R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
	}

	@Override
	public MapPos toWgs84(double x, double y) {
		return new MapPos(Math.toDegrees(x / R), Math.toDegrees(2 * Math.atan(Math.exp(y / R)) - Math.PI / 2));
	}

	/** Map units are the internal units here. */
	@Override
	public MapPos toInternal(double x, double y) {
		return new MapPos(x, y);
	}

	@Override
	public Bounds getBounds() {
		double h = Math.PI * R;
		return new Bounds(-h, h, h, -h);
	}
}
