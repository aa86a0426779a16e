/*
 * Draws a sliding panel with a title and a horizontally paged row of boxed labels, one per entry
 * of the line list, plus page dots and arrows for changing page. setTexts loads the lists and
 * works out the page count and the per-page box counts through calculate. createBitmap then
 * pre-renders the current page and its neighbours into bmp, bmp2 and bmp3. onDraw only blits those
 * bitmaps shifted by delta and slideY, advances whichever animation flag is set, and calls
 * invalidate to get the next frame. onTouch turns taps and drags into close, box selection and
 * page changes, passing the close request and the chosen index to JalleRex.instance; reset starts
 * the slide-out, which ends with the view made invisible.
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
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class GradskiView extends View implements View.OnTouchListener {
	
	/**
	 * paint draws the title, the page dots and the arrow bitmaps; paint2 strokes the outline of
	 * unselected boxes.
	 */
	private Paint paint = new Paint();
	private Paint paint2 = new Paint();
	private Paint paint4 = new Paint();
	private Paint paint3 = new Paint();
	private Paint paint5 = new Paint();
	
	private int width;
	private int height;
	
	private boolean isX = false;
	int closeX1;
	int closeY1;
	int closeX2;
	int closeY2;
	Bitmap close;
	
	Rect rect10 = new Rect();
	
	boolean isAnimationIn = false;
	boolean isAnimationInFinished = false;
	long moreTime;
	int animMoreTime;
	int deltaMore = 0;
	/**
	 * slideY is 0 when the panel is fully shown and minus the measured height (height + height2 +
	 * shadowHeight) when it is fully hidden; moreTime and animMoreTime are the start time and
	 * duration of the slide.
	 */
	int slideY = 0;
	float p2;
	
	boolean isAnimationOut = false;
	boolean isAnimationOutFinished = false;
	int slideY2 = 0;

	String lineName = "";
	
	ArrayList<String> id;
	/**
	 * line holds one label per box, and its size drives the page count.
	 */
	ArrayList<String> line;
	ArrayList<String> type;
	
	private DisplayMetrics metrics = getResources().getDisplayMetrics();
	
	int height1;
	/**
	 * height2 is an 8dp strip at the top of the panel; a touch that starts inside it never drags
	 * the pages.
	 */
	private int height2 = (int)(8 * metrics.density);
	int textHeight;
	
	/**
	 * Box width, box height and gap between boxes, all derived in the constructor from the
	 * measured size of the text "1000".
	 */
	int lineWidth;
	int lineHeight;
	int lineSpace;
	
	int margin = (int)(24 * metrics.density);
	int leftMargin = (int)(36 * metrics.density);
	/**
	 * Hit rectangle of the visible row of boxes; item2 is the box under the finger relative to the
	 * page, or -1 for a gap.
	 */
	int linesY1;
	int linesY2;
	int linesX1;
	int linesX2;
	boolean isLines = false;
	int item2;
	
	/**
	 * isL and isR mark a press that started on the left or the right arrow.
	 */
	boolean isL = false;
	boolean isR = false;
	
	/**
	 * isLeft and isRight mark a page change that onDraw commits once the flip animation has
	 * finished.
	 */
	boolean isLeft = false;
	boolean isRight = false;
	/**
	 * delta is the horizontal offset of the pages. delta2 is the offset captured at touch-down,
	 * delta3 the offset when a flip starts, and animDelta the distance the running animation
	 * covers.
	 */
	int delta = 0;
	int delta2 = 0;
	int delta3 = 0;
	int animDelta = 0;
	boolean isDown = false;
	
	/**
	 * Baseline of the title: 16dp below the top strip plus the height of "A", which the
	 * constructor adds, so the glyph tops sit 16dp under the strip.
	 */
	int top = (int)(16 * metrics.density) + height2;
	
	/**
	 * x of the first page dot; the dots follow every 3 * radius.
	 */
	int pocetak;
	int radius = 0;
	int radius2 = 0;
	
	Bitmap bmp;
	Bitmap bmp2;
	Bitmap bmp3;
	
	int j;
	
	float p;
	long time;
	long animTime;
	/**
	 * isAnim springs delta back to 0; isAnim2 flips to a neighbouring page. isDelta and isTop
	 * record whether the touch-down point allows dragging.
	 */
	private boolean isAnim = false;
	private boolean isAnim2 = false;
	boolean isDelta = false;
	boolean isTop = false;
	
	Canvas c;
	
	Rect rect = new Rect();
	Rect rect2 = new Rect();
	/**
	 * paint9 draws unselected labels and is also what width() measures with; paint10 fills the
	 * selected box and paint11 labels it in the panel fill colour.
	 */
	Paint paint9 = new Paint();
	Paint paint10 = new Paint();
	Paint paint11 = new Paint();
	Paint paint20 = new Paint();
	
	Bitmap left;
	Bitmap right;
	int middle;
	
	/**
	 * Arrow hit boxes: twice the bitmap width from the screen edge and plus or minus a full bitmap
	 * height around the middle of the box row, so they are larger than the drawn arrow.
	 */
	int leftX1;
	int leftX2;
	int leftY1;
	int leftY2;
	int rightX1;
	int rightX2;
	int rightY1;
	int rightY2;
	
	int closeLeft;
	int closeTop;
	int x;
	int y;
	
	int space;
	/**
	 * item is the absolute index of the selected label in line, or -1 when nothing is selected.
	 */
	int item = -1;
	int item3 = -1;

	/**
	 * Box counts of the previous, current and next page, set by calculate; Prev also serves as the
	 * full-page size when index offsets are computed.
	 */
	int numberOfLinesPerPageCurrent;
	int numberOfLinesPerPagePrev;
	int numberOfLinesPerPageNext;
	
	int numberOfPages;
	int currentPage;
	
	Paint mShadow;
	
	/**
	 * Extra rows below the panel that keep the shadow from being clipped; 0 where no shadow layer
	 * is set.
	 */
	int shadowHeight = 0;
	
	/**
	 * Every size is fixed in dp from the display density: the panel is 90dp tall below an 8dp
	 * strip. The constructor builds the paints, measures sample text to size the boxes, loads the
	 * close and arrow bitmaps and registers the view as its own touch listener.
	 */
	@SuppressLint("NewApi")
	public GradskiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		height = (int)(90 * metrics.density);
		width = metrics.widthPixels;
		radius = (int)(4 * metrics.density);
		radius2 = (int)(3 * metrics.density);
		
		// Used only to borrow the default typeface for the paints.
		TextView text = new TextView(context);
		
		paint3.setColor(Color.rgb(232, 232, 232));
		paint3.setTextSize(14f * metrics.density);
		Typeface tf = text.getTypeface();
		paint3.setTypeface(tf);
		paint3.setAntiAlias(true);
		Rect bounds2 = new Rect();
		paint3.getTextBounds("X", 0, 1, bounds2);
		
		paint5.setColor(Color.rgb(11, 109, 231));
		paint5.setAntiAlias(true);
		
		paint.setColor(Color.rgb(255, 242, 242));
		paint.setTextSize(18f * metrics.density);
		tf = text.getTypeface();
		paint.setTypeface(tf);
		paint.getTextBounds("A", 0, 1, rect);
		paint.setAntiAlias(true);
		height1 = rect.height();
		top += rect.height();
		
		paint2.setColor(Color.rgb(255, 242, 242));
		paint2.setTextSize(15f * metrics.density);
		tf = text.getTypeface();
		paint2.setTypeface(tf);
		paint2.setStyle(Paint.Style.STROKE);
		paint2.setStrokeWidth(1 * metrics.density);
		paint2.getTextBounds("1000", 0, 4, rect2);
		paint2.setAntiAlias(true);
		
		paint9.setColor(Color.rgb(255, 242, 242));
		paint9.setTextSize(15f * metrics.density);
		tf = text.getTypeface();
		paint9.setTypeface(tf);
		paint9.getTextBounds("1000", 0, 4, rect2);
		paint9.setAntiAlias(true);
		
		paint10.setColor(Color.rgb(255, 242, 242));
		paint10.setStyle(Paint.Style.FILL_AND_STROKE);
		paint10.setAntiAlias(true);
		
		paint11.setColor(Color.rgb(23, 144, 239));
		paint11.setTextSize(15f * metrics.density);
		tf = text.getTypeface();
		paint11.setTypeface(tf);
		paint11.setAntiAlias(true);
		
		// Boxes fit a four-digit label: if "1000" measures 100 by 30 px, each box is 160 by 75 px.
		textHeight = rect2.height();
		lineWidth = (int)(rect2.width() * 1.6f);
		lineHeight = (int)(rect2.height() * 2.5);
		lineSpace = (int)(7 * metrics.density);
		
		paint4.setColor(Color.rgb(255, 242, 242));
		paint4.setStyle(Paint.Style.STROKE);
		paint4.setStrokeWidth(1 * metrics.density);
		paint4.setAntiAlias(true);
		
		close = BitmapFactory.decodeResource(getResources(), R.drawable.close);
		// The close hit area is a rectangle the size of the close bitmap in the top-right corner.
		closeLeft = width - close.getWidth();
		closeTop = 0;
		closeX1 = closeLeft;
		closeX2 = width;
		closeY1 = closeTop;
		closeY2 = closeTop + close.getHeight();
		
		// Horizontal room for boxes; space / (lineWidth + lineSpace) is the number of boxes per
		// page. For example, with width 1080, a leftMargin of 108, lineWidth 150 and lineSpace 21,
		// it is 864 / 171 = 5.
		space = width - leftMargin * 2;
		
		left = BitmapFactory.decodeResource(getResources(), R.drawable.back);
		right = BitmapFactory.decodeResource(getResources(), R.drawable.back2);
		middle = (height2 + height / 2);
		
		leftX1 = 0;
		leftX2 = (int)(left.getWidth() * 2f);
		leftY1 = height1 + height2 + margin + lineHeight / 2 - left.getHeight();
		leftY2 = height1 + height2 + margin + lineHeight / 2+ left.getHeight();
		rightX1 = width - (int)(right.getWidth() * 2f);
		rightX2 = width;
		rightY1 = height1 + height2 + margin + lineHeight / 2 - right.getHeight();
		rightY2 = height1 + height2 + margin + lineHeight / 2 + right.getHeight();
		
		shadowHeight = 0;
		
		mShadow = new Paint();
		mShadow.setColor(Color.rgb(23, 144, 239));
		mShadow.setAntiAlias(true);
		// The shadow layer is set only from API 11 on, and only then is shadowHeight reserved
		// below the panel; the NewApi suppression relies on this check.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			shadowHeight = (int)(2 * metrics.density);
			mShadow.setShadowLayer(shadowHeight, 0, 0, Color.rgb(67, 67, 67));
		}
		
		this.setOnTouchListener(this);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	  width = metrics.widthPixels;
	  if(metrics.heightPixels > metrics.widthPixels) {
		  height = (int)(90 * metrics.density);
	  } else {
		  height = (int)(90 * metrics.density);
	  }
	  setMeasuredDimension(width, height + height2 + shadowHeight);
	  
	  closeLeft = width - close.getWidth();
	  closeTop = 0;
	  closeX1 = closeLeft;
	  closeX2 = width;
	  closeY1 = closeTop;
	  closeY2 = closeTop + close.getHeight();
	  
	  space = width - leftMargin * 2;
	  if(line != null) {
		  int w = space / (lineWidth + lineSpace);
		  // numberOfPages ends up as the index of the last page, not a count. The integer division
		  // already floors, and the check below drops one more when the lines fill the pages
		  // exactly. With w = 4, 10 lines give 2 (pages 0 to 2), 8 lines give 1 and an empty list
		  // gives 0. A w of 0 throws.
		  numberOfPages = (int)Math.ceil(line.size() / w);
		  if(numberOfPages > 0 && numberOfPages * w >= line.size()) {
			  numberOfPages --;
		  }
		  // When a narrower width yields fewer pages, a currentPage past the new last index falls
		  // back to page 0.
		  if(currentPage > numberOfPages) {
			  currentPage = 0;
		  }
		  calculate(currentPage);
		  
		  linesX1 = leftMargin;
		  linesX2 = leftMargin + numberOfLinesPerPageCurrent * (lineWidth + lineSpace);
		  linesY1 = height1 + height2 + margin;
		  linesY2 = height1 + height2 + margin + lineHeight;
	  }
	  
	  // For example, with numberOfPages 2 the result is width / 2 - radius, and the three dots sit
	  // at width/2 - radius, width/2 + 2*radius and width/2 + 5*radius.
	  if(numberOfPages % 2 == 0) {
		  pocetak = width / 2 - (numberOfPages / 2 - 1) * radius * 3 - radius;
	  } else {
		  pocetak = width / 2 - (numberOfPages / 2) * radius * 3;
	  }
	  
	  // Bitmaps are rebuilt only after setTexts has created them once, since createBitmap reads
	  // line, which is null before that.
	  if(bmp != null) {
		  createBitmap();
	  }
	  
	  leftX1 = 0;
	  leftX2 = (int)(left.getWidth() * 2f);
	  leftY1 = height1 + height2 + margin + lineHeight / 2 - left.getHeight();
	  leftY2 = height1 + height2 + margin + lineHeight / 2+ left.getHeight();
	  rightX1 = width - (int)(right.getWidth() * 2f);
	  rightX2 = width;
	  rightY1 = height1 + height2 + margin + lineHeight / 2 - right.getHeight();
	  rightY2 = height1 + height2 + margin + lineHeight / 2 + right.getHeight();
	  
	  invalidate();
	}
	
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		
		c.drawColor(Color.TRANSPARENT);

		// Spring-back: delta falls linearly from animDelta to 0. With animDelta 200 and animTime
		// 100 ms, at 50 ms p is 0.5 and delta is 100.
		if(isAnim) {
			p = (System.currentTimeMillis() - time) /(animTime * 1.0f);
			if(p >= 1) {
				delta = 0;
				isAnim = false;
			} else {
				delta = animDelta - (int)(p * animDelta);
			}
		} else if(isAnim2) {
			p = (System.currentTimeMillis() - time) /(animTime * 1.0f);
			if(p >= 1) {
				isAnim2 = false;
			} else {
				delta = delta3 + (int)(p * animDelta);
			}
		}
		
		// The current page is drawn at delta, the previous one a width to its left and the next
		// one a width to its right. slideY shifts all of them up while the panel slides in or out.
		if(currentPage == 0) {
			if(bmp != null) {
				c.drawBitmap(bmp, delta, slideY, paint20);
			}
			if(numberOfPages > 0) {
				if(bmp3 != null) {
					c.drawBitmap(bmp3, width + delta, slideY, paint20);
				}
			}
		} else if(currentPage == numberOfPages) {
			if(bmp != null) {
				c.drawBitmap(bmp, delta, slideY, paint20);
			}
			if(numberOfPages > 0) {
				if(bmp2 != null) {
					c.drawBitmap(bmp2, -width + delta, slideY, paint20);
				}
			}
		} else {
			if(bmp != null) {
				c.drawBitmap(bmp, delta, slideY, paint20);
			}
			if(numberOfPages > 0) {
				if(bmp2 != null) {
					c.drawBitmap(bmp2, -width + delta, slideY, paint20);
				}
				if(bmp3 != null) {
					c.drawBitmap(bmp3, width + delta, slideY, paint20);
				}
			}
		}
		
		// The title and dots use fixed positions that ignore slideY, so they stay hidden while the
		// panel slides.
		if(!isAnimationOut && !isAnimationIn) {
			c.drawText(lineName, leftMargin, top, paint);
			for(int i = 0; i <= numberOfPages; i++) {
				if(currentPage == i) {
					c.drawCircle(pocetak + i * 3 * radius, height - radius / 2, radius, paint);
				} else {
					c.drawCircle(pocetak + i * 3 * radius, height - radius / 2, radius2, paint);
				}
			}
		}
		
		if(isAnim) {
			invalidate();
		} else if(isAnim2) {
			invalidate();
		} else if(isRight) {
			currentPage--;
			calculate(currentPage);
			isRight = false;
			delta = 0;
			
			createBitmap();
			
			invalidate();
		} else if(isLeft) {
			currentPage++;
			calculate(currentPage);
			isLeft = false;
			delta = 0;
			
			createBitmap();
			
			invalidate();
		}
		
		// Slide-in: slideY rises linearly from minus the full height to 0 in animMoreTime ms (160),
		// then redrawing stops.
		if(isAnimationIn) {	
			// invalidate runs on the frame that clears isAnimationIn as well, giving one more
			// frame in which the title and dots, skipped while the flag was set, get drawn.
			if(slideY == 0){
				isAnimationIn = false;
				isAnimationInFinished = true;
			} else {
				p2 = (System.currentTimeMillis() - moreTime) /(animMoreTime * 1.0f);
				if(p2 >= 1) {
					slideY = 0;
				} else {
					slideY = -((height + height2 + shadowHeight) - (int)(p2 * (height + height2 + shadowHeight)));
				}
			}
			
			invalidate();
		} else if(isAnimationOut) {
			if(slideY == -(height + height2 + shadowHeight)) {
				isAnimationOut = false;
				isAnimationOutFinished = true;
				setVisibility(View.INVISIBLE);
			} else {
				p2 = (System.currentTimeMillis() - moreTime) /(animMoreTime * 1.0f);
				if(p2 >= 1) {
					slideY = -(height + height2 + shadowHeight);
				} else {
					slideY = -(int)(p2 * (height + height2 + shadowHeight));
				}
		    
				invalidate();
			}  
		}
	}
	
	/**
	 * Measures text with paint9 into the shared rect19 to centre labels; paint11 has the same size
	 * and typeface, so the result also fits selected labels.
	 */
	private int width(String s) {
		paint9.getTextBounds(s, 0, s.length(), rect19);
	    return rect19.width();
	}
	
	Rect rect19 = new Rect();

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				// The touch-down position; x is also the reference point for drag offsets.
				x = (int)event.getX();
				y = (int)event.getY();
				
				// Zones are tested in order and only the first hit is armed; an arrow counts only
				// when a page exists in its direction.
				if(x > closeX1 && x < closeX2 && y > closeY1 && y < closeY2) {
					isX = true;
				} else if(x > linesX1 && x < linesX2 && y > linesY1 && y < linesY2) {
					isLines = true;
					// Example: leftMargin 50, lineWidth 60, lineSpace 10. x = 125 gives 75 / 70 =
					// 1, inside box 1; x = 185 gives 135 / 70 = 1 but 135 > 130, so it falls in
					// the gap and gives -1.
					item2 = ((int)event.getX() - leftMargin) / (lineWidth + lineSpace);
					if(((int)event.getX() - leftMargin) > (item2 + 1) * (lineWidth + lineSpace) - lineSpace) {
						item2 = -1;
					}
				} else if(x > leftX1 && x < leftX2 && y > leftY1 && y < leftY2 && currentPage != 0) {
					isL = true;
				} else if(x > rightX1 && x < rightX2 && y > rightY1 && y < rightY2 && currentPage != numberOfPages) {
					isR = true;
				}
				
				if(y >= 0 && y <= height2) {
					isTop = true;
				} else {
					isTop = false;
				}
				
				// A touch during a spring-back freezes it, and delta2 keeps the current offset so
				// the drag continues from there.
				isAnim = false;
				if(delta != 0) {
					delta2 = delta;
					isDown = true;
				} else {
					isDown = false;
				}

				// Touches below the panel fill, in the shadow rows, do not drag.
				if(y < height + height2) {
					isDelta = true;
				} else {
					isDelta = false;
				}
				
				break;
			case MotionEvent.ACTION_UP:

				if(isX) {
					isX = false;
					JalleRex.instance.cleanGradski();
				} else if(isLines) {
					isLines = false;
					// A box is selected only when the finger goes down and up on the same box.
					int tmp = item2;
					item2 =  ((int)event.getX() - leftMargin) / (lineWidth + lineSpace);
					if(((int)event.getX() - leftMargin) > (item2 + 1) * (lineWidth + lineSpace) - lineSpace) {
						item2 = -1;
					}
					if(tmp != item2) {
						item2 = -1;
					}
					
					if(item2 != -1) {
						// Converts to an index into line: on page 1 with 4 boxes per page, box 2
						// gives item 6. On page 0, Prev is 0.
						item = item2 + currentPage * numberOfLinesPerPagePrev;
						JalleRex.instance.setGradski(item);
						
						item3 = item;
						createBitmap();
						
						invalidate();
					}
					
				} else if(isL) {
					// The left arrow calls right(), which slides toward the previous page; onDraw
					// later decrements currentPage.
					right();
				} else if(isR) {
					left();
				}
				
				// A drag of more than a third of the width (360 px on a 1080 px screen) flips the
				// page in the drag direction; smaller drags spring back.
				if(Math.abs(delta) > width / 3) {
					isL = false;
					isR = false;
					if(delta > 0) {
						isRight = true;
						
						time = System.currentTimeMillis();
						// Example: width 1080 and delta 400 give animDelta 680 and animTime 226
						// ms.
						animDelta = width - delta;
						animTime = Math.abs(animDelta) / 3;
						if(animTime > 300) {
							animTime = 300;
						}
						delta3 = delta;
						isAnim2 = true;
						
					} else if(delta < 0) {
						isLeft = true;
						
						time = System.currentTimeMillis();
						animDelta = -(width + delta);
						animTime = Math.abs(animDelta) / 3;
						if(animTime > 300) {
							animTime = 300;
						}
						delta3 = delta;
						isAnim2 = true;
					}
				} else if(isL || isR) {
					// An arrow press was handled above, so only its flag needs clearing.
					isL = false;
					isR = false;
				} else {
					if(delta != 0) {
						time = System.currentTimeMillis();
						// Spring-back lasts half the offset in ms, capped at 300: delta 200 gives
						// 100 ms.
						animTime = Math.abs(delta) / 2;
						if(animTime > 300) {
							animTime = 300;
						}
						animDelta = delta;
						isAnim = true;
					}
				}

				break;
			case MotionEvent.ACTION_MOVE:
				// Leaving an armed zone cancels that press, and the break skips drag handling for
				// this event.
				if(isX && (((int)event.getX() <= closeX1 || (int)event.getX() >= closeX2) || ((int)event.getY() <= closeY1 || (int)event.getY() >= closeY2))) {
					isX = false;
					break;
				}
				if(isLines && (((int)event.getX() <= linesX1 || (int)event.getX() >= linesX2) || ((int)event.getY() <= linesY1 || (int)event.getY() >= linesY2))) {
					isLines = false;
					break;
				}
				if(isL && (((int)event.getX() <= leftX1 || (int)event.getX() >= leftX2) || ((int)event.getY() <= leftY1 || (int)event.getY() >= leftY2))) {
					isL = false;
					break;
				}
				if(isR && (((int)event.getX() <= rightX1 || (int)event.getX() >= rightX2) || ((int)event.getY() <= rightY1 || (int)event.getY() >= rightY2))) {
					isR = false;
					break;
				}

				// Dragging needs more than one page and a touch-down below the top strip and
				// inside the panel fill.
				if(numberOfPages > 0) {
					if(currentPage == 0 && !isTop && isDelta) {
						if(isDown) {
							delta = delta2 + (int)event.getX() - x;
						} else {
							delta = (int)event.getX() - x;
						}
							
						// Page 0 has no previous page, so delta stays at or below 0; x moves to
						// the finger so a reverse drag starts fresh from here.
						if(delta > 0) {
							delta = 0;
							x = (int)event.getX();
							isDown = false;
						}
						break;
					}

					if(currentPage == numberOfPages && !isTop && isDelta) {
						if(isDown) {
							delta = delta2 + (int)event.getX() - x;
						} else {
							delta = (int)event.getX() - x;
						}
							
						// The last page has no next page, so delta stays at or above 0.
						if(delta < 0) {
							delta = 0;
							x = (int)event.getX();
							isDown = false;
						}
						break;
					}

					if(!isTop && isDelta) {
						if(isDown) {
							delta = delta2 + (int)event.getX() - x;
							isLines = false;
						} else {
							delta = (int)event.getX() - x;
						}
					}
				}
				break;
		}
		invalidate();
		return true;
	}
	
	/**
	 * Slides the current page right so the previous page comes into view: delta goes to width over
	 * |animDelta| / 3 ms, capped at 300 (from delta 0 on a 1080 px screen, 300 ms). onTouch calls
	 * it only when currentPage is not 0.
	 */
	public void right() {
		isRight = true;
		
		time = System.currentTimeMillis();
		animDelta = width - delta;
		animTime = Math.abs(animDelta) / 3;
		if(animTime > 300) {
			animTime = 300;
		}
		delta3 = delta;
		isAnim2 = true;
	}
	
	/**
	 * Mirror of right(): delta goes to -width. From delta -200 on a 1080 px screen, animDelta is
	 * -880 and the flip lasts 293 ms.
	 */
	public void left() {
		isLeft = true;
		
		time = System.currentTimeMillis();
		animDelta = -(width + delta);
		animTime = Math.abs(animDelta) / 3;
		if(animTime > 300) {
			animTime = 300;
		}
		delta3 = delta;
		isAnim2 = true;
	}

	/**
	 * True only when the panel is fully slid in; during either slide slideY is negative.
	 */
	public boolean isVisible() {
		if(slideY == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Stores the lists by reference, clears the selection, returns to page 0 and recomputes the
	 * page count, dots, per-page counts, box hit area and bitmaps. The page count uses the same
	 * integer division as onMeasure.
	 */
	public void setTexts(String name, ArrayList<String> id, ArrayList<String> line, ArrayList<String> type) {
		lineName = name;
		this.id = id;
		this.line = line;
		this.type = type;
		int w = space / (lineWidth + lineSpace);
		item = -1;
		currentPage = 0;
		numberOfPages = (int)Math.ceil(line.size() / w);
		if(numberOfPages > 0 && numberOfPages * w >= line.size()) {
			numberOfPages --;
		}
		
		if(numberOfPages % 2 == 0) {
			  pocetak = width / 2 - (numberOfPages / 2 - 1) * radius * 3 - radius;
		} else {
			  pocetak = width / 2 - (numberOfPages / 2) * radius * 3;
		}
		
		calculate(currentPage);
		
		linesX1 = leftMargin;
	    linesX2 = leftMargin + numberOfLinesPerPageCurrent * (lineWidth + lineSpace);
	    linesY1 = height1 + height2 + margin;
	    linesY2 = height1 + height2 + margin + lineHeight;
	    
	    createBitmap();
		
		// The slide-in starts only when none is running or finished, so calling this on a shown
		// panel just swaps the contents. reset clears isAnimationInFinished, so the next call
		// slides in again and cancels a running slide-out.
		if(!isAnimationIn && !isAnimationInFinished) {
			
			animMoreTime = 160;
			moreTime = System.currentTimeMillis();
			isAnimationIn = true;
			
			deltaMore = 0;
			slideY = -(height + height2 + shadowHeight);
		
			isAnimationOut = false;
			
		}
		
		invalidate();
	}
	
	/**
	 * Example with 4 boxes per page and 10 lines (numberOfPages 2): page 0 gives 0/4/4, page 1
	 * gives 4/4/2, and page 2 gives 4/2/0 for Prev/Current/Next.
	 */
	private void calculate(int current) {
		
		if(current == 0) {
			numberOfLinesPerPagePrev = 0;
			if(numberOfPages == 0) {
				numberOfLinesPerPageCurrent = line.size();
				numberOfLinesPerPageNext = 0;
			} else {
				numberOfLinesPerPageCurrent = space / (lineWidth + lineSpace);
				numberOfLinesPerPageNext = line.size() - numberOfLinesPerPageCurrent;
				if(numberOfLinesPerPageNext > numberOfLinesPerPageCurrent) {
					numberOfLinesPerPageNext = numberOfLinesPerPageCurrent;
				}
			}
		} else if(current == numberOfPages) {
			if(numberOfPages == 0) {
				numberOfLinesPerPagePrev = 0;
				numberOfLinesPerPageCurrent = line.size();
				numberOfLinesPerPageNext = 0;
			} else {
				numberOfLinesPerPagePrev = space / (lineWidth + lineSpace);
				numberOfLinesPerPageCurrent = line.size() - numberOfLinesPerPagePrev * current;
				numberOfLinesPerPageNext = 0;
			}
		} else {
			numberOfLinesPerPagePrev = space / (lineWidth + lineSpace);
			numberOfLinesPerPageCurrent = space / (lineWidth + lineSpace);
			numberOfLinesPerPageNext = line.size() - numberOfLinesPerPageCurrent * (current + 1);
			if(numberOfLinesPerPageNext > numberOfLinesPerPageCurrent) {
				numberOfLinesPerPageNext = numberOfLinesPerPageCurrent;
			}
		}
	}
	
	/**
	 * Starts the slide-out from the fully shown position and clears the selection index; onDraw
	 * hides the view when the slide ends.
	 */
	public void reset() {
		item = -1;
		
		isAnimationInFinished = false;
		isAnimationIn = false;
		deltaMore = 0;
		
		animMoreTime = 160;
		moreTime = System.currentTimeMillis();
		isAnimationOut = true;
		
		slideY = 0;
		
		invalidate();
	}
	
	// bmp holds the current page, bmp2 the previous one and bmp3 the next one
	private void createBitmap() {
		// Each bitmap has the full measured size and is recycled and reallocated on every call.
		// The fill covers height + height2 and leaves the bottom shadowHeight rows for the shadow.
		// Box j of a page starts at leftMargin + j * (lineWidth + lineSpace) in the row beginning
		// at height1 + height2 + margin.
		int w = width;
		int h = height + height2 + shadowHeight;
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		if (bmp != null) {
		    bmp.recycle();
		}
		
		bmp = Bitmap.createBitmap(w, h, conf);
		c = new Canvas(bmp);
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		c.drawRect(0, 0, width, height + height2, mShadow);
		
		if(currentPage == 0) {
			for(int i = 0; i < numberOfLinesPerPageCurrent; i++) {
				if(item != -1 && item == i) {
					c.drawRect(leftMargin + (lineWidth + lineSpace) * i, height1 + height2 + margin, leftMargin + (lineWidth + lineSpace) * i + lineWidth, height1 + height2 + margin + lineHeight, paint10);
					// The label is centred in its box horizontally; its baseline sits textHeight /
					// 2 below the middle of the row.
					c.drawText(line.get(i), leftMargin + (lineWidth + lineSpace) * i + lineWidth / 2 - width(line.get(i)) / 2, height1 + height2 + margin + lineHeight / 2 + textHeight / 2, paint11);
				} else {
					c.drawRect(leftMargin + (lineWidth + lineSpace) * i, height1 + height2 + margin, leftMargin + (lineWidth + lineSpace) * i + lineWidth, height1 + height2 + margin + lineHeight, paint2);
					c.drawText(line.get(i), leftMargin + (lineWidth + lineSpace) * i + lineWidth / 2 - width(line.get(i)) / 2, height1 + height2 + margin + lineHeight / 2 + textHeight / 2, paint9);
				}
			}
			
			// A right arrow is drawn when a next page exists and a left arrow when a previous one
			// does.
			if(numberOfPages > 0) {
				if(currentPage == 0) {
					c.drawBitmap(right, width - right.getWidth(), height1 + height2 + margin + lineHeight / 2 - right.getHeight() / 2, paint);
				} else if(currentPage == numberOfPages) {
					c.drawBitmap(left, 0, height1 + height2 + margin + lineHeight / 2 - left.getHeight() / 2, paint);
				} else {
					c.drawBitmap(right, width - right.getWidth(), height1 + height2 + margin + lineHeight / 2 - right.getHeight() / 2, paint);
					c.drawBitmap(left, 0, height1 + height2 + margin + lineHeight / 2 - left.getHeight() / 2, paint);
				}
				
				if (bmp3 != null) {
				    bmp3.recycle();
				}
				bmp3 = Bitmap.createBitmap(w, h, conf);
				c = new Canvas(bmp3);
				c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				c.drawRect(0, 0, width, height + height2, mShadow);
				
				// The next page always has the current page before it, so it gets a left arrow,
				// plus a right arrow unless it is the last page.
				if(currentPage + 1 == numberOfPages) {
					c.drawBitmap(left, 0, height1 + height2 + margin + lineHeight / 2 - left.getHeight() / 2, paint);
				} else {
					c.drawBitmap(right, width - right.getWidth(), height1 + height2 + margin + lineHeight / 2 - right.getHeight() / 2, paint);
					c.drawBitmap(left, 0, height1 + height2 + margin + lineHeight / 2 - left.getHeight() / 2, paint);
				}
				
				// Next-page labels are indices Current up to Current + Next of line, laid out from
				// position 0.
				for(int i = numberOfLinesPerPageCurrent; i < numberOfLinesPerPageCurrent + numberOfLinesPerPageNext; i++) {
					if(item != -1 && item == i) {
						c.drawRect(leftMargin + (i - numberOfLinesPerPageCurrent) * (lineWidth + lineSpace), height1 + height2 + margin, leftMargin + (i - numberOfLinesPerPageCurrent) * (lineWidth + lineSpace) + lineWidth, height1 + height2 + margin + lineHeight, paint10);
						c.drawText(line.get(i), leftMargin + (i - numberOfLinesPerPageCurrent) * (lineWidth + lineSpace) + lineWidth / 2 - width(line.get(i)) / 2, height1 + height2 + margin + lineHeight / 2 + textHeight / 2, paint11);
					} else {
						c.drawRect(leftMargin + (i - numberOfLinesPerPageCurrent) * (lineWidth + lineSpace), height1 + height2 + margin, leftMargin + (i - numberOfLinesPerPageCurrent) * (lineWidth + lineSpace) + lineWidth, height1 + height2 + margin + lineHeight, paint2);
						c.drawText(line.get(i), leftMargin + (i - numberOfLinesPerPageCurrent) * (lineWidth + lineSpace) + lineWidth / 2 - width(line.get(i)) / 2, height1 + height2 + margin + lineHeight / 2 + textHeight / 2, paint9);
					}
				}
			}
		} else if(currentPage == numberOfPages) {
			// Last-page labels start at currentPage times the full-page size: with 4 per page and
			// 10 lines, indices 8 and 9 on page 2.
			for(int i = currentPage * numberOfLinesPerPagePrev, j = 0; i < currentPage * numberOfLinesPerPagePrev + numberOfLinesPerPageCurrent; i++, j++) {
				if(item != -1 && item == i) {
					c.drawRect(leftMargin + j * (lineWidth + lineSpace), height1 + height2 + margin, leftMargin + j * (lineWidth + lineSpace) + lineWidth, height1 + height2 + margin + lineHeight, paint10);
					c.drawText(line.get(i), leftMargin + j * (lineWidth + lineSpace) + lineWidth / 2 - width(line.get(i)) / 2, height1 + height2 + margin + lineHeight / 2 + textHeight / 2, paint11);
				} else {
					c.drawRect(leftMargin + j * (lineWidth + lineSpace), height1 + height2 + margin, leftMargin + j * (lineWidth + lineSpace) + lineWidth, height1 + height2 + margin + lineHeight, paint2);
					c.drawText(line.get(i), leftMargin + j * (lineWidth + lineSpace) + lineWidth / 2 - width(line.get(i)) / 2, height1 + height2 + margin + lineHeight / 2 + textHeight / 2, paint9);
				}
			}
			
			if(numberOfPages > 0) {
				if(currentPage == 0) {
					c.drawBitmap(right, width - right.getWidth(), middle - right.getHeight() / 2, paint);
				} else if(currentPage == numberOfPages) {
					c.drawBitmap(left, 0, height1 + height2 + margin + lineHeight / 2 - left.getHeight() / 2, paint);
				} else {
					c.drawBitmap(right, width - right.getWidth(), height1 + height2 + margin + lineHeight / 2 - right.getHeight() / 2, paint);
					c.drawBitmap(left, 0, height1 + height2 + margin + lineHeight / 2 - right.getHeight() / 2, paint);
				}
				
				if (bmp2 != null) {
				    bmp2.recycle();
				}
				bmp2 = Bitmap.createBitmap(w, h, conf);
				c = new Canvas(bmp2);
				c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				c.drawRect(0, 0, width, height + height2, mShadow);
				
				if(currentPage - 1 == 0) {
					c.drawBitmap(right, width - right.getWidth(), height1 + height2 + margin + lineHeight / 2 - right.getHeight() / 2, paint);
				} else {
					c.drawBitmap(right, width - right.getWidth(), height1 + height2 + margin + lineHeight / 2 - right.getHeight() / 2, paint);
					c.drawBitmap(left, 0, height1 + height2 + margin + lineHeight / 2 - right.getHeight() / 2, paint);
				}
				
				// The previous page holds the full page just before the last page's labels:
				// indices 4 to 7 in the 10-line example.
				for(int i = line.size() - numberOfLinesPerPageCurrent - numberOfLinesPerPagePrev, j = 0; i < line.size() - numberOfLinesPerPageCurrent; i++, j++) {
					if(item != -1 && item == i) {
						c.drawRect(leftMargin + j * (lineWidth + lineSpace), height1 + height2 + margin, leftMargin + j * (lineWidth + lineSpace) + lineWidth, height1 + height2 + margin + lineHeight, paint10);
						c.drawText(line.get(i), leftMargin + j * (lineWidth + lineSpace) + lineWidth / 2 - width(line.get(i)) / 2, height1 + height2 + margin + lineHeight / 2 + textHeight / 2, paint11);
					} else {
						c.drawRect(leftMargin + j * (lineWidth + lineSpace), height1 + height2 + margin, leftMargin + j * (lineWidth + lineSpace) + lineWidth, height1 + height2 + margin + lineHeight, paint2);
						c.drawText(line.get(i), leftMargin + j * (lineWidth + lineSpace) + lineWidth / 2 - width(line.get(i)) / 2, height1 + height2 + margin + lineHeight / 2 + textHeight / 2, paint9);
					}
				}
			}
		} else {
			// A middle page shows the full-page run starting at currentPage * Prev.
			for(int i = numberOfLinesPerPagePrev * currentPage, j = 0; i < numberOfLinesPerPagePrev * currentPage + numberOfLinesPerPageCurrent; i++, j++) {
				if(item != -1 && item == i) {
					c.drawRect(leftMargin + j * (lineWidth + lineSpace), height1 + height2 + margin, leftMargin + j * (lineWidth + lineSpace) + lineWidth, height1 + height2 + margin + lineHeight, paint10);
					c.drawText(line.get(i), leftMargin + j * (lineWidth + lineSpace) + lineWidth / 2 - width(line.get(i)) / 2, height1 + height2 + margin + lineHeight / 2 + textHeight / 2, paint11);
				} else {
					c.drawRect(leftMargin + j * (lineWidth + lineSpace), height1 + height2 + margin, leftMargin + j * (lineWidth + lineSpace) + lineWidth, height1 + height2 + margin + lineHeight, paint2);
					c.drawText(line.get(i), leftMargin + j * (lineWidth + lineSpace) + lineWidth / 2 - width(line.get(i)) / 2, height1 + height2 + margin + lineHeight / 2 + textHeight / 2, paint9);
				}
			}
			
			if(numberOfPages > 0) {
				if(currentPage == 0) {
					c.drawBitmap(right, width - right.getWidth(), height1 + height2 + margin + lineHeight / 2 - right.getHeight() / 2, paint);
					
				} else if(currentPage == numberOfPages) {
					c.drawBitmap(left, 0, height1 + height2 + margin + lineHeight / 2 - left.getHeight() / 2, paint);
				} else {
					c.drawBitmap(right, width - right.getWidth(), height1 + height2 + margin + lineHeight / 2 - right.getHeight() / 2, paint);
					c.drawBitmap(left, 0, height1 + height2 + margin + lineHeight / 2 - left.getHeight() / 2, paint);
				}
				
				if (bmp3 != null) {
				    bmp3.recycle();
				}
				bmp3 = Bitmap.createBitmap(w, h, conf);
				c = new Canvas(bmp3);
				c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				c.drawRect(0, 0, width, height + height2, mShadow);
				
				if(currentPage + 1 == numberOfPages) {
					c.drawBitmap(left, 0, height1 + height2 + margin + lineHeight / 2 - left.getHeight() / 2, paint);
				} else {
					c.drawBitmap(right, width - right.getWidth(), height1 + height2 + margin + lineHeight / 2 - right.getHeight() / 2, paint);
					c.drawBitmap(left, 0, height1 + height2 + margin + lineHeight / 2 - left.getHeight() / 2, paint);
				}
				
				// Next-page labels follow directly after the current page's run.
				for(int i = numberOfLinesPerPagePrev * (currentPage + 1), j = 0; i < numberOfLinesPerPagePrev * (currentPage + 1) + numberOfLinesPerPageNext; i++, j++) {
					if(item != -1 && item == i) {
						c.drawRect(leftMargin + j * (lineWidth + lineSpace), height1 + height2 + margin, leftMargin + j * (lineWidth + lineSpace) + lineWidth, height1 + height2 + margin + lineHeight, paint10);
						c.drawText(line.get(i), leftMargin + j * (lineWidth + lineSpace) + lineWidth / 2 - width(line.get(i)) / 2, height1 + height2 + margin + lineHeight / 2 + textHeight / 2, paint11);
					} else {
						c.drawRect(leftMargin + j * (lineWidth + lineSpace), height1 + height2 + margin, leftMargin + j * (lineWidth + lineSpace) + lineWidth, height1 + height2 + margin + lineHeight, paint2);
						c.drawText(line.get(i), leftMargin + j * (lineWidth + lineSpace) + lineWidth / 2 - width(line.get(i)) / 2, height1 + height2 + margin + lineHeight / 2 + textHeight / 2, paint9);
					}
				}
				
				if (bmp2 != null) {
				    bmp2.recycle();
				}
				bmp2 = Bitmap.createBitmap(w, h, conf);
				c = new Canvas(bmp2);
				c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				c.drawRect(0, 0, width, height + height2, mShadow);
				
				if(currentPage - 1 == 0) {
					c.drawBitmap(right, width - right.getWidth(), height1 + height2 + margin + lineHeight / 2 - right.getHeight() / 2, paint);
				} else {
					c.drawBitmap(right, width - right.getWidth(), height1 + height2 + margin + lineHeight / 2 - right.getHeight() / 2, paint);
					c.drawBitmap(left, 0, height1 + height2 + margin + lineHeight / 2 - left.getHeight() / 2, paint);
				}
				
				// Previous-page labels are the full run starting at (currentPage - 1) * Prev.
				for(int i = (currentPage - 1) * numberOfLinesPerPagePrev, j = 0; i < (currentPage - 1) * numberOfLinesPerPagePrev + numberOfLinesPerPagePrev; i++, j++) {
					if(item != -1 && item == i) {
						c.drawRect(leftMargin + j * (lineWidth + lineSpace), height1 + height2 + margin, leftMargin + j * (lineWidth + lineSpace) + lineWidth, height1 + height2 + margin + lineHeight, paint10);
						c.drawText(line.get(i), leftMargin + j * (lineWidth + lineSpace) + lineWidth / 2 - width(line.get(i)) / 2, height1 + height2 + margin + lineHeight / 2 + textHeight / 2, paint11);
					} else {
						c.drawRect(leftMargin + j * (lineWidth + lineSpace), height1 + height2 + margin, leftMargin + j * (lineWidth + lineSpace) + lineWidth, height1 + height2 + margin + lineHeight, paint2);
						c.drawText(line.get(i), leftMargin + j * (lineWidth + lineSpace) + lineWidth / 2 - width(line.get(i)) / 2, height1 + height2 + margin + lineHeight / 2 + textHeight / 2, paint9);
					}
				}
			}
		}
	}
}
