package rs.jallerex;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import com.nutiteq.components.Bounds;
import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.Line;
import com.nutiteq.vectorlayers.GeometryLayer;
import rs.jallerex.search.CarRouteObject;

public class JalleRex extends Activity implements OrientationManager.OnChangedListener{

	public static JalleRex instance;
	
	private Handler handler;
	
	public MyMapView mapView;
	public boolean isLocationFixed;
	public int carRouteSelected;
	public CarRouteObject[] carRouteObject;
	public MapPos locationPos;

	public Autobus[] autobus;
	public Bounds[] busBox;
	
	public IconBar iconBar;
	
	public RouteView routeView;
	public AutobusView autobusView;
	
	public boolean isGPSstarted;
	
	private float zoom;
	
    private Intent i;
    private float mapRotation;  

    public Line[][] busLines;
    public int busIndex;
	private GeometryLayer publicLineLayer;
	
	private float mapTilt;
	
	public void showBus(){
		
		// Clears the follow flag that setGPS sets, so the map stops being treated as fixed on the
		// location.
		isLocationFixed = false;
		
		publicLineLayer.clear();
		
		for(int i =0;i<busLines[busIndex].length;i++)
			publicLineLayer.add(busLines[busIndex][i]);
		// Rotation and tilt are read now and reapplied after the bounding-box move, so the view
		// ends up with the same rotation and tilt.
		mapRotation = mapView.getMapRotation();
		mapTilt = mapView.getTilt();
		
		handler.postDelayed( new Runnable () {
			@Override
			public void run() {
				// busIndex is read when the task runs, 250 ms later. If it changes in between, the
				// box fits a different bus than the lines just drawn.
				mapView.setBoundingBox(busBox[busIndex], true, 1000);
				mapView.setMapRotation(mapRotation);
				mapView.setTilt(mapTilt);
			}
		}, 250 );
		
		
	}
	
	public void showDialogH ( final int d) {
		// showDialog runs later on the handler's thread, not in the caller's own stack.
		handler.post(new Runnable () {

			@Override
			public void run() {
				JalleRex.this.showDialog( d );
				
			} } );
	}
	public void startRouteinfo ( ) {
		i = new Intent(instance, RouteInfo.class);
		startActivity(i);
	}
	
	/**
	 * i == 0 fits the whole selected route. i > 0 focuses on routeMarker[i-1], and the icon bar
	 * index is shifted by one to match.
	 */
	public void showRouteInfo(final int i){
		isLocationFixed = false;
		if(i==0){
			mapRotation = mapView.getMapRotation();
			mapTilt = mapView.getTilt();
			handler.postDelayed( new Runnable () {
				@Override
				public void run() {
					iconBar.setIndex(i);
					
					routeView.postInvalidate();
					
					mapView.setBoundingBox(carRouteObject[carRouteSelected].routeBounds, true, 1000);
					mapView.setMapRotation(mapRotation);
					mapView.setTilt(mapTilt);
				}
			}, 250 );
		}
		else{
			handler.postDelayed((new Runnable() {
				@Override
				public void run() {
					iconBar.setIndex(i-1);
					
					routeView.refresh();
					
					mapView.setFocusPoint(carRouteObject[carRouteSelected].routeMarker[i-1].getMapPos(), 1000);	
					// Zooms only in, up to level 12 over 1000 ms. From 9.5 it zooms by 2.5; at 12
					// or more it leaves the zoom unchanged.
					if(mapView.getZoom()<12)
					mapView.zoom((float) (12-mapView.getZoom()), 1000);
				}
			}), 250);
		}
	}
	
