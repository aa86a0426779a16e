package rs.jallerex;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;
import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.DynamicMarker;
import com.nutiteq.geometry.Line;
import com.nutiteq.style.LabelStyle;
import com.nutiteq.style.LineStyle;
import com.nutiteq.style.MarkerStyle;
import com.nutiteq.style.StyleSet;
import com.nutiteq.vectorlayers.GeometryLayer;
import com.nutiteq.vectorlayers.MarkerLayer;
import rs.jallerex.search.CarRouteObject;
import rs.jallerex.search.SearchBus;
import rs.jallerex.search.SearchCar;

public class JalleRex extends Activity implements OrientationManager.OnChangedListener
{

	public static JalleRex instance;

	public MyMapView mapView;
	private MarkerLayer pointLayer;
	private GeometryLayer pointLayerRoute;
	private GeometryLayer routeLineLayer;
	private GeometryLayer publicLineLayer;
	private MarkerLayer routeLayer;
	private Handler handler;
	private Intent i;
	public float density;
	private float mapRotation;
	private float mapTilt;
	public SearchResult searchResult;

	public IconBar iconBar;
	public RouteView routeView;
	public AutobusView autobusView;
	public GradskiView gradskiView;
	public Bitmap lineBitmap;
	public CarRouteObject[] carRouteObject;
	public int carRouteSelected;
	public Autobus[] autobus;
	public int busIndex;

	private MapPos startPoint;
	public MapPos endPoint;	
	public int toll;
	public int borderRadius;
	
	public boolean isCarRoute;
	public boolean isBusRoute;
	public boolean isWalkRoute;
	public boolean isStartPoint;
	public boolean isStartPoint2;
	public boolean isStartPoint3;
	public boolean isStartPoint4;
	public boolean isStartPoint5;
	public boolean isStartPoint6;
	public boolean isEndPoint;
	public boolean isEndPoint2;
	public boolean isSearchStart;
	public boolean isSearchStart2;
	public boolean isSearchStart3;
	public boolean isSearchStart4;
	public boolean isSearchStart5;
	public boolean isSearchStart6;
	public boolean isSearchEnd;
	public boolean isSearchEnd2;
	public boolean isPOIstart;
	public boolean isPOIstart2;
	public boolean isPOIstart3;
	public boolean isPOIstart4;
	public boolean isPOIstart5;
	public boolean isPOIstart6;
	public boolean isPOIend;
	public boolean isPOIend2;
	public boolean isCancled2;

	public int info;
	public MarkerStyle start;
	public MarkerStyle end;
	
	private SearchBus searchBus;
	private SearchCar searchCar;

	public String back;

	
	public boolean isLocationFixed;
	/**
	 * Offsets x by 262144 and negates y around 262144 before storing. For example, x = 10, y = 20
	 * gives (262154, 262124). Every setter that takes (x, y) uses this same transform, so all
	 * stored start and end points share one coordinate space.
	 */
	public void setStartPoint(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isSearchStart = false;
		showDialogH(7);
	}
	
	/**
	 * Uses the point last stored by showPoint, which already carries the offset. The point marker
	 * is cleared once it is consumed, so showPoint must run before this.
	 */
	public void setStartPoint2() {
		startPoint = new MapPos(pointX, pointY);
		pointLayer.clear();
		isStartPoint = false;
		showDialogH(7);
	}
	
	public void setStartPoint3(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isPOIstart = false;
		showDialogH(7);
	}
	
	public void setStartPoint4(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isSearchStart2 = false;
		showDialogH(11);
	}
	
	public void setStartPoint5() {
		startPoint = new MapPos(pointX, pointY);
		pointLayer.clear();
		isStartPoint2 = false;
		showDialogH(11);
	}
	
	public void setStartPoint6(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isPOIstart2 = false;
		showDialogH(11);
	}
	
	public void setStartPoint7(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isSearchStart3 = false;
		showDialogH(14);
	}
	
