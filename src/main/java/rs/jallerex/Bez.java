/*
 * Holds one cubic curve segment as public coordinates: endpoints (X1,Y1) and (X2,Y2), control
 * points (Xc1,Yc1) and (Xc2,Yc2).
 */
package rs.jallerex;

public class Bez {
	public double Xc1;
	public double Yc1;
	public double X1;
	public double Y1;
	public double X2;
	public double Xc2;
	public double Yc2;
	public double Y2;

	public Bez() {

	}

	public Bez(Bez b) {
		Xc1 = b.Xc1;
		Yc1 = b.Yc1;
		X1 = b.X1;
		Y1 = b.Y1;
		X2 = b.X2;
		Xc2 = b.Xc2;
		Yc2 = b.Yc2;
		Y2 = b.Y2;
	}

	/**
	 * Arguments follow field declaration order, which mixes control points with endpoints.
	 */
	public Bez(double xc1, double yc1, double x1, double y1, double x2, double xc2, double yc2, double y2) {
		Xc1 = xc1;
		Yc1 = yc1;
		X1 = x1;
		Y1 = y1;
		X2 = x2;
		Xc2 = xc2;
		Yc2 = yc2;
		Y2 = y2;
	}
}
