// Stand-in for the map engine's components: the token MapView.setComponents takes before the map is used.
// The view keeps its options, constraints and layers itself, so this holds nothing.
package com.nutiteq.components;

public class Components {
}
