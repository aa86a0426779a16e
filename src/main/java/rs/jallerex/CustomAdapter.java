package rs.jallerex;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The step list of RouteInfo and BusInfo: binds each row's direction icon (a drawable id) and its
 * two texts to the views of R.layout.routeinfo.
 */
public class CustomAdapter extends SimpleAdapter {

	public CustomAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
