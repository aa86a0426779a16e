/*
 * Downloads the Bezier outline of one street, flattens each curve group into a polyline and
 * converts it to map coordinates. It collects the polylines as Line objects in the shared
 * JalleRex.instance.street3 list. Work runs on this thread, but every UI call is posted to the
 * handler. The results go to showStreet3, and failures go to networkError or parsingError.
 */
package rs.jallerex;

import android.os.Handler;

import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.Line;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker thread that downloads the Bezier outline of the street with the given id, rebuilds
 * JalleRex.instance.street3 from it and shows it. The Handler is bound to the Looper of the thread
 * that constructs this object, so construct it on the UI thread.
 */
public class Polilinija extends Thread {
	private Handler handler = new Handler(); 
	private String link,id;
	private URL url;
	private HttpURLConnection conn;
	private BufferedReader reader;
	public Polilinija(String id) {
		this.id = id;
	}
	
	private void search() throws IOException, JSONException {
		try {
			link = "http://mobile-api.maps.example/API/GetstreetBezier?id="+ id;
			url = new URL(link);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(JalleRex.TIMEOUT);
			conn.setReadTimeout(JalleRex.TIMEOUT);
			conn.setRequestMethod("GET");
			conn.setDoInput(true); // Allow Inputs
			conn.connect();
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			String result = sb.toString();
			JSONObject jObject = new JSONObject(result);
			JSONArray arr = jObject.getJSONArray("points");
			int l = arr.length();
			// The previous list is emptied and then replaced, so street3 holds only this street's
			// lines once showStreet3 runs.
			if(JalleRex.instance.street3 != null) JalleRex.instance.street3.clear();
			JalleRex.instance.street3 = new ArrayList<Line>();
			for(int i=0;i<l;i++){
				JSONArray arr1 = arr.getJSONArray(i);
				int l1 = arr1.length();
				ArrayList<MapPos> mp = new ArrayList<MapPos>();
				// Each inner JSON array is one continuous curve, and each of its objects gives one
				// Bez with endpoints X1/Y1, X2/Y2 and control points Xc1/Yc1, Xc2/Yc2.
				Bez [] bez = new Bez[l1];
				for(int j=0;j<l1;j++){
					JSONObject obj = arr1.getJSONObject(j);
					bez [j] = new Bez();
					bez [j].X1 = obj.getLong("X1");
					bez [j].Y1 = obj.getLong("Y1");
					bez [j].X2 = obj.getLong("X2");
					bez [j].Y2 = obj.getLong("Y2");
					bez [j].Xc1 = obj.getLong("Xc1");
					bez [j].Yc1 = obj.getLong("Yc1");
					bez [j].Xc2 = obj.getLong("Xc2");
					bez [j].Yc2 = obj.getLong("Yc2");
				}
				Bezier bezier = new Bezier();	
				// The start point of each flattened segment becomes a vertex, and the last
				// segment's end point is appended after the loop, so r segments give r+1 points.
				ArrayList<Bez> res = bezier.flatten(bez, 0);
				int r = res.size();
				// shift server coordinates to map coordinates (y axis inverted)
				for(int k=0;k<r;k++){
					// For example, X1 = 262244 and Y1 = 262044 give MapPos(100, 100).
					mp.add(new MapPos(res.get(k).X1-262144.0, 262144.0-res.get(k).Y1));
				}
				mp.add(new MapPos(res.get(r-1).X2-262144.0, 262144.0-res.get(r-1).Y2));
				res.clear();
				JalleRex.instance.street3.add(new Line(mp, null,JalleRex.instance.streetLineStyle, null));
				mp.clear();
			}
			// Posted only after every curve is built, so the UI never sees a partly filled
			// street3.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					JalleRex.instance.showStreet3();
				}
			});
		} finally {
			// Runs on success and on any exception, so the connection is released before run
			// reports the error.
			if (conn != null) {
				conn.disconnect();
			}
			if (reader != null) {
				reader.close();
			}
		}		
	}	
	@Override
	public void run() {
		try {
			search();
		} catch (IOException e) {
			e.printStackTrace();
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					JalleRex.instance.networkError();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					JalleRex.instance.parsingError();
				}
			});
		}
	}

}
