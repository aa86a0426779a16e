/*
 * Runs on a worker thread and reads one place's position, title and bounding box. It builds one
 * SearchData row with empty contact fields. The row is posted to the activity through a Handler.
 * Before parsing, it clears the street outline on JalleRex.instance. After parsing, it converts
 * the box to map coordinates in x1, y1, x2 and y2, or sets all four to zero when the server sends
 * a zero bound. run posts an analytics event, calls search, and reports failures as networkError
 * or parsingError. disconect closes the shared connection from another thread.
 */
package rs.jallerex.search;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import rs.jallerex.JalleRex;
import rs.jallerex.SearchableActivity;

/**
 * Fetches one place and stores its bounds on JalleRex.instance for the map.
 */
public class SearchPlace extends Thread
{
	private SearchableActivity activity;
	private ArrayList<SearchData> searchData = new ArrayList<SearchData> ();
	private HttpURLConnection conn;
	private URL url;
	private BufferedReader reader;
	/**
	 * Bound to the looper of the constructing thread; setAdapter and the error callbacks run
	 * there.
	 */
	private Handler handler = new Handler ();

	private String link;

	public SearchPlace (String link, String src, SearchableActivity activity)
	{
		this.link = link;
    this.activity = activity;
	}

	/**
	 * Ignored until search sets conn. Then it marks the activity cancelled and closes the
	 * connection.
	 */
	public void disconect ()
	{
		if (conn != null)
		{
			activity.isCancled = true;
			conn.disconnect ();
		}
	}

	private void search () throws IOException, JSONException
	{
		try
		{
			url = new URL (link);
			conn = (HttpURLConnection) url.openConnection ();
			conn.setConnectTimeout (JalleRex.TIMEOUT);
			conn.setReadTimeout (JalleRex.TIMEOUT);
			conn.setRequestMethod ("GET");
			conn.setDoInput (true);
			conn.connect ();
			reader = new BufferedReader (new InputStreamReader (conn.getInputStream (), "UTF-8"));
			StringBuilder sb = new StringBuilder ();
			String line = null;
			while ((line = reader.readLine ()) != null) sb.append (line + "\n");
			String result = sb.toString ();

			// Cleared before the JSON is parsed, so a parse failure still leaves no street drawn.
			JalleRex.instance.street = null;

			JSONObject jObject = new JSONObject (result);

			String name2, phone, mobile, url, email;
			// A place row has no street or contact data, so these stay empty.
			email = mobile = phone = url = name2 = "";
			// server coordinates are shifted by 262144 and the y axis is flipped
			long x = jObject.getLong ("X") - 262144;
			long y = 262144 - jObject.getLong ("Y");
			String name = jObject.getString ("title").trim ();

			// Each bound gets the same shift and flip as the point. For example, raw xMin 262000
			// gives x1 = -144, and raw yMin 262200 gives y1 = -56. A missing bound key throws
			// after the earlier bounds have already been written.
			JalleRex.instance.x1 = jObject.getLong ("xMin") - 262144;
			JalleRex.instance.y1 = 262144 - jObject.getLong ("yMin");
			JalleRex.instance.x2 = jObject.getLong ("xMax") - 262144;
			JalleRex.instance.y2 = 262144 - jObject.getLong ("yMax");

			// The test uses the raw server values, not the converted ones. If any one of them is
			// 0, all four map bounds are reset to 0.
			if (jObject.getLong ("xMin") == 0 || jObject.getLong ("yMin") == 0 || jObject.getLong ("xMax") == 0 || jObject.getLong ("yMax") == 0)
			{
				JalleRex.instance.x1 = 0;
				JalleRex.instance.y1 = 0;
				JalleRex.instance.x2 = 0;
				JalleRex.instance.y2 = 0;
			}
			// The adapter always receives exactly one row here.
			searchData.add (new SearchData (x, y, name, name2, phone, mobile, email, url, "1", "0", 3));

			handler.post (new Runnable ()
			{
				public void run ()
				{
					activity.setAdapter (searchData);
				}
			});
		}
		finally
		{
			// Runs after success or failure. A failing close surfaces in run as a network error.
			if (conn != null) conn.disconnect ();
			if (reader != null) reader.close ();
		}
	}

	public void run ()
	{
		try
		{
			handler.post (new Runnable ()
			{
				public void run ()
				{
					if (JalleRex.instance != null) JalleRex.instance.tracker.trackEvent ("Pretraga_ulica_i_objekata", "ulica_i_objekata", null, 0);
				}
			});
			
			search ();
		}
		catch (IOException e)
		{
			e.printStackTrace ();
			handler.post (new Runnable ()
			{
				public void run ()
				{
					activity.networkError ();
				}
			});
		}
		catch (JSONException e)
		{
			e.printStackTrace ();
			handler.post (new Runnable ()
			{
				public void run ()
				{
					activity.parsingError ();
				}
			});
		}
	}
}
