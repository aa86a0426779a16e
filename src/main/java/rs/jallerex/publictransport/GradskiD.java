/*
 * Background thread that fetches a line's geometry and stops as JSON over HTTP and turns them into
 * map data. run logs an analytics event, then does the work in gradskiD. Results and failures
 * reach the UI only through the handler, which calls GradskiLines.instance. The handler is created
 * together with the object, so it is bound to the constructing thread's Looper, and that thread
 * must have one. disconect lets the screen abort a download in flight.
 */
package rs.jallerex.publictransport;

import android.graphics.Color;
import android.os.Handler;

import com.nutiteq.components.Bounds;
import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.DynamicMarker;
import com.nutiteq.style.MarkerStyle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.jallerex.Bez;
import rs.jallerex.Bezier;
import rs.jallerex.JalleRex;

/**
 * Downloads one line by id, fills lineMapPos, lineBounds and stopsMapPos on JalleRex.instance,
 * then posts GradskiLines.show() through the handler.
 */
public class GradskiD extends Thread {

	private URL url = null;
	private BufferedReader reader = null;
	private HttpURLConnection conn = null;
	private String id = null;
	private Handler handler = new Handler();
	private GradskiLines activity;
	
	public GradskiD(String id, GradskiLines activity){
		this.id = id;
		this.activity = activity;
	}
	
	/**
	 * Does nothing until gradskiD has opened a connection. Otherwise it sets the activity's cancel
	 * flag before disconnecting, so the flag is already set when the interrupted download fails.
	 */
	public void disconect(){
		if (conn != null){
			activity.isCancled = true;
			conn.disconnect();
		}
	}
	
