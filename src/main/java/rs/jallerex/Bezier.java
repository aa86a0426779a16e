/*
 * Flattens cubic curves into pieces whose control points lie within a fixed distance of their
 * chord. flatten passes each input segment to add, which measures it with maxFlatness and
 * distanceFromAnch. A piece that is too curved is halved by subDivideBezier, and add recurses on
 * the left half, then the right, so accepted pieces collect in res in curve order. flatten
 * replaces res on each call.
 */
package rs.jallerex;

import java.util.ArrayList;

public class Bezier {
	private final static double TOLERANCE = 0.75;

	private ArrayList<Bez> res = new ArrayList<Bez>();

	/**
	 * Returns the distance from C to segment A-B, where r is C's projection as a fraction of A to
	 * B. Example: C=(1,1), A=(0,0), B=(2,0) gives r=2/4=0.5, s=-0.5 and d=0.5*2=1.
	 */
	private double distanceFromAnch(double cx, double cy, double ax, double ay, double bx, double by) {
		double r_numerator = (cx - ax) * (bx - ax) + (cy - ay) * (by - ay);
		double r_denomenator = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
		double r = r_numerator / r_denomenator;
		double d;

		// When A equals B, r is 0/0, which is NaN, so both tests fail and the else branch measures
		// the distance to the point.
		if ((r >= 0) && (r <= 1)) {
			double s = ((ay - cy) * (bx - ax) - (ax - cx) * (by - ay)) / r_denomenator;

			d = Math.abs(s) * Math.sqrt(r_denomenator);
		} else {
			double dist1 = (cx - ax) * (cx - ax) + (cy - ay) * (cy - ay);
			double dist2 = (cx - bx) * (cx - bx) + (cy - by) * (cy - by);
			if (dist1 < dist2)
				d = Math.sqrt(dist1);
			else
				d = Math.sqrt(dist2);
		}
		return d;
	}

	private double maxFlatness(Bez o) {
		double f1 = distanceFromAnch(o.Xc1, o.Yc1, o.X1, o.Y1, o.X2, o.Y2);
		double f2 = distanceFromAnch(o.Xc2, o.Yc2, o.X1, o.Y1, o.X2, o.Y2);

		return Math.max(f1, f2);
	}

	private class Poi {
		double x;
		double y;
	}

	private Poi interpolate(double aX, double aY, double bX, double bY, final double t) {
		final double X = (aX + (bX - aX) * t);
		final double Y = (aY + (bY - aY) * t);
		Poi point = new Poi();
		point.x = X;
		point.y = Y;
		return point;
	}

	private final static double INTERPOLATE_FACTOR = 0.5;

	/**
	 * Splits at t=0.5 by repeated midpoints. Parameters run start, control1, control2, end, unlike
	 * the Bez constructor.
	 */
	private Bez[] subDivideBezier(final double X1, final double Y1, final double Xc1, final double Yc1,
			final double Xc2, final double Yc2, final double X2, final double Y2) {
		Poi r = interpolate(X1, Y1, Xc1, Yc1, INTERPOLATE_FACTOR);
		final double P01x = r.x;
		final double P01y = r.y;
		r = interpolate(Xc1, Yc1, Xc2, Yc2, INTERPOLATE_FACTOR);
		final double P12x = r.x;
		final double P12y = r.y;
		r = interpolate(Xc2, Yc2, X2, Y2, INTERPOLATE_FACTOR);
		final double P23x = r.x;
		final double P23y = r.y;

		r = interpolate(P01x, P01y, P12x, P12y, INTERPOLATE_FACTOR);
		final double P0112x = r.x;
		final double P0112y = r.y;
		r = interpolate(P12x, P12y, P23x, P23y, INTERPOLATE_FACTOR);
		final double P1223x = r.x;
		final double P1223y = r.y;

		r = interpolate(P0112x, P0112y, P1223x, P1223y, INTERPOLATE_FACTOR);
		final double resx = r.x;
		final double resy = r.y;

		Bez[] out = new Bez[] { new Bez(), new Bez() };

		out[0].X1 = X1;
		out[0].Y1 = Y1;
		out[0].X2 = resx;
		out[0].Y2 = resy;
		out[0].Xc1 = P01x;
		out[0].Yc1 = P01y;
		out[0].Xc2 = P0112x;
		out[0].Yc2 = P0112y;

		out[1].X1 = resx;
		out[1].Y1 = resy;
		out[1].X2 = X2;
		out[1].Y2 = Y2;
		out[1].Xc1 = P1223x;
		out[1].Yc1 = P1223y;
		out[1].Xc2 = P23x;
		out[1].Yc2 = P23y;

		return out;
	}

	private void add(Bez o, double tolerance) {
		// Strict less-than, so a piece whose flatness exactly equals the tolerance is split again.
		if (maxFlatness(o) < tolerance) {
			res.add(o);
		} else {
			Bez arr[] = subDivideBezier(o.X1, o.Y1, o.Xc1, o.Yc1, o.Xc2, o.Yc2, o.X2, o.Y2);
			add(arr[0], tolerance);
			add(arr[1], tolerance);
		}
	}

	public ArrayList<Bez> flatten(Bez[] arr, double tolerance) {
		tolerance = TOLERANCE;
		res = new ArrayList<Bez>();

		int l = arr.length;
		for (int i = 0; i < l; i++) {
			add(arr[i], tolerance);
		}
		// Appends a copy of the last piece with its start moved onto its end. An empty input array
		// leaves res empty, so get(-1) throws.
		Bez o = new Bez(res.get(res.size() - 1));
		o.X1 = o.X2;
		o.Y1 = o.Y2;
		res.add(o);
		return res;
	};

}
