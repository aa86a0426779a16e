// Stand-in for the map engine's line style and its builder: MapView draws the line in its colour.
package com.nutiteq.style;

import android.graphics.Bitmap;

public class LineStyle {
	private final Bitmap bitmap;
	private final float width;
	public final int color;

	private LineStyle(Builder b) {
		bitmap = b.bitmap;
		width = b.width;
		color = b.color;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private Bitmap bitmap;
		private float width = 0.1f;
		private int color = 0xffffffff;

		public Builder setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			return this;
		}

		public Builder setWidth(float width) {
			this.width = width;
			return this;
		}

		public Builder setColor(int color) {
			this.color = color;
			return this;
		}

		public LineStyle build() {
			return new LineStyle(this);
		}
	}
}
