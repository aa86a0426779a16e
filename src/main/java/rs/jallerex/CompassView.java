package rs.jallerex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

import com.nutiteq.MapView;

/**
 * Compass of the map. The view is a transparent strip across the top of the screen, and the
 * compass is drawn in its right corner: h below the top, under the search box, or h2 below the
 * top while the search result or the city transport panel covers the top of the screen. The
 * needle shows where north is, turned by the map rotation. Call setMapView before the first draw.
 */
@SuppressLint("NewApi")
public class CompassView extends View {

	private MapView mapView;
	private DisplayMetrics metrics = getResources().getDisplayMetrics();
	private Paint paint = new Paint();
	private Paint paintNorth = new Paint();
	private Paint paintSouth = new Paint();
	private Path north = new Path();
	private Path south = new Path();
	// Width of the strip, the screen width. setH takes it from JalleRex after a rotation.
	private int width;
	// Diameter of the compass, 40dp.
	private int size = (int) (40 * metrics.density);
	// Space between the compass and the screen edge or the view above it, 6dp.
	private int margin = (int) (6 * metrics.density);
	// Top of the compass under the search box: margin, the 45dp box and margin again.
	private int h = margin + (int) (JalleRex.HEIGHT * metrics.density) + margin;
	// Top of the compass under a result panel, which is 90dp high with an 8dp strip and a 2dp
	// shadow.
	private int h2 = (int) ((90 + 8 + 2) * metrics.density) + margin;
	// True while the compass is drawn at h2.
	private boolean isH2 = false;
	int shadowHeight;
	Paint mShadow;

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		width = metrics.widthPixels;

		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		paintNorth.setColor(Color.rgb(230, 57, 57));
		paintNorth.setStyle(Paint.Style.FILL);
		paintNorth.setAntiAlias(true);

		paintSouth.setColor(Color.rgb(136, 136, 136));
		paintSouth.setStyle(Paint.Style.FILL);
		paintSouth.setAntiAlias(true);

		// The needle points up at rotation 0: 16dp long on each side of the centre and 8dp wide,
		// with (0, 0) at the centre of the compass.
		float l = 16 * metrics.density;
		float w = 4 * metrics.density;
		north.moveTo(0, -l);
		north.lineTo(w, 0);
		north.lineTo(-w, 0);
		north.close();
		south.moveTo(0, l);
		south.lineTo(w, 0);
		south.lineTo(-w, 0);
		south.close();

		shadowHeight = 0;
		mShadow = new Paint();
		mShadow.setColor(Color.rgb(209, 215, 220));
		mShadow.setStyle(Paint.Style.STROKE);
		mShadow.setStrokeWidth(1 * metrics.density);
		mShadow.setAntiAlias(true);
		// Same 2dp shadow as the search box buttons, with software rendering from API 11.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			shadowHeight = (int) (2 * metrics.density);
			mShadow.setShadowLayer(shadowHeight, 0, 0, Color.rgb(209, 215, 220));
			setLayerType(LAYER_TYPE_SOFTWARE, mShadow);
		}

		// The panels hide themselves at the end of their slide-out, so the compass checks before
		// every frame whether it has to move back up.
		getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (isPanelVisible() != isH2)
					getIsH2();
				return true;
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's specs: the screen width, and high enough for the compass at h2.
		setMeasuredDimension(width, h2 + size + shadowHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = width - margin - size / 2f;
		float cy = (isH2 ? h2 : h) + size / 2f;
		canvas.drawCircle(cx, cy, size / 2f, paint);
		canvas.drawCircle(cx, cy, size / 2f, mShadow);
		// The map turns by its rotation, and north on it with it, so the needle is turned the same
		// way around the centre.
		canvas.save();
		canvas.translate(cx, cy);
		canvas.rotate(mapView.getMapRotation());
		canvas.drawPath(north, paintNorth);
		canvas.drawPath(south, paintSouth);
		canvas.restore();
	}

	public void setMapView(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Redraws with the current map rotation. It can be called from any thread.
	 */
	public void notifyCompass() {
		postInvalidate();
	}

	/**
	 * Takes the new screen size from JalleRex, which refreshes width and height before calling
	 * this, and lays the strip out again.
	 */
	public void setH() {
		width = JalleRex.instance.width;
		requestLayout();
		invalidate();
	}

	/**
	 * Moves the compass under a result panel when one is shown, or back under the search box, and
	 * tells which: true means it is drawn at h2. JalleRex posts this right after it shows a panel.
	 */
	public boolean getIsH2() {
		isH2 = isPanelVisible();
		invalidate();
		return isH2;
	}

	private boolean isPanelVisible() {
		return JalleRex.instance.searchResult.getVisibility() == View.VISIBLE
				|| JalleRex.instance.gradskiView.getVisibility() == View.VISIBLE;
	}
}
