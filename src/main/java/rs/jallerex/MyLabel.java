/*
 * Draws a map label as a bitmap: a rounded box with a border, a tip triangle below it, a title,
 * and a description wrapped to the style's wrap width. Sizes are measured lazily by
 * initializePaint on the first drawMarkerLabel call and reused after that. A touch inside the box
 * recolours the fill and the description text, and setColor restores the fill. Both raise
 * isClicked, so the next isDirty call returns true once and the label is redrawn in the new
 * colours.
 */
package rs.jallerex;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.nutiteq.components.Color;
import com.nutiteq.components.TextureInfo;
import com.nutiteq.style.LabelStyle;
import com.nutiteq.ui.Label;

import java.util.LinkedList;
import java.util.List;

public class MyLabel extends Label{
    
    private final LabelStyle style;
    
    /**
     * Fill colour used while a touch is held on the label.
     */
    private final int touchColor;
    private final String title; 
    private final String description;
    
    /**
     * Stays null until the first drawMarkerLabel call, which runs initializePaint and sets the
     * size fields below.
     */
    private Paint paint = null;
    private int titleHeight;

    private int descriptionWidth;
    private int descriptionHeight;

    /**
     * Box size without the tip; zero until initializePaint runs.
     */
    private int width; 
    private int height;
    
    /**
     * Last touch position, with rawY flipped to count upward from the bottom of the display.
     */
    private int rawX;
    private int rawY;
    
    /**
     * color fills the box and the tip; color2 draws the description text.
     */
    private int color = Color.argb(255, 23, 144, 239);
    private int color2=Color.argb(255, 255, 255, 255);
    
    /**
     * One-shot redraw request, consumed by isDirty.
     */
    private boolean isClicked=false;
    
    /**
     * x and y are the anchor given to onShow. tipHeight is added to height for the touch area.
     */
    private int x, y, tipHeight;
    public MyLabel(String title, String description, LabelStyle style, int tipHeight, int touchColor) {
        this.title = title;
        this.description = description;
        this.style = style;
        this.tipHeight = tipHeight;
        this.touchColor = touchColor;
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getDescription() {
        return description;
    }
    
    private void initializePaint() {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setTextAlign(style.descriptionAlign);
        this.paint.setStyle(Paint.Style.FILL);
         
        // get title metrics
        this.paint.setTypeface(style.titleFont);
        this.paint.setTextSize(style.titleSize);
        Rect bounds = new Rect();
        // The title height comes from the exact text bounds, so it varies with the glyphs.
        this.paint.getTextBounds(title, 0, title.length(), bounds);
        this.titleHeight = bounds.height();
         
        if (description != null && description.length() > 0) {
            // get description metrics
            this.paint.setTypeface(style.descriptionFont);
            this.paint.setTextSize(style.descriptionSize);
            // The heights of the wrapped lines are summed and the widest line is kept. An empty
            // line is measured as a single space so getTextBounds gets a non-empty string.
            final String[] lines = wrapText(description, paint, style.descriptionWrapWidth, 0);
            Rect lineBounds = new Rect();
            int w = 0;
            int h = 0;
            for (String s : lines) {
                if(s.length() == 0) {
                    s = " ";
                }
                this.paint.getTextBounds(s, 0, s.length(), lineBounds);
                 
                h += lineBounds.height();
                w = Math.max(w, lineBounds.width());
            }
            this.descriptionHeight = h;
            this.descriptionWidth = w;
             
             
            this.width = Math.max(bounds.width(), descriptionWidth) + 2 * style.edgePadding;
            this.height = titleHeight + descriptionHeight + (2 * style.edgePadding) + 
                          (lines.length * style.linePadding);
        }
        else {
            this.descriptionHeight = 0;
            this.descriptionWidth = 0;
            
            this.width = bounds.width() + 2 * style.edgePadding;
            this.height = titleHeight + (2 * style.edgePadding);
        }
    }
    
    @Override
    public void onShow(GLSurfaceView view, float x, float y) {
    // Stores the position as the anchor for the hit test in onTouchEvent.
    this.x = (int) x;
	this.y = (int) y;
    super.onShow(view, x, y);
    };
    public void setColor(){
    	// Restores the default fill and sets isClicked so the next isDirty call forces a redraw.
    	color = Color.argb(255, 23, 144, 239);
    	isClicked = true;
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
    	rawX = (int) event.getRawX() ;
		rawY = (int) event.getRawY() ;
		// Flips y so it grows upward from the display bottom, and the test below compares it with
		// y in that frame.
		rawY = JalleRex.instance.display.getHeight() - rawY;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			
			// A touch hits when rawX is within half the width either side of x and rawY lies above
			// y by at most height plus tipHeight. For example, x 200 and width 120 accept rawX
			// from 140 to 260.
			if(rawX >= x - width/2 && rawX <= x + width/2 && rawY > y && rawY <= y + height + tipHeight){
				color = touchColor;
				color2 = Color.argb(255, 23, 144, 239);
				isClicked=true;
	
			}
			
			break;
		case MotionEvent.ACTION_UP:
			
			// Any release restores both colours, wherever it happens.
			color = Color.argb(255, 23, 144, 239);
			color2 = Color.argb(255, 255, 255, 255);
			isClicked=true;
			break;
		}

		// Returning false leaves the event unconsumed.
		return false;
    }
    