	public void setStartPoint8() {
		startPoint = new MapPos(pointX, pointY);
		pointLayer.clear();
		isStartPoint3 = false;
		showDialogH(14);
	}
	
	public void setStartPoint9(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isPOIstart3 = false;
		showDialogH(14);
	}
	
	public void setStartPoint10(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isSearchStart4 = false;
		showDialogH(17);
	}
	
	public void setStartPoint11() {
		startPoint = new MapPos(pointX, pointY);
		pointLayer.clear();
		isStartPoint4 = false;
		showDialogH(17);
	}
	
	public void setStartPoint12(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isPOIstart4 = false;
		showDialogH(17);
	}
	
	public void setStartPoint13(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isSearchStart5 = false;
		showDialogH(20);
	}
	
	public void setStartPoint14() {
		startPoint = new MapPos(pointX, pointY);
		pointLayer.clear();
		isStartPoint5 = false;
		showDialogH(20);
	}
	
	public void setStartPoint15(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isPOIstart5 = false;
		showDialogH(20);
	}
	
	public void setStartPoint16(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isSearchStart6 = false;
		showDialogH(23);
	}
	
	public void setStartPoint17() {
		startPoint = new MapPos(pointX, pointY);
		pointLayer.clear();
		isStartPoint6 = false;
		showDialogH(23);
	}
	
	public void setStartPoint18(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isPOIstart6 = false;
		showDialogH(23);
	}
	
	/**
	 * startPoint must already be set, because every route branch reads startPoint.x. The car, bus
	 * and walk flags are checked in that order, so only one search starts. Its flag is cleared
	 * first so a later end point does not start it again. If no flag is set, only the dialog is
	 * shown.
	 */
	public void setEndPoint(final double x, final double y) {
		endPoint = new MapPos(262144 + x, 262144 - y);
		isSearchEnd = false;
		showDialogH(9);
		// Reset before each search so networkError shows its toast unless this search is cancelled
		// afterwards.
		isCancled2 = false;

		if (isCarRoute) {
			isCarRoute = false;
			searchCar = new SearchCar(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					toll, 
					instance);
			searchCar.start();

		} else if (isBusRoute) {
			isBusRoute = false;
			searchBus = new SearchBus(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					instance);
			searchBus.start();
		} else if (isWalkRoute) {
			// Walking reuses SearchCar with 3 passed in the toll position.
			isWalkRoute = false;
			SearchCar searchCar = new SearchCar(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					3, 
					instance);
			searchCar.start();
		}

	}

	public void setEndPoint2() {
		endPoint = new MapPos(pointX, pointY);
		pointLayer.clear();
		isEndPoint = false;
		showDialogH(9);
		isCancled2 = false;

		if (isCarRoute) {
			isCarRoute = false;
			searchCar = new SearchCar(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					toll, 
					instance);
			searchCar.start();

		} else if (isBusRoute) {
			isBusRoute = false;
			searchBus = new SearchBus(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					instance);
			searchBus.start();
		} else if (isWalkRoute) {
			isWalkRoute = false;
			SearchCar searchCar = new SearchCar(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					3, 
					instance);
			searchCar.start();
		}

	}

	public void setEndPoint3(final double x, final double y) {
		endPoint = new MapPos(262144 + x, 262144 - y);
		isPOIend = false;
		showDialogH(9);
		isCancled2 = false;

		if (isCarRoute) {
			isCarRoute = false;
			searchCar = new SearchCar(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					toll, 
					instance);
			searchCar.start();

		} else if (isBusRoute) {
			isBusRoute = false;
			searchBus = new SearchBus(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					instance);
			searchBus.start();
		} else if (isWalkRoute) {
			isWalkRoute = false;
			SearchCar searchCar = new SearchCar(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					3, 
					instance);
			searchCar.start();
		}

	}
	
