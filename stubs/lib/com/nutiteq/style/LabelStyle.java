// Stand-in for the map engine's label style and its builder: the public fields a label reads when it draws itself.
package com.nutiteq.style;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Builder collects the label's look with defaults (white fill, black border and description,
 * centred description, no wrapping at -1), and build copies it into final fields; the inner corner
 * radius is the outer one less the border width, floored at 0 (radius 8, border 2 gives 6; border
 * 10 gives 0), while title colour, title alignment and alpha stay fixed at black, centre and 1.
 */
public class LabelStyle {
	private final int backgroundColor;
	public final int borderColor;
	/** Border width in pixels. */
	public final int borderSize;
	/** Corner radius of the outer box, and of the fill inset by the border. */
	public final int roundedOutside;
	public final int roundedInside;
	/** Height (and width) of the tip under the bubble. */
	public final int triangleSize;
	public final int edgePadding;
	public final int linePadding;
	public final Typeface titleFont;
	public final float titleSize;
	public final int titleColor;
	public final Paint.Align titleAlign;
	public final Typeface descriptionFont;
	public final float descriptionSize;
	private final int descriptionColor;
	public final Paint.Align descriptionAlign;
	/** Negative: no wrapping. */
	public final int descriptionWrapWidth;
	public final float alpha;

	private LabelStyle(Builder b) {
		backgroundColor = b.backgroundColor;
		borderColor = b.borderColor;
		borderSize = b.borderSize;
		roundedOutside = b.borderRadius;
		roundedInside = Math.max(0, b.borderRadius - b.borderSize);
		triangleSize = b.tipSize;
		edgePadding = b.edgePadding;
		linePadding = b.linePadding;
		titleFont = b.titleFont;
		titleSize = b.titleSize;
		titleColor = 0xff000000;
		titleAlign = Paint.Align.CENTER;
		descriptionFont = b.descriptionFont;
		descriptionSize = b.descriptionSize;
		descriptionColor = b.descriptionColor;
		descriptionAlign = b.descriptionAlign;
		descriptionWrapWidth = b.descriptionWrapWidth;
		alpha = 1f;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private int backgroundColor = 0xffffffff;
		private int borderColor = 0xff000000;
		private int borderSize;
		private int borderRadius;
		private int tipSize;
		private int edgePadding;
		private int linePadding;
		private Typeface titleFont;
		private float titleSize;
		private Typeface descriptionFont;
		private float descriptionSize;
		private int descriptionColor = 0xff000000;
		private Paint.Align descriptionAlign = Paint.Align.CENTER;
		private int descriptionWrapWidth = -1;

		public Builder setBackgroundColor(int color) {
			backgroundColor = color;
			return this;
		}

		public Builder setBorderColor(int color) {
			borderColor = color;
			return this;
		}

		public Builder setBorderWidth(int width) {
			borderSize = width;
			return this;
		}

		public Builder setBorderRadius(int radius) {
			borderRadius = radius;
			return this;
		}

		public Builder setTipSize(int size) {
			tipSize = size;
			return this;
		}

		public Builder setEdgePadding(int padding) {
			edgePadding = padding;
			return this;
		}

		public Builder setLinePadding(int padding) {
			linePadding = padding;
			return this;
		}

		public Builder setTitleFont(Typeface font, float size) {
			titleFont = font;
			titleSize = size;
			return this;
		}

		public Builder setDescriptionFont(Typeface font, float size) {
			descriptionFont = font;
			descriptionSize = size;
			return this;
		}

		public Builder setDescriptionColor(int color) {
			descriptionColor = color;
			return this;
		}

		public Builder setDescriptionAlign(Paint.Align align) {
			descriptionAlign = align;
			return this;
		}

		public Builder setDescriptionWrapWidth(int width) {
			descriptionWrapWidth = width;
			return this;
		}

		public LabelStyle build() {
			return new LabelStyle(this);
		}
	}
}
