/*
 * Shows the steps of a selected bus route as a swipeable panel strip with three pre-rendered
 * bitmaps: the current step, the one before it and the one after it. The steps come from
 * JalleRex.instance.autobus[busIndex].segmenti, and the page index comes from iconBar.
 * createBitmap draws each panel's icon, distance and wrapped instruction text. onDraw blits the
 * panels offset by delta horizontally and by slideY vertically, and runs each animation by
 * recomputing progress from the clock and calling invalidate until it ends. onTouch turns drags
 * into delta; on release it either snaps back or animates a page turn, which onDraw then commits
 * through iconBar.right() or left() and a rebuild. setIconBar must be called before measuring,
 * drawing or setBitmaps, since those all dereference iconBar.
 */
package rs.jallerex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Lint's NewApi check is suppressed for the whole class; the only version branch here is the SDK
 * check around the shadow layers in the constructor.
 */
@SuppressLint("NewApi")
public class  AutobusView extends View implements View.OnTouchListener {

	/**
	 * paint draws instruction text and page dots, paint2 draws distances, paint6 the separator
	 * line, paint54 the page counter and paint10 the panel blits; paint7 is measured once to set
	 * height7.
	 */
	private Paint paint, paint8, paint2, paint3, paint4, paint10, paint6, paint7;
	private boolean isX = false;
	/**
	 * Finger position at ACTION_DOWN; touchX is moved to the current finger x whenever a drag is
	 * clamped at the first or last page, so reversing direction takes effect at once.
	 */
	int touchX;
	int touchY;
	/**
	 * Horizontal offset of the strip in pixels: 0 shows the current panel in place, a positive
	 * value reveals the previous panel (drawn at -width + delta) and a negative value reveals the
	 * next one.
	 */
	int delta;
	/**
	 * Offset saved at ACTION_DOWN when the strip is not at rest, so the new drag continues from it
	 * instead of jumping back to 0.
	 */
	int delta2;
	/**
	 * animDelta is the total travel of the running horizontal animation, delta3 is its starting
	 * offset, and progress is the elapsed fraction of animTime.
	 */
	int animDelta;
	float progress;
	float progress2;
	int delta3;
	/**
	 * bmp is the current panel, bmp1 the previous and bmp2 the next; each is width by height +
	 * height2 + shadowHeight and is rebuilt by createBitmap.
	 */
	Bitmap bmp, bmp1, bmp2;
	Canvas canvas, canvas1, canvas2;

	boolean isLeft = false;
	boolean isRight = false;
	boolean isMoreMenu = false;

	private int middle2;

	int distanceWidth1;
	int distanceWidth2;
	int distanceWidth3;

	/**
	 * Scratch array that paint2.getTextWidths fills before getDistanceWidth sums it.
	 */
	float[] textWidths;

	String distance1, distance2, distance3, spareText, firstText, secondText, thirdText;
	String[] lines1;
	String[] lines2;
	String[] lines3;
	/**
	 * Start time and duration in milliseconds of the horizontal snap-back or page-turn animation.
	 */
	long time;
	long animTime;

	/**
	 * Start time and duration of the vertical slide-in, slide-out and menu animations, which share
	 * these two fields.
	 */
	int animMoreTime;
	long moreTime;
	private IconBar iconBar;
	Bitmap nazad;

	int startTime;
	/**
	 * X of the first page dot; dots are spaced 3 * radius apart.
	 */
	int pocetak = 0;

	private boolean isMenu = false;

	/**
	 * Hit rectangles for touches; onTouch compares against them with strict bounds, so edge pixels
	 * do not count.
	 */
	int menuX1, menuY1, menuX2, menuY2, nazadX1, nazadY1, nazadX2, nazadY2,
			moreY1, moreY2, moreX1, moreX2, closeX1, closeX2, closeY1, closeY2,
			lessX1, lessX2, lessY1, lessY2, rightX1, rightY1, rightX2, rightY2,
			leftX1, leftY1, leftX2, leftY2;
	
	/**
	 * Odd-numbered fields are the icon column and even-numbered ones the text column, for the
	 * current, previous and next panel in that order.
	 */
	private int left1, left2, left3, left4, left5, left6;
	/**
	 * heightA is the line advance for instruction text (1.5 times the cap height of "A" in paint)
	 * and heightB is 1.2 times that height in paint2.
	 */
	private int heightA, heightB;
	/**
	 * Right margin subtracted from the wrap width of instruction text.
	 */
	private int w;

	private Paint paint54;

	/**
	 * Index of the last page, one less than the number of icons passed to setBitmaps.
	 */
	int numberOfPages = 0;

	private DisplayMetrics metrics;
	int middle , top;
	/**
	 * leftLine is the x of the vertical separator, h1 and h2 are its top and bottom (h1 is also
	 * the icon top), height is the panel body and height2 is a top band above it.
	 */
	private int h1, h2, leftLine, height2, height;
	/**
	 * The current page's dot uses radius and the others use radius2.
	 */
	int radius;
	int radius2;

	/**
	 * isAnim is the snap-back to delta 0; isAnim2 is a page turn toward a full width.
	 */
	private boolean isAnim = false;
	private boolean isAnim2 = false;

	Bitmap more, less, close, start, end;
	int closeLeft ,closeTop;
	
	/**
	 * Slide-in runs slideY from minus the full view height up to 0; slide-out runs it the other
	 * way and then hides the view.
	 */
	boolean isAnimationIn = false;
	boolean isAnimationInFinished = false;
	int slideY = 0;

