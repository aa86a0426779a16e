/*
 * Draws a scrollable list of search hints into one off-screen bitmap and handles touches on it
 * itself. setTexts stores the hints and shortens each one to a single line with wrapText. It then
 * sizes the view against the map height and renders the rows through createBitmap, and onDraw
 * paints that bitmap shifted by deltaY. onTouch turns a press and release on the same row into a
 * search request for SearchableActivity, while a drag scrolls deltaY or cancels the tap.
 * setMapView and setInstance must be called before setTexts or any touch, because both paths use
 * those references.
 */
package rs.jallerex;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.nutiteq.MapView;
import com.nutiteq.components.MapPos;

import java.util.LinkedList;
import java.util.List;

@SuppressLint({ "NewApi", "DrawAllocation" })
public class Autocomplete extends View implements OnTouchListener {

	Paint paint = new Paint();
	Paint paintText = new Paint();
	Paint paintTextClick = new Paint();
	Paint paintLine = new Paint();
	Bitmap bmp;
	// Vertical scroll offset of the row bitmap, kept between 0 and minus the hidden content
	// height; it is used both for drawing and for mapping a touch to a row.
	int deltaY = 0;
	int touchY;
	boolean isDown = false;
	HintObject[] hints;
	private JalleRex instance;
	// Row index under the current press, or -1 when no tap is pending.
	int item = -1;
	// Movement limit of 10dp: a release farther than this from the press point still counts as a
	// tap only if it ends on the pressed row.
	int delta = 0;
	int xMove;
	int yMove;
	int move = 0;
	private DisplayMetrics metrics = getResources().getDisplayMetrics();
	private int width;
	private int height;
	private int maxHeight;
	int lineHeight;
	int left;
	RectF rect;
	private MapView mapView;
	String[] lista;
	String[] wrappedLines;
	int textHeight;
	int shadowHeight;
	Paint mShadow;
	int round;
	int lastTouchY;

	public Autocomplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Takes widthPixels in portrait and heightPixels in landscape, which is the shorter screen
		// side in both cases; height starts as screen height minus 64dp.
		if (metrics.heightPixels > metrics.widthPixels) {
			// v portrait modu
			width = metrics.widthPixels;
			height = metrics.heightPixels
					- (int) (64 * metrics.density);
		} else {
			// v landscape
			width = metrics.heightPixels;
			height = metrics.heightPixels
					- (int) (64 * metrics.density);
		}
		delta = (int) (10 * metrics.density);

		float yInches = metrics.heightPixels / metrics.ydpi;
		float xInches = metrics.widthPixels / metrics.xdpi;
		double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
		// On landscape screens with a diagonal of at least 6.6 inches, width is 54dp + two thirds
		// of (side - 114dp) + 48dp; at density 2 and side 1200 that is 108 + 648 + 96 = 852.
		// Otherwise the terms cancel to side minus 12dp, which gives 1176 here. The (int) cast
		// applies before /3, so the division is on an integer.
		if (diagonalInches >= 6.6  && metrics.heightPixels < metrics.widthPixels) {
			// 7inch tablet
			this.width = (int) (54 * metrics.density)
					+ (int) (width - 54 * metrics.density
							- 48 * metrics.density - 12 * metrics.density)
							/ 3
					* 2 + (int) (48 * metrics.density);
		} else {
			this.width = (int) (54 * metrics.density)
					+ (int) ((width - 54 * metrics.density
							- 48 * metrics.density - 12 * metrics.density))
					+ (int) (48 * metrics.density);
		}
		lineHeight = (int) (48 * metrics.density);
		left = (int) (10 * metrics.density);
		rect = new RectF(0, 0, width, height);
		paint.setColor(Color.WHITE);

