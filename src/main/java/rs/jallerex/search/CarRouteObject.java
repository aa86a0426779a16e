/*
 * Plain holder for one car route's display data: start and end markers, step markers and direction
 * images, the route's points and bounds, and its time and distance as text.
 */
package rs.jallerex.search;

import com.nutiteq.components.Bounds;
import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.DynamicMarker;
import com.nutiteq.style.MarkerStyle;

import java.util.ArrayList;

public class CarRouteObject {

	public DynamicMarker startMarker;
	public DynamicMarker endMarker;
	public DynamicMarker[] routeMarker;
	public MarkerStyle directionMarker;
	public ArrayList<MapPos> routePoints;
	public String time;
	public String routeDistance;
	public int[] directionImages;  
	public Bounds routeBounds;
	
	
}
