/*
 * Draws a route-step bar as a sliding strip of three pre-rendered pages. pageBitmap holds the
 * current step, and leftPageBitmap and rightPageBitmap hold the previous and next steps, placed
 * one view width to each side. createBitmap reads marker descriptions for the step that iconBar
 * points at from JalleRex.instance.carRouteObject[carRouteSelected], splits and wraps them, and
 * paints the three bitmaps; onDraw only blits them, offset by dragDelta horizontally and slideY
 * vertically. onTouch turns finger movement into dragDelta and, on release, starts either a snap
 * to the neighbouring page or a release animation back to zero; when a snap ends, onDraw moves
 * iconBar with right() or left() and rebuilds the bitmaps. Every animation keeps running because
 * onDraw calls invalidate until its time-based progress reaches 1, and seticonBar must be called
 * before setBitmaps, refresh or the first draw, since createBitmap and onDraw read iconBar without
 * a check.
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

import java.util.LinkedList;
import java.util.List;

/**
 * The view registers itself as its own touch listener in the constructor, so one instance holds
 * both the drawing state and the gesture state.
 */
public class RouteView extends View implements View.OnTouchListener{

	/**
	 * Supplies the current page index and the first/last tests; every page decision in
	 * createBitmap, onDraw and onTouch reads it.
	 */
	private IconBar iconBar;
	private Paint titlePaint=new Paint();
	/**
	 * One icon per page, decoded in setBitmaps and indexed like iconBar; an icon's height also
	 * sets how far below it the distance text is drawn.
	 */
	private Bitmap[] pageBitmaps;
	private Paint distancePaint=new Paint();
	private Paint grayPaint=new Paint();

	/**
	 * pageBitmap holds the rendered current page; onMeasure rebuilds the bitmaps only once it is
	 * non-null, that is, after setBitmaps has run.
	 */
	Bitmap pageBitmap,pageBitmap2;
	Canvas pageCanvas,leftCanvas,rightCanvas;
	/**
	 * When both flags are set, onDraw runs only the release branch. isReleaseAnim eases dragDelta
	 * back to 0, and isSnapAnim carries it toward plus or minus viewWidth.
	 */
	private boolean isReleaseAnim=false;
	private boolean isSnapAnim=false;
	/**
	 * Start time and duration in milliseconds of the current release or snap animation; animDelta
	 * is the total distance it covers and snapStartDelta is the dragDelta at which a snap began.
	 */
	long animStartTime;
	long animTime;
	int animDelta;
	int snapStartDelta;

	private Paint bluePaint=new Paint();
	private Paint dividerPaint=new Paint();
	private Paint grayTextPaint=new Paint();
	private Paint blueTextPaint=new Paint();
	private Paint shadowTextPaint=new Paint();
	Paint pageNumberPaint=new Paint();

	// More menu
	int hMore=0;
	/**
	 * Open and close animations of the route menu; they move deltaMore between
	 * barHeight+topPadding-(hMore+shadowSize2) and barHeight+topPadding over animMoreTime
	 * milliseconds, counted from moreTime.
	 */
	boolean isMoreAnimation=false;
	boolean isLessAnimation=false;
	private int linesCenterY;
	long moreTime;
	int animMoreTime;
	float moreProgress;
	int deltaMore=0;
	int headerBaseline;
	int headerPadding;
	int routeAreaLeft;
	int routeAreaRight;
	int moreAreaLeft;
	int moreAreaRight;
	int moreAreaTop;
	int moreAreaBottom;
	int lessLeft;
	int lessRight;
	int lessTop;
	int lessBottom;
	/**
	 * Height of one row of the route menu; onTouch divides by it to find the row under the finger.
	 */
	int lineHeight;
	/**
	 * Blur radii of the shadow layers. They stay 0 below Honeycomb, and shadowSize adds a strip
	 * below the bar to the measured and bitmap height so the shadow has room.
	 */
	int shadowSize;
	int shadowSize2;
	Paint shadowPaint;
	Paint shadowPaint2;

	/**
	 * Pages for the previous and next step, drawn at -viewWidth and +viewWidth relative to the
	 * current page so that a drag reveals them.
	 */
	Bitmap leftPageBitmap,rightPageBitmap;
	Paint bitmapPaint=new Paint();
	/**
	 * Index of the last page (page count minus one), so loops over pages run while the index is <=
	 * numberOfPages.
	 */
	int numberOfPages=0;

	/**
	 * X of the first indicator dot; the dots are spaced 3*dotRadius apart.
	 */
	private int dotsStartX=0;
	private int dotRadius;
	private int inactiveDotRadius;
	String description1,description2,description3;

	/**
	 * Wrapped title lines: set 1 for the current page, 2 for the left page and 3 for the right
	 * page; createBitmap sets a set to null when that neighbour does not exist.
	 */
	String[] lines1,lines2,lines3;

	private Bitmap startIcon, endIcon;

	private DisplayMetrics metrics;
	private int viewWidth;
	private int barHeight;
	private int topPadding;
	private int textTopY;
	private int textBottomY;
	private int linesTopY;
	private int textLineHeight;
	private int distanceTextHeight;
	private int grayTextHeight;
	private int margin;
	/**
	 * Pixel widths of distance1..3 in distancePaint, used to centre each distance under its icon,
	 * left of the divider.
	 */
	private int distanceWidth1,distanceWidth2,distanceWidth3;
	private int middleY;

	private int textRightPadding;

	Bitmap closeIcon,backIcon;
	int closeIconLeft,closeIconTop;
	int closeAreaLeft,closeAreaRight,closeAreaTop,closeAreaBottom;
	int backAreaLeft,backAreaRight,backAreaTop,backAreaBottom;
	String label="";

	// intro animation
	boolean isAnimationIn=false;
	boolean isAnimationInFinished=false;
	/**
	 * Vertical offset of all pages: 0 means fully shown, and -(barHeight+topPadding+shadowSize)
	 * means fully above the view.
	 */
	int slideY=0;

	// outro animation
	boolean isAnimationOut=false;
	boolean isAnimationOutFinished=false;
	int slideY2=0;

	Bitmap moreIcon;
	Bitmap lessIcon;
	Bitmap directionsIcon;
	Bitmap directionsClickIcon;

	int touchX,touchY;
	/**
	 * Horizontal offset of the pages in pixels; positive values slide the content right and reveal
	 * the left page, negative values reveal the right page.
	 */
	int dragDelta=0;
	/**
	 * dragDelta captured at ACTION_DOWN when the finger catches pages that are still offset, so
	 * the drag continues from there instead of jumping back.
	 */
	int dragStartDelta=0;

	boolean isDown=false;
	boolean isLeft=false,isRight=false,isCloseTouched=false;
	boolean isTop=false,isRouteTouched=false,isMoreMenu=false,isLine=false;
	/**
	 * Menu row under a pressed finger, or -1 when no row is pressed.
	 */
	int lineNumber=-1;

	/**
	 * True when the gesture began inside the bar (touchY < barHeight+topPadding); only such
	 * gestures can change dragDelta.
	 */
	boolean isInSwipeArea=false;

