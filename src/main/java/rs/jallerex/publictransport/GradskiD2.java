/*
 * Fetches one transit line by id on a background thread and turns its curve segments into three
 * results on JalleRex.instance: a map path in lineMapPos, a bounding box in lineBounds and stop
 * markers in stopsMapPos. run first queues a tracking event and then calls gradskiD2, which
 * downloads and parses the JSON and finally posts showLine2 through the handler. Network failures
 * post network2Error and parse failures post parsing2Error. disconect can be called from another
 * thread to flag the activity as cancelled and drop the connection.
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
 * Downloads one line's path and stops into JalleRex.instance fields, then runs showLine2 on the
 * main thread.
 */
public class GradskiD2 extends Thread{
	private String id;
	/**
	 * The Handler is bound to the looper of the thread that creates this object, so the object
	 * must be constructed on the main thread for every posted callback to run there.
	 */
	private Handler handler = new Handler();
	private JalleRex activity;
	private HttpURLConnection conn;
	private URL url;
	private BufferedReader reader;
	
	public GradskiD2(String id, JalleRex activity){
		this.id = id;
		this.activity = activity;
	}
	
	public void disconect(){
		if(conn != null){
			// The flag is set before the connection is dropped, so it is already true when the
			// failure from the broken read is handled.
			activity.isCancled = true;
			conn.disconnect();
		}
	}
	