    @Override
    public boolean isDirty() {
    	boolean dirty;
    	// isClicked is cleared here, so a colour change yields exactly one true before isDirty
    	// falls back to super.isDirty.
    	if(isClicked){
    		dirty=true;
    		isClicked=false;
    	}
    	else{
    		dirty=super.isDirty();
    	}
    	return dirty;
        
    }
    
    /** 
     * @return TextureInfo which contains bitmap with label texts
     */
    @Override
    public TextureInfo drawMarkerLabel() {
        if (paint == null) {
            initializePaint();
        }
        
        // get enough room for marker triangle
        final TextureInfo textureInfo = getTextureInfo(width, height + Math.max(0, style.triangleSize - style.borderSize));
         
        // start drawing
        final Canvas canvas = new Canvas(textureInfo.bitmap); 
        
        // border is in outside of inside rectangle
        this.paint.setColor(style.borderColor);
        // The border is drawn as a full rounded rectangle, then the fill is drawn over it, inset
        // by borderSize.
        canvas.drawRoundRect(new RectF(0, 0, width, height), style.roundedOutside, style.roundedOutside, paint);
        this.paint.setColor(color);
       
        canvas.drawRoundRect(new RectF(style.borderSize, style.borderSize, width - style.borderSize, height - style.borderSize), 
                style.roundedInside, style.roundedInside, paint);        
        
        // draw the tip triangle of the label
        Path triangleOutside = new Path();
        triangleOutside.moveTo(0, 0);   
        triangleOutside.lineTo(style.triangleSize, 0);
        triangleOutside.lineTo(style.triangleSize / 2, style.triangleSize);
        triangleOutside.lineTo(0, 0);
        
        // Inset of the inner triangle, truncated to a whole number: borderSize 3 gives 4.
        float newBorderSize = (int) (style.borderSize * 1.4);
        
        // border is in outside of triangle
        Path triangleInside = new Path();
        triangleInside.moveTo(newBorderSize, 0);   
        triangleInside.lineTo(style.triangleSize-newBorderSize, 0);
        triangleInside.lineTo(style.triangleSize/2, style.triangleSize-1.5f*newBorderSize);
        triangleInside.lineTo(newBorderSize, 0);
        
        // Moves the origin so the tip is centred and starts borderSize above the bottom of the
        // box, overlapping the border. setMatrix(null) below undoes this before the text is drawn.
        canvas.translate(width/2 - style.triangleSize/2, height - style.borderSize);
        this.paint.setColor(style.borderColor);
        canvas.drawPath(triangleOutside, this.paint);
        this.paint.setColor(color);
        canvas.drawPath(triangleInside, this.paint);
        
        canvas.setMatrix(null);
         
        // draw title text
        this.paint.setColor(style.titleColor);
        this.paint.setTypeface(style.titleFont);
        this.paint.setTextSize(style.titleSize);
        Paint.Align oldAlign = this.paint.getTextAlign();
        this.paint.setTextAlign(style.titleAlign);
        // The baseline sits edgePadding plus titleHeight below the top.
        canvas.drawText(title, width/2, style.edgePadding + titleHeight,  paint);
        // restore align, drawString uses multiline text algorithm to draw description and needs align to center horizontally
        this.paint.setTextAlign(oldAlign);
        
        // draw description text
        if (this.description != null) {
            // An empty description passes this check but wraps to no lines, so nothing is drawn.
            this.paint.setColor(color2);
            this.paint.setTypeface(style.descriptionFont);
            this.paint.setTextSize(style.descriptionSize);
            // get correct padding
            int x = style.edgePadding;
            // oldAlign is style.descriptionAlign, set in initializePaint, and the x origin follows
            // it: edgePadding for left, width / 2 for centre, width minus edgePadding for right.
            if(Paint.Align.CENTER.equals(this.paint.getTextAlign())) {
                x = width / 2;
            } else if(Paint.Align.RIGHT.equals(this.paint.getTextAlign())) {
                x = width - style.edgePadding;
            }
            // Starts at the title baseline. drawString advances before each line, so the first
            // line sits below the title.
            drawString(canvas, paint, description, x, titleHeight  + style.edgePadding);
        } 
        
        return textureInfo;
    }