	boolean isBackTouched=false;
	/**
	 * True when more than one route exists; it enables the back icon and its touch area.
	 */
	private boolean hasMenu=false;

	/**
	 * Scratch array reused by each distance measurement; getDistanceWidth sums whatever it holds
	 * at the time of the call.
	 */
	float[] charWidths;

	int lineIndex;
	int startTime;
	int commaIndex;
	String distance1,distance2,distance3;

	/**
	 * Computes all fixed geometry from display density so that sizes scale with the screen; at
	 * density 2, for example, barHeight is 180 px and topPadding is 16 px.
	 */
	@SuppressLint("NewApi")
	public RouteView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Used only to obtain the default text typeface for all paints.
		TextView tv=new TextView(context);

		metrics=getResources().getDisplayMetrics();
		viewWidth=metrics.widthPixels;
		
		barHeight=(int)(90*metrics.density);

		dotRadius=(int)(4*metrics.density);
		inactiveDotRadius=(int)(3*metrics.density);

		topPadding=(int)(8*metrics.density);
		// textTopY is where icons and divider lines start and textBottomY is where dividers end;
		// linesTopY becomes the first title baseline once textLineHeight is added below.
		textTopY=topPadding+(int)(18*metrics.density);
		textBottomY=topPadding+(int)(74*metrics.density);
		linesTopY=topPadding+(int)(16*metrics.density);

		margin=(int)(10*metrics.density);

		bluePaint.setColor(Color.rgb(11,109,231));
		bluePaint.setAntiAlias(true);
		dividerPaint.setColor(Color.WHITE);
		dividerPaint.setStrokeWidth(1*metrics.density);
		dividerPaint.setAntiAlias(true);

		grayTextPaint.setColor(Color.rgb(67,67,67));
		grayTextPaint.setTextSize(17*metrics.density);
		grayTextPaint.setTypeface(tv.getTypeface());
		grayTextPaint.setAntiAlias(true);

		blueTextPaint.setColor(Color.rgb(23,144,239));
		blueTextPaint.setTextSize(17*metrics.density);
		blueTextPaint.setTypeface(tv.getTypeface());
		blueTextPaint.setAntiAlias(true);
		Rect grayTextBounds=new Rect();
		grayTextPaint.getTextBounds("A",0,1,grayTextBounds);
		grayTextHeight=grayTextBounds.height();

		titlePaint.setColor(Color.WHITE);
		titlePaint.setTextSize(16*metrics.density);
		titlePaint.setTypeface(tv.getTypeface());
		titlePaint.setAntiAlias(true);

		pageNumberPaint.setColor(Color.WHITE);
		pageNumberPaint.setTextSize(12*metrics.density);
		pageNumberPaint.setTypeface(tv.getTypeface());
		pageNumberPaint.setAntiAlias(true);

		// calculate the text line height
		Rect bounds=new Rect();
		titlePaint.getTextBounds("A",0,1,bounds);
		// Line spacing is 1.5 times the height of a capital A in titlePaint; a 20 px glyph, for
		// example, gives 30 px between baselines.
		textLineHeight=(int) (bounds.height()*1.5f);

		linesTopY=linesTopY+textLineHeight;

		// Vertical centre of the bar area that lies below the top padding.
		middleY=topPadding+(barHeight/2);

		distancePaint.setColor(Color.rgb(255,242,242));
		distancePaint.setTextSize(15*metrics.density);
		distancePaint.setTypeface(tv.getTypeface());
		distancePaint.setAntiAlias(true);
		Rect distanceTextBounds=new Rect();
		distancePaint.getTextBounds("A",0,1,distanceTextBounds);
		// The distance line height is 1.2 times the glyph height; createBitmap places each
		// distance 1.5 of these below its icon.
		distanceTextHeight=(int) (distanceTextBounds.height()*1.2f);

		grayPaint.setColor(Color.rgb(232,232,232));
		grayPaint.setTextSize(14*metrics.density);
		grayPaint.setStrokeWidth(1*metrics.density);
		grayPaint.setTypeface(tv.getTypeface());
		grayPaint.setAntiAlias(true);
		Rect bounds2=new Rect();
		grayPaint.getTextBounds("x",0,1,bounds2);

		shadowTextPaint.setColor(Color.rgb(232,232,232));
		shadowTextPaint.setTextSize(14*metrics.density);
		shadowTextPaint.setTypeface(tv.getTypeface());
		shadowTextPaint.setAntiAlias(true);
		Rect headerTextBounds=new Rect();
		// Only the width and height of this header string are used: the width sizes the route tap
		// area and the height sets the header baseline; 14 is the string's length.
		shadowTextPaint.getTextBounds("Izaberite rutu",0,14,headerTextBounds);

		// Baseline = top gap + text height, which centres the text in the topPadding strip: with
		// topPadding 16 and a text height of 10, the top gap is 3 and the baseline is 13.
		headerBaseline=((topPadding-headerTextBounds.height())/2)+headerTextBounds.height();

		headerPadding=(int)(8*metrics.density);
		routeAreaLeft=0;
		routeAreaRight=headerPadding+headerTextBounds.width();

		// The width of drawable d0 fixes the divider position at 48dp plus that width from the
		// left edge; title text starts 12dp to the right of the divider.
		iconWidth=BitmapFactory.decodeResource(getResources(), R.drawable.d0).getWidth();
		dividerX=(int)(48*metrics.density)+iconWidth;

		currentIconX=(int)(24*metrics.density);
		currentTextX=(int)(12*metrics.density)+dividerX;

		// All three pages share the same icon and text positions, since each page is its own
		// bitmap moved as a whole.
		prevIconX=currentIconX;
		prevTextX=currentTextX;
		nextIconX=currentIconX;
		nextTextX=currentTextX;
		
		startIcon=BitmapFactory.decodeResource(getResources(), R.drawable.start_route);
		endIcon=BitmapFactory.decodeResource(getResources(), R.drawable.end_route);
		closeIcon=BitmapFactory.decodeResource(getResources(), R.drawable.close);
		backIcon=BitmapFactory.decodeResource(getResources(), R.drawable.back);

		moreIcon=BitmapFactory.decodeResource(getResources(),R.drawable.more);
		lessIcon=BitmapFactory.decodeResource(getResources(),R.drawable.less);
		directionsIcon=BitmapFactory.decodeResource(getResources(),R.drawable.menu_shortest_path);
		directionsClickIcon=BitmapFactory.decodeResource(getResources(),R.drawable.menu_shortest_path_click);

		// The back area matches the back icon, which is drawn at the top-left corner.
		backAreaLeft=0;
		backAreaRight=backIcon.getWidth();
		backAreaTop=0;
		backAreaBottom=backIcon.getHeight();

		textRightPadding=(int)(6*metrics.density);
		// The close area spans from the close icon's left edge to the right edge of the screen.
		closeIconLeft=viewWidth-closeIcon.getWidth();
		closeIconTop=0;
		closeAreaLeft=closeIconLeft;
		closeAreaRight=viewWidth;
		closeAreaTop=0;
		closeAreaBottom=closeIcon.getHeight();