	/**
	 * Same scheme as showRouteInfo, for autobus[busIndex]: i == 0 fits its bounds and i > 0
	 * focuses segment i-1.
	 */
	public void showBusInfo(final int i){
		
		isLocationFixed = false;
		if(i==0){
			mapRotation = mapView.getMapRotation();
			mapTilt = mapView.getTilt();
			
			handler.postDelayed((new Runnable() {
					@Override
					public void run() {
						iconBar.setIndex(i);
						autobusView.refresh();
						mapView.setBoundingBox(autobus[busIndex].bounds,true,1000);
						mapView.setMapRotation(mapRotation);
						mapView.setTilt(mapTilt);
					}
				}), 250);
		}
		else{
			handler.postDelayed((new Runnable() {
				@Override
				public void run() {
					iconBar.setIndex(i-1);
					autobusView.refresh();
					mapView.setFocusPoint(new MapPos(autobus[busIndex].segmenti.get(i-1).x, autobus[busIndex].segmenti.get(i-1).y), 1000);	
					if(mapView.getZoom()<12)
						mapView.zoom((float) (12-mapView.getZoom()), 1000);
				}
			}), 250);
		}
		
	}

	// Converts WGS84 longitude/latitude (degrees) to map coordinates: datum shift to the Bessel
	// ellipsoid, Gauss-Krueger projection, then offset into the map's own origin.
	public MapPos WGS84toMyProjection(double GeoDuzinaWGS, double GeoSirinaWGS){
		double lonRad = 3.14159265358979 * GeoDuzinaWGS / 180.0;
		double latRad = 3.14159265358979 * GeoSirinaWGS / 180.0;
		double Nwgs = Math.pow(6.378137E06, 2.0) / Math.sqrt(Math.pow(6.378137E06, 2.0) * Math.pow(Math.cos(latRad), 2.0)
				+ Math.pow(6.356752314E06, 2.0) * Math.pow(Math.sin(latRad), 2.0));
		double NadmorskaVisinaWGS = 0.0;
		double Xwgs = (Nwgs + NadmorskaVisinaWGS) * Math.cos(latRad) * Math.cos(lonRad);
		double Ywgs = (Nwgs + NadmorskaVisinaWGS) * Math.cos(latRad) * Math.sin(lonRad);
		double Zwgs = (Math.pow(6.356752314E06, 2.0) / Math.pow(6.378137E06, 2.0) * Nwgs + NadmorskaVisinaWGS)
				* Math.sin(latRad);
		// Datum shift: a near-identity rotation and scale (0.99999282) plus a translation.
		// MyProjectionToWGS applies the reverse, with mirrored signs and k = 1.00000718 ≈
		// 1/0.99999282.
		double Xscg = 0.99999282 * Xwgs - 6.512133242547601e-05 * Ywgs + 4.0943906020644e-06 * Zwgs - 575.2;
		double Yscg = 6.512133242547601e-05 * Xwgs + 0.99999282 * Ywgs + 2.3507831212559998e-05 * Zwgs - 172.7;
		double Zscg = -4.0943906020644e-06 * Xwgs - 2.3507831212559998e-05 * Ywgs + 0.99999282 * Zwgs - 396.9;
		// Math.atan returns only -90° to 90° and uses Y/X alone, so this longitude is right only
		// while Xscg is positive.
		double Lscg = Math.atan(Yscg / Xscg);
		double p = Math.sqrt(Math.pow(Xscg, 2.0) + Math.pow(Yscg, 2.0));
		double Ebesel = Math.sqrt((Math.pow(6.377397155E06, 2.0) - Math.pow(6.356078963E06, 2.0))
				/ Math.pow(6.377397155E06, 2.0));
		double Bnula = Math.atan(Zscg / ((1.0 - Math.pow(Ebesel, 2.0)) * p));
		double Nnula = Math.pow(6.377397155E06, 2.0) / Math.sqrt(Math.pow(6.377397155E06, 2.0)
				* Math.pow(Math.cos(Bnula), 2.0) + Math.pow(6.356078963E06, 2.0) * Math.pow(Math.sin(Bnula), 2.0));
		double Hnula = p / Math.cos(Bnula) - Nnula;
		double Bpopravljeno;
		// iterate the latitude until it converges
		for (Bpopravljeno = Math.atan(Zscg / ((1.0 - Math.pow(Ebesel, 2.0) * Nnula / (Nnula + Hnula)) * p)); Math.abs(Bpopravljeno
				- Bnula) > 1e-08; Bpopravljeno = Math.atan(Zscg
				/ ((1.0 - Math.pow(Ebesel, 2.0) * Nnula / (Nnula + Hnula)) * p))) {
			Bnula = Bpopravljeno;
			Nnula = Math.pow(6.377397155E06, 2.0) / Math.sqrt(Math.pow(6.377397155E06, 2.0)
					* Math.pow(Math.cos(Bnula), 2.0) + Math.pow(6.356078963E06, 2.0) * Math.pow(Math.sin(Bnula), 2.0));
			Hnula = p / Math.cos(Bnula) - Nnula;
		}
		double Bscg = Bpopravljeno;
		double cosBscg = Math.cos(Bscg);
		double ni = (Math.pow(6.377397155E06, 2.0) - Math.pow(6.356078963E06, 2.0)) / Math.pow(6.356078963E06, 2.0)
				* Math.pow(cosBscg, 2.0);
		double n = Math.pow(6.377397155E06, 2.0) / (6.356078963E06 * Math.sqrt(1.0 + ni));
		double t = Math.tan(Bscg);
		// Longitude measured from the projection's central meridian, in radians; the inverse adds
		// the same constant back.
		double l = Lscg - 0.3665191429188088;
		double Xgaus = n * cosBscg * l
				+ 0.0 * n * Math.pow(cosBscg, 3.0) * (1.0 - Math.pow(t, 2.0) + ni) * Math.pow(l, 3.0) + 0.0 * n
				* Math.pow(cosBscg, 5.0)
				* (5.0 - 18.0 * Math.pow(t, 2.0) + Math.pow(t, 4.0) + 14.0 * ni - 58.0 * Math.pow(t, 2.0) * ni)
				* Math.pow(l, 5.0) + 0.0 * n * Math.pow(cosBscg, 7.0)
				* (61.0 - 479.0 * Math.pow(t, 2.0) + 179.0 * Math.pow(t, 4.0) - Math.pow(t, 6.0)) * Math.pow(l, 7.0);
		double DBscg = 6.3667425203E06 * (-0.00251127456 * Math.sin(2.0 * Bscg) + Bscg
				+ 2.62771e-06 * Math.sin(4.0 * Bscg) + -3.42e-09 * Math.sin(6.0 * Bscg) + 5e-12 * Math.sin(8.0 * Bscg));
		double Ygaus = t / 2.0 * n * Math.pow(cosBscg, 2.0) * Math.pow(l, 2.0) + DBscg + t / 24.0 * n
				* Math.pow(cosBscg, 4.0) * (5.0 - Math.pow(t, 2.0) + 9.0 * ni + 4.0 * ni) * Math.pow(l, 4.0) + t / 720.0
				* n * Math.pow(cosBscg, 6.0)
				* (61.0 - 58.0 * Math.pow(t, 2.0) + Math.pow(t, 4.0) + 270.0 * ni - 330.0 * Math.pow(t, 2.0) * ni)
				* Math.pow(l, 6.0) + t / 40320.0 * n * Math.pow(cosBscg, 8.0)
				* (1385.0 - 3111.0 * Math.pow(t, 2.0) + 543.0 * Math.pow(t, 4.0) - Math.pow(t, 6.0)) * Math.pow(l, 8.0);
		// Projection scale 0.9999 and false easting 500000. The inverse divides by the scale again
		// with 1.000100010001 ≈ 1/0.9999.
		Xgaus = 0.9999 * Xgaus + 500000.0;
		Ygaus *= 0.9999;
		// Shift into the map's origin. y is flipped so it grows southward: a northing of 5000000
		// gives y = 124000. Both values are rounded to whole units first, so a round trip through
		// MyProjectionToWGS can differ by up to half a unit.
		long x = Math.round(Xgaus) - 324000L;
		long y = 5124000L - Math.round(Ygaus);
		return new MapPos(x, y);
	}

