// Stand-in for the map engine's projection: converts between WGS84 and map units and gives the projection's bounds.
package com.nutiteq.projections;

import com.nutiteq.components.Bounds;
import com.nutiteq.components.MapPos;

public abstract class Projection {
	/** WGS84 (lon, lat in degrees) to map units. */
	public abstract MapPos fromWgs84(double lon, double lat);

	/** Map units to WGS84: MapPos(lon, lat) in degrees. */
	public abstract MapPos toWgs84(double x, double y);

	/** Map units to the engine's internal units. */
	public abstract MapPos toInternal(double x, double y);

	/** The projection's extent in map units; its width sets the map's scale (see MapView). */
	public abstract Bounds getBounds();
}
