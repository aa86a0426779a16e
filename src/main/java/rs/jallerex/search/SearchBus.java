/*
 * Runs a transit route search off the UI thread: run posts a tracking event, then search sends the
 * two points as a form-encoded POST, reads the whole reply as JSON and either reports an error or
 * rebuilds JalleRex.instance's per-route arrays. Each route becomes an Autobus whose segmenti and
 * bitmaps lists grow in step, one entry per itinerary item, and whose bounds cover the points
 * gathered. Every result reaches the activity through Runnables posted to the Handler made at
 * construction, so the object must be built on a thread with a Looper. disconect may be called
 * from another thread to close the open connection.
 */
package rs.jallerex.search;

import android.os.Handler;

import com.nutiteq.components.Bounds;
import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.DynamicMarker;
import com.nutiteq.geometry.Line;
import com.nutiteq.style.LineStyle;
import com.nutiteq.style.StyleSet;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.jallerex.Autobus;
import rs.jallerex.JalleRex;
import rs.jallerex.R;
import rs.jallerex.Segment;

/**
 * Background thread that posts the start and end points, parses the returned routes into the
 * JalleRex.instance arrays and reports back through handler callbacks.
 */
public class SearchBus extends Thread {

	private String link;
	private URL url; 
	/**
	 * Kept as a field so disconect can close it from outside the search thread.
	 */
	private HttpURLConnection conn;
	private BufferedReader reader;
	private JalleRex activity;
	/**
	 * A no-argument Handler binds to the constructing thread's Looper, so every posted callback
	 * runs there rather than on this thread.
	 */
	private Handler handler = new Handler();
	private String error;
	
	/**
	 * Coordinates are truncated toward zero by the constructor's cast, for example 7450123.9
	 * becomes 7450123, so the request carries whole numbers only.
	 */
	private long x1;
	private long y1;
	private long x2;
	private long y2;
	
	/**
	 * Blue line style; lineStyleSet2 is the same but red, both scaled by screen density.
	 */
	StyleSet<LineStyle> lineStyleSet1;
	StyleSet<LineStyle> lineStyleSet2;
	
	/**
	 * Reads JalleRex.instance.lineBitmap and density, so the activity instance must already exist
	 * when this runs.
	 */
	public SearchBus(double x1, double y1, double x2, double y2, JalleRex activity){
		this.x1 = (long) x1;
		this.y1 = (long) y1;
		this.x2 = (long) x2;
		this.y2 = (long) y2;
		this.activity = activity;


		lineStyleSet1 = new StyleSet<LineStyle>();
		lineStyleSet1.setZoomStyle(0, LineStyle.builder().setBitmap(JalleRex.instance.lineBitmap).setWidth(0.05f * JalleRex.instance.density).setColor(0xFF0000FF).build());
		lineStyleSet2 = new StyleSet<LineStyle>();
		lineStyleSet2.setZoomStyle(0, LineStyle.builder().setBitmap(JalleRex.instance.lineBitmap).setWidth(0.05f * JalleRex.instance.density).setColor(0xFFFF0000).build());
		
	}
	
	/**
	 * Does nothing until search has opened a connection; otherwise it sets the activity's
	 * isCancled2 flag before closing it.
	 */
	public void disconect(){
		if(conn != null){
			activity.isCancled2 = true;
			conn.disconnect();
		}
	}

