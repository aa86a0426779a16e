// Stand-in for the map engine's point style and its builder: MapView draws the point as a dot in its colour.
package com.nutiteq.style;

import android.graphics.Bitmap;

public class PointStyle {
	private final Bitmap bitmap;
	private final float size;
	public final int color;

	private PointStyle(Builder b) {
		bitmap = b.bitmap;
		size = b.size;
		color = b.color;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private Bitmap bitmap;
		private float size = 0.1f;
		private int color = 0xffffffff;

		public Builder setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			return this;
		}

		public Builder setSize(float size) {
			this.size = size;
			return this;
		}

		public Builder setColor(int color) {
			this.color = color;
			return this;
		}

		public PointStyle build() {
			return new PointStyle(this);
		}
	}
}