	/**
	 * Unlike setEndPoint through setEndPoint3, these only store the end point and open dialog 32.
	 * They start no search.
	 */
	public void setEndPoint4(final double x, final double y) {
		endPoint = new MapPos(262144 + x, 262144 - y);
		isPOIend2 = false;
		showDialogH(32);
	}
	
	public void setEndPoint5() {
		endPoint = new MapPos(pointX, pointY);
		pointLayer.clear();
		isEndPoint2 = false;
		showDialogH(32);
	}
	
	public void setEndPoint6(final double x, final double y) {
		endPoint = new MapPos(262144 + x, 262144 - y);
		isSearchEnd2 = false;
		showDialogH(32);
	}
	
	private double pointX;
	private double pointY;
	/**
	 * Starts a search with the start and end points already stored. It follows the same car, bus,
	 * walk order and flag clearing as setEndPoint.
	 */
	public void startRouteSearch() {
		showDialogH(9);
		isCancled2 = false;

		if (isCarRoute) {
			isCarRoute = false;
			searchCar = new SearchCar(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					toll, 
					instance);
			searchCar.start();

		} else if (isBusRoute) {
			isBusRoute = false;
			searchBus = new SearchBus(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					instance);
			searchBus.start();
		} else if (isWalkRoute) {
			isWalkRoute = false;
			SearchCar searchCar = new SearchCar(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					3, 
					instance);
			searchCar.start();
		}

	}
	
	private LabelStyle pointLabelStyle;
	public MyLabel pointLabel;
	public MapPos pointLocation;
	private MarkerStyle pointMarkerStyle;
	private DynamicMarker pointMarker;
	/**
	 * pointX and pointY keep the offset form for the setters, while the marker is placed at the
	 * raw latitude and longitude.
	 */
	public void showPoint(final double latitude, final double longitude, final String adress, final String info) {
		pointX = 262144 + latitude;
		pointY = 262144 - longitude;
		isLocationFixed = false;

		// The style is built inside the posted runnable because it reads mapView.getWidth().
		// Description text wraps at 70% of that width, so a 1080 px map wraps at 756 px. Sizes
		// scale by density; at density 2, the 16 description font becomes 32.
		handler.post(new Runnable() {

			@Override
			public void run() {
				pointLabelStyle = 
					LabelStyle
						.builder()
						.setBackgroundColor(
								com.nutiteq.components.Color.argb(255, 23, 144, 239))
						.setTitleFont(Typeface.DEFAULT, 0)
						.setDescriptionColor(
								com.nutiteq.components.Color.argb(255, 255, 255, 255))
						.setDescriptionAlign(Paint.Align.LEFT)
						.setEdgePadding(
								(int) (JalleRex.instance.density * 16.0F))
						.setDescriptionFont(null, 
								16 * density)
						.setDescriptionWrapWidth(
								(int) (mapView.getWidth() * 0.7f))
						.setEdgePadding((int) (JalleRex.instance.density * 12.0F))
						.setLinePadding((int) (4.0F * JalleRex.instance.density))
						.setBorderWidth(0)
						.setBorderRadius(borderRadius)
						.setBorderColor(0xFF000000)
						.setTipSize((int) (12 * density)).build();
				
				pointLabel = new MyLabel("", 
						adress, 
						pointLabelStyle, 
						(int) (12 * density), 
						Color.WHITE);
				pointLocation = new MapPos(latitude, longitude);
				pointMarker = new DynamicMarker(pointLocation, pointLabel, pointMarkerStyle, info);
				pointLayer.clear();
				pointLayer.add(pointMarker);
				mapView.selectVectorElement(pointMarker);
			}
		});

	}
	
	public void networkError() {
		removeDialog(9);
		if (!isCancled2) {
			showToast(getResources().getString(R.string.network_error));
		}
	}
	
	public void parsingError() {
		removeDialog(9);
		showToast(getResources().getString(R.string.parsing_error));
	}
	