	/**
	 * Any IOException or JSONException thrown here is turned into an activity callback by run.
	 */
	private void search() throws IOException, JSONException{
		
		link = "http://mobile-api.routeplanner.example/API/ShortestRoute";

		// The body is built by hand without URL encoding, which works because every value is a
		// long or a fixed token, e.g. "x1=7450123&y1=4960000&x2=...".
		String urlParam = "x1="+x1;
		
		urlParam = urlParam + "&y1="+y1;
		
		urlParam = urlParam + "&x2="+x2;
		
		urlParam = urlParam + "&y2="+y2;
		
		urlParam = urlParam + "&tripType=1";
		
		urlParam = urlParam + "&travelType=0";
		
		urlParam = urlParam + "&routeAlternative=0";
		
		urlParam = urlParam + "&reorder=false";
		
		urlParam = urlParam + "&tspMode=1";
		
        try{
        	url = new URL(link);
        	conn = (HttpURLConnection) url.openConnection();
        	// Both connecting and reading give up after JalleRex.TIMEOUT milliseconds.
        	conn.setConnectTimeout(JalleRex.TIMEOUT);
        	conn.setReadTimeout(JalleRex.TIMEOUT);


        	conn.setRequestMethod("POST");
        	// Output must be enabled before getOutputStream, or the body cannot be written.
        	conn.setDoOutput(true);
        	conn.setDoInput(true);


        	// writeBytes keeps only the low byte of each char, which is enough for this ASCII-only
        	// body.
        	DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

        	wr.writeBytes(urlParam);
        	wr.flush();
        	wr.close();
        	

        	reader = 
        			new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
        	StringBuilder sb = new StringBuilder();
        	String line = null;
        	// Lines are rejoined with "\n" so the JSON parser sees the full reply text.
        	while ((line = reader.readLine()) != null) {
        		sb.append(line + "\n");
        	}
        	String result = sb.toString();
        	JSONObject jObject = new JSONObject(result);
        	
        	try{
        		// A missing "error" key throws, and that case is treated as an empty error,
        		// meaning success.
        		error = jObject.getString("error");
        	}
        	catch (JSONException e) {
				error = "";
			}
        	
        	// Any non-empty error is shown through routeError and the search stops before the
        	// shared arrays are touched.
        	if(!error.equals("")){
        		handler.post(new Runnable() {
    				@Override
    				public void run() {
    					JalleRex.instance.routeError(error);
    				}
    			});
        		return;
        	}
        	
        	// A missing "routes" key throws JSONException, which run reports as a parsing error.
        	JSONArray array = jObject.getJSONArray("routes");
        	
        	if(array.length()>0){
        		
        		// Every per-route array is replaced with a new one of this length, dropping
        		// results from any earlier search.
        		JalleRex.instance.busLength = array.length();

        		JalleRex.instance.busTime = new String[JalleRex.instance.busLength];
        		JalleRex.instance.busBox = new Bounds[JalleRex.instance.busLength];
        		JalleRex.instance.busLines = new Line[JalleRex.instance.busLength][];
        		JalleRex.instance.p1 = new String[JalleRex.instance.busLength][];
        		JalleRex.instance.p2 = new String[JalleRex.instance.busLength][];
        		JalleRex.instance.s1 = new String[JalleRex.instance.busLength][];
        		JalleRex.instance.s2 = new String[JalleRex.instance.busLength][];
        		JalleRex.instance.linije = new String[JalleRex.instance.busLength][][];
        		JalleRex.instance.autobus = new Autobus[JalleRex.instance.busLength];
        		
        		JSONObject o ;
        		JSONObject o2 ;
        		
        		for(int i =0 ; i<JalleRex.instance.busLength;i++){
        			//Box
        			long xmax = -1000000;
        			// ymin collects the largest y and ymax the smallest, because y is flipped below.
        			long xmin = 1000000;
        			// If a route adds no points, the box stays inverted: (1000000, -1000000,
        			// -1000000, 1000000).
        			long ymax = 1000000;
        			long ymin = -1000000;
        			o = array.getJSONObject(i);
        			JalleRex.instance.autobus[i] = new Autobus();
        			// Strips <i> tags from the route's time text.
        			JalleRex.instance.autobus[i].time = o.getString("time").replace("<i>","").replace("</i>","");
        			JalleRex.instance.autobus[i].presedanja = o.getInt("interchanges");        			
        			JSONArray a = o.getJSONArray("itinerer");
        			// Each itinerary item falls into one of three cases: it has traffic lines (a
        			// ride), it is the first or last item without lines (start or end), or it is a
        			// walk in between.
        			for(int j = 0; j<a.length();j++){
        				o2 = a.getJSONObject(j);
        				JSONArray a2 = o2.getJSONArray("trafficLines");	
        				
        				if(a2.length() != 0){
        					//AUTOBUS
        					Segment segmenti = new Segment();
        					segmenti.msg = "autobus";
        					segmenti.direction = o2.getInt("direction");
        					segmenti.instruction = o2.getString("instruction").replace("<b>","").replace("</b>","");
        					segmenti.time = o2.getString("time");
        					segmenti.distance = "";
        					
        					// Server coordinates are shifted by 262144 and y is mirrored; e.g.
        					// x=262400, y=262000 gives (256, 262).
        					int x =  o2.getJSONObject("breakpoint").getInt("x") - 262144;
            				int y = 262144 - o2.getJSONObject("breakpoint").getInt("y");
            				segmenti.x = x;
            				segmenti.y = y;            				
            				
        					// Label chosen by line count: more than one line gets ". Linije: " and
        					// exactly one gets ". Linija: ", followed by the names joined with ",
        					// ".
        					if(a2.length() > 1){
        						segmenti.instruction += ". Linije: ";
        					}else{
        						segmenti.instruction += ". Linija: ";
        					}
        					
        					for(int k = 0; k < a2.length(); k++){
        						JSONObject o3 = a2.getJSONObject(k);
        						
        						if(k != 0){
        							segmenti.instruction += ", ";
        						}
        						segmenti.instruction += o3.getString("name");
        						segmenti.linije.add(o3.getString("name"));
        						
        						// Two entries per line, type then stops, so line k's values sit at
        						// indices 2k and 2k+1.
        						segmenti.linijeType.add(o3.getInt("type"));
        						segmenti.linijeType.add(o3.getInt("stops"));
        						
        						// Only the first line's polyline is stored and grows the box; a
        						// ride's breakpoint does not grow it.
        						if(k == 0){
            						JSONArray a3 = o3.getJSONArray("polyline");
            						for(int l = 0; l < a3.length(); l++){
            							x = a3.getJSONObject(l).getInt("x") - 262144;
                        				y = 262144 - a3.getJSONObject(l).getInt("y");
                        				segmenti.linijaKoordinate.add(new MapPos((long) x,(long) y));
                        				
                        				
                        				if(x <= xmin)
                        					xmin = x;
                        				if(y >= ymin)
                        					ymin = y;
                        				if(x >= xmax)
                        					xmax = x;
                        				if(y <= ymax)
                        					ymax = y;
                        				
            						}
            					}

        					}
        					JalleRex.instance.autobus[i].segmenti.add(segmenti);
        					// Type 1 marks a ride for setBitmap; the bitmap is added right after
        					// the segment so both lists keep the same index.
        					setBitmap(segmenti.direction, i ,j ,a.length()-1, 1);
        				}
        				else if(j == 0 || j == a.length()-1){
        					//START i CILJ
        					Segment segmenti = new Segment();
        					// Start and end items carry no time, and their breakpoint is their
        					// only point.
        					segmenti.msg = "peske";        					
        					segmenti.direction = o2.getInt("direction");
        					segmenti.instruction = o2.getString("instruction").replace("<b>","").replace("</b>","");    					
        					segmenti.distance = "";
        					
        					int x =  o2.getJSONObject("breakpoint").getInt("x") - 262144;
            				int y = 262144 - o2.getJSONObject("breakpoint").getInt("y");
            				segmenti.x = x;
            				segmenti.y = y;
            				
            				if(x <= xmin)
            					xmin = x;
            				if(y >= ymin)
            					ymin = y;
            				if(x >= xmax)
            					xmax = x;
            				if(y <= ymax)
            					ymax = y;
            				
						    segmenti.koordinatePeske.add(new MapPos((long) x,(long) y));
            				
        					JalleRex.instance.autobus[i].segmenti.add(segmenti);
        					setBitmap(segmenti.direction, i ,j ,a.length()-1, 0);
        					
        					// With a single item j is both 0 and the last index, and only the
        					// start marker is made.
        					if(j == 0){
        						JalleRex.instance.autobus[i].start = new DynamicMarker(new MapPos((long) x,(long) y), null, JalleRex.instance.start, segmenti.instruction );
        					}else if( j == a.length()-1 ){
        						JalleRex.instance.autobus[i].end = new DynamicMarker(new MapPos((long) x, (long) y), null, JalleRex.instance.end, segmenti.instruction );
        					}
        					
        				}
        				else{
        					//PESAK
        					Segment segmenti = new Segment();
        					segmenti.msg = "peske";
        					segmenti.direction = o2.getInt("direction");
        					segmenti.instruction = o2.getString("instruction").replace("<b>","").replace("</b>","");
        					segmenti.time = o2.getString("time");
        					segmenti.distance = o2.getString("distance");
        					
						    int x =  o2.getJSONObject("breakpoint").getInt("x") - 262144;
           					int y = 262144 - o2.getJSONObject("breakpoint").getInt("y");
           					segmenti.x = x;
           					segmenti.y = y;
            				
        					// A middle walk's path comes from its "segment" array rather than a
        					// polyline.
        					JSONArray a3 = o2.getJSONArray("segment");

        					for(int k = 0; k < a3.length(); k++){
        						x = a3.getJSONObject(k).getInt("x") - 262144;
            					y = 262144 - a3.getJSONObject(k).getInt("y");
            					segmenti.koordinatePeske.add(new MapPos((long) x,(long) y));	
            					
                				if(x <= xmin)
                					xmin = x;
                				if(y >= ymin)
                					ymin = y;
                				if(x >= xmax)
                					xmax = x;
                				if(y <= ymax)
                					ymax = y;        						
            					
        					}
        					
        					// With no segment points x and y still hold the breakpoint, so that
        					// single point stands in as the walk's path.
        					if(segmenti.koordinatePeske.size() == 0)
        						segmenti.koordinatePeske.add(new MapPos((long) x,(long) y));
        					
        					JalleRex.instance.autobus[i].segmenti.add(segmenti);
        					setBitmap(segmenti.direction, i ,j, a.length()-1, 0);
        					
        				}
        				
        				// Reassigned after every item with the box grown so far, so the last one holds the
        				// whole route's box. A route with no items never gets bounds.
        				JalleRex.instance.autobus[i].bounds = new Bounds(xmin,ymin,xmax,ymax);
		    			    				
        			}
        			
        		}

        		// Posted only after every route has been parsed, so the activity sees complete
        		// arrays.
        		endBusSearch(); 
        	}
        	else{
        		// An empty routes array is reported with the bus_error string resource.
        		handler.post(new Runnable() {
    				@Override
    				public void run() {
    					JalleRex.instance.routeError(JalleRex.instance.getResources().getString(R.string.bus_error));
    				}
    			});
        		return;
        	}
        }
        finally{
			// Runs on every exit, including both early returns and exceptions; an IOException from
			// close propagates to run.
			if (conn != null) {
				conn.disconnect();
			}
			if(reader != null)
				reader.close();
		}   
	}
	
