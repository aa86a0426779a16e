// Stand-in for the map engine's style set: styles keyed by the zoom they apply from.
package com.nutiteq.style;

import java.util.Map;
import java.util.TreeMap;

public class StyleSet<T> {
	private final TreeMap<Integer, T> byZoom = new TreeMap<Integer, T>();

	public StyleSet() {
	}

	/** The style used from minZoom up (until a higher entry takes over). */
	public synchronized void setZoomStyle(int minZoom, T style) {
		byZoom.put(minZoom, style);
	}

	/** Read by MapView: the style for this zoom, or null below the lowest entry. */
	public synchronized T getZoomStyle(float zoom) {
		Map.Entry<Integer, T> e = byZoom.floorEntry((int) Math.floor(zoom));
		return e == null ? null : e.getValue();
	}
}