	boolean isAnimationOut = false;
	boolean isAnimationOutFinished = false;
	int slideY2 = 0;

	private int width;

	int lineHeight;
	boolean isLine = false;
	/**
	 * Menu row under the finger, counted from the bottom of the panel in steps of lineHeight, or
	 * -1 when no row is pressed.
	 */
	int lineNumber = -1;
	int height7;

	private Bitmap[] bitmaps;

	int margin;

	/**
	 * deltaMore is the menu animation's moving edge in pixels and hMore is the menu's full height,
	 * rows plus two thirds of the less icon.
	 */
	int deltaMore = 0;
	int hMore = 0;
	boolean isMoreAnimation = false;
	boolean isLessAnimation = false;

	private Paint mShadow;
	private Paint mShadow2;
	/**
	 * Both stay 0 below HONEYCOMB, so the view gains no extra height for a shadow there.
	 */
	private int shadowHeight;
	private int shadowHeight2;
	boolean isNazad = false;

	public AutobusView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// All sizes are dp values scaled by density; for example, at density 2 the panel body
		// height is 180 and the top band is 16.
		metrics = getResources().getDisplayMetrics();
		radius = (int) (4 * metrics.density);
		radius2 = (int) (3 * metrics.density);
		width = metrics.widthPixels;
		height = (int) (90 * metrics.density);
		height2 = (int) (8 * metrics.density);
		middle = height / 2 + height2;
		top = (int) (16 * metrics.density) + height2;
		h1 = (int) (18 * metrics.density) + height2;
		h2 = (int) (74 * metrics.density) + height2;

		paint10 = new Paint();

		// The d0 drawable is decoded only to read its width; at density 2 with a 40 px wide d0,
		// leftLine is 96 + 40 = 136.
		leftLine = (int) (48 * metrics.density) + BitmapFactory.decodeResource(getResources(),
				R.drawable.d0).getWidth();

		margin = (int) (10 * metrics.density);

		start = BitmapFactory.decodeResource(getResources(),
				R.drawable.start_route);
		end = BitmapFactory.decodeResource(getResources(),
				R.drawable.end_route);

		close = BitmapFactory.decodeResource(getResources(),
				R.drawable.close);
		closeLeft = width - close.getWidth();
		closeTop = 0;
		
		closeX1 = closeLeft ; closeX2 = width; closeY1 = 0 ;
		closeY2 = close.getHeight();
		
		// The TextView is built only so the paints can borrow its default typeface.
		TextView text = new TextView(context);
		
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize(17.0f * metrics.density);
		paint.setTypeface(text.getTypeface());
		paint.setAntiAlias(true);
		Rect bounds = new Rect();
		paint.getTextBounds("A", 0, 1, bounds);
		heightA = (int) (bounds.height() * 1.5f);
		// Moving top down by one line advance puts the first baseline below the margin; at density
		// 2 with a cap height of 24, heightA is 36 and top becomes 32 + 16 + 36 = 84.
		top += heightA;

		paint2 = new Paint();
		paint2.setColor(Color.rgb(255, 242, 242));
		paint2.setTextSize(15.0f * metrics.density);
		paint2.setTypeface(text.getTypeface());
		paint2.setAntiAlias(true);
		Rect bounds2 = new Rect();
		paint2.getTextBounds("A", 0, 1, bounds2);
		heightB = (int) (bounds2.height() * 1.2f);
		
		paint3 = new Paint();
		paint3.setColor(Color.rgb(232, 232, 232));
		paint3.setTextSize(14.0f * metrics.density);
		paint3.setStrokeWidth(1 * metrics.density);
		paint3.setTypeface(text.getTypeface());
		paint3.setAntiAlias(true);

		paint4 = new Paint();
		paint4.setColor(Color.rgb(232, 232, 232));
		paint4.setTextSize(14.0f * metrics.density);
		paint4.setTypeface(text.getTypeface());
		paint4.setAntiAlias(true);
		
		more = BitmapFactory.decodeResource(getResources(),
				R.drawable.more);
		less = BitmapFactory.decodeResource(getResources(),
				R.drawable.less);
		// The more hit area is twice the icon's width, centred, and sits on the bottom edge of the
		// panel.
		moreX1 = width / 2 - more.getWidth();
		moreY1 = height + height2 - more.getHeight();
		moreX2 = width / 2 + more.getWidth();
		moreY2 = height + height2;
		
		lineHeight = (int) (44 * metrics.density);

		paint54 = new Paint();
		paint54.setColor(Color.WHITE);
		paint54.setTextSize(12.0f * metrics.density);
		paint54.setTypeface(text.getTypeface());
		paint54.setAntiAlias(true);
		

		paint6 = new Paint();
		paint6.setColor(Color.WHITE);
		paint6.setStrokeWidth(1 * metrics.density);
		paint6.setAntiAlias(true);

		paint7 = new Paint();
		paint7.setColor(Color.rgb(67, 67, 67));
		paint7.setTextSize(17.0f * metrics.density);
		paint7.setTypeface(text.getTypeface());
		paint7.setAntiAlias(true);

		paint8 = new Paint();
		paint8.setColor(Color.rgb(23, 144, 239));
		paint8.setTextSize(17.0f * metrics.density);
		paint8.setTypeface(text.getTypeface());
		paint8.setAntiAlias(true);