	/**
	 * Tells the activity on the handler thread that the routes are ready.
	 */
	private void endBusSearch(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				JalleRex.instance.endBusSearch();						
			}
		});
	}
		
	public void run(){
		try {
			// The tracking event is posted before the search starts and is skipped if the activity
			// instance is gone.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(JalleRex.instance != null)
						JalleRex.instance.tracker.trackEvent(
								"Rutiranje_gradskim_saobracajem",  					 		   
								"gradski", 
								null, 
								0			   
							);						
				}
			});				
			search();
		} catch (IOException e) {
			// Network and stream failures go to networkError; malformed or incomplete JSON goes to
			// parsingError; other exceptions are not caught here.
			e.printStackTrace();

			handler.post(new Runnable() {
				@Override
				public void run() {	
					JalleRex.instance.networkError();						
				}
			});			
		}catch (JSONException e) {
			e.printStackTrace(); 
			
			handler.post(new Runnable() {
				@Override
				public void run() {	
					JalleRex.instance.parsingError();						
				}
			});			
		}		
	}
	
	/**
	 * Adds one icon per itinerary item: j == 0 gives start_route, j == l (the last index) gives
	 * end_route, and otherwise icon picks a direction image. For icon 0 the type decides: 0 gives
	 * pesak, 1 gives autobus, anything else gives sprite. Codes 1 to 8, 10, 12, 15, 16, 19 and 20
	 * map to their d images, and any other code, such as 9, gives sprite.
	 */
	private void setBitmap(int icon, int i, int j, int l, int type){
		
		if(j == 0){
			JalleRex.instance.autobus[i].bitmaps.add(R.drawable.start_route);
		}else{
			if(j == l){
				JalleRex.instance.autobus[i].bitmaps.add(R.drawable.end_route);
			}else{
				switch(icon) {		
				case 0:
					if(type == 0)
						JalleRex.instance.autobus[i].bitmaps.add(R.drawable.pesak);
					else if(type == 1)
						JalleRex.instance.autobus[i].bitmaps.add(R.drawable.autobus);
					else
						JalleRex.instance.autobus[i].bitmaps.add(R.drawable.sprite);
					break;
				case 1:
					JalleRex.instance.autobus[i].bitmaps.add(R.drawable.d1);
					break;
				case 2:
					JalleRex.instance.autobus[i].bitmaps.add(R.drawable.d2);
					break;
				case 3:
					JalleRex.instance.autobus[i].bitmaps.add(R.drawable.d3);
					break;
				case 4:
					JalleRex.instance.autobus[i].bitmaps.add(R.drawable.d4);
					break;
				case 5:
					JalleRex.instance.autobus[i].bitmaps.add(R.drawable.d5);
					break;
				case 6:
					JalleRex.instance.autobus[i].bitmaps.add(R.drawable.d6);
					break;
				case 7:
					JalleRex.instance.autobus[i].bitmaps.add(R.drawable.d7);
					break;
				case 8:
					JalleRex.instance.autobus[i].bitmaps.add(R.drawable.d8);
					break;
				case 10:
					JalleRex.instance.autobus[i].bitmaps.add(R.drawable.d10); 
					break;
				case 12:
					JalleRex.instance.autobus[i].bitmaps.add(R.drawable.d12);
					break;
				case 15:
					JalleRex.instance.autobus[i].bitmaps.add(R.drawable.d15);
					break;
				case 16:
					JalleRex.instance.autobus[i].bitmaps.add(R.drawable.d16);
					break;
				case 19:
					JalleRex.instance.autobus[i].bitmaps.add(R.drawable.d19);
					break;
				case 20:
					JalleRex.instance.autobus[i].bitmaps.add(R.drawable.d20);
					break;
				default:
					JalleRex.instance.autobus[i].bitmaps.add(R.drawable.sprite);
					break;
				}
			}
		}
	}
}
