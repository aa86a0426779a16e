// Stand-in for the map engine's colour helper: packs ARGB like android.graphics.Color.
package com.nutiteq.components;

public class Color {
	public static int argb(int a, int r, int g, int b) {
		return (a & 0xff) << 24 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
	}
}
