/*
 * Downloads the list of lines for one city id and stores each line's id, name, direction and type
 * in four parallel arrays of JalleRex.instance at slot gID. Rows missing a field are dropped and
 * all four arrays are trimmed to the rows kept, so they stay the same length and index-aligned. On
 * success it posts GradskiLines.init to build the list, and network or parse failures post
 * networkError or parsingError. disconect lets a cancel of the progress dialog drop the
 * connection.
 */
package rs.jallerex.publictransport;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.jallerex.JalleRex;

/**
 * Downloads the line list of one city into four parallel arrays of JalleRex.instance at index gID,
 * then has GradskiLines build its list.
 */
public class GradskiL extends Thread{
	private String id;
	/**
	 * The handler is bound to the looper of the creating thread, so posted callbacks run on the
	 * main thread only if this object is built there.
	 */
	private Handler handler = new Handler();
	private GradskiLines activity;
	private HttpURLConnection conn;
	private URL url;
	private BufferedReader reader;
	
	public GradskiL(String id, GradskiLines activity){
		this.id = id;
		this.activity = activity;
	}
	
	public void disconect(){
		if(conn != null){
			// The flag is set first so that networkError, reached after the dropped connection
			// fails, can skip its toast.
			activity.isCancled = true;
			conn.disconnect();
		}
	}
	
	private void gradskiL() throws IOException, JSONException{
		try{
			url = new URL("http://mobile-api.transit.example/API/GetTrafficLinesForCity?id="+id);
			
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
			JSONArray line1 = jObject.getJSONArray("lines");
			int l = line1.length();
			// gID is read again on every access, so it must stay unchanged until the download
			// ends; otherwise rows land in another city's slot.
			JalleRex.instance.gradskiLinesId[JalleRex.instance.gID] = new String[l];
			JalleRex.instance.gradskiLinesNz[JalleRex.instance.gID] = new String[l];
			JalleRex.instance.gradskiLinesOp[JalleRex.instance.gID] = new String[l];
			JalleRex.instance.gradskiLinesTp[JalleRex.instance.gID] = new String[l];
			JSONObject p1;
			int n = 0;
			for(int i = 0; i < l; i++){
				// A row with a missing field is skipped instead of failing the whole list: the next
				// row takes its place, and the arrays are cut to the n rows read whole.
				try{
					p1 = line1.getJSONObject(i);
					JalleRex.instance.gradskiLinesId[JalleRex.instance.gID][n] = String.valueOf(p1.getInt("id"));
					JalleRex.instance.gradskiLinesNz[JalleRex.instance.gID][n] = p1.getString("name");
					JalleRex.instance.gradskiLinesOp[JalleRex.instance.gID][n] = p1.getString("direction");
					JalleRex.instance.gradskiLinesTp[JalleRex.instance.gID][n] = String.valueOf(p1.getInt("type"));
					// Example: for rows A, B, C where B lacks "direction", A fills index 0, B
					// writes its id and name at index 1 and then throws, C overwrites index 1, and
					// n ends at 2.
					n++;
				}catch(JSONException e){}
			}
			// Trimming to n drops the unused tail slots left by skipped rows.
			JalleRex.instance.gradskiLinesId[JalleRex.instance.gID] = Arrays.copyOf(JalleRex.instance.gradskiLinesId[JalleRex.instance.gID], n);
			JalleRex.instance.gradskiLinesNz[JalleRex.instance.gID] = Arrays.copyOf(JalleRex.instance.gradskiLinesNz[JalleRex.instance.gID], n);
			JalleRex.instance.gradskiLinesOp[JalleRex.instance.gID] = Arrays.copyOf(JalleRex.instance.gradskiLinesOp[JalleRex.instance.gID], n);
			JalleRex.instance.gradskiLinesTp[JalleRex.instance.gID] = Arrays.copyOf(JalleRex.instance.gradskiLinesTp[JalleRex.instance.gID], n);
			handler.post(new Runnable(){
				public void run(){
					GradskiLines.instance.init();
				}
			});
			
		}finally{
			if(conn != null)
				conn.disconnect();
			
			if(reader != null)
				reader.close();
		}
	}
	
	public void run(){
		try {
			gradskiL();
		} catch (IOException e) {
			e.printStackTrace();
			handler.post(new Runnable(){
				public void run(){
					GradskiLines.instance.networkError();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			handler.post(new Runnable(){
				public void run(){
					GradskiLines.instance.parsingError();
				}
			});
		}
	}
}
