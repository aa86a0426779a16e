/*
 * Draws a search-result panel that slides down from the top of the screen: a coloured header card
 * with up to three text lines, a close icon, an optional back icon and a "more" icon, plus a white
 * menu card of contact rows and three fixed rows that slides out from under the header.
 * createBitmap and createBitmap2 pre-render the two cards into offscreen bitmaps, and onDraw only
 * copies them at their current offsets while stepping time-based animations, calling invalidate
 * each frame until one settles. setText fills the texts and contact strings that both bitmaps
 * read, so it has to run before the first draw; reset and normal start the hide and collapse
 * animations. onTouch records which control was pressed on ACTION_DOWN, cancels it on ACTION_MOVE
 * if the finger leaves or drags, and acts on ACTION_UP through JalleRex.instance.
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

import java.util.LinkedList;
import java.util.List;

/**
 * The view is its own touch listener, so every press, drag and release state lives in the fields
 * below and is shared with the drawing code.
 */
public class SearchResult extends View implements View.OnTouchListener {

	private Paint primaryPaint = new Paint();
	private Paint secondaryPaint = new Paint();
	Paint headerPaint = new Paint();
	private Paint hintPaint = new Paint();
	private Paint linkPaint = new Paint();
	/**
	 * Press state of the close icon, held from ACTION_DOWN until release or until the finger
	 * leaves the icon.
	 */
	private boolean isClose = false;
	int deltaY = 0;
	boolean isLine = false;
	/**
	 * Index of the menu row under the finger, or -1 when no row is pressed.
	 */
	int lineNumber = -1;
	private Paint itemPaint = new Paint();
	private Paint selectedItemPaint = new Paint();
	private Paint dividerPaint = new Paint();

	private DisplayMetrics metrics;
	/**
	 * height + height2 is the full header card height, used as the top edge of the menu card in
	 * all layout, hit-test and animation sums.
	 */
	private int width, height, height2;
	int secondaryLineHeight, primaryLineHeight;

	int left, middle, middle2, textBaseline, leftPad, hintX1, hintX2;
	Bitmap bitmap, closeIcon, moreIcon, lessIcon, backIcon, bitmap2;
	Canvas canvas;
	Paint bitmapPaint = new Paint();
	int backWidth, textTop, backX, backY, backX1, backX2, backY1, backY2;
	int touchX, touchY, closeLeft, closeTop, closeX1, closeX2, closeY1, closeY2;
	int moreX1, moreY1, moreX2, moreY2;
	private boolean isVisible = false;
	boolean isAnimationIn = false, isAnimationInFinished = false;
	/**
	 * Vertical position of the header bitmap: 0 when fully shown, -(height + height2 +
	 * shadowHeight) when fully hidden above the top edge.
	 */
	int slideOffset = 0;
	boolean isAnimationOut = false, isAnimationOutFinished = false;
	int slideOffset2 = 0;
	String text = "", primaryText, secondaryText, tertiaryText;
	/**
	 * Vertical shift of the menu card while dragging, kept between 0 and minus the amount by which
	 * the panel is taller than the map view.
	 */
	int scroll = 0;
	boolean isMore = false, isLess = false, isMoreMenu = false;
	/**
	 * moreTime is when the current animation started and animMoreTime is its length in
	 * milliseconds; onDraw derives progress from both.
	 */
	long moreTime; int animMoreTime;
	/**
	 * deltaMore is the top y of the menu bitmap; it runs from (height + height2) - (hh +
	 * shadowHeight2), hidden behind the header, up to height + height2, fully open.
	 */
	int hMore = 0, deltaMore = 0;
	boolean isScroll = false, isMoreAnimation = false, isLessAnimation = false;
	int lessX1, lessY1, lessX2, lessY2;
	/**
	 * items counts the menu rows and hh is the menu card height derived from it in setText.
	 */
	int leftLine, lineHeight, itemTextHeight, items, itemIndex,
			menuX1, menuY1, menuX2, menuY2, hh, margin;
	String[] primaryLines = new String[] {}, secondaryLines = new String[] {},
			tertiaryLines = new String[] {};
	String tel, mob, email, web;
	int shadowHeight, shadowHeight2;
	/**
	 * isBack controls whether the back icon is drawn and hit-tested; isAnim makes a finished
	 * collapse go on into the slide-out.
	 */
	boolean isBack, isAnim=false;
	boolean isNazad=false;
	float progress;
	Paint shadowPaint, shadowPaint2;
	
