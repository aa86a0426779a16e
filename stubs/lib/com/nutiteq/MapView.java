// Stand-in for the map engine's 3D map view: a plain View that keeps the view state, options, constraints and
// layers, turns taps and long presses into MapListener callbacks, and draws a plain background with the
// elements as simple shapes (no tiles, no network, no GL).
package com.nutiteq;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.nutiteq.components.Bounds;
import com.nutiteq.components.Components;
import com.nutiteq.components.MapPos;
import com.nutiteq.components.Range;
import com.nutiteq.components.TextureInfo;
import com.nutiteq.geometry.Line;
import com.nutiteq.geometry.Marker;
import com.nutiteq.geometry.Point;
import com.nutiteq.geometry.VectorElement;
import com.nutiteq.layers.Layer;
import com.nutiteq.projections.EPSG3857;
import com.nutiteq.projections.Projection;
import com.nutiteq.style.LineStyle;
import com.nutiteq.style.MarkerStyle;
import com.nutiteq.style.PointStyle;
import com.nutiteq.ui.Label;
import com.nutiteq.ui.MapListener;
import com.nutiteq.vectorlayers.VectorLayer;

/**
 * Screen and map: the view's centre shows the focus point; at zoom z one pixel is
 * W / (256 * 2^z * density) map units, W being the width of the first layer's projection bounds;
 * map y grows north, screen y down. With rotation r (degrees) the map is turned r degrees clockwise
 * on screen, so north points r degrees clockwise from screen up. Tilt does not change this.
 * <p>
 * Touch: a tap (or a long press, after the long-press timeout) first goes to the label of the selected
 * element when it lands on the shown bubble (onLabelClicked), else to the nearest marker within
 * 24 dp (which becomes the selected element: onVectorElementClicked), else to the
 * map (the selection is dropped first: onMapClicked). Every callback runs on the main thread.
 */
public class MapView extends View {
	/** How far (dp) from a marker's point a touch still hits it. */
	private static final float TOUCH_RADIUS_DP = 24;
	private static final Projection DEFAULT_PROJECTION = new EPSG3857();