	private void gradskiD() throws IOException, JSONException{
		try {
			String document = "";
			url = new URL("http://mobile-api.transit.example/API/GetTrafficLine?id=" + id + "&zoom=11");
			conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(JalleRex.TIMEOUT);
			conn.setReadTimeout(JalleRex.TIMEOUT);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"), 8);
			StringBuilder builder = new StringBuilder();
			String line = null;
			// Reads the whole body, re-adding the newline that readLine strips from each line.
			while ((line = reader.readLine()) != null) {
				builder.append(line + "\n");
			}
			document = builder.toString();
			
			JSONObject jObject = new JSONObject(document);
			JSONArray object = jObject.getJSONArray("line");
			int l = object.length();
			
			if (JalleRex.instance.lineMapPos != null){
				JalleRex.instance.lineMapPos.clear();
			}
			JalleRex.instance.lineMapPos = new ArrayList<MapPos>();
			Bez[] bez = new Bez[l];
			long X1 = 0, Y1 = 0, X2 = 0, Y2 = 0;
			long Xmax = -1000000, Ymax = 1000000, Xmin = 1000000, Ymin = -1000000;
			JSONObject obj;
			ArrayList<Stops> stops = new ArrayList<Stops>();
			for (int i = 0; i < l; i++){
				
				obj = object.getJSONObject(i);
				int idStop = obj.getInt("id");
				// Every coordinate is shifted by 262144 and Y is also flipped, e.g. X1 = 262200
				// gives 56 and Y1 = 262000 gives 144.
				X1 = obj.getLong("X1") - 262144;
				Y1 = 262144 - obj.getLong("Y1");
				X2 = obj.getLong("X2") - 262144;
				Y2 = 262144 - obj.getLong("Y2");
				
				bez[i] = new Bez();
				bez[i].X1 = obj.getLong("X1") - 262144;
				bez[i].Y1 = 262144 - obj.getLong("Y1");
				bez[i].X2 = obj.getLong("X2") - 262144;
				bez[i].Y2 = 262144 - obj.getLong("Y2");
				bez[i].Xc1 = obj.getLong("Xc1") - 262144;
				bez[i].Yc1 = 262144 - obj.getLong("Yc1");
				bez[i].Xc2 = obj.getLong("Xc2") - 262144;
				bez[i].Yc2 = 262144 - obj.getLong("Yc2");
					
				// Ymin ends up holding the largest Y and Ymax the smallest, because their start
				// values and comparisons are reversed relative to the X pair.
				if (X1 <= Xmin) Xmin = X1;
				if (Y1 >= Ymin) Ymin = Y1;
				if (X1 >= Xmax) Xmax = X1;
				if (Y1 <= Ymax) Ymax = Y1;
				
				// A segment with a nonzero id marks a stop: the first segment contributes its
				// start point, and each later one its end point.
				if (idStop != 0){
					if (i == 0){
						stops.add(new Stops(idStop, X1, Y1));
					} else {
						stops.add(new Stops(idStop, X2, Y2));
					}
				}
			}
			// The loop only added segment start points to the bounds, so the last segment's end
			// point is added here.
			obj = object.getJSONObject(l - 1);
			X2 = obj.getLong("X2") - 262144;
			Y2 = 262144 - obj.getLong("Y2");
			if (X2 <= Xmin) Xmin = X2;
			if (Y2 >= Ymin) Ymin = Y2;
			if (X2 >= Xmax) Xmax = X2;
			if (Y2 <= Ymax) Ymax = Y2;
			
			Bezier bezier = new Bezier();
			ArrayList<Bez> res = bezier.flatten(bez, 0);
			l = res.size();
			// n flattened pieces give n + 1 points: the start of every piece plus the end of the
			// last one.
			for (int i = 0; i < l; i++){
				JalleRex.instance.lineMapPos.add(new MapPos(res.get(i).X1, res.get(i).Y1));
			}
			JalleRex.instance.lineMapPos.add(new MapPos(res.get(l - 1).X2, res.get(l - 1).Y2));
			
			JalleRex.instance.lineBounds = new Bounds(Xmin, Ymin, Xmax, Ymax);
			
			object = jObject.getJSONArray("stops");
			l = object.length();
			
			JalleRex.instance.stopsMapPos = new ArrayList<DynamicMarker>();
			// alternating 3D offset so that neighbouring stop markers do not overlap
			float z = 0.06f;
			for (int i = 0; i < l; i++){
				
				String interchanges = "";
				String interchangeId = "";
				String interchangeType = "";
				JSONArray jsonArray;
				JSONObject jobj;
				
				int idStop = object.getJSONObject(i).getInt("id");
				// Interchange names, ids and types are joined in the same order with ", ", e.g.
				// names A and B with ids 5 and 7 give "A, B" and "5, 7".
				jsonArray = object.getJSONObject(i).getJSONArray("interchanges");
				for (int j = 0; j < jsonArray.length(); j++){
					jobj = jsonArray.getJSONObject(j);
					if (j != 0){
						interchanges += ", ";
						interchangeId += ", ";
						interchangeType += ", ";
					}
					interchanges += jobj.getString("name").trim();
					interchangeId += jobj.getInt("id");
					interchangeType += jobj.getInt("type");
				}
				
				// f stays 0 when no collected stop has this id, and then the first collected
				// position is used.
				int f = 0;
				for (int j = 0; j < stops.size(); j++){
					if (idStop == stops.get(j).id){
						f = j;
						break;
					}
				}
					
				long x = stops.get(f).x;
				long y = stops.get(f).y;
				
				String title = object.getJSONObject(i).getString("title");
				
				// The marker's user data is a semicolon-separated string of "stops", the title,
				// the interchange names, ids and types, ending with ';'.
				JalleRex.instance.stopsMapPos.add(new DynamicMarker(new MapPos(x, y), null, MarkerStyle.builder()
						.setBitmap(JalleRex.instance.stopBitmap).setSize(0.2f * JalleRex.instance.density)
						.setAnchorX(0).setAnchorY(0).setOffset3DZ(z).setColor(Color.WHITE).setOrientation(2).build(), "stops" + ";" + title + ";" + interchanges + ";" + interchangeId + ";" + interchangeType + ";"));
				
				z = -z;
			}
			
			// Posted only after lineMapPos, lineBounds and stopsMapPos are all assigned, so show()
			// sees complete data.
			handler.post(new Runnable(){
				@Override
				public void run() {
					GradskiLines.instance.show();
				}});
			
		} finally {
			
			// Runs on success and on failure alike; exceptions still propagate to run, which turns
			// them into an error callback.
			if (conn != null)
				conn.disconnect();
			if (reader != null)
				reader.close();
		}
	}

	@Override
	public void run() {
		try {

			// Runs on the handler's thread and is skipped if JalleRex.instance is null by then.
			handler.post(new Runnable(){
				@Override
				public void run() {
					if (JalleRex.instance != null)
						JalleRex.instance.tracker.trackEvent("Otvaranje_gradskog_saobracaja", "gradski", null, 0);
				}});
			
			gradskiD();
		} catch (IOException e) {
			// Covers connection, timeout and read failures, including a read that ends because
			// disconect was called.
			e.printStackTrace();
			handler.post(new Runnable(){
				@Override
				public void run() {
					GradskiLines.instance.network2Error();
				}});
		} catch (JSONException e) {
			e.printStackTrace();
			handler.post(new Runnable(){
				@Override
				public void run() {
					GradskiLines.instance.parsing2Error();
				}});
		}
	}
}
