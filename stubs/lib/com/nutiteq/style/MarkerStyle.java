// Stand-in for the map engine's marker style and its builder: the values are kept; MapView draws the bitmap.
package com.nutiteq.style;

import android.graphics.Bitmap;

/**
 * Builder collects the marker's look, defaulting to size 1 and opaque white, and build copies it
 * into final fields; only bitmap and size are readable.
 */
public class MarkerStyle {
	public final Bitmap bitmap;
	public final float size;
	private final float anchorX;
	private final float anchorY;
	private final float offset3DZ;
	private final int color;
	private final int orientation;

	private MarkerStyle(Builder b) {
		bitmap = b.bitmap;
		size = b.size;
		anchorX = b.anchorX;
		anchorY = b.anchorY;
		offset3DZ = b.offset3DZ;
		color = b.color;
		orientation = b.orientation;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private Bitmap bitmap;
		private float size = 1;
		private float anchorX;
		private float anchorY;
		private float offset3DZ;
		private int color = 0xffffffff;
		private int orientation;

		public Builder setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			return this;
		}

		public Builder setSize(float size) {
			this.size = size;
			return this;
		}

		public Builder setAnchorX(float anchorX) {
			this.anchorX = anchorX;
			return this;
		}

		public Builder setAnchorY(float anchorY) {
			this.anchorY = anchorY;
			return this;
		}

		public Builder setOffset3DZ(float offset3DZ) {
			this.offset3DZ = offset3DZ;
			return this;
		}

		public Builder setColor(int color) {
			this.color = color;
			return this;
		}

		public Builder setOrientation(int orientation) {
			this.orientation = orientation;
			return this;
		}

		public MarkerStyle build() {
			return new MarkerStyle(this);
		}
	}
}
