// Stand-in for the map engine's vector element: anything on a vector layer, with an optional label and user data.
package com.nutiteq.geometry;

import com.nutiteq.ui.Label;

public abstract class VectorElement {
	/** Whatever the app attached; handed back in the click callbacks. */
	public Object userData;
	private final Label label;

	protected VectorElement(Label label, Object userData) {
		this.label = label;
		this.userData = userData;
	}

	/** The label given to the constructor, or null. */
	public Label getLabel() {
		return label;
	}
}
