/*
 * Lists the route steps of the bus selected by JalleRex.instance.busIndex. onCreate builds one map
 * per row under the keys image, text and text2, which CustomAdapter binds to the routeinfo
 * layout's views. A header row with the travel time comes first, then one row per segment. Tapping
 * a row passes its position to JalleRex.instance.showBusInfo and closes the screen.
 */
package rs.jallerex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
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

@SuppressLint("NewApi")
public class BusInfo extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> header = new HashMap<String, Object>();
		// The header is added first, so it sits at position 0 and segment i lands at position i+1.
		header.put("image", R.drawable.sprite);
		header.put("text",
				getResources().getString(R.string.time_distance) + " "
						+ JalleRex.instance.autobus[JalleRex.instance.busIndex].time);
		header.put("text2", "");
		list.add(header);

		for (int i = 0; i < JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.size(); i++) {

			String s = (i + 1) + ". "
					+ JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(i).instruction;
			String s2;

			// The first and last segments show no distance; only middle segments use their
			// distance string.
			if (i == 0)
				s2 = "";
			else if (i == JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.size() - 1)
				s2 = "";
			else
				s2 = JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.get(i).distance;
			// The last segment gets end_route, the first gets start_route, and middle ones get the
			// bitmap at the same index. With a single segment, the end_route branch wins.
			if (i == JalleRex.instance.autobus[JalleRex.instance.busIndex].segmenti.size() - 1) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("image", R.drawable.end_route);
				map.put("text", s);
				map.put("text2", "");
				list.add(map);
			} else {
				HashMap<String, Object> map = new HashMap<String, Object>();
				if (i == 0)
					map.put("image", R.drawable.start_route);
				else
					map.put("image", JalleRex.instance.autobus[JalleRex.instance.busIndex].bitmaps.get(i));
				map.put("text", s);
				map.put("text2", s2);
				list.add(map);
			}
		}

		CustomAdapter listAdapter = new CustomAdapter(this, list, R.layout.routeinfo, new String[] { "image", "text",
				"text2" }, new int[] { R.id.image, R.id.text, R.id.text2 });
		setListAdapter(listAdapter);
		getListView().setBackgroundColor(Color.rgb(255, 242, 242));

		ColorDrawable cd = new ColorDrawable(Color.rgb(192, 192, 192));
		getListView().setDivider(cd);
		getListView().setDividerHeight(JalleRex.instance.borderWidth);
		getListView().setSelection(JalleRex.instance.iconBar.getIndex());

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position counts the header row, so tapping segment i passes i+1.
				JalleRex.instance.showBusInfo(position);
				finish();
			}
		});
		
		// The action bar colour and icon are applied only on API 14 and newer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			ActionBar actionBar = getActionBar();
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(JalleRex.COLOR)));
			actionBar.setIcon(R.drawable.path_action);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