	private void gradskiD2() throws IOException, JSONException{
		try{
			url = new URL("http://mobile-api.transit.example/API/GetTrafficLine?id="+id+"&zoom=11");
			
			conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(JalleRex.TIMEOUT);
			conn.setReadTimeout(JalleRex.TIMEOUT);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			
			conn.connect();
	    	
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"), 8);
	    	StringBuilder sb = new StringBuilder();
	    	String line;
	    	while ((line = reader.readLine()) != null) {
	    		sb.append(line + "\n");
	    	}
	    	String result = sb.toString();
			
			JSONObject jObject = new JSONObject(result);
			JSONArray line1 = jObject.getJSONArray("line");
			int l = line1.length();
			if(JalleRex.instance.lineMapPos != null)
	    		JalleRex.instance.lineMapPos.clear();
	    	JalleRex.instance.lineMapPos = new ArrayList<MapPos>();
			Bez[] b = new Bez[l];
			JSONObject p1 ;
			int idS;
			long stx1;
			long sty1;
			long stx2;
			long sty2;
			// Each bound starts beyond the opposite end so the first point replaces it; yMin ends
			// as the largest y seen and yMax as the smallest.
			long xMin = 1000000;
			long yMin = -1000000;
			long xMax = -1000000;
			long yMax = 1000000;
			ArrayList<Stops> stops = new ArrayList<Stops>();
			for(int i = 0; i < l; i++){
				p1 = line1.getJSONObject(i);
				idS = p1.getInt("id");
				// Raw coordinates are shifted by 262144 and Y is negated, so a larger Y in the
				// feed gives a smaller y on the map; for example, Y1 = 262144 gives 0 and Y1 =
				// 262145 gives -1.
				stx1 = p1.getLong("X1")-262144L;
				sty1 = 262144L-p1.getLong("Y1");	
				stx2 = p1.getLong("X2")-262144L;
				sty2 = 262144L-p1.getLong("Y2");	
				b[i] = new Bez();
				b[i].X1 = p1.getLong("X1")-262144L;
				b[i].Y1 = 262144L-p1.getLong("Y1");
				b[i].X2 = p1.getLong("X2")-262144L;
				b[i].Y2 = 262144L-p1.getLong("Y2");
				b[i].Xc1 = p1.getLong("Xc1")-262144L;
				b[i].Yc1 = 262144L-p1.getLong("Yc1");
				b[i].Xc2 = p1.getLong("Xc2")-262144L;
				b[i].Yc2 = 262144L-p1.getLong("Yc2");
				// Only each segment's start point widens the box inside the loop; the end point of
				// the last segment is added after it.
				if(stx1 <= xMin)
					xMin = stx1;
				if(sty1 >= yMin)
					yMin = sty1;
				if(stx1 >= xMax)
					xMax = stx1;
				if(sty1 <= yMax)
					yMax = sty1;
				// A nonzero segment id marks a stop: the first segment records its start point and
				// every later one its end point, so ids 7, 0, 9 put stop 7 at segment 0's start
				// and stop 9 at segment 2's end.
				if(idS != 0){
					if(i==0)
						stops.add(new Stops(idS,stx1,sty1));
					else	
						stops.add(new Stops(idS,stx2,sty2));
				}
			}
			// With an empty "line" array l-1 is -1, so getJSONObject throws a JSONException and
			// run reports parsing2Error.
			p1 = line1.getJSONObject(l-1);
			stx2 = p1.getLong("X2")-262144L;
			sty2 = 262144L-p1.getLong("Y2");
			if(stx2 <= xMin)
				xMin = stx2;
			if(sty2 >= yMin)
				yMin = sty2;
			if(stx2 >= xMax)
				xMax = stx2;
			if(sty2 <= yMax)
				yMax = sty2;

			Bezier bezi = new Bezier();
			ArrayList<Bez> points = bezi.flatten(b, 0);
			l = points.size();
			// Each flattened segment gives its start; the last segment's end closes the path.
			for(int i = 0; i < l; i++)
	    		JalleRex.instance.lineMapPos.add(new MapPos(points.get(i).X1,points.get(i).Y1));
			JalleRex.instance.lineMapPos.add(new MapPos(points.get(l-1).X2,points.get(l-1).Y2));
			
			JalleRex.instance.lineBounds = new Bounds(xMin,yMin,xMax,yMax);
			
			JSONArray stops1 = jObject.getJSONArray("stops");
	    	l = stops1.length();
	    	JalleRex.instance.stopsMapPos = new ArrayList<>();
	    	JSONObject p2;
	    	int idStop;
	    	String ids;
			// The depth offset flips sign for each stop, 0.06 then -0.06, so neighbouring markers
			// sit at different depths.
			float d = 0.06f;
	    	for(int i = 0; i < l; i++){
	    		String nz = "";
	    		ids = ""; 
	    		String tp = "";
	    		idStop = stops1.getJSONObject(i).getInt("id");
	    		JSONArray ic = stops1.getJSONObject(i).getJSONArray("interchanges");
	    		int icl = ic.length();
	    		// Names, ids and types are joined into three comma-separated strings in the same
	    		// order; two interchanges give, for example, "A, B", "3, 8" and "1, 2".
	    		for(int k = 0; k < icl; k++){
	    			p2 = ic.getJSONObject(k);
	    			if(k != 0){
	    				nz += ", ";
	    				ids += ", ";
	    				tp += ", ";
	    			}	
	    			nz += p2.getString("name").trim();
	    			ids += p2.getInt("id");
	    			tp += p2.getInt("type");
	    		}
	    		// f starts at 0, so a stop id that matches no segment stop takes the position of
	    		// the first recorded one.
	    		int f = 0;
	    		for(int k = 0; k < stops.size(); k++)
					if(idStop == stops.get(k).id){
						f = k;
						break;
					}
				long x = stops.get(f).x;
				long y = stops.get(f).y;
	    		String title = stops1.getJSONObject(i).getString("title");	
				// The marker's user data packs the stop as "stops;title;names;ids;types;", with
				// the joined strings from the inner loop.
				JalleRex.instance.stopsMapPos.add(new DynamicMarker(new MapPos(x,y), null, MarkerStyle.builder()
						.setBitmap(JalleRex.instance.stopBitmap).setSize(0.2f*JalleRex.instance.density).setAnchorX(0)
						.setAnchorY(0).setOffset3DZ(d).setColor(Color.WHITE).setOrientation(2).build(), "stops;"+title+";"+nz+";"+ids+";"+tp+";"));
				d = -d;
	    	}
	    	
			// This is posted only after all three result fields are filled in.
			handler.post(new Runnable(){
				public void run(){
					JalleRex.instance.showLine2();
				}
			});
			
		}finally{
			// This runs on every path; an IOException from close propagates to run and is reported
			// like any other network error.
			if(conn != null)
				conn.disconnect();
			
			if(reader != null)
				reader.close();
		}
	}
	
	public void run(){
		try {
			// Tracking is queued before the download starts and is skipped while JalleRex.instance
			// is null.
			handler.post(new Runnable(){
				public void run(){
					if(JalleRex.instance != null)
			    		JalleRex.instance.tracker.trackEvent("Otvaranje_gradskog_saobracaja", "gradski", null, 0);
				}
			});
			gradskiD2();
		} catch (IOException e) {
			e.printStackTrace();
			handler.post(new Runnable(){
				public void run(){
					JalleRex.instance.network2Error();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			handler.post(new Runnable(){
				public void run(){
					JalleRex.instance.parsing2Error();
				}
			});
		}
	}

}
