// Stand-in for the map engine's vector layer: an ordered, thread-safe list of elements that MapView draws and hit-tests.
package com.nutiteq.vectorlayers;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.nutiteq.geometry.VectorElement;
import com.nutiteq.layers.Layer;
import com.nutiteq.projections.Projection;

public abstract class VectorLayer<T extends VectorElement> extends Layer {
	// Written from worker threads and the main thread; readers iterate a snapshot.
	private final List<T> elements = new CopyOnWriteArrayList<T>();

	protected VectorLayer(Projection projection) {
		super(projection);
	}

	public void add(T element) {
		elements.add(element);
	}

	public void addAll(Collection<? extends T> all) {
		elements.addAll(all);
	}

	/** By identity; an element not in the layer is ignored. */
	public void remove(T element) {
		elements.remove(element);
	}

	public void clear() {
		elements.clear();
	}

	/** The elements in drawing order (read-only), for MapView and for tests. */
	public List<T> getAll() {
		return Collections.unmodifiableList(elements);
	}
}
