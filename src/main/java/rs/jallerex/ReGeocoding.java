/*
 * Reverse-geocodes a long-click point by sending its truncated coordinates to the Rgc endpoint.
 * The reply's title, or an error or fallback text, is shown through showLongClick. Every result is
 * passed on only while isSame confirms that the app's current long-click position still equals the
 * position given at construction. This stops an older, slower request from overwriting the label
 * of a newer long-click. Only the tracking event goes through the handler, and the rest runs on
 * this thread.
 */
package rs.jallerex;

import android.os.Handler;

import com.nutiteq.components.MapPos;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ReGeocoding extends Thread {
	private Handler handler = new Handler(); 
	private long x,y;
	private URL url;
	private HttpURLConnection conn;
	private BufferedReader reader;
	private long longX,longY;
	private String opis;
	MapPos same;
	
	
	/**
	 * The casts truncate toward zero, so 12.9 becomes 12 in the query, while same keeps the exact
	 * point for the matching check and error placement.
	 */
	public ReGeocoding(double x, double y,MapPos same) {
		this.x = (long) x;
		this.y = (long) y;
		this.same = same;
	}
	
	/**
	 * Lets another thread drop the request. The read then fails, and run shows the network error
	 * if the point is still current.
	 */
	public void disconnect() {
		if (conn != null) {
			conn.disconnect();
		}
	}
	
	private void reGeocoding() throws IOException, JSONException {
		try {
			url = new URL("http://mobile-api.maps.example/API/Rgc?x=" + x + "&y="+ y);
			conn = (HttpURLConnection) url.openConnection();
			// This request gets half the usual timeout for both connecting and reading.
			conn.setConnectTimeout(JalleRex.TIMEOUT/2);
			conn.setReadTimeout(JalleRex.TIMEOUT/2);
			conn.setRequestMethod("GET");
			conn.setDoInput(true); // Allow Inputs
			conn.connect();
			// getContentLength returns -1 when the length is unknown, so the buffer falls back to
			// 1024 chars.
			int b = conn.getContentLength();
			if (b <= 0) {
				b = 1024;
			}
			reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"), b);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			String result = sb.toString();
			JSONObject jObject = new JSONObject(result);
			String error = "";
			// A reply without an "error" key makes getString throw, which leaves error empty and
			// treats the reply as a success.
			try {
				error = jObject.getString("error").trim();
			} catch (org.json.JSONException e) {

			}
			if (error.equals("")) {
				opis = jObject.getString("title").trim();
				// Same shift as in Polilinija: x = 262244 gives 100, and y = 262044 gives 100 with
				// the axis inverted.
				longX = jObject.getLong("x")-262144L;
				longY = 262144L - jObject.getLong("y");
				MapPos m = new MapPos(longX, longY);
				if (!opis.equals("")) {
					if(isSame() && JalleRex.instance!=null) JalleRex.instance.showLongClick(m.x, m.y, opis);
					
				} else {
					if (isSame() && JalleRex.instance!=null)
						JalleRex.instance.showLongClick(m.x, m.y, JalleRex.instance.getResources().getString(R.string.address_not_found));
				}							
				
			} else if (isSame() && JalleRex.instance!=null) {
				// Errors are shown at the original click point, because the reply carries no
				// usable position.
				JalleRex.instance.showLongClick(same.x, same.y, error);
			}
			
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (reader != null) {
				reader.close();
			}

		}
	}
	/**
	 * Exact equality with the app's stored long-click coordinates means any later long-click makes
	 * this false. It is also false when there is no app instance.
	 */
	private boolean isSame()
	{
		if(JalleRex.instance!=null)
			if(JalleRex.instance.longClickWGSX==same.x && JalleRex.instance.longClickWGSY==same.y)
			{
				return true;
			}
			else
				return false;
		else
			return false;
	}
	
	@Override
	public void run() {
		try {
			// Only the analytics event is posted to the handler's thread, before the request
			// starts.
			handler.post(new Runnable() { 
				   public void run() 
				   {
					   if(JalleRex.instance!=null) JalleRex.instance.tracker.trackEvent("ReGeocoding", "LongClick", null,0); 
				   } 
			});
			reGeocoding();
		} catch (IOException e) {
			e.printStackTrace();
			if(isSame() && JalleRex.instance!=null) JalleRex.instance.showLongClick(same.x, same.y, JalleRex.instance.getResources().getString(R.string.network_error));
		} catch (JSONException e) {
			e.printStackTrace();
			if(isSame() && JalleRex.instance!=null) JalleRex.instance.showLongClick(same.x, same.y, JalleRex.instance.getResources().getString(R.string.parsing_error));
		}
	}
}