	/**
	 * An empty message is replaced by the parsing error text. A null msg would throw on equals.
	 */
	public void routeError(String msg) {
		removeDialog(9);
		msg = msg.equals("") ? getResources().getString(R.string.parsing_error) : msg;
		showToast(msg);
	}
	
	/**
	 * A route with exactly two markers is reported as an error and the map is left as it was.
	 * Otherwise, only the first and last markers go on routeLayer, and the full marker array is
	 * handed to iconBar.
	 */
	private void endCarSearch(final int i) {
		if (carRouteObject[i].routeMarker.length == 2) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), getString(R.string.error)
							, Toast.LENGTH_LONG).show();
				}
			});
		} else {
			cleanMap2();
			// View changes are posted to the main looper, so they run on the UI thread whatever
			// thread calls this.
			new Handler(getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
				}
			});
			isLocationFixed = false;
			publicLineLayer.clear();
			StyleSet<LineStyle> lineStyleSet = new StyleSet<LineStyle>();
			lineStyleSet.setZoomStyle(
					0,
					LineStyle.builder().setBitmap(lineBitmap)
							.setWidth(0.05F * density)
							.setColor(Color.rgb(23, 124, 235))
							.build());
			// A single point is duplicated so the Line always gets at least two points. This
			// changes the stored list itself.
			if (carRouteObject[i].routePoints.size() == 1) {
				carRouteObject[i].routePoints.add(carRouteObject[i].routePoints.get(0));
			} 
			routeLineLayer.clear();
			routeLineLayer.add(new Line(carRouteObject[i].routePoints, null, lineStyleSet, null));
			routeLayer.clear();
			final int l = carRouteObject[i].routeMarker.length;
			routeLayer.add(carRouteObject[i].routeMarker[0]);
			routeLayer.add(carRouteObject[i].routeMarker[l - 1]);
			info = 0;
			iconBar.setPath(false);
			iconBar.setInfoEnable();
			iconBar.setMarker(carRouteObject[i].routeMarker, routeLayer, pointLayerRoute, routeView);
			iconBar.setDirectionEnable();

			new Handler(getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					routeView.setBitmaps(carRouteObject[i].directionImages);
					routeView.setVisibility(View.VISIBLE);
					back = "route"; 
				} 
			});

			// Rotation and tilt are saved before the bounding box is fitted 250 ms later. They are
			// reapplied right after, so the fitted view keeps the current rotation and tilt.
			mapRotation = mapView.getMapRotation();
			mapTilt = mapView.getTilt();

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mapView.setBoundingBox(carRouteObject[i].routeBounds, true, 1000);
					mapView.setMapRotation(mapRotation);
					mapView.setTilt(mapTilt);
				}
			}, 250);
			
			new Handler(getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					searchResult.reset();
					gradskiView.reset();
				} 
			});
		}
	}
	
	public void showCarRouteDialog() {
		showDialog(26);
	}
	
	/**
	 * Both route dialogs are removed first. With one route it is shown at once. With several,
	 * dialog 26 lets the user choose, and carRouteSelected is not set here.
	 */
	public void endCarSearch() {
		removeDialog(9);
		removeDialog(26);
		if (carRouteObject.length == 1) {
			carRouteSelected = 0;
			endCarSearch(carRouteSelected);
		} else {
			showDialog(26);
		}
	}
	
	/**
	 * Draws autobus[busIndex]. busIndex must be within the autobus array.
	 */
	private void endBus() {
		cleanMap2();
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
			}
		});
		isLocationFixed = false;
		publicLineLayer.clear();
		routeLineLayer.clear();
		routeLayer.clear();

		StyleSet<LineStyle> lineStyleSet = new StyleSet<LineStyle>();
		lineStyleSet.setZoomStyle(
				0,
				LineStyle.builder().setBitmap(lineBitmap)
						.setWidth(density * 0.05F)
						.setColor(Color.rgb(23, 124, 235))
						.build());
		
		StyleSet<LineStyle> lineStyleSet2 = new StyleSet<LineStyle>();
		lineStyleSet2.setZoomStyle(
				0,
				LineStyle.builder().setBitmap(lineBitmap)
						.setWidth(density * 0.05F)
						.setColor(Color.rgb(235, 23, 23))
						.build());
		
		// Segment 0 only adds the start marker, and the last segment only adds the end marker.
		// Neither is drawn as a line, whatever its msg. With a single segment there is no end
		// marker. Walking ("peske") parts use the red style and bus ("autobus") parts the blue
		// one.
		for (int i = 0; i < autobus[busIndex].segmenti.size(); i++) {
			if (i == 0) {
				routeLayer.add(autobus[busIndex].start);
			} else if (i == autobus[busIndex].segmenti.size() - 1) {
				routeLayer.add(autobus[busIndex].end);
				break;
			} else if (autobus[busIndex].segmenti.get(i).msg.equals("peske")) {
				// Same single-point padding as in endCarSearch, so each Line has at least two
				// points.
				if (autobus[busIndex].segmenti.get(i).koordinatePeske.size() == 1) {
					autobus[busIndex].segmenti.get(i).koordinatePeske.add(autobus[busIndex].segmenti.get(i).koordinatePeske.get(0));
				}
				routeLineLayer.add(new Line(autobus[busIndex].segmenti.get(i).koordinatePeske, null, lineStyleSet2, null));
			} else if (autobus[busIndex].segmenti.get(i).msg.equals("autobus")) {
				if (autobus[busIndex].segmenti.get(i).linijaKoordinate.size() == 1) {
					autobus[busIndex].segmenti.get(i).linijaKoordinate.add(autobus[busIndex].segmenti.get(i).linijaKoordinate.get(0));
				}
				routeLineLayer.add(new Line(autobus[busIndex].segmenti.get(i).linijaKoordinate, null, lineStyleSet, null));
			} else if (autobus[busIndex].segmenti.get(i).msg.equals("silazak")) {
				// Reading i + 1 stays in range because the last index exits through the branch
				// above before reaching here. A "silazak" segment takes the position of the
				// segment after it.
				autobus[busIndex].segmenti.get(i).x = autobus[busIndex].segmenti.get(i + 1).x;
				autobus[busIndex].segmenti.get(i).y = autobus[busIndex].segmenti.get(i + 1).y;
			}
		}

		info = 0;
		iconBar.setPath(false);
		iconBar.setInfoEnable();
		iconBar.setAutobus(pointLayerRoute);
		iconBar.setDirectionEnable();
		
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				autobusView.setBitmaps(autobus[busIndex].bitmaps);
				autobusView.setVisibility(View.VISIBLE);
				back = "autobus";
				JalleRex.instance.mapView
					.setFocusPoint(
						new MapPos(JalleRex.instance.mapView
										.getFocusPoint().x
										+ 0.001f, JalleRex.instance.mapView
										.getFocusPoint().y), 10);
			}
		});
		
		mapRotation = mapView.getMapRotation();
		mapTilt = mapView.getTilt();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mapView.setBoundingBox(autobus[busIndex].bounds, true, 1000);
				mapView.setMapRotation(mapRotation);
				mapView.setTilt(mapTilt);
			}
		}, 250);
		
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				searchResult.reset();
				gradskiView.reset();
			}
		});
	}
	
	/**
	 * Old route lines and markers are cleared and busIndex is reset to 0 before either path. With
	 * one result it is drawn directly; otherwise dialog 28 is shown.
	 */
	public void endBusSearch() {
		removeDialog(9);
		isLocationFixed = false;
		routeLineLayer.clear();
		routeLayer.clear();
		busIndex = 0;
		if (autobus.length == 1) {
			endBus();
		} else {
			showDialog(28);
		}
	}
	
	public void startBusInfo() {
		Intent i = new Intent(instance, BusInfo.class);
		startActivity(i);
	}
	
}
