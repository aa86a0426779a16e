package rs.jallerex.publictransport;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.jallerex.JalleRex;

/**
 * Downloads the list of cities into JalleRex.instance (names, ids and one empty slot per city in
 * the line arrays), then has JalleRex show the city dialog.
 */
public class GradskiCity extends Thread{
	private Handler handler = new Handler();
	private JalleRex activity;
	private HttpURLConnection conn;
	private URL url;
	private BufferedReader reader;
	
	public GradskiCity(JalleRex activity){
		this.activity = activity;
	}
	
	/**
	 * isCancled is set before disconnecting, so networkError2, reached through the aborted read,
	 * skips its toast.
	 */
	public void disconect(){
		if(conn != null){
			activity.isCancled = true;
			conn.disconnect();
		}
	}
	
	private void gradskiCity() throws IOException, JSONException{
		try{
			url = new URL("http://mobile-api.transit.example/API/GetCities");
			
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
	    	
			JSONArray cities = new JSONObject(sb.toString()).getJSONArray("cities");
			int l = cities.length();
			String[] name = new String[l];
			String[] id = new String[l];
			for(int i = 0; i < l; i++){
				name[i] = cities.getJSONObject(i).getString("name");
				id[i] = String.valueOf(cities.getJSONObject(i).getInt("id"));
			}
			// GradskiL fills one city's slot of the line arrays when that city is opened.
			activity.gradskiLinesId = new String[l][];
			activity.gradskiLinesNz = new String[l][];
			activity.gradskiLinesOp = new String[l][];
			activity.gradskiLinesTp = new String[l][];
			activity.gradskiId = id;
			activity.gradskiCity = name;
			handler.post(new Runnable(){
				public void run(){
					activity.init();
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
			gradskiCity();
		} catch (IOException e) {
			e.printStackTrace();
			handler.post(new Runnable(){
				public void run(){
					activity.networkError2();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			handler.post(new Runnable(){
				public void run(){
					activity.parsingError2();
				}
			});
		}
	}
}
