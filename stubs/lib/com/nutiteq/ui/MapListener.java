// Stand-in for the map engine's listener: the callbacks MapView makes (on the main thread); every body is a no-op.
package com.nutiteq.ui;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import com.nutiteq.geometry.VectorElement;

public class MapListener {
	public MapListener() {
	}

	// GL hooks: there is no GL surface, so MapView never calls these.
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	public void onDrawFrameBefore3D(GL10 gl, float zoomPow2) {
	}

	public void onDrawFrameAfter3D(GL10 gl, float zoomPow2) {
	}

	/** After any change of focus point, zoom, rotation or tilt. */
	public void onMapMoved() {
	}

	/** A tap or long press near an element; x, y are the map coordinates of the touch. */
	public void onVectorElementClicked(VectorElement element, double x, double y, boolean isLongClick) {
	}

	/** A tap or long press on the shown label of the selected element. */
	public void onLabelClicked(VectorElement element, boolean isLongClick) {
	}

	/** A tap or long press on the map away from elements and labels; x, y in map coordinates. */
	public void onMapClicked(double x, double y, boolean isLongClick) {
	}
}
