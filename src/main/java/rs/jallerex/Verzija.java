package rs.jallerex;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the newest version of the app. When JalleRex.verzija is older, JalleRex
 * shows the dialog that blocks the app until it is updated. A failed check shows nothing.
 */
public class Verzija extends Thread{
	private Handler handler = new Handler();
	
	public void run(){
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)new URL("http://api.maps.example/API/Version").openConnection();
			conn.setConnectTimeout(JalleRex.TIMEOUT);
			conn.setReadTimeout(JalleRex.TIMEOUT);
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			reader.close();
			String version = new JSONObject(sb.toString()).getString("version");
			if (Integer.parseInt(version) > Integer.parseInt(JalleRex.verzija)) {
				handler.post(new Runnable(){
					public void run(){
						JalleRex.instance.stop();
					}
				});
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
