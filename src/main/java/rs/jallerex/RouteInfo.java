/*
 * Lists the selected car route as rows for a ListActivity. Row 0 is a summary with time and
 * distance, followed by one row per route marker. The first marker takes its text from the start
 * marker's label and the last from the end marker's label. Each description is split at its last
 * comma into name and address columns. Tapping a row passes its position to showRouteInfo and
 * closes the screen, and the initial scroll comes from the icon bar's index.
 */
package rs.jallerex;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashMap;

public class RouteInfo extends ListActivity {

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<HashMap<String, Object>> listRouteInfo = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> item1 = new HashMap<String, Object>();
		item1.put("image", R.drawable.sprite);
		// Because this summary row comes first, marker i ends up at list row i+1.
		item1.put("text", "" + getResources().getString(R.string.time_distance) + " " + JalleRex.instance.carRouteObject[JalleRex.instance.carRouteSelected].time);
		item1.put("text2", JalleRex.instance.carRouteObject[JalleRex.instance.carRouteSelected].routeDistance);
		listRouteInfo.add(item1);
		for (int i = 0; i < JalleRex.instance.carRouteObject[JalleRex.instance.carRouteSelected].routeMarker.length; i++) {
			String opis = "";
			// The first and last rows read startMarker and endMarker instead of routeMarker[i],
			// although the loop still counts routeMarker's length.
			if (i == 0) {
				opis = (i + 1) + ". " + ((MyLabel) JalleRex.instance.carRouteObject[JalleRex.instance.carRouteSelected].startMarker.getLabel()).getDescription();
			} else if (i == JalleRex.instance.carRouteObject[JalleRex.instance.carRouteSelected].routeMarker.length - 1) {
				opis = (i + 1) + ". " + ((MyLabel) JalleRex.instance.carRouteObject[JalleRex.instance.carRouteSelected].endMarker.getLabel()).getDescription();
			} else {
				opis = (i + 1) + ". " + ((MyLabel) JalleRex.instance.carRouteObject[JalleRex.instance.carRouteSelected].routeMarker[i].getLabel()).getDescription();
			}

			// find last ","
			int lastIndex = -1;
			// Only the last comma splits, so "2. A, B, C" gives name "2. A, B" and address "C".
			// Text with no comma stays whole as the name with an empty address.
			for (int tmp = opis.length() - 1; tmp >= 0; tmp--) {
				if (opis.charAt(tmp) == ',') {
					lastIndex = tmp;
					break;
				}
			}
			String name = "";
			String address = "";
			if (lastIndex >= 0) {
				name = opis.substring(0, lastIndex);
				// The text after the comma, trimmed. For example, "1. Cafe, Main St 5" gives name
				// "1. Cafe" and address "Main St 5"; a trailing comma gives an empty address.
				address = opis.substring(lastIndex + 1).trim();
			} else {
				name = opis;
			}

			// The destination row rejoins name and address on one line, because its second line
			// holds the fixed label.
			if (i == JalleRex.instance.carRouteObject[JalleRex.instance.carRouteSelected].routeMarker.length - 1) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("image", R.drawable.end_route);
				if (address.trim().equals("")) {
					item.put("text", name);
				} else {
					item.put("text", name + ", " + address);
				}
				item.put("text2", "Cilj");
				listRouteInfo.add(item);
			} else {
				HashMap<String, Object> item = new HashMap<String, Object>();
				if (i == 0) {
					item.put("image", R.drawable.start_route);
				} else {
					// Intermediate rows take the direction icon at the same index as the marker.
					item.put("image",
							JalleRex.instance.carRouteObject[JalleRex.instance.carRouteSelected].directionImages[i]);
				}
				item.put("text", name);
				item.put("text2", address);
				listRouteInfo.add(item);
			}

		}
		CustomAdapter listAdapter = new CustomAdapter(this, listRouteInfo, R.layout.routeinfo, new String[] {
				"image", "text", "text2" }, new int[] { R.id.image, R.id.text, R.id.text2 });
		setListAdapter(listAdapter);
		getListView().setBackgroundColor(Color.rgb(255, 242, 242));
		ColorDrawable cd = new ColorDrawable(Color.rgb(192, 192, 192));
		getListView().setDivider(cd);
		getListView().setDividerHeight(JalleRex.instance.borderWidth);
		
		// Index 0 selects the summary row. Any other index n selects row n+1, the row of marker n,
		// so index 2 selects row 3.
		if(JalleRex.instance.iconBar.getIndex() == 0) getListView().setSelection(JalleRex.instance.iconBar.getIndex());
		else getListView().setSelection(JalleRex.instance.iconBar.getIndex()+1);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pozicija,
					long id) {
				
				// pozicija counts the summary row as well, and it is passed on unchanged.
				JalleRex.instance.showRouteInfo(pozicija);
				finish();
			}
			
		});
		
		// Action bar styling runs only on API 14 and above, which is why NewApi is suppressed on
		// onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(JalleRex.COLOR)));
			getActionBar().setIcon(R.drawable.path_action);
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	}
}
