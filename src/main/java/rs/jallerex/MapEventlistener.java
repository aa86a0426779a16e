/*
 * Reacts to map callbacks: each move refreshes the compass and scale bar, switches the zoom
 * buttons at the zoom limits, and adds or removes stops around zoom 9. Clicks are dispatched on
 * the String userData tag of the clicked element. With no point-picking flag set on
 * JalleRex.instance, a click opens dialogs, parses stop tags into the bus lists on
 * JalleRex.instance, or starts a reverse lookup or a nearby object lookup. While a flag is set, a
 * map click places a tagged point and a label click with that tag calls the matching setter. Label
 * actions are posted to a Handler and run later.
 */
package rs.jallerex;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;

import com.nutiteq.MapView;
import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.VectorElement;
import com.nutiteq.ui.MapListener;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Map listener that keeps the compass, scale bar and zoom buttons in step with the map, and turns
 * map, element and label clicks into actions on JalleRex.instance.
 */
public class MapEventlistener extends MapListener {

	/**
	 * Created with no Looper argument, so it binds to the thread that builds this listener. Every
	 * Runnable posted from onLabelClicked runs there later, not inside the callback.
	 */
	private Handler handler = new Handler();

	private MapView mapView;
	private CompassView compassView;
	private IconBar iconBar;
	private ScaleBarView scaleBarView;
	private boolean last;
	/**
	 * Set once a zoom button has been disabled at a limit. onMapMoved then re-enables both buttons
	 * only on the first move back inside the range, not on every move.
	 */
	private boolean needChange = false;
	private Activity activity;

	public MapEventlistener(Activity activity, MapView mapView,
			CompassView compassView, IconBar iconBar, ScaleBarView scaleBarView) {
		super();

		this.activity = activity;
		this.mapView = mapView;
		this.compassView = compassView;
		this.iconBar = iconBar;
		this.scaleBarView = scaleBarView;
		// last records whether the map starts with a tilt of exactly 90.
		if (mapView.getTilt() == 90f)
			last = true;
		else
			last = false;
	}

	/**
	 * This override and the three below only delegate to MapListener and add no behaviour.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		super.onSurfaceCreated(gl, config);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		super.onSurfaceChanged(gl, width, height);
	}

	@Override
	public void onDrawFrameAfter3D(GL10 gl, float zoomPow2) {
		super.onDrawFrameAfter3D(gl, zoomPow2);
	}

	@Override
	public void onDrawFrameBefore3D(GL10 gl, float zoomPow2) {
		super.onDrawFrameBefore3D(gl, zoomPow2);
	}
	private boolean isStopsOnMap = false; 


	/**
	 * Holds the tag of the last clicked vector element, and serves as the parse cursor while a
	 * stop tag is split. A null tag becomes empty so the startsWith checks can't throw.
	 */
	private String clickedUserData = "";

	private String labelDescription;


	@Override
	public void onMapMoved() {

		compassView.notifyCompass();
		scaleBarView.notifyScaleBar();
		// The limits are tested by exact equality. A zoom between the limits re-enables both
		// buttons, but only when needChange shows that one was disabled.
		if (mapView.getZoom() == JalleRex.MIN_ZOOM) {

			iconBar.setZoomOutDisable();
			needChange = true;
		} else if (mapView.getZoom() == JalleRex.MAX_ZOOM) {
			iconBar.setZoomInDisable();
			needChange = true;

		} else if (needChange) {
			iconBar.setZoomInEnable();
			iconBar.setZoomOutEnable();
			needChange = false;
		}
		// Stops are added at zoom 9 and above and removed below it. The isStopsOnMap checks skip
		// an add when stops are already shown and a remove when they are not.
		if (JalleRex.instance.isStops) {
			if (JalleRex.instance.isStopsOnMap && mapView.getZoom() < 9) {
				JalleRex.instance.removeStops();
			}
			if (!JalleRex.instance.isStopsOnMap && mapView.getZoom() >= 9) {
				JalleRex.instance.addStops();
			}
		}
	}

