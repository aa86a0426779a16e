package rs.jallerex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

/**
 * Menu button at the left end of the search box. While isHamburger is set it draws three bars, and
 * a tap opens the drawer menu, or closes it when it is open. Without the drawer (layout main_9) it
 * only draws the frame and ignores taps.
 */
public class HamburgerView extends View implements View.OnTouchListener {

	private Paint paint = new Paint();
	private Paint paint2 = new Paint();
	private Paint paint3 = new Paint();
	private int width, height;
	private boolean isHamburger = false;
	private DrawerLayout hamburgerMenuLayout;
	private AnimatedExpandableListView hamburgerMenuList;
	private SearchView searchView;
	// Left and right end of the bars, and the y of the middle one, scaled by density from dp.
	int x1;
	int x2;
	int y;
	// Distance between two bars.
	int gap;
	int shadowHeight;
	Paint mShadow;

	@SuppressLint({"ClickableViewAccessibility", "NewApi"})
	public HamburgerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// 54dp wide, as Autocomplete2 counts it, and as high as VoiceView at the other end.
		width = (int) (54 * dm.density);
		height = (int) (JalleRex.HEIGHT * dm.density);

		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth((int) (1 * dm.density));
		paint.setAntiAlias(true);

		paint2.setColor(Color.rgb(209, 215, 220));
		paint2.setStyle(Paint.Style.STROKE);
		paint2.setStrokeWidth((int) (1 * dm.density));
		paint2.setAntiAlias(true);

		paint3.setColor(Color.rgb(67, 67, 67));
		paint3.setStyle(Paint.Style.STROKE);
		paint3.setStrokeWidth((int) (2 * dm.density));
		paint3.setAntiAlias(true);

		// The bars are 20dp long and 6dp apart, centred in the view. With density 2 and a view of
		// 108 by 90 px they run from x 34 to 74 at y 33, 45 and 57.
		x1 = (width - (int) (20 * dm.density)) / 2;
		x2 = x1 + (int) (20 * dm.density);
		y = height / 2;
		gap = (int) (6 * dm.density);

		shadowHeight = 0;
		mShadow = new Paint();
		mShadow.setColor(Color.rgb(209, 215, 220));
		mShadow.setStyle(Paint.Style.STROKE);
		mShadow.setStrokeWidth((int) (1 * dm.density));
		mShadow.setAntiAlias(true);
		// Same shadow as VoiceView, with software rendering from Honeycomb on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			shadowHeight = (int) (2 * dm.density);
			mShadow.setShadowLayer(shadowHeight, 0, 0, Color.rgb(209, 215, 220));
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, mShadow);
		}

		setOnTouchListener(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Fixed size plus the shadow margin, whatever the parent asks for.
		setMeasuredDimension(width + shadowHeight, height + shadowHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(0, 0, width, height, paint);
		// Top, left and bottom borders. The right edge has no border, because the search box
		// starts there.
		canvas.drawLine(0, paint2.getStrokeWidth() / 2, width, paint2.getStrokeWidth() / 2, mShadow);
		canvas.drawLine(paint2.getStrokeWidth() / 2, 0, paint2.getStrokeWidth() / 2, height, mShadow);
		canvas.drawLine(0, height - paint2.getStrokeWidth() / 2, width, height - paint2.getStrokeWidth() / 2, mShadow);
		if (isHamburger) {
			canvas.drawLine(x1, y - gap, x2, y - gap, paint3);
			canvas.drawLine(x1, y, x2, y, paint3);
			canvas.drawLine(x1, y + gap, x2, y + gap, paint3);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// Does what the menu key does in JalleRex.onPrepareOptionsMenu. The drawer listener in
			// JalleRex keeps ishamburgerClosed in step with isDrawerOpen.
			if (isHamburger) {
				JalleRex.instance.autocomplete2.reset();
				searchView.hideKeyboard();
				if (hamburgerMenuLayout.isDrawerOpen(hamburgerMenuList)) {
					hamburgerMenuLayout.closeDrawer(hamburgerMenuList);
				} else {
					hamburgerMenuLayout.openDrawer(hamburgerMenuList);
				}
			}
			break;
		}
		// Consumes every touch so the up event reaches this view.
		return true;
	}

	public void setHamburgerMenu(DrawerLayout hamburgerMenuLayout, AnimatedExpandableListView hamburgerMenuList) {
		this.hamburgerMenuLayout = hamburgerMenuLayout;
		this.hamburgerMenuList = hamburgerMenuList;
	}

	public void setSearchView(SearchView searchView) {
		this.searchView = searchView;
	}

	/**
	 * Must be true only after setHamburgerMenu and setSearchView, because a tap then uses both.
	 */
	public void setIsHamburger(boolean isHamburger) {
		this.isHamburger = isHamburger;
		invalidate();
	}
}
