/*
 * Draws a fixed-size white panel with border lines on its top, right and bottom, and no line on
 * the left. When isX is set it adds an X mark. A finger lifted while the X shows resets both
 * search inputs, hides the keyboard, clears back and removes the X. setIsX lets callers show or
 * hide the mark.
 */
package rs.jallerex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class VoiceView extends View implements View.OnTouchListener {

	private Paint paint = new Paint();
	private Paint paint2 = new Paint();
	private Paint paint3 = new Paint();
	private int width, height;
	boolean isX = false;
	int x1;
	int x2;
	int y1;
	int y2;
	int shadowHeight;
	Paint mShadow;

	@SuppressLint({"ClickableViewAccessibility", "NewApi"})
	public VoiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Both orientations give the same size: 48 dp wide and JalleRex.HEIGHT dp tall.
		if(dm.heightPixels>dm.widthPixels)
		{
			width = (int) (48 * dm.density);
			height = (int) (JalleRex.HEIGHT * dm.density);
		}
		else
		{
			width = (int) (48 * dm.density);
			height = (int) (JalleRex.HEIGHT * dm.density);
		}
		
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth((int) (1 * dm.density));
		paint.setAntiAlias(true);
		
		paint2.setColor(Color.rgb(209, 215, 220));
		paint2.setStyle(Paint.Style.STROKE);
		paint2.setStrokeWidth((int) (1 * dm.density));
		paint2.setAntiAlias(true);
		
		paint3.setColor(Color.rgb(209, 215, 220));
		paint3.setStyle(Paint.Style.STROKE);
		paint3.setStrokeWidth((int) (2 * dm.density));
		paint3.setAntiAlias(true);
		
		
		// The X spans 14–32 dp across and 15–30 dp down, so at density 2 it runs from (28,30) to
		// (64,60).
		x1 = (int) (14f * dm.density);
		x2 = (int) (32f * dm.density);
		y1 = (int) (15f * dm.density);
		y2 = (int) (30f * dm.density);
		
		shadowHeight = 0;
		mShadow = new Paint();

            mShadow.setColor(Color.rgb(209, 215, 220));

            mShadow.setStyle(Paint.Style.STROKE);

            mShadow.setStrokeWidth((int) (1 * dm.density));

            mShadow.setAntiAlias(true);

            // A shadow layer is drawn only with a software layer, and only from API 11. There
            // shadowHeight grows the measured size, and below API 11 it stays 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                shadowHeight = (int) (2 * dm.density);
                mShadow.setShadowLayer(shadowHeight, 0, 0, Color.rgb(209, 215, 220));
                this.setLayerType(View.LAYER_TYPE_SOFTWARE, mShadow);
            }

		setOnTouchListener(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure specs are ignored, and the view always takes its fixed size.
		setMeasuredDimension(width + shadowHeight, height + shadowHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(0, 0, width, height, paint);
		// Each line is inset by half of paint2's stroke width so the whole stroke falls inside the
		// view. paint2 supplies only that width, while the lines are drawn with mShadow.
		canvas.drawLine(0, paint2.getStrokeWidth() / 2, width, paint2.getStrokeWidth() / 2, mShadow);
		canvas.drawLine(width - paint2.getStrokeWidth() / 2, 0, width - paint2.getStrokeWidth() / 2, height, mShadow);
		canvas.drawLine(0, height - paint2.getStrokeWidth() / 2, width, height - paint2.getStrokeWidth() / 2, mShadow);
		if(isX) {
			canvas.drawLine(x1, y1, x2, y2, paint3);
			canvas.drawLine(x2, y1, x1, y2, paint3);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP acts. Returning true for every action keeps the gesture on this view so
		// that the UP event arrives.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		case MotionEvent.ACTION_UP:
			if (isX) {
				JalleRex.instance.searchView.reset();
				JalleRex.instance.autocomplete2.reset();
				JalleRex.instance.hideKeyboard();
				JalleRex.instance.back = "";
				isX = false;
			}
			break;
		}
		// Redraws after every touch event, so the cleared X disappears at once.
		invalidate();
		return true;
	}
	
	public void setIsX(boolean isX)
	{
		this.isX = isX;
		invalidate();
	}
	



}