	@Override
	public void onVectorElementClicked(VectorElement vectorElement, double x,
			double y, boolean isLongClick) {
	
		// The cast assumes userData is a String or null.
		clickedUserData = (String) vectorElement.userData;
		if (clickedUserData == null) {
			clickedUserData = "";
		}

		if (clickedUserData.startsWith("direction")) {

			// Strips the nine-character "direction" prefix; for example, "directionpoi" becomes
			// "poi", which the tag check at the end of the method then matches.
			clickedUserData = clickedUserData.substring(9);

		} else if (clickedUserData.startsWith("stops")) {
		

			// Fresh lists replace the previous stop's data before parsing. The tag must read
			// prefix;name;lines;ids;types; with every field followed by a semicolon. Example:
			// "stops;Main;1, 2;10, 20;bus, tram;" gives busName "Main", busLine [1, 2], busId [10,
			// 20] and busType [bus, tram].
			JalleRex.instance.busId = new ArrayList<String>();
			JalleRex.instance.busLine = new ArrayList<String>();
			JalleRex.instance.busType = new ArrayList<String>();

			// skip prefix
			int c = clickedUserData.indexOf(";");
			clickedUserData = clickedUserData.substring(c + 1);
			// find name
			c = clickedUserData.indexOf(";");

			JalleRex.instance.busName = clickedUserData.substring(0, c);
			JalleRex.instance.name = JalleRex.instance.busName;

			clickedUserData = clickedUserData.substring(c + 1);
			c = clickedUserData.indexOf(";");

			// A comma is appended to each list so every entry, the last included, ends in a comma,
			// and the loop below can cut all entries the same way.
			String line = clickedUserData.substring(0, c) + ",";
			clickedUserData = clickedUserData.substring(c + 1);
			c = clickedUserData.indexOf(";");

			String id = clickedUserData.substring(0, c) + ",";
			clickedUserData = clickedUserData.substring(c + 1);
			c = clickedUserData.indexOf(";");

			String type = clickedUserData.substring(0, c) + ",";

			// The loop counts entries by id and stops when id has no comma left. Each id therefore
			// needs a matching entry in line and in type.
			for (;;) {

				c = id.indexOf(",");
				if (c == -1) {
					break;
				}
				JalleRex.instance.busId.add(id.substring(0, c).trim());
				id = id.substring(c + 1);

				c = line.indexOf(",");
				JalleRex.instance.busLine.add(line.substring(0, c).trim());
				line = line.substring(c + 1);
				
				c = type.indexOf(",");
				JalleRex.instance.busType.add(type.substring(0, c).trim());
				type = type.substring(c + 1);
			}

			JalleRex.instance.showBusStation2(new PointF((float) x,(float) y));
		
		

		} else if (clickedUserData.startsWith("gps")) {

		}
		// This runs after the branches above. For direction data it tests the text after the
		// prefix; for stop data it tests the text left after parsing.
		if (clickedUserData.equals("poi") || clickedUserData.equals("search")
				|| clickedUserData.equals("obj") || clickedUserData.equals("long")) {
			JalleRex.instance.searchResult.setVisibility(View.VISIBLE);
		}

	}
	private String elementUserData;
	private MapPos mapPos;
	