		TextView text = new TextView(context);
		paintText.setColor(Color.rgb(67, 67, 67));
		paintText.setTextSize(16 * metrics.density);
		paintText.setTypeface(text.getTypeface());
		paintTextClick.setColor(Color.rgb(23, 144, 239));
		paintTextClick.setTextSize(16 * metrics.density);
		paintTextClick.setTypeface(text.getTypeface());
		Rect bounds = new Rect();
		// Height of a capital letter, used to centre each text baseline within its row.
		paintText.getTextBounds("A", 0, 1, bounds);
		textHeight = bounds.height();
		paintLine.setColor(Color.rgb(224, 224, 224));
		paintLine.setStrokeWidth(1 * metrics.density);
		shadowHeight = 0;
		mShadow = new Paint();
		mShadow.setColor(Color.rgb(209, 215, 220));
		mShadow.setStyle(Paint.Style.STROKE);
		mShadow.setStrokeWidth(1 * metrics.density);
		// Shadow layers on lines need software rendering, so the view switches to a software
		// layer; the 1dp shadow is added to the measured height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			shadowHeight = (int) (1 * metrics.density);
			mShadow.setShadowLayer(shadowHeight, 0, 0,
					Color.rgb(209, 215, 220));
			setLayerType(LAYER_TYPE_SOFTWARE, mShadow);
		}
		round = (int) (3 * metrics.density);
		this.setOnTouchListener(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Recomputes width with the same rule as the constructor.
		if (metrics.heightPixels > metrics.widthPixels) {
			// v portrait modu
			width = metrics.widthPixels;
		} else {
			// v landscape
			width = metrics.heightPixels;
		}

		float yInches = metrics.heightPixels / metrics.ydpi;
		float xInches = metrics.widthPixels / metrics.xdpi;
		double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
		if (diagonalInches >= 6.6 && metrics.heightPixels < metrics.widthPixels) {
			// 7inch tablet
			this.width = (int) (54 * metrics.density)
					+ (int) (width - 54 * metrics.density
							- 48 * metrics.density - 12 * metrics.density)
							/ 3
					* 2 + (int) (48 * metrics.density);
		} else {
			this.width = (int) (54 * metrics.density)
					+ (int) ((width - 54 * metrics.density
							- 48 * metrics.density - 12 * metrics.density))
					+ (int) (48 * metrics.density);
		}

		// Until both mapView and hints are set, the height from the constructor or from the last
		// update is kept.
		if (mapView == null || hints == null)
			;
		else {
			// Height is the full list capped at map height minus 72dp; with 96px rows and a 1000px
			// map, 12 hints need 1152px and are capped at 856.
			maxHeight = mapView.getHeight() - (int) (72 * metrics.density);
			if (hints.length * lineHeight > maxHeight) {
				height = maxHeight;
			} else {
				height = hints.length * lineHeight;
			}
			rect = new RectF(0, 0, width, maxHeight);
			invalidate();
		}
		// The extra shadowHeight pixels leave room for the bottom shadow line.
		setMeasuredDimension(width, height + shadowHeight);
		invalidate();

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRoundRect(rect, round, round, paint);
		// Drawing the bitmap at deltaY is what scrolls the list; rows outside the view are
		// clipped.
		if (bmp != null)
			canvas.drawBitmap(bmp, 0, deltaY, paint);

		// The border is drawn last so it stays above the scrolled rows.
		canvas.drawLine(0, 0, width, 0, mShadow);
		canvas.drawLine(0, height, width, height, mShadow);
		canvas.drawLine(0, 0, 0, height, mShadow);
		canvas.drawLine(width, 0, width, height, mShadow);
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:

			touchY = (int) event.getY();
			xMove = (int) event.getX();
			yMove = (int) event.getY();
			// Maps the touch to a row of the unscrolled content: with 96px rows, deltaY -150 and
			// touch y 60, (60 + 150) / 96 = 2.
			item = ((touchY - deltaY) / lineHeight);
			isDown = true;
			hideKeyboard();
			maxHeight = mapView.getHeight() - (int) (72 * metrics.density);
			if (hints.length * lineHeight > maxHeight) {
				height = maxHeight;
			} else {
				height = hints.length * lineHeight;
			}
			rect = new RectF(0, 0, width, maxHeight);
			// Redrawn with isDown set, so the pressed row appears in the highlight colour.
			createBitmap();

			requestLayout();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (isDown) {
				isDown = false;
				// Straight-line distance between the press and release points.
				move = (int) Math.sqrt(Math.pow(
						Math.abs(event.getX() - xMove), 2)
						+ Math.pow(Math.abs(event.getY() - yMove), 2));

				touchY = (int) event.getY();
				// By Java precedence this reads item == -1 || (move > delta && row changed), so a
				// long move still counts as a tap if it ends on the pressed row.
				if (item == -1 || move > delta
						&& item != ((touchY - deltaY) / lineHeight)) {
					item = -1;

				} else {
					hideKeyboard();
					// Stores the map focus point with x shifted and y mirrored by the same
					// constant before the search starts.
					JalleRex.instance.focusPoint = JalleRex.instance.mapView.getFocusPoint();
					JalleRex.instance.focusPoint = new MapPos(JalleRex.instance.focusPoint.x + 0x40000,
							0x40000 - JalleRex.instance.focusPoint.y);
					String result = hints[item].s;
					final Intent searchIntent = new Intent(Intent.ACTION_SEARCH);
					searchIntent.setClass(instance, SearchableActivity.class);
					searchIntent.putExtra(SearchManager.QUERY, result);
					// All hint fields travel in one extra, joined in this fixed order by fixed
					// separator strings; changing the order or a separator changes that single
					// string.
					searchIntent.putExtra("milan", hints[item].id + "$qgtdhbkug"
							+ hints[item].type + "$asdf" + hints[item].x + "$asdf2"
							+ hints[item].y + "$asdf3" + hints[item].more + "$asdf4"
							+ hints[item].id2);
					instance.startActivity(searchIntent);
					JalleRex.instance.searchView.reset();
					JalleRex.instance.back = "";
					// The list is hidden only after the search activity has been started and the
					// search field reset.
					this.setVisibility(View.INVISIBLE);
				}
			}
			// Redrawn after the release, so no row stays highlighted once isDown is cleared.
			createBitmap();
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			// Scrolling applies only when the rows are taller than the view: for example, 10 rows
			// of 96px in a 600px view clamp deltaY to between -360 and 0.
			if (hints.length * lineHeight > height) {
				deltaY += ((int) event.getY() - touchY);
				touchY = (int) event.getY();

				if (deltaY > 0) {
					deltaY = 0;
				}
				if (deltaY < -(hints.length * lineHeight - height)) {
					deltaY = -(hints.length * lineHeight - height);
				}

				// The first move of a drag clears the press highlight.
				if (isDown) {
					isDown = false;
					createBitmap();
				}
			}
			touchY = (int) event.getY();
			// Dragging onto another row cancels the pending tap.
			if (item != -1 && item != ((touchY - deltaY) / lineHeight)) {
				item = -1;
				createBitmap();
			}
			invalidate();
			break;
		}

		// Always consumes the event, so the view receives the whole gesture.
		return true;
	}

	private void createBitmap() {
		int width = this.width;
		// The bitmap covers every row, not just the visible height; scrolling only moves it.
		int height = lineHeight * hints.length;

		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		// The previous bitmap is recycled before it is replaced, so its pixel memory is released
		// on each redraw.
		if (bmp != null)
			bmp.recycle();
		bmp = Bitmap.createBitmap(width, height, conf); // this creates a
														// MUTABLE bitmap

		Canvas c = new Canvas(bmp);
		for (int i = 0; i < hints.length; i++) {
			if (isDown == true && item == i) {
				// The baseline is the row middle plus half the letter height, which centres the
				// text.
				c.drawText(lista[i], left, lineHeight * i + lineHeight / 2
						+ textHeight / 2, paintTextClick);
			} else {
				c.drawText(lista[i], left, lineHeight * i + lineHeight / 2
						+ textHeight / 2, paintText);
			}
			 // Separator line along the bottom edge of each row.
			 c.drawLine(0, lineHeight*(i+1), width, lineHeight*(i+1), paintLine);
		}
	}

	public void setMapView(MapView mapView) {
		this.mapView = mapView;
	}

	// Each row shows only its first wrapped line, with " ..." added when the text needed more
	// lines.
	public void setTexts(HintObject[] hints) {
		this.hints = hints;
		lista = new String[hints.length];
		for (int i = 0; i < hints.length; i++) {
			// The wrap width leaves three left margins (30dp) free, and only the first wrapped
			// line is kept.
			wrappedLines = wrapText(hints[i].s, paintText, width - left * 3,
					0);
			if (wrappedLines.length > 1) {
				wrappedLines[0] += " ...";
			}
			lista[i] = wrappedLines[0];
		}
		// Reads mapView, so setMapView must come first.
		maxHeight = mapView.getHeight() - (int) (72 * metrics.density);
		if (hints.length * lineHeight > maxHeight) {
			height = maxHeight;
		} else {
			height = hints.length * lineHeight;
		}
		rect = new RectF(0, 0, width, maxHeight);
		createBitmap();
		requestLayout();
		// New hints start scrolled to the top.
		deltaY = 0;
		invalidate();
		this.setVisibility(View.VISIBLE);
		// Marks the list as open in shared activity state; a tap clears this again.
		JalleRex.instance.back = "autocomplete";
	}

	public void reset() {
		this.setVisibility(View.INVISIBLE);
		// Clearing hints makes onMeasure skip its height update.
		hints = null;
		deltaY = 0;
	}

	// Splits on '\n' and breaks at the last space once the measured width exceeds wrapWidth. A
	// word with no space stays whole even when wider. A negative wrapWidth splits on newlines
	// only, and currentX offsets the first line only. Empty text returns one empty line.
	private String[] wrapText(String text, Paint paint, int wrapWidth,
			int currentX) {
		List<String> wt = new LinkedList<String>();
		int len = text.length();
		if (len == 0)
			return (new String[] {""});
		// first is the start of the current line; last is the latest space or newline, the only
		// places where a break can happen.
		int first = 0, last = 0;
		boolean emptylineflag = false;
		for (int i = 0 ; i < len; i++)
			if (text.charAt(i) == '\n') {
				wt.add(text.substring(first, i));
				first = i + 1;
				last = i;
				emptylineflag = false;
			} else if (text.charAt(i) == ' ')
				last = i;
			else if (wrapWidth < 0)
				continue;
			else {
				// Measures from the line start through the current character; on the first line
				// currentX is added.
				float segmentWidth = paint.measureText(text, first, i + 1);
				if (((first == 0 && currentX + segmentWidth > wrapWidth) || (first != 0 && segmentWidth > wrapWidth))) {
					// Worked case: for "ab cd", with room for "ab" but not "ab c", the overflow at
					// c adds "ab" and moves first to 3; the tail "cd" is added after the loop.
					if (first >= last && !(first == last && !emptylineflag))
						; // no place to wrap
					else {
						wt.add(text.substring(first, last));
					}

					// With no space after the line start, first stays where it is and
					// emptylineflag records that this overflow was already handled.
					if (first < last) {
						emptylineflag = false;
						first = last + 1;
					} else
						emptylineflag = true;
				} else
					continue;
			}
		// Whatever remains after the last break becomes the final line.
		wt.add(text.substring(first));
		return wt.toArray(new String[wt.size()]);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Hides the keyboard when Back is released, then forwards the event through
		// dispatchKeyEvent and returns its result.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			hideKeyboard();
		}
		return super.dispatchKeyEvent(event);
	}

	public void hideKeyboard() {
		// Any failure, such as no focused view or an unset instance, is swallowed and the keyboard
		// stays as it is.
		try {
			InputMethodManager imm = (InputMethodManager) instance
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					instance.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	public void setInstance(JalleRex instance) {
		this.instance = instance;
	}
}
