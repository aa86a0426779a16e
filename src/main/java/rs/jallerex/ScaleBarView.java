package rs.jallerex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.nutiteq.MapView;

/**
 * Scale of the map: a bar of a round length (1, 2 or 5 times a power of ten metres) with the
 * length written above it, in m below 1000 m and in km from there. It is drawn only while
 * JalleRex.isScale is set. Like IconBar it keeps h pixels empty above the bar until an ad loads.
 * Call setMapView before the first draw.
 */
public class ScaleBarView extends View {

	private MapView mapView;
	private DisplayMetrics metrics = getResources().getDisplayMetrics();
	private Paint paint = new Paint();
	private Paint paintHalo = new Paint();
	private Paint paintText = new Paint();
	private Paint paintTextHalo = new Paint();
	// Height in pixels of the empty band above the bar: 50dp, as in IconBar.
	public int h = (int) (50 * metrics.density);
	// Longest bar, 100dp; the round length is the largest one that fits.
	private int maxLength = (int) (100 * metrics.density);
	private int margin = (int) (8 * metrics.density);
	private int textSize = (int) (12 * metrics.density);
	// Height of the end marks of the bar.
	private int tick = (int) (6 * metrics.density);

	public ScaleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.rgb(67, 67, 67));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * metrics.density);
		paint.setAntiAlias(true);

		// A white outline under the bar and the text keeps them readable on any part of the map.
		paintHalo.setColor(Color.WHITE);
		paintHalo.setStyle(Paint.Style.STROKE);
		paintHalo.setStrokeWidth(4 * metrics.density);
		paintHalo.setAntiAlias(true);

		TextView t = new TextView(context);
		paintText.setTextSize(textSize);
		paintText.setTypeface(t.getTypeface());
		paintText.setColor(Color.rgb(67, 67, 67));
		paintText.setAntiAlias(true);

		paintTextHalo.setTextSize(textSize);
		paintTextHalo.setTypeface(t.getTypeface());
		paintTextHalo.setColor(Color.WHITE);
		paintTextHalo.setStyle(Paint.Style.STROKE);
		paintTextHalo.setStrokeWidth(3 * metrics.density);
		paintTextHalo.setAntiAlias(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored. The height always includes the 50dp band, so the view
		// keeps its size when setH removes the band from drawing.
		setMeasuredDimension(margin + maxLength + margin,
				(int) (50 * metrics.density) + margin + textSize + tick + margin);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!JalleRex.instance.isScale)
			return;
		// At zoom z a screen pixel is 524288 / (256 * 2^z * density) map units, which are metres.
		double metersPerPixel = 524288 / (256 * Math.pow(2, mapView.getZoom()) * metrics.density);
		// The largest round length up to the longest bar. For example 730 m gives 500 m, and 1800
		// m gives 1 km.
		double maxMeters = maxLength * metersPerPixel;
		double power = Math.pow(10, Math.floor(Math.log10(maxMeters)));
		double meters;
		if (maxMeters >= 5 * power)
			meters = 5 * power;
		else if (maxMeters >= 2 * power)
			meters = 2 * power;
		else
			meters = power;
		int length = (int) Math.round(meters / metersPerPixel);
		String text;
		if (meters >= 1000)
			text = Math.round(meters / 1000) + " km";
		else
			text = Math.round(meters) + " m";

		// The bar runs along y with its end marks rising tick pixels, and the text sits above it.
		int y = h + margin + textSize + tick;
		canvas.drawText(text, margin + tick / 2, h + margin + textSize, paintTextHalo);
		canvas.drawText(text, margin + tick / 2, h + margin + textSize, paintText);
		canvas.drawLine(margin, y, margin + length, y, paintHalo);
		canvas.drawLine(margin, y - tick, margin, y, paintHalo);
		canvas.drawLine(margin + length, y - tick, margin + length, y, paintHalo);
		canvas.drawLine(margin, y, margin + length, y, paint);
		canvas.drawLine(margin, y - tick, margin, y, paint);
		canvas.drawLine(margin + length, y - tick, margin + length, y, paint);
	}

	public void setMapView(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Redraws with the current zoom. It can be called from any thread.
	 */
	public void notifyScaleBar() {
		postInvalidate();
	}

	/**
	 * Removes the space above the bar from drawing, so the bar moves up by 50dp and the ad banner
	 * fits under it. onMeasure still reserves 50dp for it.
	 */
	public void setH() {
		h = 0;
		invalidate();
	}
}
