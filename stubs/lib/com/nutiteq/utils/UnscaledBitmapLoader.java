// Stand-in for the map engine's bitmap loader: decodes a drawable resource without density scaling.
package com.nutiteq.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class UnscaledBitmapLoader {
	/** Never null: a drawable that is not a bitmap file is rendered at its intrinsic size (1 x 1 at least). */
	public static Bitmap decodeResource(Resources res, int id) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		Bitmap b = BitmapFactory.decodeResource(res, id, opts);
		if (b != null) {
			return b;
		}
		Drawable d = res.getDrawable(id, null);
		b = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, b.getWidth(), b.getHeight());
		d.draw(new Canvas(b));
		return b;
	}
}