	/**
	 * All sizes scale with display density; at density 2, height is 180 px, height2 is 16 px and
	 * middle is 106 px.
	 */
	@SuppressLint("NewApi")
	public SearchResult(Context context, AttributeSet attrs) {
		super(context, attrs);
		 metrics = getResources().getDisplayMetrics();
		width  = metrics.widthPixels;
		height = (int) (90.0f*metrics.density);
		height2 = (int) (8.0f*metrics.density);
		left = (int) (12.0f*metrics.density);
		middle = height / 2+height2;
		
		// The TextView is created only to borrow its default typeface for every paint.
		TextView text = new TextView(context);
		primaryPaint.setColor(Color.WHITE);
		primaryPaint.setTextSize(18.0f*metrics.density);
		primaryPaint.setTypeface(Typeface.create(text.getTypeface(), Typeface.NORMAL));
		primaryPaint.setAntiAlias(true);
		
		secondaryPaint.setColor(Color.WHITE);
		secondaryPaint.setTextSize(16.0f*metrics.density);
		secondaryPaint.setTypeface(Typeface.create(text.getTypeface(), Typeface.NORMAL));
		secondaryPaint.setAntiAlias(true);
		Rect bounds = new Rect();
		secondaryPaint.getTextBounds("A", 0, 1, bounds);
		// A line step is 1.5 times the cap height of "A" in the same paint.
		secondaryLineHeight = (int) (bounds.height() * 1.5);
		
		headerPaint.setColor(Color.WHITE);
		headerPaint.setTextSize(20.0f*metrics.density);
		headerPaint.setTypeface(text.getTypeface());
		headerPaint.setAntiAlias(true);
		bounds = new Rect();
		primaryPaint.getTextBounds("A", 0, 1, bounds);
		primaryLineHeight = (int) (bounds.height() * 1.5);
		
		dividerPaint.setColor(Color.rgb(232, 232, 232));
		dividerPaint.setTextSize(14.0f*metrics.density);
		dividerPaint.setStrokeWidth(1*metrics.density);
		dividerPaint.setTypeface(text.getTypeface());
		dividerPaint.setAntiAlias(true);
		
		hintPaint.setColor(Color.rgb(232, 232, 232));
		hintPaint.setTextSize(14.0f*metrics.density);
		hintPaint.setTypeface(text.getTypeface());
		hintPaint.setAntiAlias(true);
		bounds = new Rect();
		hintPaint.getTextBounds("Dodatne opcije", 0, 14, bounds);
		// Places the hint baseline so the measured text sits vertically centred in the height2
		// strip.
		textBaseline = (height2 - bounds.height()) / 2 + bounds.height();
		leftPad = (int) (8.0f*metrics.density);
		hintX1 =  0;
		hintX2 = leftPad + bounds.width();
		
		linkPaint.setColor(Color.rgb(11, 109, 231));
		linkPaint.setAntiAlias(true);

		closeIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.close);
		moreIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.more);
		lessIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.less);
		backIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.back);
		backWidth = backIcon.getWidth();

		// The first text baseline sits below the back icon, the strip and a 2 dp gap, so text
		// never overlaps that icon.
		textTop = backIcon.getHeight() + height2+(int) (2.0f*metrics.density);
		backX1 = 0;
		backX2 = backIcon.getWidth();
		backY1 = 0;
		backY2 = backIcon.getHeight();

		// The close hit box is the icon-sized square in the top-right corner.
		closeLeft = width - closeIcon.getWidth();
		closeTop = 0;
		closeX1 = closeLeft;
		closeX2 = width;
		closeY1 = 0;
		closeY2 = closeIcon.getHeight();

		// The more hit box is twice the icon wide, centred, and reaches one icon height above and
		// below the header's bottom edge, matching where createBitmap draws the icon straddling
		// that edge.
		moreX1 = width/2-moreIcon.getWidth();
		moreY1 = height+height2-moreIcon.getHeight();
		moreX2 = width/2+moreIcon.getWidth();
		moreY2 = height+height2+moreIcon.getHeight();

		leftLine =  (int) (48.0f*metrics.density);
		lineHeight =  (int) (44.0f*metrics.density);
		
		itemPaint.setColor(Color.rgb(67, 67, 67));
		itemPaint.setTextSize(17.0f*metrics.density);
		itemPaint.setTypeface(text.getTypeface());
		itemPaint.setAntiAlias(true);
		
		selectedItemPaint.setColor(Color.rgb(23, 144, 239));
		selectedItemPaint.setTextSize(17.0f*metrics.density);
		selectedItemPaint.setTypeface(text.getTypeface());
		selectedItemPaint.setAntiAlias(true);
		
		Rect r = new Rect();
		itemPaint.getTextBounds("A", 0, 1, r);
		itemTextHeight = r.height();
		
		margin = (int) (16.0f*metrics.density);
		
		shadowHeight = 0;
		shadowHeight2 = 0;
		shadowPaint = new Paint();
		shadowPaint.setColor(Color.rgb(23, 144, 239));
		shadowPaint.setAntiAlias(true);
		shadowPaint2 = new Paint();
		shadowPaint2.setColor(Color.WHITE);
		shadowPaint2.setAntiAlias(true);
		// Shadow layers are used only from HONEYCOMB on; below it both shadow heights stay 0, so
		// bitmaps and the measured height get no extra margin.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			shadowHeight = (int) (2.0f*metrics.density);
			shadowHeight2 = (int) (2.0f*metrics.density);
			shadowPaint.setShadowLayer(shadowHeight, 0, 0, Color.rgb(67, 67, 67));
			shadowPaint2.setShadowLayer(shadowHeight2, 0, 0, Color.rgb(136, 136, 136));
		}
		   
		setOnTouchListener(this);
	}

	/**
	 * Ignores the measure specs and sizes the view to the screen width and the header plus menu
	 * card plus both shadows, so the menu has room to slide out below the header.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		width = metrics.widthPixels;
		if(metrics.heightPixels > metrics.widthPixels){
			height = (int) (90.0f*metrics.density);
		} else{
			height = (int) (90.0f*metrics.density);
		}
		
		middle = height / 2+height2;
		
		closeLeft = width - closeIcon.getWidth();
		closeTop = 0;
		closeX1 = closeLeft;
		closeX2 = width;
		closeY1 = 0;
		closeY2 = closeIcon.getHeight();

		moreX1 = width/2-moreIcon.getWidth();
		moreY1 = height+height2-moreIcon.getHeight();
		moreX2 = width/2+moreIcon.getWidth();
		moreY2 = height+height2+moreIcon.getHeight();

		// The less hit box is centred on the bottom edge of the open menu, hMore below the header.
		lessX1 = width/2-lessIcon.getWidth();
		lessY1 = height+height2+hMore-lessIcon.getHeight();
		lessX2 = width/2+lessIcon.getWidth();
		lessY2 = height+height2+hMore+lessIcon.getHeight();

		scroll = 0;

		// Rebuilds only bitmaps that already exist, since the width they were drawn at may have
		// changed.
		if(bitmap != null) {
			createBitmap();
		}
		
		if(bitmap2 != null) {
			createBitmap2();
		}
		
		setMeasuredDimension(width, (height + height2)+shadowHeight+hh+shadowHeight2);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The menu is drawn first so the header paints over it and the menu appears to slide out
		// from behind.
		if(isMoreMenu) {
			if(bitmap2 != null) {
				canvas.drawBitmap(bitmap2, 0, (deltaMore)+scroll, bitmapPaint);
			} else {
				createBitmap2();
				invalidate();
			}
		}
		
		if(bitmap != null) {
			canvas.drawBitmap(bitmap, 0, slideOffset, bitmapPaint);
		} else {
			createBitmap();
			invalidate();
		}

		// Only one animation advances per frame because of the else-if chain; progress is elapsed
		// time over duration, so 80 ms into a 160 ms run gives 0.5.
		if(isAnimationIn) {
			if(slideOffset == 0) {
				isAnimationIn = false;
				isAnimationInFinished = true;
			} else {
				progress = ((System.currentTimeMillis()-moreTime)/(animMoreTime*1.0f));
				if(progress >= 1) {
					slideOffset = 0;
				} else {
					// With height + height2 + shadowHeight = 200, progress 0.5 gives -(200 - 100)
					// = -100, halfway down.
					slideOffset = -((height + height2+shadowHeight)-((int) (progress*((height + height2)+shadowHeight))));
				}
			}
			invalidate();
		}else if(isAnimationOut) {
			// The slide-out ends by making the view INVISIBLE, so it stops drawing and taking
			// touches.
			if(slideOffset == -((height + height2)+shadowHeight)) {
				isAnimationOut = false;
				isAnimationOutFinished = true;
				this.setVisibility(View.INVISIBLE);
			} else {
				progress = ((System.currentTimeMillis()-moreTime)/(animMoreTime*1.0f));
				if(progress >= 1) {
					slideOffset = -((height + height2)+shadowHeight);
				} else {
					slideOffset = -((int) (progress*((height + height2)+shadowHeight)));
				}
				invalidate();
			}
		} else if(isMoreAnimation) {
			if(deltaMore == height + height2) {
				isMoreAnimation = false;
			} else {
				progress = ((System.currentTimeMillis()-moreTime)/(animMoreTime*1.0f));
				if(progress >= 1) {
					deltaMore = (height + height2);
				} else {
					// With header 196, hh + shadowHeight2 = 300 and progress 0.5, the menu top
					// moves from -104 to -104 + 150 = 46.
					deltaMore = ((height + height2)-(hh+shadowHeight2))+(int) (progress*(hh+shadowHeight2));
				}
			}
			invalidate();
		}  else if(isLessAnimation) {
			// When the collapse ends the header is re-rendered so the more icon returns, and a
			// pending reset starts a 160 ms slide-out.
			if(deltaMore == (height + height2)-(hh+shadowHeight2)) {
				isLessAnimation = false;
				isMoreMenu = false;
				createBitmap();
				
				if(isAnim) {
					isAnim = false;
	
					animMoreTime = 160;
					moreTime = System.currentTimeMillis();
					isAnimationOut = true;
					slideOffset=0;
				}
				
				invalidate();
			} else {
				progress = ((System.currentTimeMillis()-moreTime)/(animMoreTime*1.0f));
				if(progress >= 1) {
					deltaMore = (height + height2)-(hh+shadowHeight2);
				} else {
					deltaMore = (height + height2)-(int) (progress*(hh+shadowHeight2));
				}
				invalidate();
			}
		} 
	}
	
	/**
	 * Drag distance summed since the last ACTION_DOWN; a row press is cancelled once it passes 20
	 * dp.
	 */
	int delta = 0;
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchX = (int) event.getX();
				touchY = (int) event.getY();
				
				// Scrolling is only enabled when header plus menu is taller than the map view.
				if((height + height2)+bitmap2.getHeight() > JalleRex.instance.mapView.getHeight()) {
					isScroll = true;
				}
				
				// Hit tests run in priority order; each returns true so this view keeps receiving
				// the gesture until release.
				if(touchX > closeX1 && touchX < closeX2 && touchY > closeY1 && touchY < closeY2) {
					isClose = true;
					invalidate();
					return true;
				} else if(isBack && touchX > backX1 && touchX < backX2 && touchY > backY1 && touchY < backY2) {
					isNazad = true;
					invalidate();
					return true;
				} else if(!isMoreMenu && touchX > moreX1 && touchX < moreX2 && touchY > moreY1 && touchY < moreY2) {
					isMore = true;
					invalidate();
					return true;
				} else if(isMoreMenu && touchX > lessX1 && touchX < lessX2 && touchY > lessY1+scroll && touchY < lessY2+scroll) {
					isLess = true;
					invalidate();
					return true;
				} else if(isMoreMenu && touchX > menuX1 && touchX < menuX2 && touchY > menuY1 && touchY < menuY2) {
					isLine = true;
					// Row index from the y within the menu; with header 196, scroll 0, lineHeight
					// 88 and touchY 300, (300 - 196) / 88 = 1.
					lineNumber = (touchY-(height + height2)-scroll)/lineHeight;
					// Re-renders the menu so the pressed row is drawn in selectedItemPaint.
					createBitmap2();
					invalidate();
					return true;
				}
				
				delta = 0;
				break;
				
			case MotionEvent.ACTION_UP:
				if(isScroll) {
					isScroll = false;
				}
				
				if(isClose) {
					isClose = false;
					JalleRex.instance.cleanSearch();
					return true;
				}
				
				if(isNazad) {
					JalleRex.instance.startSearch();
					isNazad = false;
					invalidate();
					return true;
				}
				
				if(isMore) {
					// The duration is 50 ms per row with a 160 ms floor: 5 rows give 250 ms, 3
					// rows give 150, raised to 160.
					hMore = items*lineHeight+(int) (((lessIcon.getHeight()/3.0f)*2.0f));
					
					animMoreTime = items*50;
					if( animMoreTime < 160) {
						animMoreTime = 160;
					}
					
					moreTime = System.currentTimeMillis();
					isMoreAnimation = true;
					// The open animation starts from the hidden position, with the menu fully
					// tucked behind the header.
					deltaMore=(height + height2)-(hh+shadowHeight2);
										
					menuX1 = 0;
					menuY1 = height + height2;
					menuX2 = width;
					menuY2 = (height + height2)+items*lineHeight;
					
					isMore = false;
					isMoreMenu = true;
					lessX1 = width / 2 - lessIcon.getWidth();
					lessY1 = height + height2 + hMore - lessIcon.getHeight();
					lessX2 = width / 2 + lessIcon.getWidth();
					lessY2 = height + height2 + hMore + lessIcon.getHeight();

					// Redraws the header, which now omits the more icon because isMoreMenu is
					// true.
					createBitmap();
					
					invalidate();
					return true;
				} 
				
				if(isLess) {
					hMore = items*lineHeight+(int) (((lessIcon.getHeight()/3.0f)*2.0f));
					animMoreTime = items*50;
					if( animMoreTime < 160) {
						animMoreTime = 160;
					}
					
					moreTime = System.currentTimeMillis();
					isLessAnimation = true;
					// The collapse starts from the fully open position, and onDraw moves it back
					// to the hidden one.
					deltaMore=(height + height2); 
					isLess = false;
					
					invalidate();
					return true;
				}
				
				if(isLine) {
					// A row index beyond items only collapses the menu; otherwise the index goes
					// to setSearch2 first, so row numbering depends on which contact strings are
					// non-empty.
					if(lineNumber > items) {
						isLine = false;
						lineNumber = -1;
						
						hMore = items*lineHeight+(int) (((lessIcon.getHeight()/3.0f)*2.0f));
						animMoreTime = items*50;
						if( animMoreTime < 160) {
							animMoreTime = 160;
						}
						
						moreTime = System.currentTimeMillis();
						isLessAnimation = true;
						deltaMore=(height + height2); 
						isLess = false;
						
						invalidate();
						return true;
					} else {
						JalleRex.instance.setSearch2(lineNumber);
						
						isLine = false;
						lineNumber = -1;
						
						hMore = items*lineHeight+(int) (((lessIcon.getHeight()/3.0f)*2.0f));
						animMoreTime = items*50;
						if( animMoreTime < 160) {
							animMoreTime = 160;
						}
						
						moreTime = System.currentTimeMillis();
						isLessAnimation = true;
						deltaMore=(height + height2); 
						isLess = false;
						
						createBitmap2();
						
						invalidate();
						return true;
					}
				}

				break;
				
			case MotionEvent.ACTION_MOVE:
				if(isScroll) {
					// The menu follows the finger by the change since the last event; touchY is
					// updated so each move adds only its own step.
					scroll += ((int) event.getY()-touchY);
					delta += ((int) event.getY()-touchY);
					touchY = (int) event.getY();
					
					if(scroll > 0) {
						scroll = 0;
					}
					
					// Lower bound example: header 196 + menu bitmap 500 - shadow 4 - map 600 gives
					// 92, so scroll stays within -92 to 0.
					if(scroll < -(((height + height2)+bitmap2.getHeight())-shadowHeight2-JalleRex.instance.mapView.getHeight())) {
						scroll = -(((height + height2)+bitmap2.getHeight())-shadowHeight2-JalleRex.instance.mapView.getHeight());
					}
					
					if(Math.abs(delta) > 20*metrics.density) {
						isLine = false;
						lineNumber = -1;
						
						createBitmap2();
					}
					invalidate();
					return true;
				} else if(isClose) {
					if((int) event.getX() > closeX1 && (int) event.getX() < closeX2 && (int) event.getY() > closeY1 && (int) event.getY() < closeY2) {
					} else {
						isClose = false;
						invalidate();
						return true;
					}
				}
				if(isNazad) {
					if((int) event.getX() > backX1 && (int) event.getX() < backX2 && (int) event.getY() > backY1 && (int) event.getY() < backY2) {
					} else {
						isNazad = false;
						invalidate();
						return true;
					}
				}
				if(isMore) {
					if((int) event.getX() > moreX1 && (int) event.getX() < moreX2 && (int) event.getY() > moreY1 && (int) event.getY() < moreY2) {
					} else {
						isMore = false;
						invalidate();
						return true;
					}
				}
				if(isLess) {
					if((int) event.getX() > lessX1 && (int) event.getX() < lessX2 && (int) event.getY() > lessY1+scroll && (int) event.getY() < lessY2+scroll) {
					} else {
						isLess = false;
						invalidate();
						return true;
					}
				}
				if(isLine) {
					// A row press is cancelled when the finger reaches another row or leaves the
					// menu box.
					if(lineNumber == ((int) event.getY()-(height + height2)-scroll)/lineHeight) {
						if((int) event.getX() > menuX1 && (int) event.getX() < menuX2 && (int) event.getY() > menuY1 && (int) event.getY() < menuY2) {
						} else {
							isLine = false;
							lineNumber = -1;
							
							createBitmap2();
							invalidate();
							return true;
						}
					} else {
						isLine = false;
						lineNumber = -1;
						
						createBitmap2();
						invalidate();
						return true;
					}
				}
				break;
		
		}
		
		invalidate();

		// consume the touch only over the panel or while the menu is open
		return (isMoreMenu || (event.getY() < (height + height2)));
	}

	/**
	 * Recycles the previous header bitmap and draws a fresh one: the filled card, the more icon
	 * while the menu is closed, the first wrapped line of each of the three texts and the back
	 * icon when requested; the bitmap is shadowHeight taller than the card so the shadow below it
	 * is not clipped.
	 */
	private void createBitmap() {
		int w = width, h = height + height2+shadowHeight;
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		if(bitmap != null) {
			bitmap.recycle();
		}
		bitmap = Bitmap.createBitmap(w, h, conf);
		canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		canvas.drawRect(0, 0, width, height+height2, shadowPaint);

		// The icon is placed three quarters above the card edge; with integer division a 48 px
		// icon gives 48 / 4 * 3 = 36 px above.
		if(!isMoreMenu)
			canvas.drawBitmap(moreIcon, width/2-moreIcon.getWidth()/2, height+height2-(moreIcon.getHeight()/4*3), primaryPaint);

		// A text that wraps to more than one line shows only its first line with " ..." appended;
		// an empty text yields no lines and draws nothing.
		primaryLines = wrapText(primaryText, primaryPaint, width - (left * 2), 0);
		secondaryLines = wrapText(secondaryText, secondaryPaint, width - (left * 2), 0);
		tertiaryLines = wrapText(tertiaryText, secondaryPaint, width - (left * 2), 0);
		
		if(primaryLines.length > 1) {
			canvas.drawText(primaryLines[0]+" ...", left, textTop, primaryPaint);
		} else if(primaryLines.length > 0){
			canvas.drawText(primaryLines[0], left, textTop, primaryPaint);
		}
		
		if(secondaryLines.length > 1) {
			canvas.drawText(secondaryLines[0]+" ...", left, textTop+primaryLineHeight, secondaryPaint);
		} else if(secondaryLines.length > 0){
			canvas.drawText(secondaryLines[0], left, textTop+primaryLineHeight, secondaryPaint);
		}
		
		if(tertiaryLines.length > 1) {
			canvas.drawText(tertiaryLines[0]+" ...", left, textTop + primaryLineHeight+secondaryLineHeight, secondaryPaint);
		} else if(tertiaryLines.length > 0){
			canvas.drawText(tertiaryLines[0], left, textTop + primaryLineHeight+secondaryLineHeight, secondaryPaint);
		}

		if(isBack) {
			canvas.drawBitmap(backIcon, 0, 0, primaryPaint);
		}
	}
	
	/**
	 * Renders the menu card: a white rectangle hh tall, the less icon straddling its bottom, and
	 * rows lineHeight tall, each with a divider at its bottom edge.
	 */
	private void createBitmap2() {
		int w2 = width, h2 = hh+shadowHeight2;
		Bitmap.Config conf2 = Bitmap.Config.ARGB_8888;
		if(bitmap2 != null) {
			bitmap2.recycle();
		}
		bitmap2 = Bitmap.createBitmap(w2, h2, conf2);
		canvas = new Canvas(bitmap2);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		canvas.drawRect(0, 0, width, hh, shadowPaint2);

		canvas.drawBitmap(lessIcon, width/2-lessIcon.getWidth()/2, hh-(lessIcon.getHeight()/4*3), primaryPaint);

		// itemIndex counts only the rows actually drawn, so each row's y and its match against
		// lineNumber skip empty contact strings; with only email set, email is row 0 and the fixed
		// rows are 1 to 3.
		itemIndex = 0;
		if(!tel.equals("")) {
			if(isLine && itemIndex == lineNumber) {
				// The baseline itemTextHeight / 2 + lineHeight / 2 centres the cap height in its
				// row; with 24 and 88 that is 56 px in row 0.
				canvas.drawText(tel, margin, itemTextHeight/2+lineHeight/2+lineHeight*itemIndex, selectedItemPaint);
			} else {
				canvas.drawText(tel, margin, itemTextHeight/2+lineHeight/2+lineHeight*itemIndex, itemPaint);
			}

			canvas.drawLine(0, lineHeight+lineHeight*itemIndex, width, lineHeight+lineHeight*itemIndex, dividerPaint);
			itemIndex++;
		}

		if(!mob.equals("")) {
			if(isLine && itemIndex == lineNumber) {
				canvas.drawText(mob, margin, itemTextHeight/2+lineHeight/2+lineHeight*itemIndex, selectedItemPaint);
			} else {
				canvas.drawText(mob, margin, itemTextHeight/2+lineHeight/2+lineHeight*itemIndex, itemPaint);
			}

			canvas.drawLine(0, lineHeight+lineHeight*itemIndex, width, lineHeight+lineHeight*itemIndex, dividerPaint);
			itemIndex++;
		}

		if(!email.equals("")) {
			if(isLine && itemIndex == lineNumber) {
				canvas.drawText(email, margin, itemTextHeight/2+lineHeight/2+lineHeight*itemIndex, selectedItemPaint);
			} else {
				canvas.drawText(email, margin, itemTextHeight/2+lineHeight/2+lineHeight*itemIndex, itemPaint);
			}

			canvas.drawLine(0, lineHeight+lineHeight*itemIndex, width, lineHeight+lineHeight*itemIndex, dividerPaint);
			itemIndex++;
		}

		if(!web.equals("")) {
			if(isLine && itemIndex == lineNumber) {
				canvas.drawText(web, margin, itemTextHeight/2+lineHeight/2+lineHeight*itemIndex, selectedItemPaint);
			} else {
				canvas.drawText(web, margin, itemTextHeight/2+lineHeight/2+lineHeight*itemIndex, itemPaint);
			}

			canvas.drawLine(0, lineHeight+lineHeight*itemIndex, width, lineHeight+lineHeight*itemIndex, dividerPaint);
			itemIndex++;
		}

		if(isLine && itemIndex == lineNumber) {
			canvas.drawText("Dodaj u omiljene lokacije", margin, itemTextHeight/2+lineHeight/2+lineHeight*itemIndex, selectedItemPaint);
		} else {
			canvas.drawText("Dodaj u omiljene lokacije", margin, itemTextHeight/2+lineHeight/2+lineHeight*itemIndex, itemPaint);
		}

		canvas.drawLine(0, lineHeight+lineHeight*itemIndex, width, lineHeight+lineHeight*itemIndex, dividerPaint);
		itemIndex++;

		if(isLine && itemIndex == lineNumber) {
			canvas.drawText("Postavi kao start", margin, itemTextHeight/2+lineHeight/2+lineHeight*itemIndex, selectedItemPaint);
		} else {
			canvas.drawText("Postavi kao start", margin, itemTextHeight/2+lineHeight/2+lineHeight*itemIndex, itemPaint);
		}

		canvas.drawLine(0, lineHeight+lineHeight*itemIndex, width, lineHeight+lineHeight*itemIndex, dividerPaint);
		itemIndex++;

		if(isLine && itemIndex == lineNumber) {
			canvas.drawText("Postavi kao cilj", margin, itemTextHeight/2+lineHeight/2+lineHeight*itemIndex, selectedItemPaint);
		} else {
			canvas.drawText("Postavi kao cilj", margin, itemTextHeight/2+lineHeight/2+lineHeight*itemIndex, itemPaint);
		}

		canvas.drawLine(0, lineHeight+lineHeight*itemIndex, width, lineHeight+lineHeight*itemIndex, dividerPaint);
	}

	/**
	 * Stores the texts and contact strings, counts the menu rows, sizes the menu card, requests
	 * layout because the measured height depends on hh, rebuilds both bitmaps and starts the
	 * slide-in unless one is running or already finished.
	 */
	public void setText(String primaryText, String secondaryText, String tel, String mob, String email, String web, boolean isBack) {
		isAnim = false;
		this.primaryText = primaryText;
		this.secondaryText = secondaryText;
		tertiaryText = "";
		
		this.tel = tel;
		this.mob = mob;
		this.email = email;
		this.web = web;
		
		// Text after the first comma, trimmed, becomes the next line. For example, "A, B" splits
		// into "A" and "B", and "A," into "A" and "".
		if(this.secondaryText.equals("")) {
			int f = this.primaryText.indexOf(",");
			if(f != -1) {
				this.secondaryText = this.primaryText.substring(f+1).trim();
				this.primaryText = this.primaryText.substring(0, f);
			}
			
			tertiaryText = "";
		} else {
			int f = this.secondaryText.indexOf(",");
			if(f != -1) {
				tertiaryText = this.secondaryText.substring(f+1).trim();
				this.secondaryText = this.secondaryText.substring(0, f);
			}
		}
		
		this.isBack = isBack;
		
		// Three fixed rows plus one per non-empty contact string; with tel and web set that is 5
		// rows, and hh is 5 * lineHeight plus two thirds of the less icon height.
		items = 3; 
		if(!tel.equals(""))
			items++;
		if(!mob.equals(""))
			items++;
		if(!email.equals(""))
			items++;
		if(!web.equals(""))
			items++;
		hh = items*lineHeight+(int) (((lessIcon.getHeight()/3.0f)*2.0f));

		requestLayout();

		createBitmap();
		createBitmap2();
		
		// isAnimationInFinished stays true after the first slide-in, so later calls only redraw in
		// place until reset clears it.
		if(!isAnimationIn && !isAnimationInFinished) {
			animMoreTime = 160;
	
			moreTime = System.currentTimeMillis();
			isAnimationIn = true;
			deltaMore=0;
			slideOffset=-((height + height2)+shadowHeight);
			isAnimationOut=false;
		}
		invalidate();
	}

	/**
	 * Greedy word wrap: a newline forces a break, each space is remembered as a break point, and
	 * when the text from first to the current character measures wider than wrapWidth the line is
	 * cut at the last space; currentX narrows only the first line.
	 */
	private String[] wrapText(String text, Paint paint, int wrapWidth, int currentX) {
		int i, first, last, len;
		float w;
		boolean emptylineflag = false;
		List<String> wt = new LinkedList<String>();
		len = text.length();
		if (len == 0) {
			return new String[] {};
		}
		first = 0;
		last = 0;
		for (i = 0; i < len; i++) {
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
			if (wrapWidth >= 0) {
				w = paint.measureText(text, first, i + 1);
				if (((first == 0) && ((currentX + w) > wrapWidth)) || ((first != 0) && (w > wrapWidth))) {
					// With no space seen on the line, first is not moved, so an over-wide word
					// stays whole, and emptylineflag keeps the empty segment from being added more
					// than once.
					if ((first < last) || ((first == last) && !emptylineflag)) {
						String segment = text.substring(first, last);
						wt.add(segment);
					}
					if (first < last) {
						emptylineflag = false;
						first = last + 1;
					} else {
						emptylineflag = true;
					}
				}
			}
		}
		// The remainder is always added, so any non-empty text yields at least one line.
		wt.add(text.substring(first));
		return wt.toArray(new String[] {});
	}

	/**
	 * Reports whether the header is fully slid in, not the View visibility.
	 */
	public boolean isVisible() {
		return slideOffset == 0;
	}

	/**
	 * Collapses an open menu without hiding the panel; does nothing while a collapse is already
	 * running.
	 */
	public void normal() {
		if(isMoreMenu && !isLessAnimation) {
			hMore = items*lineHeight+(int) (((lessIcon.getHeight()/3.0f)*2.0f));
			
			animMoreTime = items*50;
			if( animMoreTime < 160) {
				animMoreTime = 160;
			}
			
			moreTime = System.currentTimeMillis();
			isLessAnimation = true;
			deltaMore=(height + height2); 
			isLess = false;
			
			invalidate();
		}
	}

	/**
	 * Hides the panel: an open menu collapses first and isAnim makes onDraw chain the slide-out,
	 * otherwise the slide-out starts at once; clearing the slide-in flags lets the next setText
	 * slide in again.
	 */
	public void reset() {
		isAnimationInFinished = false;
		isAnimationIn = false;
		
		isAnim = false;
		
		if(isMoreMenu) {
			isAnim = true;
			
			hMore = items*lineHeight+(int) (((lessIcon.getHeight()/3.0f)*2.0f));
			
			animMoreTime = items*50;
			if( animMoreTime < 160) {
				animMoreTime = 160;
			}
			
			moreTime = System.currentTimeMillis();
			isLessAnimation = true;
			deltaMore=(height + height2); 
			isLess = false;
		} else {
			deltaMore = 0;
			isMoreMenu = false;
			animMoreTime = 160;
		
			moreTime = System.currentTimeMillis();
			isAnimationOut = true;
			slideOffset=0;
		}
		
		scroll = 0;

		invalidate();
	}
}
