package rs.jallerex;

import com.nutiteq.components.Bounds;
import com.nutiteq.projections.EPSG3857;

/**
 * Projection class Covered bounds are different than standard EPSG3857
 */
public class MyProjection extends EPSG3857 {

	public MyProjection() {
		super();
	}

	/**
	 * Covered bounds differ from standard EPSG3857
	 */
	@Override
	public Bounds getBounds() {
		// A square of side 524288 centered on the origin; ObjectsOnMap shifts server X/Y by the
		// same 262144.
		return new Bounds(-262144, 262144, 262144, -262144);
	}

}