		Rect r = new Rect();
		paint7.getTextBounds("A", 0, 1, r);
		height7 = r.height();
		left1 = (int) (24 * metrics.density);
		left2 = (int) (leftLine + 12 * metrics.density);
		
		left3 = left1;
		left4 = left2;

		left5 = left1;
		left6 = left2;
		
		nazad = BitmapFactory.decodeResource(getResources(), R.drawable.back);
		nazadX1 = 0; nazadX2 = nazad.getWidth(); nazadY1 = 0; nazadY2 = nazad.getHeight();
		
		w = (int) (6 * metrics.density);
		
		shadowHeight = 0;
		shadowHeight2 = 0;
		
		mShadow = new Paint();
		mShadow.setColor(Color.rgb(23, 144, 239));
		mShadow.setAntiAlias(true);

		mShadow2 = new Paint();
		mShadow2.setColor(Color.WHITE);
		mShadow2.setAntiAlias(true);

		// Shadow layers are set only on HONEYCOMB and later, and only there do the shadow heights
		// become nonzero.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			shadowHeight = (int) (2 * metrics.density);
			shadowHeight2 = (int) (2 * metrics.density);
		    mShadow.setShadowLayer(shadowHeight, 0, 0, Color.rgb(67, 67, 67));
			mShadow2.setShadowLayer(shadowHeight2, 0, 0, Color.rgb(136, 136, 136));
		}

		// The view handles its own touches through onTouch.
		setOnTouchListener(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored; size comes from the display metrics, and both orientation
		// branches set the same values.
		width = metrics.widthPixels;
		if (metrics.heightPixels > metrics.widthPixels) {
			height = (int) (90 * metrics.density);
			h2 = (int) (height2 + 74 * metrics.density);
		} else {
			height = (int) (90 * metrics.density);
			h2 = (int) (height2 + 74 * metrics.density);
		}

		// Example: with 4 pages (numberOfPages 3), width 720 and radius 8, pocetak is 360 - 24 =
		// 336, giving dots at 336, 360, 384 and 408.
		if (numberOfPages % 2 == 0)
			pocetak = width / 2 - (numberOfPages / 2 - 1) * radius * 3 - radius;
		else
			pocetak = width / 2 - numberOfPages / 2 * radius * 3;

		middle = height / 2 + height2;
		
		left1 = (int) (24 * metrics.density);
		left2 = (int) (leftLine + 12 * metrics.density);
		
		left3 = left1;
		left4 = left2;

		left5 = left1;
		left6 = left2;
		
		closeLeft = width - close.getWidth();
		closeTop = 0;
		
		closeX1 = closeLeft ; closeX2 = width; closeY1 = 0 ;
		closeY2 = close.getHeight();
		
		moreX1 = width / 2 - more.getWidth();
		moreY1 = height + height2 - more.getHeight();
		moreX2 = width / 2 + more.getWidth();
		moreY2 = height + height2;
		lessX1 = width / 2 - less.getWidth();
		lessY1 = height + height2 + hMore - less.getHeight();
		lessX2 = width / 2 + less.getWidth();
		lessY2 = height + height2 + hMore;
		// Panels are rebuilt at the new width only if they already exist, since createBitmap needs
		// iconBar and the route data.
		if (bmp != null) {
			createBitmap();
		}
		// The measured height includes the shadow band below the panel.
		setMeasuredDimension(width, height + height2 + shadowHeight);
		invalidate();
	}

	/**
	 * Returns the sum of textWidths truncated to int, so callers must fill textWidths for the
	 * string first.
	 */
	private int getDistanceWidth() {
		float sum = 0;
		for (int i = 0; i < textWidths.length; i++) {
			sum += textWidths[i];
		}
		return (int) sum;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Drawing TRANSPARENT with the default blend mode leaves the canvas unchanged.
		canvas.drawColor(Color.TRANSPARENT);
		
		// Snap-back moves delta linearly from animDelta to 0; for example, animDelta 120 at
		// progress 0.5 gives delta 60.
		if (isAnim) {
			progress = (float) (System.currentTimeMillis() - time)
					/ (animTime * 1.0f);
			if (progress >= 1.0f) {
				isAnim = false;
				delta = 0;
			} else {
				delta = animDelta - (int) (progress * animDelta);
			}
			if (bmp != null)
				canvas.drawBitmap(bmp, delta, slideY, paint10);
			if (bmp1 != null)
				canvas.drawBitmap(bmp1, -width + delta, slideY, paint10);
			if (bmp2 != null)
				canvas.drawBitmap(bmp2, width + delta, slideY, paint10);
		} else if (isAnim2) {
			progress = (float) (System.currentTimeMillis() - time)
					/ (animTime * 1.0f);

			if (progress >= 1.0f) {
				isAnim2 = false;
			} else {
				delta = (delta3 + (int) (progress * animDelta));
			}
			if (bmp != null)
				canvas.drawBitmap(bmp, delta, slideY, paint10);
			if (bmp1 != null)
				canvas.drawBitmap(bmp1, -width + delta, slideY, paint10);
			if (bmp2 != null)
				canvas.drawBitmap(bmp2, width + delta, slideY, paint10);
		} else {
			if (bmp != null)
				canvas.drawBitmap(bmp, delta, slideY, paint10);
			if (bmp1 != null)
				canvas.drawBitmap(bmp1, -width + delta, slideY, paint10);
			if (bmp2 != null)
				canvas.drawBitmap(bmp2, width + delta, slideY, paint10);
		}
		
		// The page dots and the nazad icon are hidden while the view slides in or out.
		if (!isAnimationOut && !isAnimationIn) {

			// With 11 or more pages a text counter replaces the dots, showing the one-based index
			// and page count.
			if (numberOfPages > 9)
				canvas.drawText((iconBar.getIndex() + 1) + " od "
						+ (numberOfPages + 1), width / 2 - radius * 3, height
						+ radius, paint54);
			else {
				for (int i = 0; i <= numberOfPages; i++) {

					if (iconBar.getIndex() == i)
						canvas.drawCircle(pocetak + i * 3 * radius, height
								- radius / 2, radius, paint);
					else
						canvas.drawCircle(pocetak + i * 3 * radius, height
								- radius / 2, radius2, paint);
				}
			}
			// nazad is drawn only when setBitmaps found more than one bus.
			if (isMenu)
				canvas.drawBitmap(nazad, 0, 0, paint);

		}
		
		// Ordering matters: the pending isRight or isLeft is handled only after isAnim2 has
		// cleared, so the page index changes and the panels are rebuilt in the same frame the turn
		// animation ends, with delta reset to 0.
		if (isAnim)
			invalidate();
		else if (isAnim2)
			invalidate();
		else if (isRight) {
			iconBar.right();
			isRight = false;
			delta = 0;
			createBitmap();
			invalidate();
		} else if (isLeft) {
			iconBar.left();
			isLeft = false;
			delta = 0;
			createBitmap();
			invalidate();
		}
		
		if (isAnimationIn) {
			// The slide-in follows the same pattern: slideY runs from minus the full panel height to
			// 0, and the flags change on the next frame.
			if (slideY == 0) {
				isAnimationIn = false;
				isAnimationInFinished = true;
			} else {
				progress2 = (float) (System.currentTimeMillis() - moreTime) / (animMoreTime * 1.0f);
				if (progress2 >= 1.0f) {
					slideY = 0;
				} else {
					// Example: a full height of 200 and progress 0.25 give slideY -150.
					slideY = -(height + height2 + shadowHeight - (int) (progress2  * (height + height2 + shadowHeight)));
				}
			}
			invalidate();
		}else if (isAnimationOut) {
			// The end of the slide-out is detected on the frame after slideY reaches the full height,
			// and only then is the view hidden.
			if (slideY == -(height + height2 + shadowHeight)) {
				isAnimationOut = false;
				isAnimationOutFinished = true;
				// Hiding the view ends the slide-out; no further invalidate is requested.
				setVisibility(View.INVISIBLE);
			} else {
				progress2 = (float) (System.currentTimeMillis() - moreTime) / (animMoreTime * 1.0f);
				if (progress2 >= 1.0f) {
					slideY = -(height + height2 + shadowHeight);
				} else {
					slideY = -(int) (progress2 * (height + height2 + shadowHeight));
				}
				invalidate();
			}
		}else if (isMoreAnimation) {
			if (deltaMore == height + height2) {
				isMoreAnimation = false;
			} else {
				progress2 = (float) (System.currentTimeMillis() - moreTime)
						/ (animMoreTime * 1.0f);
				if (progress2 >= 1.0f) {
					deltaMore = height + height2;
				} else {
					// Example: with height + height2 = 196, hMore 200, shadowHeight2 4 and
					// progress 0.5, deltaMore is -8 + 102 = 94.
					deltaMore = height + height2 - (hMore + shadowHeight2)
							+ (int) (progress2  * (hMore + shadowHeight2));
				}
			}
			invalidate();
		}
		else if (isLessAnimation) {
			if (deltaMore == height + height2 - (hMore + shadowHeight2)) {
				isLessAnimation = false;
				isMoreMenu = false;
				createBitmap();
				if (isAnimation) {
					isAnimation = false;
					animMoreTime = 160;
					moreTime = System.currentTimeMillis();
					isAnimationOut = true;
					slideY = 0;
				}
				invalidate();
			} else {
				progress2 = (float) (System.currentTimeMillis() - moreTime)
						/ (animMoreTime * 1.0f);
				if (progress2 >= 1.0f) {
					deltaMore = height + height2 - (hMore + shadowHeight2);
				} else {
					deltaMore = height + height2 - (int) (progress2  * (hMore + shadowHeight2));
				}
				invalidate();
			}
		}
	}

	boolean isAnimation = false;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returned for events below the panel when the menu is closed, so only a cancelled row
		// press consumes them.
		boolean isSpecial = false;
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			touchX = (int) event.getX();
			touchY = (int) event.getY();
			
			// Pressing close only arms isX; the action fires on ACTION_UP if the finger has not
			// left the area.
			if (touchX > closeX1 && touchX < closeX2 && touchY > closeY1
					&& touchY < closeY2)
				isX = true;
			
			// nazad is tappable only when it is drawn; otherwise a menu row press is checked.
			if (isMenu && touchX > nazadX1 && touchX < nazadX2 && touchY > nazadY1
					&& touchY < nazadY2) {
				isNazad = true;
			} else if (isMoreMenu && touchX > menuX1 && touchX < menuX2 && touchY > menuY1
					&& touchY < menuY2) {
				isLine = true;
				// Example: with height + height2 = 196 and lineHeight 88, a touch at y 300 gives
				// (300 - 196) / 88 = row 1.
				lineNumber = (touchY - (height + height2)) / lineHeight;
				invalidate();
			}
		
			// Touches that start in the top band never drag the strip.
			if (touchY >= 0 && touchY <= height2)
				isTop = true;
			else
				isTop = false;
			// A new touch stops any snap-back; if the strip is off rest, the drag continues from
			// its current offset.
			isAnim = false;
			if (delta != 0) {
				delta2 = delta;
				isDown = true;
			} else {
				isDown = false;
			}

			// Dragging is allowed only for touches that start inside the panel.
			if (touchY < height + height2) {
				isDelta = true;
			} else {
				isDelta = false;
			}

			break;

		case MotionEvent.ACTION_MOVE:
			
			// Leaving the close area cancels the press.
			if (isX && ((int) event.getX() <= closeX1 || (int) event.getX() >= closeX2 || (int) event.getY() <= closeY1
					|| (int) event.getY() >= closeY2)) {
				isX = false;
			}
			else if (isNazad
					&& ((int) event.getX() <= nazadX1 || (int) event.getX() >= nazadX2 ||
					(int) event.getY() <= nazadY1 || (int) event.getY() >= nazadY2)) {
				isNazad = false;
			}
			else if (isLine) {
				// Sliding onto another row cancels the row press; the break leaves the switch,
				// skipping the drag handling.
				if (lineNumber != ((int) event.getY() - (height + height2)) / lineHeight) {
					isLine = false;
					lineNumber = -1;
					invalidate();
					isSpecial = true;
					break;
				}

				if (!((int) event.getX() > menuX1 && (int) event.getX() < menuX2 && (int) event.getY() > menuY1
						&& (int) event.getY() < menuY2)) {
					isLine = false;
					lineNumber = -1;
					invalidate();
					isSpecial = true;
					break;
				}
			}
			else if (iconBar.isFirst() && !isTop && isDelta) {

				if (isDown) {
					delta = delta2 + (int) event.getX() - touchX;
				} else {
					delta = (int) event.getX() - touchX;
				}
				if (delta > 0) {
					delta = 0;
					touchX = (int) event.getX();
					isDown = false;
				}
			} else if (iconBar.isLast() && !isTop && isDelta) {

				if (isDown) {
					delta = delta2 + (int) event.getX() - touchX;
				} else {
					delta = (int) event.getX() - touchX;
				}
				if (delta < 0) {
					delta = 0;
					touchX = (int) event.getX();
					isDown = false;
				}
			} else if (!isTop && isDelta) {
				if (isDown) {
					delta = delta2 + (int) event.getX() - touchX;
				} else {
					delta = (int) event.getX() - touchX;
				}
			}
			break;

		case MotionEvent.ACTION_UP:

			// The close, nazad and row actions are exclusive, but the page-turn check below runs
			// after any of them.
			if (isX) {
				isX = false;
				JalleRex.instance.cleanAutobus();
			} else if (isNazad) {
				isNazad = false;
				JalleRex.instance.showDialogH(JalleRex.GRADSKI_DIALOG);
			} else if (isLine) {
				// After setBus, the menu closes over 60 ms per bus with a 160 ms minimum; for
				// example, 2 buses give 120, raised to 160.
				JalleRex.instance.setBus(lineNumber);
				
				isLine = false;
				lineNumber = -1;
				
				hMore = JalleRex.instance.autobus.length * lineHeight + (int) (less.getHeight() / 3.0f * 2.0f);
				animMoreTime = JalleRex.instance.autobus.length * 60;
				if (animMoreTime < 160)
					animMoreTime = 160;
				moreTime = System.currentTimeMillis();
				isLessAnimation = true;
				deltaMore = height + height2;
				invalidate();
			}
			// A release past a third of the width turns the page; for example, width 720 and delta
			// 300 exceed 240, so animDelta is 420 and animTime is 140 ms.
			if (Math.abs(delta) > width / 3) {

				if (delta > 0) {
					isRight = true;
					time = System.currentTimeMillis();
					animDelta = width - delta;
					animTime = Math.abs(animDelta) / 3;
					if (animTime > 300)
						animTime = 300;
					delta3 = delta;
					isAnim2 = true;
				} else if (delta < 0) {
					isLeft = true;
					time = System.currentTimeMillis();
					animDelta = -(width + delta);
					animTime = Math.abs(animDelta) / 3;
					if (animTime > 300)
						animTime = 300;
					delta3 = delta;
					isAnim2 = true;
				}
			} else {
				// A shorter drag snaps back in |delta| / 2 ms, capped at 300; for example, delta
				// 100 gives 50 ms.
				if (delta != 0) {
					time = System.currentTimeMillis();
					animTime = Math.abs(delta) / 2;
					if (animTime > 300)
						animTime = 300;
					animDelta = delta;
					isAnim = true;
				}
			}

			break;
		}
		invalidate();
		
		// Events inside the panel, or any event while the menu is open, are consumed; others below
		// the panel pass through unless isSpecial is set.
		if (isMoreMenu || event.getY() < height + height2)
			return true;
		else 
			return isSpecial;
	}

	boolean isDelta = false;

	public void setIconBar(IconBar iconBar) {
		this.iconBar = iconBar;
	}

	boolean isTop = false;
	boolean isDown = false;

	/**
	 * Clears the slide-in flags so the next setBitmaps slides in again. With the menu open it
	 * closes the menu first and relies on isAnimation to chain the slide-out; otherwise it starts
	 * the slide-out directly.
	 */
	public void reset() {
		isAnimationInFinished = false;
		isAnimationIn = false;
		isAnimation = false;
		if (isMoreMenu) {
			isAnimation = true;
			hMore = JalleRex.instance.autobus.length * lineHeight + (int) (less.getHeight() / 3.0f * 2.0f);
			animMoreTime = JalleRex.instance.autobus.length * 60;
			if (animMoreTime < 160)
				animMoreTime = 160;
			moreTime = System.currentTimeMillis();
			isLessAnimation = true;
			deltaMore = height + height2;
		} else {
			deltaMore = 0;
			isMoreMenu = false;
			animMoreTime = 160;
			moreTime = System.currentTimeMillis();
			isAnimationOut = true;
			slideY = 0;
		}
		invalidate();
	}

	/**
	 * Greedy wrap: the text from the line start to each character is measured, and on overflow the
	 * line breaks at the last space, which is dropped. A newline always breaks, a negative
	 * wrapWidth turns off width breaks, currentX offsets only the first line, and empty text gives
	 * an empty array.
	 */
	private String[] wrapText(String text, Paint paint, int wrapWidth, int currentX) {

		List<String> wt = new LinkedList<String>();

		int len = text.length();
		if (len == 0)
			return new String[0];

		int first = 0, last = 0;
		boolean emptylineflag = false;
		for (int i = 0; i < len; i++) {
			if (text.charAt(i) == '\n') {
				wt.add(text.substring(first, i));
				first = i + 1;
				last = i;
				emptylineflag = false;
				continue;
			}
			if (text.charAt(i) == ' ') {
				last = i;
				continue;
			}
			if (wrapWidth < 0)
				continue;
			float w = paint.measureText(text, first, i + 1);
			// Example at 10 px per character with wrapWidth 50: "Go to stop" overflows at the "s"
			// (70 px), breaks at the space, and yields "Go to" and "stop".
			if (first == 0 && currentX + w > wrapWidth || first != 0 && w > wrapWidth) {
				if (first < last || (first == last && !emptylineflag)) {
					String line = text.substring(first, last);
					wt.add(line);
				}
				if (first < last) {
					first = last + 1;
					emptylineflag = false;
				} else
					emptylineflag = true;
			}
		}
		wt.add(text.substring(first));

		return wt.toArray(new String[wt.size()]);
	}

	/**
	 * Decodes one icon per resource id and sets numberOfPages to the list size minus one, so an
	 * empty list gives -1.
	 */
	public void setBitmaps(ArrayList<Integer> array) {
		bitmaps = new Bitmap[array.size()];
		numberOfPages = array.size() - 1;
		for (int i = 0; i < array.size(); i++) {
			bitmaps[i] = BitmapFactory.decodeResource(getResources(),
					array.get(i));
		}
		// The nazad icon and its hit area are enabled only when the route has more than one bus.
		if (JalleRex.instance.autobus.length > 1) {
			isMenu = true;
		} else {
			isMenu = false;
		}
		
		createBitmap();
		
		// The slide-in starts only if it is neither running nor finished, so repeated calls while
		// the view is shown do not replay it.
		if (!isAnimationIn && !isAnimationInFinished) {
			animMoreTime = 160;
			moreTime = System.currentTimeMillis();
			isAnimationIn = true;
			deltaMore = 0;
			slideY = -(height + height2 + shadowHeight);
			isAnimationOut = false;
		}
		if (numberOfPages % 2 == 0)
			pocetak = width / 2 - (numberOfPages / 2 - 1) * radius * 3 - radius;
		else
			pocetak = width / 2 - numberOfPages / 2 * radius * 3;
		
		invalidate();
		
	}

	/**
	 * Starts the same page turn as a right fling from the current offset; onDraw then calls
	 * iconBar.right().
	 */
	public void right() {
		isRight = true;
		time = System.currentTimeMillis();
		animDelta = width - delta;
		animTime = Math.abs(animDelta) / 3;
		if (animTime > 300)
			animTime = 300;
		delta3 = delta;
		isAnim2 = true;
	}

	/**
	 * Left counterpart; from rest at width 720, animDelta is -720 and animTime is 240 ms.
	 */
	public void left() {
		isLeft = true;
		time = System.currentTimeMillis();
		animDelta = -(width + delta);
		animTime = Math.abs(animDelta) / 3;
		if (animTime > 300)
			animTime = 300;
		delta3 = delta;
		isAnim2 = true;
	}

	public void refresh() {
		createBitmap();
		invalidate();
	}

	/**
	 * Page 0 shows segment 0 with the start icon, and the next panel shows segment 1. When
	 * iconBar.isLast() holds, the current panel shows the last segment with the end icon and the
	 * previous panel shows the one before it. Otherwise the panels show segments index - 1, index
	 * and index + 1, so the page index doubles as the segment index.
	 */
	private void createBitmap() {
		int bitmapWidth = width;
		int bitmapHeight = height + height2 + shadowHeight;
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		
		if (iconBar.getIndex() == 0) {
			firstText = JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(0).instruction;
			secondText = "";
			thirdText = JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(1).instruction;

			lines1 = wrapText(firstText, paint, width - (left2 + w), 0);
			distance1 = "";
			distanceWidth1 = 0;

			lines2 = null;
			distance2 = "";
			distanceWidth2 = 0;

			// When iconBar.isLast2() holds, the next panel gets no distance.
			distance3 = iconBar.isLast2() ? "" : JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(1).distance;
			if (distance3.equals("")) {
				distanceWidth3 = 0;
			} else {
				textWidths = new float[distance3.length()];
				paint2.getTextWidths(distance3, textWidths);
				distanceWidth3 = getDistanceWidth();
			}

			lines3 = wrapText(thirdText, paint, width - (left2 + w), 0);

		} else if (iconBar.isLast()) {
			firstText = JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti
					.get(JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti
							.size() - 1).instruction;
			secondText = JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti
					.get(JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti
							.size() - 2).instruction;
			thirdText = "";

			lines1 = wrapText(firstText, paint, width - (left2 + w), 0);
			distance1 = "";
			distanceWidth1 = 0;

			distance2 = JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti
					.get(JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti
							.size() - 2).distance;
			if (distance2.equals("")) {
				distanceWidth2 = 0;
			} else {
				textWidths = new float[distance2.length()];
				paint2.getTextWidths(distance2, textWidths);
				distanceWidth2 = getDistanceWidth();
			}

			lines2 = wrapText(secondText, paint, width - (left2 + w), 0);

			lines3 = null;
			distance3 = "";
			distanceWidth3 = 0;
		} else {

			firstText = JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(
					iconBar.getIndex()).instruction;
			secondText = JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(
					iconBar.getIndex() - 1).instruction;
			thirdText = JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(
					iconBar.getIndex() + 1).instruction;

			distance1 = JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(
					iconBar.getIndex()).distance;
			if (distance1.equals("")) {
				distanceWidth1 = 0;
			} else {
				textWidths = new float[distance1.length()];
				paint2.getTextWidths(distance1, textWidths);
				distanceWidth1 = getDistanceWidth();
			}

			lines1 = wrapText(firstText, paint, width - (left2 + w), 0);

			// A previous segment at index 0 gets no distance, matching the start icon drawn for
			// it.
			if ((iconBar.getIndex() - 1) == 0) {
				distance2 = "";
				distanceWidth2 = 0;
				lines2 = wrapText(secondText, paint, width - (left2 + w), 0);

			} else {
				distance2 = JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(
						iconBar.getIndex() - 1).distance;

				if (distance2.equals("")) {
					distanceWidth2 = 0;
				} else {
					textWidths = new float[distance2.length()];
					paint2.getTextWidths(distance2, textWidths);
					distanceWidth2 = getDistanceWidth();
				}

				lines2 = wrapText(secondText, paint, width - (left2 + w), 0);

			}

			if (iconBar.isLast2()) {
				distance3 = "";
				lines3 = wrapText(thirdText, paint, width - (left2 + w), 0);
				distanceWidth3 = 0;
			} else {
				distance3 = JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(
						iconBar.getIndex() + 1).distance;

				if (distance3.equals("")) {
					distanceWidth3 = 0;
				} else {
					textWidths = new float[distance3.length()];
					paint2.getTextWidths(distance3, textWidths);
					distanceWidth3 = getDistanceWidth();
				}

				lines3 = wrapText(thirdText, paint, width - (left2 + w), 0);
			}

		}
		
		// The old bitmaps are recycled before replacement; onDraw reads only these fields, which
		// point to the new ones by the time it runs.
		if (bmp != null) {
			bmp.recycle();
		}
		bmp = Bitmap.createBitmap(bitmapWidth, bitmapHeight, conf); // this creates a MUTABLE bitmap

		if (bmp1 != null) {
			bmp1.recycle();
		}
		bmp1 = Bitmap.createBitmap(bitmapWidth, bitmapHeight, conf); // this creates a MUTABLE bitmap

		if (bmp2 != null) {
			bmp2.recycle();
		}
		bmp2 = Bitmap.createBitmap(bitmapWidth, bitmapHeight, conf); // this creates a MUTABLE bitmap

		canvas = new Canvas(bmp);
		// Each panel is cleared and then filled down to height + height2 with the blue mShadow
		// paint, leaving the bottom shadowHeight pixels for its shadow.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawRect(0, 0, width, height + height2, mShadow);

		canvas1 = new Canvas(bmp1);
		canvas1.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas1.drawRect(0, 0, width, height + height2, mShadow);

		canvas2 = new Canvas(bmp2);
		canvas2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas2.drawRect(0, 0, width, height + height2, mShadow);
		
		if (iconBar.getIndex() == 0) {

			// Page 0 has no previous panel, so bmp1 is left fully transparent.
			canvas.drawLine(leftLine, h1, leftLine, h2, paint6);
			canvas2.drawLine(leftLine, h1, leftLine, h2, paint6);

			canvas.drawBitmap(start, left1, h1, paint);
			// Distances are centred in the column left of the separator, below the icon; for
			// example, leftLine 136 and a 56 px text give x = 40.
			canvas.drawText(distance1, (leftLine - distanceWidth1) / 2, h1
					+ bitmaps[iconBar.getIndex()].getHeight() + (int) (heightB * 1.5f),
					paint2);

			middle2 = (height - lines1.length * heightA) / 2 + heightA + height2;
			// At most three lines are drawn from baseline top down by heightA each; when more than
			// three exist, " ..." is appended to the third.
			for (int j = 0; j < lines1.length && j <= 2; j++) {
				if (j == 2 && lines1.length > 3) {
					canvas.drawText(lines1[j] + " ...", left2, top + heightA * j
							, paint);
				} else {
					canvas.drawText(lines1[j], left2, top + heightA * j
							, paint);
				}
			}

			// The next panel shows the end icon when its index equals iconBar.getLast(); its
			// distance still uses the height of bitmaps[index + 1].
			if ((iconBar.getIndex() + 1) == iconBar.getLast()) {
				canvas2.drawBitmap(end, left5, h1, paint);
			} else {
				canvas2.drawBitmap(bitmaps[iconBar.getIndex() + 1], left5, h1,
					paint);
			}
			canvas2.drawText(distance3, (leftLine - distanceWidth3) / 2, h1
					+ bitmaps[iconBar.getIndex() + 1].getHeight()
					+ (int) (heightB * 1.5f), paint2);

			middle2 = (height - lines3.length * heightA) / 2 + heightA + height2;
			for (int j = 0; j < lines3.length && j <= 2; j++) {
				if (j == 2 && lines3.length > 3) {
					canvas2.drawText(lines3[j] + " ...", left6, top + heightA * j
							, paint);
				} else {
					canvas2.drawText(lines3[j], left6, top + heightA * j
								, paint);
				}
			}

		} else if (iconBar.isLast()) {
			
			// On the last page bmp2 stays transparent, since there is no next step.
			canvas1.drawLine(leftLine, h1, leftLine, h2, paint6);
			canvas.drawLine(leftLine, h1, leftLine, h2, paint6);

			canvas1.drawBitmap(bitmaps[iconBar.getIndex() - 1], left3, h1,
					paint);
			canvas1.drawText(distance2, (leftLine - distanceWidth2) / 2, h1
					+ bitmaps[iconBar.getIndex() - 1].getHeight()
					+ (int) (heightB * 1.5f), paint2);

			middle2 = (height - lines2.length * heightA) / 2 + heightA + height2;
			for (int j = 0; j < lines2.length && j <= 2; j++) {
				if (j == 2 && lines2.length > 3) {
					canvas1.drawText(lines2[j] + " ...", left4, top + heightA * j
							, paint);
				} else {
					canvas1.drawText(lines2[j], left4, top + heightA * j
								, paint);
				}
			}

			canvas.drawBitmap(end, left1, h1, paint);

			middle2 = (height - lines1.length * heightA) / 2 + heightA + height2;
			for (int j = 0; j < lines1.length && j <= 2; j++) {
				if (j == 2 && lines1.length > 3) {
					canvas.drawText(lines1[j] + " ...", left2, top + heightA * j
							, paint);
				} else {
					canvas.drawText(lines1[j], left2, top + heightA * j
								, paint);
				}
			}
		} else {
			canvas1.drawLine(leftLine, h1, leftLine, h2, paint6);
			canvas.drawLine(leftLine, h1, leftLine, h2, paint6);
			canvas2.drawLine(leftLine, h1, leftLine, h2, paint6);

			// A previous page at index 0 shows the start icon instead of its own.
			if (iconBar.getIndex() - 1 == 0) {
				canvas1.drawBitmap(start, left3, h1,
					paint);
			} else {
				canvas1.drawBitmap(bitmaps[iconBar.getIndex() - 1], left3, h1,
						paint);
			}
			canvas1.drawText(distance2, (leftLine - distanceWidth2) / 2, h1
					+ bitmaps[iconBar.getIndex() - 1].getHeight()
					+ (int) (heightB * 1.5f), paint2);

			middle2 = (height - lines2.length * heightA) / 2 + heightA + height2;
			for (int j = 0; j < lines2.length && j <= 2; j++) {
				if (j == 2 && lines2.length > 3) {
					canvas1.drawText(lines2[j] + " ...", left4, top + heightA * j
							, paint);
				} else {
					canvas1.drawText(lines2[j], left4, top + heightA * j
							, paint);
				}
			}

			canvas.drawBitmap(bitmaps[iconBar.getIndex()], left1, h1, paint);
			canvas.drawText(distance1, (leftLine - distanceWidth1) / 2, h1
					+ bitmaps[iconBar.getIndex()].getHeight()
					+ (int) (heightB * 1.5f), paint2);

			middle2 = (height - lines1.length * heightA) / 2 + heightA + height2;
			for (int j = 0; j < lines1.length && j <= 2; j++) {
				if (j == 2 && lines1.length > 3) {
					canvas.drawText(lines1[j] + " ...", left2, top + heightA * j
							, paint);
				} else {
					canvas.drawText(lines1[j], left2, top + heightA * j
								, paint);
				}
			}

			if ((iconBar.getIndex() + 1) == iconBar.getLast()) {
				canvas2.drawBitmap(end, left5, h1, paint);
			} else {
				canvas2.drawBitmap(bitmaps[iconBar.getIndex() + 1], left5, h1,
					paint);
			}
			
			canvas2.drawText(distance3, (leftLine - distanceWidth3) / 2, h1
					+ bitmaps[iconBar.getIndex() + 1].getHeight()
					+ (int) (heightB * 1.5f), paint2);

			middle2 = (height - lines3.length * heightA) / 2 + heightA + height2;
			for (int j = 0; j < lines3.length && j <= 2; j++) {
				if (j == 2 && lines3.length > 3) {
					canvas2.drawText(lines3[j] + " ...", left6, top + heightA * j
							, paint);
				} else {
					canvas2.drawText(lines3[j], left6, top + heightA * j
								, paint);
				}
			}
		}
	}
}