	private volatile MapPos focus = new MapPos(0, 0);
	private volatile float zoom;
	private volatile float rotation;
	private volatile float tilt = 90;
	private final Options options = new Options();
	private final Constraints constraints = new Constraints();
	private final Layers layers = new Layers();
	private volatile VectorElement selected;
	// The selected element's label texture; main thread only.
	private TextureInfo labelTexture;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final GestureDetector gestures;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				tap(e.getX(), e.getY(), false);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				tap(e.getX(), e.getY(), true);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				setFocusPoint(toMap(viewWidth() / 2f + dx, viewHeight() / 2f + dy));
				return true;
			}
		});
		// No double-tap detection: every tap is reported at once, however quickly it follows another.
		gestures.setOnDoubleTapListener(null);
	}

	/** The licence check stays in force: no key is accepted. */
	public static boolean registerLicense(String key, Context context) {
		return false;
	}

	/** Keeps nothing: there is no watermark to draw. */
	public static void setWatermark(Bitmap bitmap, float x, float y, float size) {
	}

	/** The view holds its own options, constraints and layers from construction on. */
	public void setComponents(Components components) {
	}

	public Layers getLayers() {
		return layers;
	}

	public Options getOptions() {
		return options;
	}

	public Constraints getConstraints() {
		return constraints;
	}

	/** Nothing loads or renders in the background, so there is nothing to start. */
	public void startMapping() {
	}

	public void stopMapping() {
	}

	public MapPos getFocusPoint() {
		return focus;
	}

	/** Clamped to the constraints' map bounds. */
	public void setFocusPoint(MapPos p) {
		focus = clampFocus(p);
		moved();
	}

	/** Not animated: applies at once. */
	public void setFocusPoint(MapPos p, int durationMs) {
		setFocusPoint(p);
	}

	public float getZoom() {
		return zoom;
	}

	/** Clamped to the constraints' zoom range (its ends exactly). */
	public void setZoom(float z) {
		zoom = constraints.zoomRange.clamp(z);
		moved();
	}

	/** Relative and not animated. */
	public void zoom(float deltaZoom, int durationMs) {
		setZoom(zoom + deltaZoom);
	}

	public float getMapRotation() {
		return rotation;
	}

	/** Degrees, kept as given. */
	public void setMapRotation(float degrees) {
		rotation = degrees;
		moved();
	}

	/** Relative and not animated. */
	public void rotate(float deltaDegrees, int durationMs) {
		setMapRotation(rotation + deltaDegrees);
	}

	public float getTilt() {
		return tilt;
	}

	/** Clamped to the constraints' tilt range. */
	public void setTilt(float degrees) {
		tilt = constraints.tiltRange.clamp(degrees);
		moved();
	}

	/**
	 * Centres the box and takes the largest zoom (within the zoom range) at which it fits the view.
	 * Rotation and tilt stay. The flag is not used; the move is not animated.
	 */
	public void setBoundingBox(Bounds b, boolean flag, int durationMs) {
		double left = Math.min(b.left, b.right), right = Math.max(b.left, b.right);
		double bottom = Math.min(b.top, b.bottom), top = Math.max(b.top, b.bottom);
		double perPixel = Math.max((right - left) / viewWidth(), (top - bottom) / viewHeight());
		double z = Math.log(projectionWidth() / (256 * density() * perPixel)) / Math.log(2);
		focus = clampFocus(new MapPos((left + right) / 2, (top + bottom) / 2));
		zoom = constraints.zoomRange.clamp((float) z);
		moved();
	}

	/** Makes e the selected element and shows its label, if it has one; null drops the selection. */
	public void selectVectorElement(final VectorElement e) {
		onMain(new Runnable() {
			@Override
			public void run() {
				selected = e;
				labelTexture = null;
				showLabel();
				invalidate();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		VectorElement sel = selected;
		if (labelTexture != null && sel != null && sel.getLabel() != null) {
			sel.getLabel().onTouchEvent(ev);
		}
		gestures.onTouchEvent(ev);
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(options.clearColor);
		float dp = density();
		for (Layer layer : layers.getAllLayers()) {
			if (!(layer instanceof VectorLayer)) {
				continue;
			}
			for (VectorElement e : ((VectorLayer<?>) layer).getAll()) {
				if (e instanceof Line) {
					LineStyle style = ((Line) e).getStyles().getZoomStyle(zoom);
					List<MapPos> pts = ((Line) e).getPoints();
					paint.setColor(style == null ? 0xff000000 : style.color);
					paint.setStrokeWidth(4 * dp);
					for (int i = 1; i < pts.size(); i++) {
						float[] a = toScreen(pts.get(i - 1)), c = toScreen(pts.get(i));
						canvas.drawLine(a[0], a[1], c[0], c[1], paint);
					}
				} else if (e instanceof Point) {
					PointStyle style = ((Point) e).getStyle();
					float[] s = toScreen(((Point) e).getMapPos());
					paint.setColor(style == null ? 0xff000000 : style.color);
					canvas.drawCircle(s[0], s[1], 5 * dp, paint);
				} else if (e instanceof Marker) {
					MarkerStyle style = ((Marker) e).getStyle();
					float[] s = toScreen(((Marker) e).getMapPos());
					// The style's size (0.32 * density for a 32 dp pin) sets the side of the drawn box.
					float half = Math.max(8 * dp, style == null ? 0 : style.size * 100) / 2;
					RectF box = new RectF(s[0] - half, s[1] - half, s[0] + half, s[1] + half);
					if (style != null && style.bitmap != null) {
						canvas.drawBitmap(style.bitmap, null, box, null);
					} else {
						paint.setColor(0xff1790ef);
						canvas.drawOval(box, paint);
					}
				}
			}
		}
		showLabel();
		VectorElement sel = selected;
		if (labelTexture != null && sel != null) {
			Bitmap b = labelTexture.bitmap;
			float[] s = toScreen(anchorOf(sel));
			paint.setAlpha(Math.round(255 * sel.getLabel().getMarkerLabelAlpha()));
			canvas.drawBitmap(b, s[0] - b.getWidth() / 2f, s[1] - b.getHeight(), paint);
			paint.setAlpha(255);
		}
	}

	// A tap or long press at view pixel (sx, sy); on the main thread (from the gesture detector).
	private void tap(float sx, float sy, boolean isLong) {
		MapListener listener = options.listener;
		MapPos at = toMap(sx, sy);
		showLabel();
		VectorElement sel = selected;
		if (labelTexture != null && sel != null) {
			// The bubble stands on the element's point: [x - w/2, x + w/2] x [y - h, y).
			Bitmap b = labelTexture.bitmap;
			float[] s = toScreen(anchorOf(sel));
			if (sx >= s[0] - b.getWidth() / 2f && sx <= s[0] + b.getWidth() / 2f && sy >= s[1] - b.getHeight() && sy < s[1]) {
				if (listener != null) {
					listener.onLabelClicked(sel, isLong);
				}
				return;
			}
		}
		Marker hit = null;
		double best = TOUCH_RADIUS_DP * density();
		for (Layer layer : layers.getAllLayers()) {
			if (!(layer instanceof VectorLayer)) {
				continue;
			}
			for (VectorElement e : ((VectorLayer<?>) layer).getAll()) {
				if (e instanceof Marker) {
					float[] s = toScreen(((Marker) e).getMapPos());
					double d = Math.hypot(s[0] - sx, s[1] - sy);
					// Ties go to the element drawn last (on top).
					if (d <= best) {
						best = d;
						hit = (Marker) e;
					}
				}
			}
		}
		if (hit != null) {
			selectVectorElement(hit);
			if (listener != null) {
				listener.onVectorElementClicked(hit, at.x, at.y, isLong);
			}
			return;
		}
		selectVectorElement(null);
		if (listener != null) {
			listener.onMapClicked(at.x, at.y, isLong);
		}
	}

	// Hands the selected label its anchor and redraws its texture when needed; main thread only.
	// The label is hidden while its element is in no layer.
	private void showLabel() {
		VectorElement sel = selected;
		Label label = sel == null ? null : sel.getLabel();
		MapPos p = sel == null ? null : anchorOf(sel);
		if (label == null || p == null || !inLayers(sel)) {
			labelTexture = null;
			return;
		}
		float[] s = toScreen(p);
		int[] loc = new int[2];
		getLocationOnScreen(loc);
		// x from the screen's left, y from the screen's bottom.
		label.onShow(null, loc[0] + s[0], getResources().getDisplayMetrics().heightPixels - (loc[1] + s[1]));
		if (label.isDirty() || labelTexture == null) {
			labelTexture = label.drawMarkerLabel();
		}
	}

	private boolean inLayers(VectorElement e) {
		for (Layer layer : layers.getAllLayers()) {
			if (layer instanceof VectorLayer && ((VectorLayer<?>) layer).getAll().contains(e)) {
				return true;
			}
		}
		return false;
	}

	private static MapPos anchorOf(VectorElement e) {
		if (e instanceof Marker) {
			return ((Marker) e).getMapPos();
		}
		return e instanceof Point ? ((Point) e).getMapPos() : null;
	}

	// Calls onMapMoved on the main thread: now if this is it, else posted.
	private void moved() {
		onMain(new Runnable() {
			@Override
			public void run() {
				showLabel();
				invalidate();
				MapListener listener = options.listener;
				if (listener != null) {
					listener.onMapMoved();
				}
			}
		});
	}

	private void onMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			main.post(r);
		}
	}

	private MapPos clampFocus(MapPos p) {
		Bounds b = constraints.mapBounds;
		if (b == null) {
			return p;
		}
		double x = Math.max(Math.min(b.left, b.right), Math.min(Math.max(b.left, b.right), p.x));
		double y = Math.max(Math.min(b.top, b.bottom), Math.min(Math.max(b.top, b.bottom), p.y));
		return x == p.x && y == p.y ? p : new MapPos(x, y);
	}

	private float[] toScreen(MapPos p) {
		double s = unitsPerPixel(), r = Math.toRadians(rotation);
		double dx = p.x - focus.x, dy = p.y - focus.y;
		double vx = dx * Math.cos(r) + dy * Math.sin(r);
		double vy = -dx * Math.sin(r) + dy * Math.cos(r);
		return new float[] {(float) (viewWidth() / 2.0 + vx / s), (float) (viewHeight() / 2.0 - vy / s)};
	}

	private MapPos toMap(float sx, float sy) {
		double s = unitsPerPixel(), r = Math.toRadians(rotation);
		double vx = (sx - viewWidth() / 2.0) * s, vy = (viewHeight() / 2.0 - sy) * s;
		MapPos f = focus;
		return new MapPos(f.x + vx * Math.cos(r) - vy * Math.sin(r), f.y + vx * Math.sin(r) + vy * Math.cos(r));
	}

	private double unitsPerPixel() {
		return projectionWidth() / (256 * Math.pow(2, zoom) * density());
	}

	private double projectionWidth() {
		Projection projection = DEFAULT_PROJECTION;
		for (Layer layer : layers.getAllLayers()) {
			if (layer.getProjection() != null) {
				projection = layer.getProjection();
				break;
			}
		}
		Bounds b = projection.getBounds();
		return Math.abs(b.right - b.left);
	}

	private float density() {
		return getResources().getDisplayMetrics().density;
	}

	// Before layout the display's size stands in for the view's.
	private int viewWidth() {
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	private int viewHeight() {
		return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	/** The map's options: kept; only the listener and the clear colour are used. */
	public class Options {
		private volatile MapListener listener;
		private volatile int clearColor = 0xffffffff;
		private volatile boolean preloading, seamlessHorizontalPan, tileFading, kineticPanning, doubleClickZoomIn, dualClickZoomOut;
		private volatile float tileZoomLevelBias, skyOffset;
		private volatile int skyDrawMode, backgroundPlaneDrawMode, textureMemoryCacheSize, compressedMemoryCacheSize, persistentCacheSize;
		private volatile Bitmap skyBitmap, backgroundPlaneBitmap;
		private volatile String persistentCachePath;

		public void setMapListener(MapListener listener) {
			this.listener = listener;
		}

		/** The background colour (ARGB). */
		public void setClearColor(int color) {
			clearColor = color;
			postInvalidate();
		}

		public void setPreloading(boolean on) {
			preloading = on;
		}

		public void setSeamlessHorizontalPan(boolean on) {
			seamlessHorizontalPan = on;
		}

		public void setTileFading(boolean on) {
			tileFading = on;
		}

		public void setKineticPanning(boolean on) {
			kineticPanning = on;
		}

		public void setDoubleClickZoomIn(boolean on) {
			doubleClickZoomIn = on;
		}

		public void setDualClickZoomOut(boolean on) {
			dualClickZoomOut = on;
		}

		public void setTileZoomLevelBias(float bias) {
			tileZoomLevelBias = bias;
		}

		public void setSkyDrawMode(int mode) {
			skyDrawMode = mode;
		}

		public void setSkyOffset(float offset) {
			skyOffset = offset;
		}

		public void setSkyBitmap(Bitmap bitmap) {
			skyBitmap = bitmap;
		}

		public void setBackgroundPlaneDrawMode(int mode) {
			backgroundPlaneDrawMode = mode;
		}

		public void setBackgroundPlaneBitmap(Bitmap bitmap) {
			backgroundPlaneBitmap = bitmap;
		}

		public void setTextureMemoryCacheSize(int bytes) {
			textureMemoryCacheSize = bytes;
		}

		public void setCompressedMemoryCacheSize(int bytes) {
			compressedMemoryCacheSize = bytes;
		}

		/** The file of the persistent tile cache; null turns that cache off. */
		public void setPersistentCachePath(String dbFile) {
			persistentCachePath = dbFile;
		}

		/** Read by tests: the persistent tile cache's file, or null while there is none. */
		public String getPersistentCachePath() {
			return persistentCachePath;
		}

		public void setPersistentCacheSize(int bytes) {
			persistentCacheSize = bytes;
		}
	}

	/** The limits of the view: a new range or area applies to the current view at once. */
	public class Constraints {
		private volatile Range zoomRange = new Range(0, 24);
		private volatile Range tiltRange = new Range(0, 90);
		// The area the focus point may be in; null: anywhere.
		private volatile Bounds mapBounds;
		// Only rotation gestures would be blocked, and there are none.
		private volatile boolean rotatable = true;

		public void setZoomRange(Range range) {
			zoomRange = range;
			setZoom(zoom);
		}

		public void setTiltRange(Range range) {
			tiltRange = range;
			setTilt(tilt);
		}

		public void setMapBounds(Bounds bounds) {
			mapBounds = bounds;
			setFocusPoint(focus);
		}

		public void setRotatable(boolean on) {
			rotatable = on;
		}
	}

	/** The layers: a base layer under the others, which stack in the order added. */
	public class Layers {
		private volatile Layer baseLayer;
		private final List<Layer> stack = new CopyOnWriteArrayList<Layer>();

		public void setBaseLayer(Layer layer) {
			baseLayer = layer;
			postInvalidate();
		}

		public void addLayer(Layer layer) {
			stack.add(layer);
			postInvalidate();
		}

		/** The base layer (if set) and then the others, bottom to top: read for drawing, hit-testing and by tests. */
		public List<Layer> getAllLayers() {
			List<Layer> all = new ArrayList<Layer>();
			Layer base = baseLayer;
			if (base != null) {
				all.add(base);
			}
			all.addAll(stack);
			return all;
		}
	}
}
