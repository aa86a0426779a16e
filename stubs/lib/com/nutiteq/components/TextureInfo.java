// Stand-in for the map engine's texture info: the bitmap a label draws itself into.
package com.nutiteq.components;

import android.graphics.Bitmap;

public class TextureInfo {
	/** Mutable ARGB_8888, transparent when handed out. */
	public final Bitmap bitmap;

	public TextureInfo(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
