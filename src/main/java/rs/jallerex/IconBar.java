/*
 * Draws a floating bar of map buttons on a grid of four columns by four rows and turns touches on
 * those buttons into map and app actions. The right column holds path, GPS, zoom in and zoom out
 * when JalleRex.instance.isZoom is set; otherwise it holds only path and GPS, lower down. Info and
 * the two arrows sit along the bottom row. onTouch marks a button pressed on DOWN, cancels the
 * press on MOVE once the finger leaves the cell, and acts on UP, while onDraw picks each bitmap
 * from the same pressed and released flags. setMarker or setAutobus decides whether the arrows
 * walk route markers or bus segments, and setIndex, right and left move a highlight point and
 * recentre the map.
 */
package rs.jallerex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.nutiteq.MapView;
import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.Marker;
import com.nutiteq.geometry.Point;
import com.nutiteq.vectorlayers.GeometryLayer;
import com.nutiteq.vectorlayers.MarkerLayer;

@SuppressLint({ "ClickableViewAccessibility", "NewApi" })
public class IconBar extends View implements View.OnTouchListener {
	
	// Set by setMarker. onTouch asks it to step when an arrow is released in state 0, and redraws
	// it after every touch event when it is not null.
	private RouteView routeView;
	// Set through setAutobusView and used like routeView, but while state is 1.
	AutobusView autobusView;
	// Holds the single highlight point placed by setIndex, right and left. clear() empties it, and
	// it must be set before any of those steps run.
	private GeometryLayer pointLayer;
	private MarkerLayer routeLayer;
	private MapView mapView;
	private Point point;
	// Route markers walked in state 0; index ranges from 0 to marker.length - 1, and the first and
	// last entries never get a highlight point.
	private Marker[] marker;
	// Read only when the GPS button is released in the fix state, to decide whether the rotate
	// state can be entered; setOrientation must have been called by then.
	private OrientationManager mOrientationManager;
	private boolean isInfoVisible = false;
	private boolean isDirectionVisible = false;
	// Each button has a Normal and a Hover flag. onDraw draws the normal bitmap when Normal is
	// set, otherwise the hover bitmap when Hover is set, and nothing when both are clear.
	private boolean isZoomInNormal = true;
	private boolean isZoomInHover = false;
	private boolean isZoomOutNormal = true;
	private boolean isZoomOutHover = false;
	// The four GPS icons share one cell and all start cleared, so none is drawn until setGPS,
	// setOn or a press on that cell sets one of their flags.
	private boolean isGpsOnNormal = false;
	private boolean isGpsOnHover = false;
	// Shows the path button and also gates its hit test on DOWN; changed through setPath.
	private boolean isPath = true;
	private boolean isGpsOffNormal = false;
	private boolean isGpsOffHover = false;
	private boolean isGpsFixNormal = false;
	private boolean isGpsFixHover = false;
	private boolean isGpsTurnNormal = false;
	private boolean isGpsTurnHover = false;
	private boolean isPathNormal = true;
	private boolean isPathHover = false;
	private boolean isLeftNormal = true;
	private boolean isLeftHover = false;
	private boolean isRightNormal = true;
	private boolean isRightHover = false;
	private boolean isInfoNormal = true;
	private boolean isInfoHover = false;
	// Reset at the start of each event and returned by onTouch; a false return lets the event go
	// on to the view's own onTouchEvent.
	private boolean touchConsumed = false;
	// Current position in the active list, either route markers or bus segments. It is public and
	// is also changed by setIndex, right and left.
	public int index;
	// -1 while no highlight point is on pointLayer; otherwise the index at which the current point
	// was placed.
	private int addedMarker = -1;
	// -1 before any mode is chosen, 0 after setMarker (route markers), 1 after setAutobus (bus
	// segments).
	private int state = -1;
	// Last touch position; y has h subtracted so it is measured in the same grid coordinates as
	// the cells.
	private int x;
	private int y;
	// 0 off, 1 on, 2 fix, 3 fix with rotation. It picks which GPS flags a press sets and which
	// transition a release runs.
	private int gpsState = 0;
	// Map zoom read at the start of every touch event, then shifted on a zoom release.
	private float z;
	// Each hover bitmap decodes the same drawable resource as its normal one, so both flags of a
	// button draw the same image.
	private Bitmap zoomInNormal = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_in);
	private Bitmap zoomInHover = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_in);
	private Bitmap zoomOutNormal = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_out);
	private Bitmap zoomOutHover = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_out);
	private Bitmap gpsOnNormal = BitmapFactory.decodeResource(getResources(), R.drawable.gps_button);
	private Bitmap gpsOnHover = BitmapFactory.decodeResource(getResources(), R.drawable.gps_button);
	private Bitmap gpsOffNormal = BitmapFactory.decodeResource(getResources(), R.drawable.gps_off);
	private Bitmap gpsOffHover = BitmapFactory.decodeResource(getResources(), R.drawable.gps_off);
	private Bitmap gpsFixNormal = BitmapFactory.decodeResource(getResources(), R.drawable.gps_fix);
	private Bitmap gpsFixHover = BitmapFactory.decodeResource(getResources(), R.drawable.gps_fix);
	private Bitmap gpsTurnNormal = BitmapFactory.decodeResource(getResources(), R.drawable.gps_turn);
	private Bitmap gpsTurnHover = BitmapFactory.decodeResource(getResources(), R.drawable.gps_turn);
	private Bitmap pathNormal = BitmapFactory.decodeResource(getResources(), R.drawable.path);
	private Bitmap pathHover = BitmapFactory.decodeResource(getResources(), R.drawable.path);
	private Bitmap leftNormal = BitmapFactory.decodeResource(getResources(), R.drawable.levo);
	private Bitmap leftHover = BitmapFactory.decodeResource(getResources(), R.drawable.levo);
	private Bitmap rightNormal = BitmapFactory.decodeResource(getResources(), R.drawable.desno);
	private Bitmap rightHover = BitmapFactory.decodeResource(getResources(), R.drawable.desno);
	private Bitmap infoNormal = BitmapFactory.decodeResource(getResources(), R.drawable.info);
	private Bitmap infoHover = BitmapFactory.decodeResource(getResources(), R.drawable.info);
	
	private DisplayMetrics metrics = getResources().getDisplayMetrics();
	// Top offset added to every row's y when drawing and subtracted from touches. It is 50 dp, for
	// example 100 pixels at density 2, and setH sets it to 0.
	public int h = (int) (50 * metrics.density);
	
	// Read once while the fields initialise, after the View constructor has applied the XML
	// padding; later padding changes do not move the buttons.
	private int padding = getPaddingRight();
	// Every cell takes the zoom-in bitmap's size. Column c starts at padding*(c+1)+viewWidth*c and
	// row r at padding*(r+1)+viewHeight*r+h, so padding 8 and 48-pixel icons put column 3 at x
	// 176.
	private int viewWidth = zoomInNormal.getWidth();
	private int viewHeight = zoomInNormal.getHeight();
	
	// Shadow blur radius: 2 dp on Honeycomb and later, 0 below.
	int shadowHeight = 0;
	
	// Paint passed to every drawBitmap call, so every button gets the same shadow.
	Paint mShadow;

	public IconBar(Context context, AttributeSet atrs) {
		super(context, atrs);
		mShadow = new Paint();
		mShadow.setAntiAlias (true);
		// A shadow layer on bitmap draws renders only in software, hence the software layer type;
		// below Honeycomb no shadow is set at all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			shadowHeight = (int) (metrics.density * 2);
			mShadow.setShadowLayer(shadowHeight, 0, 0, Color.rgb(104, 104, 104));
		    setLayerType(LAYER_TYPE_SOFTWARE, mShadow);
		}

		// The view handles its own touches; since onTouch reads mapView on every event, setMapView
		// must run before the first touch.
		setOnTouchListener(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs: four cells plus five paddings each way, plus a fixed
		// 50 dp strip on top that stays even after setH. With padding 8, 48-pixel icons and
		// density 2 the size is 232 by 332.
		setMeasuredDimension(padding * 5 + viewWidth * 4, padding * 5 + viewHeight * 4 + (int) (50 * metrics.density));
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		// In zoom mode path, GPS, zoom in and zoom out fill rows 0 to 3 of the right column;
		// otherwise path moves to row 2 and GPS to row 3.
		if (JalleRex.instance.isZoom) {
			if (isZoomInNormal)
				c.drawBitmap(zoomInNormal, padding * 4 + viewWidth * 3, padding * 3 + viewHeight * 2 + h, mShadow);
			else if (isZoomInHover)
				c.drawBitmap(zoomInHover, padding * 4 + viewWidth * 3, padding * 3 + viewHeight * 2 + h, mShadow);
			
			if (isZoomOutNormal)
				c.drawBitmap(zoomOutNormal, padding * 4 + viewWidth * 3, padding * 4 + viewHeight * 3 + h, mShadow);
			else if (isZoomOutHover)
				c.drawBitmap(zoomOutHover, padding * 4 + viewWidth * 3, padding * 4 + viewHeight * 3 + h, mShadow);
			
			// All four GPS icons target one cell and are drawn in off, on, fix, turn order, so
			// when more than one has a flag set the later icon ends up on top.
			if (isGpsOffNormal)
				c.drawBitmap(gpsOffNormal, padding * 4 + viewWidth * 3, padding * 2 + viewHeight * 1 + h, mShadow);
			else if (isGpsOffHover)
				c.drawBitmap(gpsOffHover, padding * 4 + viewWidth * 3, padding * 2 + viewHeight * 1 + h, mShadow);
			
			if(isGpsOnNormal)
				c.drawBitmap(gpsOnNormal, padding * 4 + viewWidth * 3, padding * 2 + viewHeight * 1 + h, mShadow);
			else if (isGpsOnHover)
				c.drawBitmap(gpsOnHover, padding * 4 + viewWidth * 3, padding * 2 + viewHeight * 1 + h, mShadow);
			
			if (isGpsFixNormal)
				c.drawBitmap(gpsFixNormal, padding * 4 + viewWidth * 3, padding * 2 + viewHeight * 1 + h, mShadow);
			else if (isGpsFixHover)
				c.drawBitmap(gpsFixHover, padding * 4 + viewWidth * 3, padding * 2 + viewHeight * 1 + h, mShadow);
			
			if (isGpsTurnNormal)
				c.drawBitmap(gpsTurnNormal, padding * 4 + viewWidth * 3, padding * 2 + viewHeight * 1 + h, mShadow);
			else if (isGpsTurnHover)
				c.drawBitmap(gpsTurnHover, padding * 4 + viewWidth * 3, padding * 2 + viewHeight * 1 + h, mShadow);
			
			// Path is drawn only while isPath is set; its flags keep their values while it is
			// hidden.
			if (isPath) {
				if (isPathNormal)
					c.drawBitmap(pathNormal, padding * 4 + viewWidth * 3, padding * 1 + viewHeight * 0 + h, mShadow);
				else if (isPathHover)
					c.drawBitmap(pathHover, padding * 4 + viewWidth * 3, padding * 1 + viewHeight * 0 + h, mShadow);
			}
		} else {
			if (isGpsOffNormal)
				c.drawBitmap(gpsOffNormal, padding * 4 + viewWidth * 3, padding * 4 + viewHeight * 3 + h, mShadow);
			else if (isGpsOffHover)
				c.drawBitmap(gpsOffHover, padding * 4 + viewWidth * 3, padding * 4 + viewHeight * 3 + h, mShadow);
			
			if(isGpsOnNormal)
				c.drawBitmap(gpsOnNormal, padding * 4 + viewWidth * 3, padding * 4 + viewHeight * 3 + h, mShadow);
			else if (isGpsOnHover)
				c.drawBitmap(gpsOnHover, padding * 4 + viewWidth * 3, padding * 4 + viewHeight * 3 + h, mShadow);
			
			if (isGpsFixNormal)
				c.drawBitmap(gpsFixNormal, padding * 4 + viewWidth * 3, padding * 4 + viewHeight * 3 + h, mShadow);
			else if (isGpsFixHover)
				c.drawBitmap(gpsFixHover, padding * 4 + viewWidth * 3, padding * 4 + viewHeight * 3 + h, mShadow);
			
			if (isGpsTurnNormal)
				c.drawBitmap(gpsTurnNormal, padding * 4 + viewWidth * 3, padding * 4 + viewHeight * 3 + h, mShadow);
			else if (isGpsTurnHover)
				c.drawBitmap(gpsTurnHover, padding * 4 + viewWidth * 3, padding * 4 + viewHeight * 3 + h, mShadow);
			
			if (isPath) {
				if (isPathNormal)
					c.drawBitmap(pathNormal, padding * 4 + viewWidth * 3, padding * 3 + viewHeight * 2 + h, mShadow);
				else if (isPathHover)
					c.drawBitmap(pathHover, padding * 4 + viewWidth * 3, padding * 3 + viewHeight * 2 + h, mShadow);
			}
		}
			
		// Info occupies column 2 of the bottom row.
		if (isInfoVisible) {
			if (isInfoNormal)
				c.drawBitmap(infoNormal, padding * 3 + viewWidth * 2, padding * 4 + viewHeight * 3 + h, mShadow);
			else if (isInfoHover)
				c.drawBitmap(infoHover, padding * 3 + viewWidth * 2, padding * 4 + viewHeight * 3 + h, mShadow);
		}
		
		// The left and right arrows occupy columns 0 and 1 of the bottom row.
		if (isDirectionVisible) {
			if (isLeftNormal)
				c.drawBitmap(leftNormal, padding * 1 + viewWidth * 0, padding * 4 + viewHeight * 3 + h, mShadow);
			else if (isLeftHover)
				c.drawBitmap(leftHover, padding * 1 + viewWidth * 0, padding * 4 + viewHeight * 3 + h, mShadow);
			
			if (isRightNormal)
				c.drawBitmap(rightNormal, padding * 2 + viewWidth * 1, padding * 4 + viewHeight * 3 + h, mShadow);
			else if (isRightHover)
				c.drawBitmap(rightHover, padding * 2 + viewWidth * 1, padding * 4 + viewHeight * 3 + h, mShadow);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The bar's own coordinates minus h, so the cell formulas from onDraw can be used here
		// without the top offset.
		this.x = (int) event.getX();
		this.y = (int) event.getY() - h;
		this.z = mapView.getZoom();
		touchConsumed = false;
		
		switch (event.getAction()) {
		// Each hit test includes both edges of its cell, and within one chain the first matching
		// test wins. A hit sets the button's Hover flag and clears Normal, which marks it pressed
		// for MOVE and UP.
		case MotionEvent.ACTION_DOWN:
			
			if (JalleRex.instance.isZoom) {
				// In zoom mode the right column is tested from the bottom up: zoom out in row 3,
				// zoom in in row 2, GPS in row 1 and path in row 0.
				if (this.x >= padding * 4 + viewWidth * 3 && this.x <= padding * 4 + viewWidth * 4 && this.y >= padding * 4 + viewHeight * 3 && this.y <= padding * 4 + viewHeight * 4) {	//zoom
					isZoomOutHover = true;
					isZoomOutNormal = false;
					touchConsumed = true;
				} else if (this.x >= padding * 4 + viewWidth * 3 && this.x <= padding * 4 + viewWidth * 4 && this.y >= padding * 3 + viewHeight * 2 && this.y <= padding * 3 + viewHeight * 3) {	//zoom
					isZoomInHover = true;
					isZoomInNormal = false;
					touchConsumed = true;
				} else if (this.x >= padding * 4 + viewWidth * 3 && this.x <= padding * 4 + viewWidth * 4 && this.y >= padding * 2 + viewHeight * 1 && this.y <= padding * 2 + viewHeight * 2) {				
					// The press goes to the icon that matches gpsState, so the release below knows
					// which transition to run; any other value leaves every GPS flag alone but
					// still consumes the touch.
					switch (gpsState) {
					case 0:
						isGpsOffHover = true;
						isGpsOffNormal = false;
						break;
					case 1:
						isGpsOnHover = true;
						isGpsOnNormal = false;
						break;
					case 2:
						isGpsFixHover = true;
						isGpsFixNormal = false;
						break;
					case 3:
						isGpsTurnHover = true;
						isGpsTurnNormal = false;
						break;
					}
					touchConsumed = true;
				} else if (isPath && this.x >= padding * 4 + viewWidth * 3 && this.x <= padding * 4 + viewWidth * 4 && this.y >= padding * 1 + viewHeight * 0 && this.y <= padding * 1 + viewHeight * 1) {
					isPathHover = true;
					isPathNormal = false;
					touchConsumed = true;
				}
			} else {
				if (this.x >= padding * 4 + viewWidth * 3 && this.x <= padding * 4 + viewWidth * 4 && this.y >= padding * 4 + viewHeight * 3 && this.y <= padding * 4 + viewHeight * 4) {				
					switch (gpsState) {
					case 0:
						isGpsOffHover = true;
						isGpsOffNormal = false;
						break;
					case 1:
						isGpsOnHover = true;
						isGpsOnNormal = false;
						break;
					case 2:
						isGpsFixHover = true;
						isGpsFixNormal = false;
						break;
					case 3:
						isGpsTurnHover = true;
						isGpsTurnNormal = false;
						break;
					}
					touchConsumed = true;
				} else if (isPath && this.x >= padding * 4 + viewWidth * 3 && this.x <= padding * 4 + viewWidth * 4 && this.y >= padding * 3 + viewHeight * 2 && this.y <= padding * 3 + viewHeight * 3) {				
					isPathHover = true;
					isPathNormal = false;
					touchConsumed = true;
				}
			}
			// Info and arrows are tested apart from the mode branch above, each only while
			// visible.
			if (isInfoVisible)
				if (this.x >= padding * 3 + viewWidth * 2 && this.x <= padding * 3 + viewWidth * 3 && this.y >= padding * 4 + viewHeight * 3 && this.y <= padding * 4 + viewHeight * 4) {					
					isInfoHover = true;
					isInfoNormal = false;
					touchConsumed = true;
				}
			
			if (isDirectionVisible) {
				if (this.x >= padding * 1 + viewWidth * 0 && this.x <= padding * 1 + viewWidth * 1 && this.y >= padding * 4 + viewHeight * 3 && this.y <= padding * 4 + viewHeight * 4) {
					isLeftHover = true;
					isLeftNormal = false;
					touchConsumed = true;
				} else if (this.x >= padding * 2 + viewWidth * 1 && this.x <= padding * 2 + viewWidth * 2 && this.y >= padding * 4 + viewHeight * 3 && this.y <= padding * 4 + viewHeight * 4) {
					isRightHover = true;
					isRightNormal = false;
					touchConsumed = true;
				}
			}
			break;
		// Acts on whichever button is still pressed. MOVE clears a press once the finger leaves
		// its cell, so a release elsewhere does nothing. Inside each mode branch the else-if chain
		// runs at most one right-column action.
		case MotionEvent.ACTION_UP:
			if (JalleRex.instance.isZoom) {
				if (isZoomOutHover) {
					// z becomes the distance above MIN_ZOOM; it is read again only in the zoom
					// flag checks near the end of this case.
					z = z - JalleRex.MIN_ZOOM;
					isZoomOutHover = false;
					isZoomOutNormal = true;
					// Steps to the whole level below over 600 ms. Zoom 13.4 gives target
					// round(12.4) = 12 and a change of -1.4.
					float target = mapView.getZoom();
					target = target - 1;
					target = Math.round(target);
					mapView.zoom(target - mapView.getZoom(), 600);
					touchConsumed = true;
				} else if (isZoomInHover) {
					z = JalleRex.MAX_ZOOM - z;
					isZoomInHover = false;
					isZoomInNormal = true;
					// Steps to the whole level above. Zoom 13.4 gives round(14.4) = 14 and a
					// change of +0.6.
					float target = mapView.getZoom();
					target = target + 1;
					target = Math.round(target);
					mapView.zoom(target - mapView.getZoom(), 600);
					touchConsumed = true;
				} else if (isGpsOffHover) {					
					// Off to on only when JalleRex.setGPS(false) returns true. Otherwise the
					// button stays off and gpsState stays 0.
					if (JalleRex.instance.setGPS(false)) {		//on
						isGpsOffHover = false;
						isGpsOffNormal = false;
						isGpsOnHover = false;
						isGpsOnNormal = true;
						gpsState = 1;
					} else {						//off
						isGpsOffHover = false;
						isGpsOffNormal = true;
						gpsState = 0;
					}
					touchConsumed = true;
				} else if (isGpsOnHover) {
					// On to fix only when JalleRex.setGPS(true) returns true. Otherwise the button
					// stays in the on state.
					if (JalleRex.instance.setGPS(true)) {		//fix
						isGpsOnHover = false;
						isGpsOnNormal = false;
						isGpsFixHover = false;
						isGpsFixNormal = true;
						gpsState = 2;
					} else {						//on
						isGpsOnHover = false;
						isGpsOnNormal = true;
						gpsState = 1;
					}
					touchConsumed = true;
				} else if (isGpsFixHover) {
					// Fix moves to rotate only when the device has compass sensors and
					// JalleRex.instance.isRotation is set; otherwise it falls back to on and calls
					// setGPS2(false).
					if (mOrientationManager.hasCompassSensors() && JalleRex.instance.isRotation) {			//fix and rotate
						isGpsFixHover = false;
						isGpsFixNormal = false;
						isGpsTurnHover = false;
						isGpsTurnNormal = true;
						gpsState = 3;
					} else {									//on
						isGpsFixHover = false;
						isGpsFixNormal = false;
						isGpsOnHover = false;
						isGpsOnNormal = true;
						JalleRex.instance.setGPS2(false);
						gpsState = 1;
					}
					touchConsumed = true;
				} else if (isGpsTurnHover) {
					isGpsTurnHover = false;
					isGpsTurnNormal = false;
					isGpsOnHover = false;
					isGpsOnNormal = true;
					gpsState = 1;
					JalleRex.instance.setGPS2(false);
					touchConsumed = true;
				} else if (isPathHover) {
					isPathHover = false;
					isPathNormal = true;
					// The route dialog opens only when none of these start, end or search flags on
					// JalleRex.instance is set; the press is released either way.
					if (!JalleRex.instance.isStartPoint && !JalleRex.instance.isEndPoint && !JalleRex.instance.isStartPoint2 && !JalleRex.instance.isStartPoint3 && !JalleRex.instance.isStartPoint4 && !JalleRex.instance.isStartPoint5 && !JalleRex.instance.isStartPoint6 && !JalleRex.instance.isSearchStart && !JalleRex.instance.isSearchStart2 && !JalleRex.instance.isSearchStart3 && !JalleRex.instance.isSearchStart4 && !JalleRex.instance.isSearchStart5 && !JalleRex.instance.isSearchStart6 && !JalleRex.instance.isSearchEnd)
						JalleRex.instance.showRouteDialog();
					
					touchConsumed = true;
				}
			} else {
				// Same transitions as the zoom branch, for GPS and path at their lower cells.
				if (isGpsOffHover) {					
					if (JalleRex.instance.setGPS(false)) {		//on
						isGpsOffHover = false;
						isGpsOffNormal = false;
						isGpsOnHover = false;
						isGpsOnNormal = true;
						gpsState = 1;
					} else {						//off
						isGpsOffHover = false;
						isGpsOffNormal = true;
						gpsState = 0;
					}
					touchConsumed = true;
				} else if (isGpsOnHover) {
					if (JalleRex.instance.setGPS(true)) {		//fix
						isGpsOnHover = false;
						isGpsOnNormal = false;
						isGpsFixHover = false;
						isGpsFixNormal = true;
						gpsState = 2;
					} else {						//on
						isGpsOnHover = false;
						isGpsOnNormal = true;
						gpsState = 1;
					}
					touchConsumed = true;
				} else if (isGpsFixHover) {
					if (mOrientationManager.hasCompassSensors() && JalleRex.instance.isRotation) {			//fix and rotate
						isGpsFixHover = false;
						isGpsFixNormal = false;
						isGpsTurnHover = false;
						isGpsTurnNormal = true;
						gpsState = 3;
					} else {									//on
						isGpsFixHover = false;
						isGpsFixNormal = false;
						isGpsOnHover = false;
						isGpsOnNormal = true;
						JalleRex.instance.setGPS2(false);
						gpsState = 1;
					}
					touchConsumed = true;
				} else if (isGpsTurnHover) {
					isGpsTurnHover = false;
					isGpsTurnNormal = false;
					isGpsOnHover = false;
					isGpsOnNormal = true;
					gpsState = 1;
					JalleRex.instance.setGPS2(false);
					touchConsumed = true;
				} else if (isPathHover) {
					isPathHover = false;
					isPathNormal = true;
					if (!JalleRex.instance.isStartPoint && !JalleRex.instance.isEndPoint && !JalleRex.instance.isStartPoint2 && !JalleRex.instance.isStartPoint3 && !JalleRex.instance.isStartPoint4 && !JalleRex.instance.isStartPoint5 && !JalleRex.instance.isStartPoint6 && !JalleRex.instance.isSearchStart && !JalleRex.instance.isSearchStart2 && !JalleRex.instance.isSearchStart3 && !JalleRex.instance.isSearchStart4 && !JalleRex.instance.isSearchStart5 && !JalleRex.instance.isSearchStart6 && !JalleRex.instance.isSearchEnd)
						JalleRex.instance.showRouteDialog();
					
					touchConsumed = true;
				}
			}
					
			// Info and arrow releases act only while the arrows are shown. state picks the route
			// handlers (0) or the bus handlers (1), and each one is skipped while any start or end
			// point flag is set.
			if (isDirectionVisible) {
				if (isInfoHover) {
					if(state == 0) {
						isInfoNormal = true;
						isInfoHover = false;
						// isLocationFixed is cleared before the info screen starts.
						if (!JalleRex.instance.isStartPoint && !JalleRex.instance.isEndPoint && !JalleRex.instance.isStartPoint2 && !JalleRex.instance.isStartPoint3 && !JalleRex.instance.isStartPoint4 && !JalleRex.instance.isStartPoint5 && !JalleRex.instance.isStartPoint6) {
							JalleRex.instance.isLocationFixed = false;
							JalleRex.instance.startRouteinfo();
							touchConsumed = true;
						}
					} else if (state == 1) {
						isInfoNormal = true;
						isInfoHover = false;
						if (!JalleRex.instance.isStartPoint && !JalleRex.instance.isEndPoint && !JalleRex.instance.isStartPoint2 && !JalleRex.instance.isStartPoint3 && !JalleRex.instance.isStartPoint4 && !JalleRex.instance.isStartPoint5 && !JalleRex.instance.isStartPoint6) {
							JalleRex.instance.isLocationFixed = false;
							JalleRex.instance.startBusInfo();
							touchConsumed = true;
						}
					}
				} else if (isLeftHover) {
					if (state == 0) {
						if (!JalleRex.instance.isStartPoint && !JalleRex.instance.isEndPoint && !JalleRex.instance.isStartPoint2 && !JalleRex.instance.isStartPoint3 && !JalleRex.instance.isStartPoint4 && !JalleRex.instance.isStartPoint5 && !JalleRex.instance.isStartPoint6) {
							// Left is guarded by index > 0 and calls the step view's right(); the
							// right arrow below is guarded by the last position and calls left().
							if (index > 0)
								routeView.right();
							touchConsumed = true;
						}
					} else if (state == 1) {
						if (!JalleRex.instance.isStartPoint && !JalleRex.instance.isEndPoint && !JalleRex.instance.isStartPoint2 && !JalleRex.instance.isStartPoint3 && !JalleRex.instance.isStartPoint4 && !JalleRex.instance.isStartPoint5 && !JalleRex.instance.isStartPoint6) {
							if (index > 0)
								autobusView.right();
							touchConsumed = true;
						}
					}
				} else if (isRightHover) {
					if(state == 0) {
						if (!JalleRex.instance.isStartPoint && !JalleRex.instance.isEndPoint && !JalleRex.instance.isStartPoint2 && !JalleRex.instance.isStartPoint3 && !JalleRex.instance.isStartPoint4 && !JalleRex.instance.isStartPoint5 && !JalleRex.instance.isStartPoint6) {
							if (index < marker.length - 1)
								routeView.left();
							touchConsumed = true;
						}
					} else if (state == 1) {
						if (!JalleRex.instance.isStartPoint && !JalleRex.instance.isEndPoint && !JalleRex.instance.isStartPoint2 && !JalleRex.instance.isStartPoint3 && !JalleRex.instance.isStartPoint4 && !JalleRex.instance.isStartPoint5 && !JalleRex.instance.isStartPoint6) {
							// Reads the segment list of JalleRex.instance.autobus at busIndex,
							// which must be valid in state 1.
							if (index < JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.size() - 1)
								autobusView.left();
							touchConsumed = true;
						}
					}
				}
			}
			
			// Whatever the index, and whether or not a step ran, the arrow presses end released
			// here.
			if (state == 0) {
				if (isLeftHover) {
					if(index == 0) {
						isLeftNormal = true;
						isLeftHover = false;
					} else {
						isLeftNormal = true;
						isLeftHover = false;
					}
				}
				if (isRightHover) {
					if(index == marker.length - 1) {
						isRightNormal = true;
						isRightHover = false;
					} else {
						isRightNormal = true;
						isRightHover = false;
					}
				}
			} else if (state == 1) {
				if (isLeftHover) {
					if (index == 0) {
						isLeftNormal = true;
						isLeftHover = false;
					} else {
						isLeftNormal = true;
						isLeftHover = false;
					}
				}
				if (isRightHover) {
					if (index == JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.size() - 1) {
						isRightNormal = true;
						isRightHover = false;
					} else {
						isRightNormal = true;
						isRightHover = false;
					}
				}
			}
			// Releases any zoom press still set, for example when isZoom changed between DOWN and
			// UP.
			if (isZoomOutHover) {
				if (z <= 1) {
					isZoomOutNormal = true;
					isZoomOutHover = false;
				} else {
					isZoomOutNormal = true;
					isZoomOutHover = false;
				}
			}
			if (isZoomInHover) {
				if (z <= 1) {
					isZoomInNormal = true;
					isZoomInHover = false;
				} else {
					isZoomInNormal = true;
					isZoomInHover = false;
				}
			}
			break;
		// Cancels a press once the pointer leaves that button's cell, using the same bounds as
		// DOWN. touchConsumed is set only when a press is cancelled, so movement inside a cell
		// returns false.
		case MotionEvent.ACTION_MOVE:
			if (JalleRex.instance.isZoom) {
				if (isZoomOutHover) {
					if (this.x < padding * 4 + viewWidth * 3  ||  this.x > padding * 4 + viewWidth * 4 || this.y < padding * 4 + viewHeight * 3 || this.y > padding * 4 + viewHeight * 4) {
						isZoomOutHover = false;
						isZoomOutNormal = true;
						touchConsumed = true;
					}
				}
				if (isZoomInHover) {
					if (this.x < padding * 4 + viewWidth * 3  ||  this.x > padding * 4 + viewWidth * 4 || this.y < padding * 3 + viewHeight * 2 || this.y > padding * 3 + viewHeight * 3) {
						isZoomInHover = false;
						isZoomInNormal = true;
						touchConsumed = true;
					}
				}
				if (isGpsOnHover) {
					if (this.x < padding * 4 + viewWidth * 3  ||  this.x > padding * 4 + viewWidth * 4 || this.y < padding * 2 + viewHeight * 1 || this.y > padding * 2 + viewHeight * 2) {
						isGpsOnHover = false;
						isGpsOnNormal = true;
						touchConsumed = true;
					}
				}
				if (isGpsOffHover) {
					if (this.x < padding * 4 + viewWidth * 3  ||  this.x > padding * 4 + viewWidth * 4 || this.y < padding * 2 + viewHeight * 1 || this.y > padding * 2 + viewHeight * 2) {
						isGpsOffHover = false;
						isGpsOffNormal = true;
						touchConsumed = true;
					}
				}
				if (isGpsFixHover) {
					if (this.x < padding * 4 + viewWidth * 3  ||  this.x > padding * 4 + viewWidth * 4 || this.y < padding * 2 + viewHeight * 1 || this.y > padding * 2 + viewHeight * 2) {
						isGpsFixHover = false;
						isGpsFixNormal = true;
						touchConsumed = true;
					}
				}
				if (isGpsTurnHover) {
					if (this.x < padding * 4 + viewWidth * 3  ||  this.x > padding * 4 + viewWidth * 4 || this.y < padding * 2 + viewHeight * 1 || this.y > padding * 2 + viewHeight * 2) {
						isGpsTurnHover = false;
						isGpsTurnNormal = true;
						touchConsumed = true;
					}
				}
				if (isPathHover) {
					if (this.x < padding * 4 + viewWidth * 3  ||  this.x > padding * 4 + viewWidth * 4 || this.y < padding * 1 + viewHeight * 0 || this.y > padding * 1 + viewHeight * 1) {
						isPathHover = false;
						isPathNormal = true;
						touchConsumed = true;
					}
				}
			} else {
				if (isGpsOnHover) {
					if (this.x < padding * 4 + viewWidth * 3  ||  this.x > padding * 4 + viewWidth * 4 || this.y < padding * 4 + viewHeight * 3 || this.y > padding * 4 + viewHeight * 4) {
						isGpsOnHover = false;
						isGpsOnNormal = true;
						touchConsumed = true;
					}
				}
				if (isGpsOffHover) {
					if (this.x < padding * 4 + viewWidth * 3  ||  this.x > padding * 4 + viewWidth * 4 || this.y < padding * 4 + viewHeight * 3 || this.y > padding * 4 + viewHeight * 4) {
						isGpsOffHover = false;
						isGpsOffNormal = true;
						touchConsumed = true;
					}
				}
				if (isGpsFixHover) {
					if (this.x < padding * 4 + viewWidth * 3  ||  this.x > padding * 4 + viewWidth * 4 || this.y < padding * 4 + viewHeight * 3 || this.y > padding * 4 + viewHeight * 4) {
						isGpsFixHover = false;
						isGpsFixNormal = true;
						touchConsumed = true;
					}
				}
				if (isGpsTurnHover) {
					if (this.x < padding * 4 + viewWidth * 3  ||  this.x > padding * 4 + viewWidth * 4 || this.y < padding * 4 + viewHeight * 3 || this.y > padding * 4 + viewHeight * 4) {
						isGpsTurnHover = false;
						isGpsTurnNormal = true;
						touchConsumed = true;
					}
				}
				if (isPathHover) {
					if (this.x < padding * 4 + viewWidth * 3  ||  this.x > padding * 4 + viewWidth * 4 || this.y < padding * 3 + viewHeight * 2 || this.y > padding * 3 + viewHeight * 3) {
						isPathHover = false;
						isPathNormal = true;
						touchConsumed = true;
					}
				}
			}
				// Info is cancelled the same way, only while it is visible.
				if (isInfoVisible)
					if (isInfoHover)
						if (this.x < padding * 3 + viewWidth * 2  ||  this.x > padding * 3 + viewWidth * 3 || this.y < padding * 4 + viewHeight * 3 || this.y > padding * 4 + viewHeight * 4) {		
							isInfoHover = false;
							isInfoNormal = true;
							touchConsumed = true;
						}
				
				if (isDirectionVisible) {
					if (isLeftHover) {
						if (this.x < padding * 1 + viewWidth * 0|| this.x > padding * 1 + viewWidth * 1 || this.y < padding * 4 + viewHeight * 3 || this.y > padding * 4 + viewHeight * 4) {
							isLeftHover = false;
							isLeftNormal = true;
							touchConsumed = true;
						}
					}
					if (isRightHover) {
						if (this.x < padding * 2 + viewWidth * 1 || this.x > padding * 2 + viewWidth * 2 || this.y < padding * 4 + viewHeight * 3 || this.y > padding * 4 + viewHeight * 4) {
							isRightHover = false;
							isRightNormal = true;
							touchConsumed = true;
						}
					}
				}
			break;
		default:
			break;
		}
		// Every event redraws both step views when set, and this bar, even if no flag changed.
		if (routeView != null)
			routeView.invalidate();
		if (autobusView != null)
			autobusView.invalidate();
		invalidate();
		return touchConsumed;
	}
	
	// Must be set before any touch, step or zoom, since those read and move this map.
	public void setMapView(MapView mapView) {
		this.mapView = mapView;
	}
	
	// The zoom enable and disable setters each put the button back in its released look and
	// redraw; none of them blocks zooming.
	public void setZoomOutDisable() {
		isZoomOutNormal = true;
		isZoomOutHover = false;
		invalidate();
	}
	
	public void setZoomInDisable() {
		isZoomInNormal = true;
		isZoomInHover = false;
		invalidate();
	}
	
	public void setZoomOutEnable() {
		isZoomOutNormal = true;
		isZoomOutHover = false;
		invalidate();
	}
	
	public void setZoomInEnable() {
		isZoomInNormal = true;
		isZoomInHover = false;
		invalidate();
	}
	
	// Hides info and drops any pending press, so a later UP cannot start an info screen.
	public void setInfoDisable() {
		isInfoNormal = true;
		isInfoHover = false;
		isInfoVisible = false;
		invalidate();
	}
	
	public void setInfoEnable() {
		isInfoNormal = true;
		isInfoHover = false;
		isInfoVisible = true;
		invalidate();
	}
	
	// Hides both arrows and drops their presses; their hit tests and release actions stop with
	// isDirectionVisible.
	public void setDirectionDisable() {
		isLeftNormal = true;
		isLeftHover = false;
		isRightNormal = true;
		isRightHover = false;
		isDirectionVisible = false;
		invalidate();
	}
	
	public void setDirectionEnable() {
		isLeftNormal = true;
		isLeftHover = false;
		isRightNormal = true;
		isRightHover = false;
		isDirectionVisible = true;
		invalidate();
	}
	
	// Enters route mode at index 0. It stores the markers, the layers and the route view;
	// addedMarker goes back to -1 without removing an earlier point from any layer.
	public void setMarker(Marker[] marker, MarkerLayer routeLayer, GeometryLayer pointLayer, RouteView routeView) {
		this.marker = marker;
		this.routeLayer = routeLayer;
		this.pointLayer = pointLayer;
		this.routeView = routeView;
		addedMarker = -1;
		index = 0;
		state = 0;
		if (this.routeView != null)
			this.routeView.invalidate();
		isLeftNormal = true;
		isLeftHover = false;
		isRightNormal = true;
		isRightHover = false;
		invalidate();
	}
	
	// Switches to bus mode (state 1) at index 0. The segments are read later from
	// JalleRex.instance.autobus[busIndex], not from an argument here.
	public void setAutobus(GeometryLayer pointLayer) {
		this.pointLayer = pointLayer;
		// Like setMarker, forgets any highlight point without removing it from a layer.
		addedMarker = -1;
		state = 1;
		index = 0;
		if (autobusView != null)
			autobusView.invalidate();
		isLeftNormal = true;
		isLeftHover = false;
		isRightNormal = true;
		isRightHover = false;
		invalidate();
	}
	
	public void setAutobusView(AutobusView autobusView) {
		this.autobusView = autobusView;
	}
	
	public void setOrientation(OrientationManager orientation) {
		mOrientationManager = orientation;
	}
	
	// Jumps to position i with no bounds check and moves the highlight. An earlier point is
	// removed, and a new one is added unless i is the first or last position, which leaves
	// addedMarker at -1. With 5 markers, setIndex(2) adds a point and records 2; setIndex(4) then
	// removes it and records -1. While state is -1 only index changes.
	public void setIndex(int i) {
		index = i;
		
		if (state == 0) {
			if (addedMarker != -1) {
				pointLayer.remove(point);
				if (index != 0 && index != marker.length - 1) {
					point = new Point(marker[index].getMapPos(), null, JalleRex.instance.pointStyle, null);
					pointLayer.add(point);
					addedMarker = index;
				} else
					addedMarker = -1;
			} else {
				if (index != 0 && index != marker.length - 1) {
					point = new Point(marker[index].getMapPos(), null, JalleRex.instance.pointStyle, null);
					pointLayer.add(point);
					addedMarker = index;
				}
			}
			// Every branch leaves both arrows released, whatever the position.
			if(index == 0) {
				isLeftNormal = true;
				isLeftHover = false;
				isRightNormal = true;
				isRightHover = false;
			} else if(index == marker.length - 1) {
				isLeftNormal = true;
				isLeftHover = false;
				isRightNormal = true;
				isRightHover = false;
			} else {
				isLeftNormal = true;
				isLeftHover = false;
				isRightNormal = true;
				isRightHover = false;
			}
			if (routeView != null)
				routeView.invalidate();
			invalidate();
		} else if (state == 1) {
			if (addedMarker != -1) {
				pointLayer.remove(point);
				if (index != 0 && index != JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.size() - 1) {
					point = new Point(new MapPos(JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(index).x,  JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(index).y), null, JalleRex.instance.pointStyle, null);
					pointLayer.add(point);
					addedMarker = index;
				} else
					addedMarker = -1;
			} else {
				if (index != 0 && index != JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.size() - 1) {
					point = new Point(new MapPos(JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(index).x,  JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(index).y), null, JalleRex.instance.pointStyle, null);
					pointLayer.add(point);
					addedMarker = index;
				}
			}
			if(index == 0) {
				isLeftNormal = true;
				isLeftHover = false;
				isRightNormal = true;
				isRightHover = false;
			} else if(index == JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.size() - 1) {
				isLeftNormal = true;
				isLeftHover = false;
				isRightNormal = true;
				isRightHover = false;
			} else {
				isLeftNormal = true;
				isLeftHover = false;
				isRightNormal = true;
				isRightHover = false;
			}
			if (autobusView != null)
				autobusView.invalidate();
			invalidate();
		}
	}
	
	public int getIndex() {
		return index;
	}
	
	// Drops the top offset, which moves every drawn button and every hit test up by h; onMeasure
	// still reserves the 50 dp.
	public void setH() {
		h = 0;
		invalidate();
	}
	
	// True at the last position of the active list and false while state is -1. With 5 markers it
	// holds at index 4; an empty segment list gives a last position of -1, so index 0 is not last.
	public boolean isLast() {
		boolean last = true;
		if (state == 0) {
			if (index != marker.length - 1)
				last = false;
		} else if (state == 1) {
			if (index != JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.size() - 1)
				last = false;
		} else
			last = false;
		
		return last;
	}
	
	// Index of the last position in the active list, or 0 while no mode is chosen; 5 markers give
	// 4.
	public int getLast() {
		return state == 0 ? marker.length - 1 : (state == 1 ? JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.size() - 1 : 0);
	}
	
	// True at the second-to-last position; with 5 markers that is index 3.
	public boolean isLast2() {
		boolean last = true;
		if (state == 0) {
			if (index != marker.length - 2)
				last = false;
		} else if (state == 1) {
			if (index != JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.size() - 2)
				last = false;
		} else
			last = false;
		
		return last;
	}
	
	// Checks only the index, so it is true at 0 in any state, including before a mode is chosen.
	public boolean isFirst() {
		return index == 0 ? true : false;
	}
	
	// Puts the button in on (1) or off (0) without calling JalleRex. Unlike setOn, it leaves the
	// flags of the other GPS icons as they were.
	public void setGPS(boolean isGPS) {
		if (isGPS) {
			isGpsOnNormal = true;
			isGpsOnHover = false;
			gpsState = 1;
		} else {
			isGpsOffNormal = true;
			isGpsOffHover = false;
			gpsState = 0;
		}
		invalidate();
	}
	
	// Empties the point layer when one is set; addedMarker keeps its value.
	public void clear() {
		if (pointLayer != null)
			pointLayer.clear();
	}
	
	// True in fix (2) and in fix with rotation (3).
	public boolean getisFix() {
		return (gpsState == 2 || gpsState == 3);
	}
	
	public boolean isTurn() {
		return (gpsState == 3 ? true : false);
	}
	
	// Forces the on state from any other, clearing every other GPS flag, and calls setGPS2(false)
	// as a release from fix or rotate does.
	public void setOn() {
		isGpsFixHover = false;
		isGpsFixNormal = false;
		isGpsTurnHover = false;
		isGpsTurnNormal = false;
		isGpsOffHover = false;
		isGpsOffNormal = false;
		isGpsOnHover = false;
		isGpsOnNormal = true;
		gpsState = 1;
		JalleRex.instance.setGPS2(false);
		invalidate();
	}
	
	// Steps back to index - 1 and moves the highlight as setIndex does. It then centres the map on
	// the new position over 1000 ms, zooms up to at least level 12 (from 9.5 the change is +2.5;
	// at 14 nothing happens) and clears isLocationFixed. Nothing happens at index 0 or while state
	// is -1.
	public void right() {
		if (state == 0) {
			if (index > 0) {
				isRightNormal = true;
				index--;
				if (addedMarker != -1) {
					pointLayer.remove(point);
					if (index != 0 && index != marker.length - 1) {
						point = new Point(marker[index].getMapPos(), null, JalleRex.instance.pointStyle, null);
						pointLayer.add(point);
						addedMarker = index;
					} else
						addedMarker = -1;
				} else {
					if (index != 0 && index != marker.length - 1) {
						point = new Point(marker[index].getMapPos(), null, JalleRex.instance.pointStyle, null);
						pointLayer.add(point);
						addedMarker = index;
					}
				}
				mapView.setFocusPoint(marker[index].getMapPos(), 1000);
				if (mapView.getZoom() < 12)
					mapView.zoom(12 - mapView.getZoom(), 1000);
				JalleRex.instance.isLocationFixed = false;
			}
		} else if (state == 1) {
			if (index > 0) {
				index--;
				if (addedMarker != -1) {
					pointLayer.remove(point);
					if (index != 0 && index != JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.size() - 1) {
						point = new Point(new MapPos(JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(index).x,  JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(index).y), null, JalleRex.instance.pointStyle, null);
						pointLayer.add(point);
						addedMarker = index;
					} else
						addedMarker = -1;
				} else {
					if (index != 0 && index != JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.size() - 1) {
						point = new Point(new MapPos(JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(index).x,  JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(index).y), null, JalleRex.instance.pointStyle, null);
						pointLayer.add(point);
						addedMarker = index;
					}
				}
				mapView.setFocusPoint(new MapPos(JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(index).x,  JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(index).y), 1000);
				if (mapView.getZoom() < 12)
					mapView.zoom(12 - mapView.getZoom(), 1000);
				JalleRex.instance.isLocationFixed = false;
			}
		}
	}
	
	// Mirror of right(): steps forward to index + 1 up to the last position, with the same
	// highlight, focus, zoom and isLocationFixed handling.
	public void left() {
		if (state == 0) {
			if (index < marker.length - 1) {
				isLeftNormal = true;
				index++;
				if (addedMarker != -1) {
					pointLayer.remove(point);
					if (index != 0 && index != marker.length - 1) {
						point = new Point(marker[index].getMapPos(), null, JalleRex.instance.pointStyle, null);
						pointLayer.add(point);
						addedMarker = index;
					} else
						addedMarker = -1;
				} else {
					if (index != 0 && index != marker.length - 1) {
						point = new Point(marker[index].getMapPos(), null, JalleRex.instance.pointStyle, null);
						pointLayer.add(point);
						addedMarker = index;
					}
				}
				mapView.setFocusPoint(marker[index].getMapPos(), 1000);
				if (mapView.getZoom() < 12)
					mapView.zoom(12 - mapView.getZoom(), 1000);
				JalleRex.instance.isLocationFixed = false;
			}
		} else if (state == 1) {
			// The bound is read from the current bus's segment list on each call, so busIndex must
			// point at a valid entry.
			if (index < JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.size() - 1) {
				index++;
				if (addedMarker != -1) {
					pointLayer.remove(point);
					if (index != 0 && index != JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.size() - 1) {
						point = new Point(new MapPos(JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(index).x,  JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(index).y), null, JalleRex.instance.pointStyle, null);
						pointLayer.add(point);
						addedMarker = index;
					} else
						addedMarker = -1;
				} else {
					if (index != 0 && index != JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.size() - 1) {
						point = new Point(new MapPos(JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(index).x,  JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(index).y), null, JalleRex.instance.pointStyle, null);
						pointLayer.add(point);
						addedMarker = index;
					}
				}
				mapView.setFocusPoint(new MapPos(JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(index).x,  JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(index).y), 1000);
				if (mapView.getZoom() < 12)
					mapView.zoom(12 - mapView.getZoom(), 1000);
				JalleRex.instance.isLocationFixed = false;
			}
		}
	}
	
	// Leaves rotate for on and calls setGPS2(false); in any other state nothing happens. There is
	// no invalidate here, so the icon changes on the next redraw.
	public void stopRotation() {
		if (gpsState == 3) {
			isGpsTurnHover = false;
			isGpsTurnNormal = false;
			isGpsOnHover = false;
			isGpsOnNormal = true;
			gpsState = 1;
			JalleRex.instance.setGPS2(false);
		}
	}
	
	// Shows or hides the path button and redraws; its flags are kept, so a hidden button reappears
	// as it was.
	public void setPath(boolean isPath) {
		this.isPath = isPath;
		invalidate();
	}
}