    /** 
     * @return alpha value for the whole label, which includes fill, border, text and tip. 
     */
    @Override
    public float getMarkerLabelAlpha() {
        return this.style.alpha;
    }
    
    /**
     * Draws multiline text to the canvas
     * @param canvas canvas to draw on
     * @param paint paint to use
     * @param text string to draw
     * @param x x coord of the text
     * @param y y coord of the text
     */
    private void drawString(final Canvas canvas, Paint paint, String text, int x, int y) {
        Rect bounds = new Rect();
        // Wraps with the same width as initializePaint, so the lines match the measured size.
        final String[] lines = wrapText(text, paint, style.descriptionWrapWidth, 0);
        int yoff = 0;
        for (String line : lines) {
            if(line.length() == 0) {
                line = " ";
            }
            paint.getTextBounds(line, 0, line.length(), bounds);
            // Each line advances by its own bounds height plus linePadding and is then drawn at
            // that baseline.
            yoff += bounds.height() + style.linePadding;
            canvas.drawText(line, x, y + yoff,  paint);
        }
    }

    /**
     * Splits at newlines, and breaks at the last space once the text since the line start is wider
     * than wrapWidth; words are never cut. A negative wrapWidth turns off width breaking, and
     * currentX counts only on the first line. Example: for "one two three" where "one two t" is
     * too wide, "one two" is emitted and the next line starts at "three".
     */
    private static String[] wrapText(String text, final Paint paint, final int wrapWidth, final int currentX) { 
        final List<String> result = new LinkedList<String>();
        int len = text.length(); 
        if(len == 0) {
            return new String[]{};
        }
        int first = 0;
        int last = 0;
        boolean emptylineflag = false;
        for (int i = 0; i < len; i++) { 
            if ((text.charAt(i)) == '\n') {
                result.add(text.substring(first, i));
                first = i + 1;
                last = i;
                emptylineflag = false;
            } else if ((text.charAt(i)) == ' ') {
                last = i;
            } else if (wrapWidth >= 0) {
                float measured = paint.measureText(text, first, i + 1);

                if ( (first == 0 && (currentX + measured) > wrapWidth) ||
                     (first != 0 && measured > wrapWidth) ) {

                    // first == last means no space has been seen since the line start.
                    // emptylineflag then holds back further breaks until a space or newline moves
                    // last.
                    if (first < last || (first == last && !emptylineflag) ) {
                        result.add(text.substring(first, last));
                    }

                    if (first < last) {
                        first = last + 1;
                        emptylineflag = false;
                    } else {
                        emptylineflag = true;
                    }
                }
            }
        }
        // The text after the last break always becomes the final line.
        result.add(text.substring(first));
        return result.toArray(new String[result.size()]);
    }
}