	// Inverse of WGS84toMyProjection: map coordinates back to WGS84 longitude/latitude in degrees.
	public MapPos MyProjectionToWGS(double GeoDuzinaGaus, double GeoSirinaGaus){
		// Undoes the map offset, false easting and scale from WGS84toMyProjection: x = (mapX +
		// 324000 - 500000) / 0.9999.
		double x = 1.000100010001 * (324000.0 + GeoDuzinaGaus - 500000.0);
		// Northing turned into an angle by the same factor 6.3667425203E06 that scales the
		// meridian arc DBscg in the forward conversion.
		double Ypom = 1.000100010001 * (5.124E06 - GeoSirinaGaus) / 6.3667425203E06;
		double Bf = 0.00251127324 * Math.sin(2.0 * Ypom) + Ypom + 3.67879e-06 * Math.sin(4.0 * Ypom)
				+ 7.38e-09 * Math.sin(6.0 * Ypom) + 1.7e-11 * Math.sin(8.0 * Ypom);
		double cosBf = Math.cos(Bf);
		double ni = (Math.pow(6.377397155E06, 2.0) - Math.pow(6.356078963E06, 2.0)) / Math.pow(6.356078963E06, 2.0)
				* Math.pow(cosBf, 2.0);
		double Nf = Math.pow(6.377397155E06, 2.0) / (6.356078963E06 * Math.sqrt(1.0 + ni));
		double tf = Math.tan(Bf);
		double B = tf / (2.0 * Math.pow(Nf, 2.0)) * (-1.0 - ni) * Math.pow(x, 2.0) + Bf + tf
				/ (24.0 * Math.pow(Nf, 4.0)) * (5.0 + 3.0 * Math.pow(tf, 2.0) + 6.0 * ni - 6.0 * Math.pow(tf, 2.0) * ni
				- 3.0 * Math.pow(ni, 2.0) - 9.0 * Math.pow(tf, 2.0) * Math.pow(ni, 2.0)) * Math.pow(x, 4.0) + tf
				/ (720.0 * Math.pow(Nf, 6.0)) * (-61.0 - 90.0 * Math.pow(tf, 2.0) - 45.0 * Math.pow(tf, 4.0)
				- 107.0 * ni + 162.0 * Math.pow(tf, 2.0) * ni + 45.0 * Math.pow(tf, 4.0) * ni) * Math.pow(x, 6.0) + tf
				/ (40320.0 * Math.pow(Nf, 8.0))
				* (1385.0 + 3633.0 * Math.pow(tf, 2.0) + 4095.0 * Math.pow(tf, 4.0) + 1575.0 * Math.pow(tf, 6.0))
				* Math.pow(x, 8.0);
		double l = 0.3665191429188088 + 1.0 / (Nf * cosBf) * x
				+ 1.0 / (6.0 * Math.pow(Nf, 3.0) * cosBf) * (-1.0 - 2.0 * Math.pow(tf, 2.0) - ni) * Math.pow(x, 3.0)
				+ 1.0 / (120.0 * Math.pow(Nf, 5.0) * cosBf)
				* (5.0 + 28.0 * Math.pow(tf, 2.0) + 24.0 * Math.pow(tf, 4.0) + 6.0 * ni + 8.0 * Math.pow(tf, 2.0) * ni)
				* Math.pow(x, 5.0) + 1.0 / (5040.0 * Math.pow(Nf, 7.0) * cosBf)
				* (-61.0 - 662.0 * Math.pow(tf, 2.0) - 1320.0 * Math.pow(tf, 4.0) - 720.0 * Math.pow(tf, 6.0))
				* Math.pow(x, 7.0);
		double Nbesel = Math.pow(6.377397155E06, 2.0) / Math.sqrt(Math.pow(6.377397155E06, 2.0)
				* Math.pow(Math.cos(B), 2.0) + Math.pow(6.356078963E06, 2.0) * Math.pow(Math.sin(B), 2.0));
		double Xscg = Math.cos(B) * Nbesel * Math.cos(l);
		double Yscg = Math.cos(B) * Nbesel * Math.sin(l);
		double Zscg = Math.pow(6.356078963E06, 2.0) / Math.pow(6.377397155E06, 2.0) * Nbesel * Math.sin(B);
		double k = 1.00000718;
		double Xwgs = k * Xscg + 6.51218e-05 * k * Yscg - 4.09442e-06 * k * Zscg + 575.2;
		double Ywgs = -6.51218e-05 * k * Xscg + k * Yscg - 2.3508e-05 * k * Zscg + 172.7;
		double Zwgs = 4.09442e-06 * k * Xscg + 2.3508e-05 * k * Yscg + k * Zscg + 396.9;
		// Same atan range limit as the forward conversion: correct only while Xwgs is positive.
		double GeoDuzinaWGS = Math.atan(Ywgs / Xwgs);
		double p = Math.sqrt(Math.pow(Xwgs, 2.0) + Math.pow(Ywgs, 2.0));
		double Ewgs = Math.sqrt((Math.pow(6.378137E06, 2.0) - Math.pow(6.356752314E06, 2.0))
				/ Math.pow(6.378137E06, 2.0));
		double GeoSirinaNula = Math.atan(Zwgs / ((1.0 - Math.pow(Ewgs, 2.0)) * p));
		double Nnula = Math.pow(6.378137E06, 2.0) / Math.sqrt(Math.pow(6.378137E06, 2.0)
				* Math.pow(Math.cos(GeoSirinaNula), 2.0)
				+ Math.pow(6.356752314E06, 2.0) * Math.pow(Math.sin(GeoSirinaNula), 2.0));
		double Hnula = p / Math.cos(GeoSirinaNula) - Nnula;
		double GeoSirinaPopravljeno;
		// iterate the latitude until it converges
		for (GeoSirinaPopravljeno = Math.atan(Zwgs / ((1.0 - Math.pow(Ewgs, 2.0) * Nnula / (Nnula + Hnula)) * p)); Math.abs(GeoSirinaPopravljeno
				- GeoSirinaNula) > 1e-08; GeoSirinaPopravljeno = Math.atan(Zwgs
				/ ((1.0 - Math.pow(Ewgs, 2.0) * Nnula / (Nnula + Hnula)) * p))) {
			GeoSirinaNula = GeoSirinaPopravljeno;
			Nnula = Math.pow(6.378137E06, 2.0) / Math.sqrt(Math.pow(6.378137E06, 2.0)
					* Math.pow(Math.cos(GeoSirinaNula), 2.0)
					+ Math.pow(6.356752314E06, 2.0) * Math.pow(Math.sin(GeoSirinaNula), 2.0));
			Hnula = p / Math.cos(GeoSirinaNula) - Nnula;
		}
		double GeoSirinaWGS = GeoSirinaPopravljeno;
		double Nwgs = Math.pow(6.378137E06, 2.0) / Math.sqrt(Math.pow(6.378137E06, 2.0)
				* Math.pow(Math.cos(GeoSirinaWGS), 2.0)
				+ Math.pow(6.356752314E06, 2.0) * Math.pow(Math.sin(GeoSirinaWGS), 2.0));
		double wgsX = 180.0 * GeoDuzinaWGS / 3.14159265358979;
		double wgsY = 180.0 * GeoSirinaWGS / 3.14159265358979;
		return new MapPos(wgsX, wgsY);
	}
	
	/**
	 * Returns true only when the map focused a known fix or GPS was just turned on. It returns
	 * false while waiting for a first fix and when the user is sent to the settings.
	 */
	public boolean setGPS(boolean checked){
		if(isGPSstarted){
			if(locationPos != null){
				isLocationFixed = checked;
				mapView.setFocusPoint(locationPos, 1000);
				return true;
			}
			else
				showToast(getResources().getString(R.string.gps_wait));
			return false;
		}
		if(isGPSEnabled()){
			turnOnGPS();
			return true;
		}
		else
			turnOnGPSSettings();
		return false;
	}
	
	/**
	 * Unlike setGPS, this never moves the map and returns true while GPS is started even without a
	 * fix.
	 */
	public boolean setGPS2(boolean checked){
		if(isGPSstarted){
			if(locationPos != null){
				isLocationFixed = checked;
			}
			else
				showToast(getResources().getString(R.string.gps_wait));
			return true;
		}
		if(isGPSEnabled()){
			turnOnGPS();
			return true;
		}
		else
			turnOnGPSSettings();
		return false;
	}
	
	public void showRouteDialog() {
		
		showDialogH(5);

	}

}