		// The more area is two icon widths wide, centred on the screen and sitting at the bottom
		// edge of the bar.
		moreAreaLeft=(viewWidth/2)-moreIcon.getWidth();
		moreAreaTop=barHeight+topPadding-moreIcon.getHeight();
		moreAreaRight=(viewWidth/2)+moreIcon.getWidth();
		moreAreaBottom=barHeight+topPadding;


		lineHeight=(int)(44*metrics.density);

		shadowSize=0;
		shadowSize2=0;
		shadowPaint=new Paint();
		shadowPaint.setColor(Color.rgb(23,144,239));
		shadowPaint.setAntiAlias(true);
		shadowPaint2=new Paint();
		shadowPaint2.setColor(Color.WHITE);
		shadowPaint2.setAntiAlias(true);
		// Shadow layers are set only on API 11 and above; on older versions the shadow sizes stay
		// 0 and no shadow strip is added.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			shadowSize=(int)(2*metrics.density);
			shadowSize2=(int)(2*metrics.density);
			shadowPaint.setShadowLayer(shadowSize,0,0,Color.rgb(67,67,67));
			shadowPaint2.setShadowLayer(shadowSize2,0,0,Color.rgb(136,136,136));
		}

		setOnTouchListener(this);
	}

	/**
	 * Ignores the measure specs. The view is sized to the full display width and
	 * barHeight+topPadding+shadowSize tall, and width-dependent positions such as the close, more
	 * and less areas and the dot start are recomputed, since the display width changes with
	 * rotation.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		viewWidth=metrics.widthPixels;

		if(metrics.heightPixels>metrics.widthPixels){
			// portrait
			barHeight=(int)(90*metrics.density);
			textBottomY=topPadding+(int)(74*metrics.density);
		}else{
			// landscape
			barHeight=(int)(90*metrics.density);
			textBottomY=topPadding+(int)(74*metrics.density);
		}
		// Indicator start for numberOfPages+1 dots spaced 3*dotRadius apart. Example with
		// dotRadius 8 and viewWidth 1080: numberOfPages 4 gives 540-24-8 = 508, and numberOfPages
		// 3 gives 540-24 = 516.
		if(numberOfPages%2==0){
			dotsStartX=(viewWidth/2)-((numberOfPages/2)-1)*dotRadius*3-dotRadius;
		}else{
			dotsStartX=(viewWidth/2)-(numberOfPages/2)*dotRadius*3;
		}

		middleY=topPadding+(barHeight/2);

		currentIconX=(int)(24*metrics.density);
		currentTextX=(int)(12*metrics.density)+dividerX;

		prevIconX=currentIconX;
		prevTextX=currentTextX;
		nextIconX=currentIconX;
		nextTextX=currentTextX;

		closeIconLeft=viewWidth-closeIcon.getWidth();
		closeIconTop=0;
		closeAreaLeft=closeIconLeft;
		closeAreaRight=viewWidth;
		closeAreaTop=0;
		closeAreaBottom=closeIcon.getHeight();

		moreAreaLeft=(viewWidth/2)-moreIcon.getWidth();
		moreAreaTop=barHeight+topPadding-moreIcon.getHeight();
		moreAreaRight=(viewWidth/2)+moreIcon.getWidth();
		moreAreaBottom=barHeight+topPadding;

		// The less icon sits at the bottom of the opened menu, hMore below the bar.
		lessLeft=(viewWidth/2)-lessIcon.getWidth();
		lessTop=barHeight+topPadding+hMore-lessIcon.getHeight();
		lessRight=(viewWidth/2)+lessIcon.getWidth();
		lessBottom=barHeight+topPadding+hMore;

		// Bitmaps are rebuilt at the new width only after setBitmaps has created them once.
		if(pageBitmap!=null){
			createBitmap();
		}

		setMeasuredDimension(viewWidth,barHeight+topPadding+shadowSize);

		invalidate();
	}

	/**
	 * Sums the per-character widths left in charWidths by the preceding getTextWidths call and
	 * truncates the total to int; an empty distance gives 0.
	 */
	private int getDistanceWidth(){
		float width=0;
		for(int i=0;i<charWidths.length;i++){
			width+=charWidths[i];
		}
		return (int)width;
	}

	int rightAreaLeft,rightAreaRight,rightAreaTop,rightAreaBottom;
	int leftAreaLeft,leftAreaRight,leftAreaTop,leftAreaBottom;
	/**
	 * Bounds of the route menu; onTouch counts a tap on a row only when it lies strictly inside
	 * them while the menu is open.
	 */
	int menuLeft,menuTop,menuRight,menuBottom;
	/**
	 * Blits the three page bitmaps at the current offsets, then the page indicator, then advances
	 * whichever animations are active; each active animation calls invalidate so that onDraw runs
	 * again on the next frame.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawColor(Color.TRANSPARENT);

		if(isReleaseAnim){

			// Progress is elapsed time over animTime, and dragDelta shrinks linearly from
			// animDelta to 0. Example: with animDelta 200 and animTime 100, dragDelta is 100 after
			// 50 ms.
			animProgress = (System.currentTimeMillis()-animStartTime) / (animTime*1.0f);
			if (animProgress >=1) {
				dragDelta=0;
				isReleaseAnim=false;
			}else{
				dragDelta=animDelta-(int)(animProgress * animDelta);
			}

			if(pageBitmap!=null){
				canvas.drawBitmap(pageBitmap,dragDelta,slideY,bitmapPaint);
			}
			if(leftPageBitmap!=null){
				canvas.drawBitmap(leftPageBitmap,-viewWidth+dragDelta,slideY,bitmapPaint);
			}
			if(rightPageBitmap!=null){
				canvas.drawBitmap(rightPageBitmap,viewWidth+dragDelta,slideY,bitmapPaint);
			}
		}else
			if(isSnapAnim){
				// dragDelta grows linearly from snapStartDelta by animDelta. It is not set to the
				// end value when progress reaches 1; the page change further down resets it to 0
				// instead.
				animProgress = (System.currentTimeMillis()-animStartTime) / (animTime*1.0f);
				if (animProgress >=1) {
					isSnapAnim=false;
				}else{
					dragDelta=snapStartDelta+(int)(animProgress * animDelta);
				}

				if(pageBitmap!=null){
					canvas.drawBitmap(pageBitmap,dragDelta,slideY,bitmapPaint);
				}
				if(leftPageBitmap!=null){
					canvas.drawBitmap(leftPageBitmap,-viewWidth+dragDelta,slideY,bitmapPaint);
				}
				if(rightPageBitmap!=null){
					canvas.drawBitmap(rightPageBitmap,viewWidth+dragDelta,slideY,bitmapPaint);
				}
			}else{
				// With no animation running, the pages are drawn at the offset the finger left.
				if(pageBitmap!=null){
					canvas.drawBitmap(pageBitmap,dragDelta,slideY,bitmapPaint);
				}
				if(leftPageBitmap!=null){
					canvas.drawBitmap(leftPageBitmap,-viewWidth+dragDelta,slideY,bitmapPaint);
				}
				if(rightPageBitmap!=null){
					canvas.drawBitmap(rightPageBitmap,viewWidth+dragDelta,slideY,bitmapPaint);
				}
			}

		// The indicator and back icon are not drawn while the bar slides in or out.
		if(!isAnimationOut&&!isAnimationIn){

		// More than ten pages switch from dots to a counter: index 4 with numberOfPages 14 prints
		// "5 od 15".
		if(numberOfPages>9){
			canvas.drawText((iconBar.getIndex()+1)+" od "+(numberOfPages+1), (viewWidth/2)-(dotRadius*3), barHeight+dotRadius, pageNumberPaint);
		}else{
			// indicator
			for(int i=0;i<=numberOfPages;i++){

				// The dot for the current page is drawn with dotRadius, and the others with
				// inactiveDotRadius.
				if(iconBar.getIndex()==i)
					canvas.drawCircle(dotsStartX+i*3*dotRadius, barHeight-dotRadius/2, dotRadius, titlePaint);
				else
					canvas.drawCircle(dotsStartX+i*3*dotRadius, barHeight-dotRadius/2, inactiveDotRadius, titlePaint);
			}
		}


			if(hasMenu)
				canvas.drawBitmap(backIcon,0,0,titlePaint);

		}

		if(isReleaseAnim){

			invalidate();

		}else if(isSnapAnim){

			invalidate();

		}else{
			// Runs once a snap has finished. Moving iconBar first lets createBitmap render the new
			// neighbours, and resetting dragDelta puts the new current page back in place; a
			// rightward drag (isRight) calls iconBar.right().
			if(isRight){
				iconBar.right();

				isRight=false;
				dragDelta=0;
				createBitmap();
				invalidate();
			}else if(isLeft){
				iconBar.left();

				isLeft=false;
				dragDelta=0;
				createBitmap();
				invalidate();
			}
		}

		// Intro: slideY rises from -(barHeight+topPadding+shadowSize) to 0 over animMoreTime. The
		// end is detected one frame after slideY reaches 0, and that frame sets
		// isAnimationInFinished so that setBitmaps does not replay the intro.
		if(isAnimationIn){
			if (slideY==0) {
				isAnimationIn=false;
				isAnimationInFinished=true;
			}else{
				moreProgress = (System.currentTimeMillis()-moreTime) / (animMoreTime*1.0f);
				if (moreProgress >=1) {
					slideY=0;
				}else{
					slideY=-((barHeight+topPadding+shadowSize)-((int)(moreProgress*(barHeight+topPadding+shadowSize))));
				}
			}

			invalidate();
		}else if(isAnimationOut){

			// Outro: slideY falls from 0 to minus the full height; once it gets there, the view is
			// made invisible and no further frame is requested.
			if (slideY==-(barHeight+topPadding+shadowSize)) {
				isAnimationOut=false;
				isAnimationOutFinished=true;
				setVisibility(View.INVISIBLE);
			}else{   
				moreProgress = (System.currentTimeMillis()-moreTime) / (animMoreTime*1.0f);
				if (moreProgress >=1) {
					slideY=-(barHeight+topPadding+shadowSize);
				}else{
					slideY=-((int)(moreProgress*(barHeight+topPadding+shadowSize)));
				}

				invalidate();

			}
		}else if(isMoreAnimation){

			// Menu open: deltaMore goes from barHeight+topPadding-(hMore+shadowSize2) up to
			// barHeight+topPadding. The end test needs exact equality, which the >=1 branch
			// reaches by assigning the end value.
			if (deltaMore==barHeight+topPadding) {
				isMoreAnimation=false;
			}else{   
				moreProgress = (System.currentTimeMillis()-moreTime) / (animMoreTime*1.0f);
				if (moreProgress >=1) {
					deltaMore=barHeight+topPadding;
				}else{
					deltaMore=barHeight+topPadding-(hMore+shadowSize2)+(int)(moreProgress*(hMore+shadowSize2));
				}

			}

			invalidate();
		}else if(isLessAnimation){

			// Menu close reverses the open animation; when it ends, the menu is marked closed and
			// the pages are redrawn.
			if (deltaMore==barHeight+topPadding-(hMore+shadowSize2)) {
				isLessAnimation=false;
				isMoreMenu=false;
				createBitmap();

				// isAnimation is set by reset() when the menu was open, so closing the menu is
				// followed by the slide-out, with the same 160 ms duration used elsewhere.
				if(isAnimation){
					isAnimation=false;
					animMoreTime=160;
					moreTime = System.currentTimeMillis();
					isAnimationOut=true;
					slideY=0;

				}

				invalidate();
			}else{   
				moreProgress = (System.currentTimeMillis()-moreTime) / (animMoreTime*1.0f);
				if (moreProgress >=1) {
					deltaMore=barHeight+topPadding-(hMore+shadowSize2);
				}else{
					deltaMore=barHeight+topPadding-(int)(moreProgress*(hMore+shadowSize2));
				}

				invalidate();
			}
		}
	}

	/**
	 * Tracks one gesture. ACTION_DOWN hit-tests the buttons and decides whether a swipe may start;
	 * ACTION_MOVE updates dragDelta or cancels presses whose finger left the area; ACTION_UP fires
	 * the pressed action and chooses a snap or a release animation.
	 */
	@Override
	public boolean onTouch(View arg0, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			touchX=(int)event.getX();
			touchY=(int)event.getY();

			// Hit tests use strict inequalities, so a touch exactly on an edge misses; the route
			// area uses the close area's vertical bounds.
			if(touchX>closeAreaLeft&&touchX<closeAreaRight&&touchY>closeAreaTop&&touchY<closeAreaBottom){
				isCloseTouched=true;

			}else{
				if(touchX>routeAreaLeft&&touchX<routeAreaRight&&touchY>closeAreaTop&&touchY<closeAreaBottom){
					isRouteTouched=false;
				}
			}

			// Back is tested only when hasMenu is true, and the menu row test runs only when back
			// was not hit.
			if(hasMenu&&touchX>backAreaLeft&&touchX<backAreaRight&&touchY>backAreaTop&&touchY<backAreaBottom){

				isBackTouched=true;

			}else 
				if(isMoreMenu&&touchX>menuLeft&&touchX<menuRight&&touchY>menuTop&&touchY<menuBottom){
					isLine=true;
					// Row index from the distance below the bar. Example: with
					// barHeight+topPadding 196 and lineHeight 88, touchY 300 gives (300-196)/88 =
					// 1.
					lineNumber=(touchY-(barHeight+topPadding))/lineHeight;
					invalidate();
				}

			// A gesture that starts in the top padding strip never swipes.
			if(touchY>=0&&touchY<=topPadding){
				isTop=true;
			}else{
				isTop=false;
			}


			// Touching stops a running release animation so the finger takes over; a snap in
			// progress keeps running.
			isReleaseAnim=false;

			// A non-zero offset means the pages were left shifted; it is remembered so that
			// ACTION_MOVE adds the new movement to it.
			if(dragDelta!=0){
				dragStartDelta=dragDelta;
				isDown=true;
			}else{
				isDown=false;
			}

			if(touchY<barHeight+topPadding){
				isInSwipeArea=true;
			}else{
				isInSwipeArea=false;
			}

			break;

		case MotionEvent.ACTION_MOVE:

			// Moving out of a pressed button's area cancels the press, so ACTION_UP does nothing
			// for it; break skips swipe handling for this move.
			if(isCloseTouched&&((int)event.getX()<=closeAreaLeft||(int)event.getX()>=closeAreaRight||(int)event.getY()<=closeAreaTop||(int)event.getY()>=closeAreaBottom)){
				isCloseTouched=false;
				break;
			}

			if(isBackTouched&&((int)event.getX()<=backAreaLeft||(int)event.getX()>=backAreaRight||(int)event.getY()<=backAreaTop||(int)event.getY()>=backAreaBottom)){
				isBackTouched=false;
				break;
			}

			if(isRouteTouched&&((int)event.getX()<=routeAreaLeft||(int)event.getX()>=routeAreaRight||(int)event.getY()<=closeAreaTop||(int)event.getY()>=closeAreaBottom)){
				isRouteTouched=false;
				break;
			}

			// A pressed menu row is cancelled when the finger moves to another row or out of the
			// menu; no swiping happens while a row is pressed.
			if(isLine){
				if(lineNumber!=((int)event.getY()-(barHeight+topPadding))/lineHeight){
					isLine=false;
					lineNumber=-1;
					invalidate();
					return true;
				}
				if((int)event.getX()>menuLeft&&(int)event.getX()<menuRight&&(int)event.getY()>menuTop&&(int)event.getY()<menuBottom){

				}else{
					isLine=false;
					lineNumber=-1;
					invalidate();
				}
				break;
			}

			// On the first page a rightward drag is blocked: a positive delta is clamped to 0, and
			// touchX is rebased to the finger so that a later leftward move starts from there
			// instead of first undoing the overshoot.
			if(iconBar.isFirst()&&!isTop&&isInSwipeArea){
				if(isDown){
					dragDelta=dragStartDelta+(int)event.getX()-touchX;
				}else{
					dragDelta=(int)event.getX()-touchX;
				}
				if(dragDelta>0){
					dragDelta=0;
					touchX=(int)event.getX();
					isDown=false;
				}

			}else if(iconBar.isLast()&&!isTop&&isInSwipeArea){
				if(isDown){
					dragDelta=dragStartDelta+(int)event.getX()-touchX;
				}else{
					dragDelta=(int)event.getX()-touchX;
				}
				// This mirrors the first-page rule: on the last page, leftward offsets are clamped
				// to 0.
				if(dragDelta<0){
					dragDelta=0;
					touchX=(int)event.getX();
					isDown=false;
				}

			}else{
				// Middle pages move freely in both directions.
				if(!isTop&&isInSwipeArea){
					if(isDown){
						dragDelta=dragStartDelta+(int)event.getX()-touchX;
					}else{
						dragDelta=(int)event.getX()-touchX;
					}

				}
			}

			break;

		case MotionEvent.ACTION_UP:

			// At most one pressed button fires per gesture, checked in the order close, back,
			// route.
			if(isCloseTouched){
				isCloseTouched=false;
				JalleRex.instance.cleanRoute();
			}else if(isBackTouched){
				isBackTouched=false;
				JalleRex.instance.showDialogH(JalleRex.CAR_ROUTE_DIALOG);
			}else if(isRouteTouched){
				JalleRex.instance.showCarRouteDialog();
				isRouteTouched=false;
			}

			// A drag beyond one third of the width changes the page. Example: with viewWidth 1080
			// the threshold is 360, and dragDelta 400 snaps with animDelta 680 and animTime 226 ms
			// (capped at 300).
			if(Math.abs(dragDelta)>(viewWidth/3)){
				if(dragDelta>0){

					isRight=true;

					animStartTime=System.currentTimeMillis();
					animDelta=viewWidth-dragDelta;
					animTime=Math.abs(animDelta)/3;
					if(animTime>300) animTime=300;
					snapStartDelta=dragDelta;
					isSnapAnim=true;

				}else
					if(dragDelta<0){

						isLeft=true;
						animStartTime=System.currentTimeMillis();
						// A leftward snap ends at -viewWidth: starting from dragDelta -400,
						// animDelta is -680.
						animDelta=-(viewWidth+dragDelta);
						animTime=Math.abs(animDelta)/3;
						if(animTime>300) animTime=300;
						snapStartDelta=dragDelta;
						isSnapAnim=true;
					}
			}else{
				// A shorter drag eases back over half its distance in milliseconds, capped at 300;
				// dragDelta 200, for example, takes 100 ms.
				if(dragDelta!=0){

					animStartTime=System.currentTimeMillis();
					animTime=Math.abs(dragDelta)/2;
					if(animTime>300) animTime=300;
					animDelta=dragDelta;
					isReleaseAnim=true;
				}
			}

			break;
		}

		invalidate();

		// Returns false, leaving the event unconsumed, when the menu is closed and the touch lies
		// below the bar.
		return isMoreMenu || event.getY()<barHeight+topPadding;
	}


	/**
	 * Decodes one icon per resource, decides whether the route menu exists, renders the pages and
	 * starts the intro slide unless it is running or already finished; iconBar must already be
	 * set.
	 */
	public void setBitmaps(int[] res){
		pageBitmaps=new Bitmap[res.length];
		// Five resources, for example, give numberOfPages 4, covering pages 0 to 4.
		numberOfPages=res.length-1;
		for(int i=0;i<res.length;i++){
			pageBitmaps[i]=BitmapFactory.decodeResource(getResources(), res[i]);
		}

		// Menu height is one lineHeight per route plus two thirds of the less icon's height.
		// Example: 3 routes, lineHeight 88 and a less icon 60 px high give 264+40 = 304.
		if(JalleRex.instance.carRouteObject.length>1){
			hasMenu=true;
			hMore=(JalleRex.instance.carRouteObject.length*lineHeight)+(int)((lessIcon.getHeight()/3f)*2);
		}else{
			hasMenu=false;
		}

		createBitmap();

		// Starting the intro also clears any outro, so the two do not both drive slideY.
		if (!isAnimationIn&&!isAnimationInFinished) {

			animMoreTime=160;
			moreTime = System.currentTimeMillis();

			isAnimationIn=true;
			deltaMore=0;
			slideY=-(barHeight+topPadding+shadowSize);

			isAnimationOut=false;

		}


		// The same indicator start as in onMeasure, computed again because numberOfPages has just
		// changed.
		if(numberOfPages%2==0){
			dotsStartX=(viewWidth/2)-((numberOfPages/2)-1)*dotRadius*3-dotRadius;
		}else{
			dotsStartX=(viewWidth/2)-(numberOfPages/2)*dotRadius*3;
		}

		invalidate();
	}

	int dividerX;
	int currentIconX,currentTextX;
	int prevIconX,prevTextX,nextIconX,nextTextX;
	int iconWidth;

	/**
	 * Must be called before setBitmaps, refresh or any draw.
	 */
	public void seticonBar(IconBar iconBarIn){
		iconBar=iconBarIn;
	}

	/**
	 * Splits text into lines no wider than wrapWidth in paint, breaking at '\n' and at the last
	 * space before an overflow; the first line has currentX less room. A negative wrapWidth turns
	 * off width breaking, so the text splits only at newlines.
	 */
	private String[] wrapText(String text, Paint paint, int wrapWidth, int currentX)
	{
		List<String> wt = new LinkedList<String>();

		int len = text.length();

		// Empty text gives no lines; any other text gives at least one, because the remaining tail
		// is always added.
		if (len == 0) {
			return new String[0];
		}

		int first = 0;
		int last = 0;

		boolean emptylineflag = false;
		for(int i = 0; i< len; ++i)
		{
			// A newline ends the line regardless of width and moves the break point to itself.
			if(text.charAt(i) == '\n')
			{
				wt.add(text.substring(first, i));
				first = i + 1;
				last = i;
				emptylineflag = false;
			}
			else if(text.charAt(i) == ' ')
			{
				// Spaces are not measured; they only mark the latest possible break.
				last = i;
			}
			else if(wrapWidth<0)
			{
				continue;
			}

			else
			{
				// Measures from the start of the current line through this character. Example:
				// with room for "Go to the" but not "Go to the m", reaching 'm' adds "Go to the",
				// and the next line starts at 'm'.
				float w = paint.measureText(text, first, i + 1);

				// Only the very first line is offset by currentX; later lines get the full
				// wrapWidth.
				if((first==0&&currentX+w>wrapWidth)||(first!=0&&w>wrapWidth)){

					// When no space lies inside the current line there is no break point. At the
					// text start (first == last) one empty line is added, with emptylineflag
					// blocking repeats; otherwise nothing is added, and because first stays put
					// the word runs past wrapWidth.
					if((first < last) || (( first == last) && (false == emptylineflag)))
					{
						String s = text.substring(first, last);
						wt.add( s);
					}

					// The next line starts just after the space where the break was made.
					if(first < last)
					{
						emptylineflag = false;
						first = last + 1;
					}
					else
					{
						emptylineflag = true;
					}
				}
			}
		}
		// The remainder after the last break becomes the final line.
		wt.add( text.substring(first));
		return wt.toArray(new String[wt.size()]);
	}

	/**
	 * Starts the same snap as a rightward swipe past the threshold, from the current dragDelta;
	 * onDraw calls iconBar.right() when the snap finishes.
	 */
	public void right(){
		isRight=true;

		animStartTime=System.currentTimeMillis();
		animDelta=viewWidth-dragDelta;
		animTime=Math.abs(animDelta)/3;
		if(animTime>300) animTime=300;
		snapStartDelta=dragDelta;
		isSnapAnim=true;
	}

	/**
	 * Leftward counterpart of right(); it ends in iconBar.left().
	 */
	public void left(){
		isLeft=true;
		animStartTime=System.currentTimeMillis();
		animDelta=-(viewWidth+dragDelta);
		animTime=Math.abs(animDelta)/3;
		if(animTime>300) animTime=300;
		snapStartDelta=dragDelta;
		isSnapAnim=true;
	}

	private boolean isAnimation=false;
	/**
	 * Hides the bar. With the menu open it first runs the close animation and then, through
	 * isAnimation, the slide-out; otherwise it slides out at once. Clearing isAnimationInFinished
	 * lets the next setBitmaps replay the intro.
	 */
	public void reset(){
		isAnimationInFinished=false;

		isAnimationIn=false;
		isAnimation=false;

		if(isMoreMenu){
			isAnimation=true;
			hMore=(JalleRex.instance.carRouteObject.length*lineHeight)+(int)((lessIcon.getHeight()/3f)*2);
			// The close duration scales with the number of routes at 60 ms each, with a 160 ms
			// minimum: 2 routes give 160 ms and 4 give 240 ms.
			animMoreTime=JalleRex.instance.carRouteObject.length*60;
			if(animMoreTime<160) animMoreTime=160;
			moreTime = System.currentTimeMillis();

			isLessAnimation=true;
			deltaMore=barHeight+topPadding;
		}else{
			deltaMore=0;
			isMoreMenu=false;

			// slide-out animation
			animMoreTime=160;
			moreTime = System.currentTimeMillis();

			isAnimationOut=true;
			slideY=0;
		}

		invalidate();
	}

	/**
	 * Progress of the release or snap animation: 0 at the start and >= 1 when done.
	 */
	float animProgress;

	/**
	 * Re-renders the pages from the current route data and iconBar index.
	 */
	public void refresh(){
		createBitmap();
		invalidate();
	}

	/**
	 * Reads descriptions for the current page and its neighbours, splits off the distances, wraps
	 * the titles, then allocates and paints the three page bitmaps. The first page has no left
	 * neighbour and the last page no right one, so those bitmaps stay as the empty blue bar.
	 */
	private void createBitmap(){

		int width=viewWidth;
		// The shadowSize strip under the bar stays transparent apart from the shadow cast by the
		// bar rectangle.
		int height=barHeight+topPadding+shadowSize;

		Bitmap.Config conf = Bitmap.Config.ARGB_8888;

		// Page 0 shows the start marker, with routeMarker[1] as its right neighbour.
		if(iconBar.getIndex()==0){
			description1=((MyLabel)JalleRex.instance.carRouteObject[JalleRex.instance.carRouteSelected].startMarker.getLabel()).getDescription();
			description2="";
			description3=((MyLabel)JalleRex.instance.carRouteObject[JalleRex.instance.carRouteSelected].routeMarker[iconBar.getIndex()+1].getLabel()).getDescription();

			// A description is split at its last comma: the part before is wrapped as the title,
			// and the part after the comma, trimmed, is the distance. For example, "Main St, 2 km"
			// gives title "Main St" and distance "2 km". With no comma, the whole text is the
			// title and the distance is empty.
			commaIndex=description1.lastIndexOf(",");
			if(commaIndex==-1){
				commaIndex=description1.length();
				distance1="";
				distanceWidth1=0;
			}else{
				distance1=description1.substring(commaIndex+1).trim();
				charWidths=new float[distance1.length()];
				distancePaint.getTextWidths(distance1, charWidths);
				distanceWidth1=getDistanceWidth();

			}
			// Titles wrap within the space to the right of the text start, minus textRightPadding.
			lines1=wrapText(description1.substring(0,commaIndex), titlePaint, width-(currentTextX+textRightPadding), 0);
			lines2=null;
			distance2="";
			distanceWidth2=0;

			commaIndex=description3.lastIndexOf(",");
			if(commaIndex==-1){
				commaIndex=description3.length();
				distance3="";
				distanceWidth3=0;
			}else{
				distance3=description3.substring(commaIndex+1).trim();
				charWidths=new float[distance3.length()];
				distancePaint.getTextWidths(distance3, charWidths);
				distanceWidth3=getDistanceWidth();
			}
			lines3=wrapText(description3.substring(0,commaIndex), titlePaint, width-(currentTextX+textRightPadding), 0);

		}else if(iconBar.isLast()){

			// The last page shows the end marker, with routeMarker[index-1] on its left.
			description1=((MyLabel)JalleRex.instance.carRouteObject[JalleRex.instance.carRouteSelected].endMarker.getLabel()).getDescription();
			description2=((MyLabel)JalleRex.instance.carRouteObject[JalleRex.instance.carRouteSelected].routeMarker[iconBar.getIndex()-1].getLabel()).getDescription();
			description3="";

			// The end marker's description is wrapped whole, so no distance is split off.
			lines1=wrapText(description1, titlePaint, width-(currentTextX+textRightPadding), 0);
			distance1="";
			distanceWidth1=0;

			commaIndex=description2.lastIndexOf(",");
			if(commaIndex==-1){
				commaIndex=description2.length();
				distance2="";
				distanceWidth2=0;
			}else{
				distance2=description2.substring(commaIndex+1).trim();
				charWidths=new float[distance2.length()];
				distancePaint.getTextWidths(distance2, charWidths);
				distanceWidth2=getDistanceWidth();
			}
			lines2=wrapText(description2.substring(0,commaIndex), titlePaint, width-(currentTextX+textRightPadding), 0);

			lines3=null;
			distance3="";
			distanceWidth3=0;

		}else{

			// On middle pages the current step is routeMarker[index]. The left neighbour falls
			// back to the start marker on page 1, and the right neighbour to the end marker when
			// iconBar.isLast2() is true.
			description1=((MyLabel)JalleRex.instance.carRouteObject[JalleRex.instance.carRouteSelected].routeMarker[iconBar.getIndex()].getLabel()).getDescription();

			if(iconBar.getIndex()>1){
				description2=((MyLabel)JalleRex.instance.carRouteObject[JalleRex.instance.carRouteSelected].routeMarker[iconBar.getIndex()-1].getLabel()).getDescription();
			}else{
				description2=((MyLabel)JalleRex.instance.carRouteObject[JalleRex.instance.carRouteSelected].startMarker.getLabel()).getDescription();
			}

			if(iconBar.isLast2()){
				description3=((MyLabel)JalleRex.instance.carRouteObject[JalleRex.instance.carRouteSelected].endMarker.getLabel()).getDescription();
			}else{
				description3=((MyLabel)JalleRex.instance.carRouteObject[JalleRex.instance.carRouteSelected].routeMarker[iconBar.getIndex()+1].getLabel()).getDescription();
			}

			commaIndex=description1.lastIndexOf(",");
			if(commaIndex==-1){
				commaIndex=description1.length();
				distance1="";
				distanceWidth1=0;
			}else{
				distance1=description1.substring(commaIndex+1).trim();
				charWidths=new float[distance1.length()];
				distancePaint.getTextWidths(distance1, charWidths);
				distanceWidth1=getDistanceWidth();
			}
			lines1=wrapText(description1.substring(0,commaIndex), titlePaint, width-(currentTextX+textRightPadding), 0);

			commaIndex=description2.lastIndexOf(",");
			if(commaIndex==-1){
				commaIndex=description2.length();
				distance2="";
				distanceWidth2=0;
			}else{
				distance2=description2.substring(commaIndex+1).trim();
				charWidths=new float[distance2.length()];
				distancePaint.getTextWidths(distance2, charWidths);
				distanceWidth2=getDistanceWidth();

			}
			lines2=wrapText(description2.substring(0,commaIndex), titlePaint, width-(currentTextX+textRightPadding), 0);

			// An end-marker description keeps its commas and gets no distance, as on the last
			// page.
			if(iconBar.isLast2()){
				distance3="";
				lines3=wrapText(description3, titlePaint, width-(currentTextX+textRightPadding), 0);
				distanceWidth3=0;
			}else{
				commaIndex=description3.lastIndexOf(",");
				if(commaIndex==-1){
					commaIndex=description3.length();
					distance3="";
					distanceWidth3=0;
				}else{
					distance3=description3.substring(commaIndex+1).trim();
					charWidths=new float[distance3.length()];
					distancePaint.getTextWidths(distance3, charWidths);
					distanceWidth3=getDistanceWidth();
				}
				lines3=wrapText(description3.substring(0,commaIndex), titlePaint, width-(currentTextX+textRightPadding), 0);
			}
		}

		// Old bitmaps are recycled before they are replaced, so each rebuild releases their pixel
		// memory without waiting for garbage collection.
		if(pageBitmap!=null){
			pageBitmap.recycle();
		}
		pageBitmap=Bitmap.createBitmap(width, height, conf);

		if(leftPageBitmap!=null){
			leftPageBitmap.recycle();
		}
		leftPageBitmap=Bitmap.createBitmap(width, height, conf);

		if(rightPageBitmap!=null){
			rightPageBitmap.recycle();
		}
		rightPageBitmap=Bitmap.createBitmap(width, height, conf);

		pageCanvas=new Canvas(pageBitmap);
		// Each bitmap is cleared to transparent and then filled with the blue bar; the shadow
		// layer of shadowPaint spills into the strip below.
		pageCanvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
		pageCanvas.drawRect(0, 0, width, barHeight+topPadding, shadowPaint);
		leftCanvas=new Canvas(leftPageBitmap);
		leftCanvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
		leftCanvas.drawRect(0, 0, width, barHeight+topPadding, shadowPaint);
		rightCanvas=new Canvas(rightPageBitmap);
		rightCanvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
		rightCanvas.drawRect(0, 0, width, barHeight+topPadding, shadowPaint);

		// Page 0: the current page gets the start icon, and the left bitmap is left empty.
		if(iconBar.getIndex()==0){

			pageCanvas.drawLine(dividerX, textTopY, dividerX, textBottomY, dividerPaint);
			rightCanvas.drawLine(dividerX, textTopY, dividerX, textBottomY, dividerPaint);

			// current icon
			pageCanvas.drawBitmap(startIcon, currentIconX, textTopY, titlePaint);
			
			// The distance is centred in the column left of the divider, 1.5 distance-line heights
			// below the page icon's height. Example: with dividerX 200 and a text 60 px wide, x =
			// 70.
			pageCanvas.drawText(distance1, (dividerX-distanceWidth1)/2, textTopY+pageBitmaps[iconBar.getIndex()].getHeight()+(int)(distanceTextHeight*1.5f), distancePaint);

			linesCenterY=(barHeight-(lines1.length*textLineHeight))/2+textLineHeight+topPadding;
			for(lineIndex=0;lineIndex<lines1.length&&lineIndex<=2;lineIndex++){
				if (lineIndex==2&&lines1.length>3) {
					pageCanvas.drawText(lines1[lineIndex]+" ...", currentTextX, linesTopY+textLineHeight*lineIndex, titlePaint);
				}else{
					pageCanvas.drawText(lines1[lineIndex], currentTextX, linesTopY+textLineHeight*lineIndex, titlePaint);
				}
			}
			
			// right icon
			rightCanvas.drawBitmap(pageBitmaps[iconBar.getIndex()+1], nextIconX, textTopY, titlePaint);
			
			rightCanvas.drawText(distance3, (dividerX-distanceWidth3)/2, textTopY+pageBitmaps[iconBar.getIndex()+1].getHeight()+(int)(distanceTextHeight*1.5f), distancePaint);

			linesCenterY=(barHeight-(lines3.length*textLineHeight))/2+textLineHeight+topPadding;
			for(lineIndex=0;lineIndex<lines3.length&&lineIndex<=2;lineIndex++){
				if (lineIndex==2&&lines3.length>3) {
					rightCanvas.drawText(lines3[lineIndex]+" ...", nextTextX, linesTopY+textLineHeight*lineIndex, titlePaint);
				}else{
					rightCanvas.drawText(lines3[lineIndex], nextTextX, linesTopY+textLineHeight*lineIndex, titlePaint);
				}
			}

		}else if(iconBar.isLast()){

			// Last page: the left bitmap gets an extra divider at x 0, and the right bitmap is
			// left empty.
			leftCanvas.drawLine(0, textTopY, 0, textBottomY, dividerPaint);
			leftCanvas.drawLine(dividerX, textTopY, dividerX, textBottomY, dividerPaint);
			pageCanvas.drawLine(dividerX, textTopY, dividerX, textBottomY, dividerPaint);

			leftCanvas.drawBitmap(pageBitmaps[iconBar.getIndex()-1], prevIconX, textTopY, titlePaint);
			
			leftCanvas.drawText(distance2, (dividerX-distanceWidth2)/2, textTopY+pageBitmaps[iconBar.getIndex()-1].getHeight()+(int)(distanceTextHeight*1.5f), distancePaint);

			linesCenterY=(barHeight-(lines2.length*textLineHeight))/2+textLineHeight+topPadding;
			for(lineIndex=0;lineIndex<lines2.length&&lineIndex<=2;lineIndex++){
				if (lineIndex==2&&lines2.length>3) {
					leftCanvas.drawText(lines2[lineIndex]+" ...", prevTextX, linesTopY+textLineHeight*lineIndex, titlePaint);
				}else{
					leftCanvas.drawText(lines2[lineIndex], prevTextX, linesTopY+textLineHeight*lineIndex, titlePaint);
				}
			}
			
			// current icon
			pageCanvas.drawBitmap(endIcon, currentIconX, textTopY, titlePaint);

			linesCenterY=(barHeight-(lines1.length*textLineHeight))/2+textLineHeight+topPadding;
			for(int i=0;i<lines1.length&&i<=2;i++){
				if (i==2&&lines1.length>3) {
					pageCanvas.drawText(lines1[i]+" ...", currentTextX, linesTopY+textLineHeight*i, titlePaint);
				}else{
					pageCanvas.drawText(lines1[i], currentTextX, linesTopY+textLineHeight*i, titlePaint);
				}
			}

		}else{

			// Middle page: all three bitmaps are drawn, and the start or end icon is used when a
			// neighbour is the first or the last page.
			leftCanvas.drawLine(0, textTopY, 0, textBottomY, dividerPaint);
			leftCanvas.drawLine(dividerX, textTopY, dividerX, textBottomY, dividerPaint);
			pageCanvas.drawLine(dividerX, textTopY, dividerX, textBottomY, dividerPaint);
			rightCanvas.drawLine(dividerX, textTopY, dividerX, textBottomY, dividerPaint);

			// left icon
			if(iconBar.getIndex()-1==0){
				leftCanvas.drawBitmap(startIcon, prevIconX, textTopY, titlePaint);
			}else{
				leftCanvas.drawBitmap(pageBitmaps[iconBar.getIndex()-1], prevIconX, textTopY, titlePaint);
			}
			
			leftCanvas.drawText(distance2, (dividerX-distanceWidth2)/2, textTopY+pageBitmaps[iconBar.getIndex()-1].getHeight()+(int)(distanceTextHeight*1.5f), distancePaint);

			linesCenterY=(barHeight-(lines2.length*textLineHeight))/2+textLineHeight+topPadding;
			for(lineIndex=0;lineIndex<lines2.length&&lineIndex<=2;lineIndex++){
				if (lineIndex==2&&lines2.length>3) {
					leftCanvas.drawText(lines2[lineIndex]+" ...", prevTextX, linesTopY+textLineHeight*lineIndex, titlePaint);
				}else{
					leftCanvas.drawText(lines2[lineIndex], prevTextX, linesTopY+textLineHeight*lineIndex, titlePaint);
				}
			}

			// current icon
			pageCanvas.drawBitmap(pageBitmaps[iconBar.getIndex()], currentIconX, textTopY, titlePaint);
			pageCanvas.drawText(distance1, (dividerX-distanceWidth1)/2, textTopY+pageBitmaps[iconBar.getIndex()].getHeight()+(int)(distanceTextHeight*1.5f), distancePaint);

			linesCenterY=(barHeight-(lines1.length*textLineHeight))/2+textLineHeight+topPadding;
			for(lineIndex=0;lineIndex<lines1.length&&lineIndex<=2;lineIndex++){
				if (lineIndex==2&&lines1.length>3) {
					pageCanvas.drawText(lines1[lineIndex]+" ...", currentTextX, linesTopY+textLineHeight*lineIndex, titlePaint);
				}else{
					pageCanvas.drawText(lines1[lineIndex], currentTextX, linesTopY+textLineHeight*lineIndex, titlePaint);
				}
			}
			
			// right icon
			if(iconBar.getIndex()+1==iconBar.getLast()){
				// The right neighbour uses endIcon when its index equals iconBar.getLast().
				rightCanvas.drawBitmap(endIcon, nextIconX, textTopY, titlePaint);
			}else{
				rightCanvas.drawBitmap(pageBitmaps[iconBar.getIndex()+1], nextIconX, textTopY, titlePaint);
			}
			
			rightCanvas.drawText(distance3, (dividerX-distanceWidth3)/2, textTopY+pageBitmaps[iconBar.getIndex()+1].getHeight()+(int)(distanceTextHeight*1.5f), distancePaint);

			linesCenterY=(barHeight-(lines3.length*textLineHeight))/2+textLineHeight+topPadding;
			for(lineIndex=0;lineIndex<lines3.length&&lineIndex<=2;lineIndex++){
				if (lineIndex==2&&lines3.length>3) {
					rightCanvas.drawText(lines3[lineIndex]+" ...", nextTextX, linesTopY+textLineHeight*lineIndex, titlePaint);
				}else{
					rightCanvas.drawText(lines3[lineIndex], nextTextX, linesTopY+textLineHeight*lineIndex, titlePaint);
				}
			}

		}
	}

}
