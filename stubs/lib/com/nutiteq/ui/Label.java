// Stand-in for the map engine's label: the bubble shown over a selected element, drawn by the subclass into a texture.
package com.nutiteq.ui;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.nutiteq.components.TextureInfo;

public abstract class Label {
	private volatile boolean drawn;

	/**
	 * Called by MapView when the label is shown and whenever its anchor moves: x from the left of the
	 * screen, y from the bottom of the screen, both in pixels. There is no GL surface: view is null.
	 */
	public void onShow(GLSurfaceView view, float x, float y) {
	}

	/** Touches on the map while the label is shown; the result is ignored. */
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	/** True until the texture has been drawn once. */
	public boolean isDirty() {
		return !drawn;
	}

	/** Draws the label; the bitmap's bottom centre is the tip, placed on the element. */
	public abstract TextureInfo drawMarkerLabel();

	public float getMarkerLabelAlpha() {
		return 1f;
	}

	/** A fresh, transparent, mutable bitmap of width x height (at least 1 x 1) to draw into. */
	protected TextureInfo getTextureInfo(int width, int height) {
		drawn = true;
		return new TextureInfo(Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888));
	}
}