	@Override
	public void onLabelClicked(VectorElement vectorElement,
			boolean isLongClick) {
		// Point-picking mode is on when any of these eight flags is set. With none set, label tags
		// open dialogs or views; otherwise they complete the point selection.
		if (!JalleRex.instance.isStartPoint && !JalleRex.instance.isEndPoint
				&& !JalleRex.instance.isEndPoint2
				&& !JalleRex.instance.isStartPoint2 && !JalleRex.instance.isStartPoint3 && !JalleRex.instance.isStartPoint4
				&& !JalleRex.instance.isStartPoint5 && !JalleRex.instance.isStartPoint6) {
			elementUserData = (String) vectorElement.userData;
		
			if (elementUserData == null) {
				elementUserData = "";
			}

			if (elementUserData.equals("search")) {

				// Each action is posted so it runs on the handler's thread. The search, poi, bus
				// and obj branches also call setColor on a stored label.
				handler.post(new Runnable() {
					
					public void run() {
						activity.showDialog(JalleRex.SEARCH_LABEL_CLICKED_DIALOG);
						JalleRex.instance.searchLabel.setColor();

					}
				});
			} else if (elementUserData.equals("poi")) {

				handler.post(new Runnable() {

					public void run() {
						activity.showDialog(JalleRex.POI_LABEL_CLICKED_DIALOG);
						JalleRex.instance.poiLabel.setColor();

					}
				});
			} else if (elementUserData.equals("bus")) {

				handler.post(new Runnable() {

					public void run() {
						activity.showDialog(JalleRex.BUS_LINE_DIALOG);
						JalleRex.instance.busStationLabel.setColor();

					}
				});
			} else if (elementUserData.equals("obj")) {

				handler.post(new Runnable() {
					public void run() {
						activity.showDialog(JalleRex.OBJECT_LABEL_CLICKED_DIALOG);
						JalleRex.instance.busStationLabel.setColor();

					}
				});
			} else if (elementUserData.startsWith("stops")) {

				// Same format as the stop parsing in onVectorElementClicked. The posted task parses
				// the tag of this label, kept when posted, so a later label click can't change it.
				final String tag = elementUserData;
				handler.post(new Runnable() {

					public void run() {
						String elementUserData = tag;

						JalleRex.instance.busId = new ArrayList<String>();
						JalleRex.instance.busLine = new ArrayList<String>();
						JalleRex.instance.busType = new ArrayList<String>();

						// skip prefix
						int c = elementUserData.indexOf(";");
						elementUserData = elementUserData
								.substring(c + 1);
						// find name
						c = elementUserData.indexOf(";");

						JalleRex.instance.busName = elementUserData
								.substring(0, c);
						JalleRex.instance.name = JalleRex.instance.busName;

						elementUserData = elementUserData.substring(c + 1);
						c = elementUserData.indexOf(";");

						String line = elementUserData.substring(0, c) + ",";
						elementUserData = elementUserData.substring(c + 1);
						c = elementUserData.indexOf(";");

						String id = elementUserData.substring(0, c) + ",";
						elementUserData = elementUserData.substring(c + 1);
						c = elementUserData.indexOf(";");

						String type = elementUserData.substring(0, c) + ",";

						for (;;) {

							c = id.indexOf(",");
							if (c == -1) {
								break;
							}
							JalleRex.instance.busId.add(id.substring(0, c).trim());
							id = id.substring(c + 1);

							c = line.indexOf(",");
							JalleRex.instance.busLine.add(line.substring(0, c).trim());
							line = line.substring(c + 1);
							
							c = type.indexOf(",");
							JalleRex.instance.busType.add(type.substring(0, c).trim());
							type = type.substring(c + 1);
						}

						// The dialog opens in the same posted task, right after the lists are
						// filled.
						activity.showDialog(JalleRex.BUS_LINE_DIALOG);
						((MyLabel) vectorElement.getLabel()).setColor();

					}
				});
			} else if (elementUserData.equals("long")) {

				// A null description is treated as empty. The posted task reads the
				// labelDescription field when it runs, not when it is posted.
				labelDescription = ((MyLabel) vectorElement.getLabel())
						.getDescription();
				if (labelDescription == null) {
					labelDescription = "";
				}
				handler.post(new Runnable() {
					public void run() {
						boolean checkMsg = false;
						// If the description equals one of the four status strings (loading,
						// network error, parsing error, address not found), only the colour is
						// reset. Any other text opens the long-click dialog.
						if (labelDescription.equals(activity.getResources()
								.getString(R.string.address_loading))) {
							checkMsg = true;
						}
						if (labelDescription.equals(activity.getResources()
								.getString(R.string.network_error))) {
							checkMsg = true;
						}
						if (labelDescription.equals(activity.getResources()
								.getString(R.string.parsing_error))) {
							checkMsg = true;
						}
						if (labelDescription.equals(activity.getResources()
								.getString(R.string.address_not_found))) {
							checkMsg = true;
						}
						if (!checkMsg) {
							activity.showDialog(JalleRex.LONG_CLICK_DIALOG);
							JalleRex.instance.longClickLabel.setColor();
						} else {
							JalleRex.instance.longClickLabel.setColor();
						}
					}
				});
			} else if (elementUserData.startsWith("direction")) {

				handler.post(new Runnable() {

					@Override
					public void run() {
						JalleRex.instance.startRouteinfo();
						((MyLabel) vectorElement.getLabel()).setColor();

					}
				});
			}
		} else {

			elementUserData = (String) vectorElement.userData;
			if (elementUserData == null) {
				elementUserData = "";
			}

			// Each tag here equals the last argument that onMapClicked passes to showPoint for the
			// same flag. Every branch resets the colour of pointLabel before calling its setter.
			if (elementUserData.equals("start")) {

				handler.post(new Runnable() {

					public void run() {
						JalleRex.instance.pointLabel.setColor();
						JalleRex.instance.setStartPoint2();

					}
				});
			} else if (elementUserData.equals("end")) {

				handler.post(new Runnable() {

					public void run() {
						JalleRex.instance.pointLabel.setColor();

						JalleRex.instance.setEndPoint2();
					}
				});
			} else if (elementUserData.equals("end2")) {

				handler.post(new Runnable() {

					public void run() {
						JalleRex.instance.pointLabel.setColor();

						JalleRex.instance.setEndPoint5();
					}
				});
			} else if (elementUserData.equals("start2")) {

				handler.post(new Runnable() {

					public void run() {
						JalleRex.instance.pointLabel.setColor();

						JalleRex.instance.setStartPoint5();
					}
				});
			} else if (elementUserData.equals("start3")) {

				handler.post(new Runnable() {

					public void run() {
						JalleRex.instance.pointLabel.setColor();

						JalleRex.instance.setStartPoint8();
					}
				});
			} else if (elementUserData.equals("start4")) {

				handler.post(new Runnable() {

					public void run() {
						JalleRex.instance.pointLabel.setColor();

						JalleRex.instance.setStartPoint11();
					}
				});
			} else if (elementUserData.equals("start5")) {

				handler.post(new Runnable() {

					public void run() {
						JalleRex.instance.pointLabel.setColor();

						JalleRex.instance.setStartPoint14();
					}
				});
			} else if (elementUserData.equals("start6")) {

				handler.post(new Runnable() {

					public void run() {
						JalleRex.instance.pointLabel.setColor();

						JalleRex.instance.setStartPoint17();
					}
				});
			}

		}
	}
	private ReGeocoding reGeocoding;
	private ObjectsOnMap objectsOnMap;
	
	@Override
	public void onMapClicked(double x, double y, boolean isLongClick) {
		
		// Both flags are cleared on every map click, before any branch runs.
		JalleRex.instance.isShownObject = false;
		JalleRex.instance.isShownStops = false;
		
		if (!JalleRex.instance.isStartPoint && !JalleRex.instance.isEndPoint
				&& !JalleRex.instance.isEndPoint2
				&& !JalleRex.instance.isStartPoint2 && !JalleRex.instance.isStartPoint3 && !JalleRex.instance.isStartPoint4
				&& !JalleRex.instance.isStartPoint5 && !JalleRex.instance.isStartPoint6) {
			// A long click starts a reverse lookup. A short click clears a visible search result
			// and may look up nearby objects.
			if (isLongClick) {
				// A lookup starts only with no route or bus view shown and no line drawn.
				if (JalleRex.instance.routeView.getVisibility() != View.VISIBLE
						&& JalleRex.instance.autobusView.getVisibility() != View.VISIBLE
						&& JalleRex.instance.isLineOnMap != true) {
					JalleRex.instance.showLongClick(x, y, activity.getResources()
							.getString(R.string.address_loading));

					// Any earlier lookup is disconnected before the field is replaced, so the
					// field refers only to the newest lookup.
					if (reGeocoding != null)
						reGeocoding.disconnect();
					// The first two arguments are x and y shifted by the same offset used for
					// mapPos in the short-click branch, with y negated. The unshifted point is
					// passed as a MapPos.
					reGeocoding = new ReGeocoding(262144.0 + x,
							262144.0 - y, new MapPos(x, y));

					reGeocoding.start();
				}
				
			} else {
				if (JalleRex.instance.searchResult.isVisible() && JalleRex.instance.searchResult.getVisibility()==View.VISIBLE) {
					JalleRex.instance.cleanSearch();
				}

				// check zoom for object/bus station
				if (mapView.getZoom() > 10.7f
						&& JalleRex.instance.routeView.getVisibility() != View.VISIBLE
						&& JalleRex.instance.autobusView.getVisibility() != View.VISIBLE
						&& JalleRex.instance.isLineOnMap == false) {

					// The shifted position is kept in mapPos and copied to busX and busY on
					// JalleRex.instance.
					mapPos = new MapPos(262144.0 + x,
							262144.0 - y);

					JalleRex.instance.busX = mapPos.x;
					JalleRex.instance.busY = mapPos.y;

					// The rounded zoom picks a factor z: 11 gives 0.8, 12 gives 0.6, 13 gives 0.3,
					// and any other value keeps 1.2. Example: zoom 12.4 rounds to 12, so with
					// density 2, metar = (int)(2 * 20 * 0.6) = 24.
					int zoom = Math.round(mapView.getZoom());

					float z = 1.2f;
					switch (zoom) {
					case 10:
						z = 1.2f;
						break;
					case 11:
						z = 0.8f;
						break;
					case 12:
						z = 0.6f;
						break;
					case 13:
						z = 0.3f;
						break;
					}
					int metar = (int) (JalleRex.instance.density * 20 * z);

					// As with reGeocoding, any earlier object lookup is disconnected before a new
					// one starts.
					if (objectsOnMap != null)
							objectsOnMap.disconnect();
					objectsOnMap = new ObjectsOnMap(262144.0 + x,
							262144.0 - y, zoom, metar, mapPos);
					objectsOnMap.start();
				}
			}
			
			
		} else {
			// In pick mode, the first set flag in this order wins. Start flags use the start_a
			// text and end flags the start_b text. The tag passed to showPoint is one of those
			// checked in the point branch of onLabelClicked.
			if (JalleRex.instance.isStartPoint) {
				JalleRex.instance.showPoint(x, y, activity.getResources()
						.getString(R.string.start_a), "start");

			} else if (JalleRex.instance.isEndPoint) {
				JalleRex.instance.showPoint(x, y, activity.getResources()
						.getString(R.string.start_b), "end");

			} else if (JalleRex.instance.isEndPoint2) {
				JalleRex.instance.showPoint(x, y, activity.getResources()
						.getString(R.string.start_b), "end2");

			} else if (JalleRex.instance.isStartPoint2) {
				JalleRex.instance.showPoint(x, y, activity.getResources()
						.getString(R.string.start_a), "start2");
			} else if (JalleRex.instance.isStartPoint3) {
				JalleRex.instance.showPoint(x, y, activity.getResources()
						.getString(R.string.start_a), "start3");

			} else if (JalleRex.instance.isStartPoint4) {
				JalleRex.instance.showPoint(x, y, activity.getResources()
						.getString(R.string.start_a), "start4");
			} else if (JalleRex.instance.isStartPoint5) {
				JalleRex.instance.showPoint(x, y, activity.getResources()
						.getString(R.string.start_a), "start5");

			} else if (JalleRex.instance.isStartPoint6) {
				JalleRex.instance.showPoint(x, y, activity.getResources()
						.getString(R.string.start_a), "start6");
			}
		}

	}
}
