/*
 * Runs one GET request on its own thread for a list of objects and turns each entry of
 * results.objects into a SearchData row. The finished list goes to the activity's adapter. run
 * first posts an analytics event and then calls search. search reads and parses on this worker
 * thread and posts the list back through the Handler. An IOException or JSONException is posted as
 * networkError or parsingError instead. The connection is kept in a field so that disconect,
 * called from another thread, can close it while the request is still running.
 */
package rs.jallerex.search;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.jallerex.JalleRex;
import rs.jallerex.SearchableActivity;

public class SearchMoreObjects extends Thread
{
	private SearchableActivity activity;
	private ArrayList<SearchData> searchData = new ArrayList<SearchData> ();
	private HttpURLConnection conn;
	private URL url;
	private BufferedReader reader;
	/**
	 * The Handler is created together with the object, so posted runnables run on the looper of
	 * the thread that constructs this instance, not on this worker thread.
	 */
	private Handler handler = new Handler ();

	private String link;

	public SearchMoreObjects (String link, String src, SearchableActivity activity)
	{
		this.link = link;
    this.activity = activity;
	}

	/**
	 * Does nothing until search has opened a connection. After that, it flags the activity as
	 * cancelled before it closes the shared connection.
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

			JSONObject jObject = new JSONObject (result);

			// A missing results object or objects array throws here, and the whole search ends in
			// parsingError.
			JSONArray object = jObject.getJSONObject ("results").getJSONArray ("objects");

			int l = object.length ();
			for (int i = 0; i < l; i++)
			{
				// Each entry is parsed on its own. An entry that lacks any of the fields read
				// below is dropped and the others are kept, so the list can come out shorter or
				// empty and is still passed to setAdapter.
				try
				{
					JSONObject o = object.getJSONObject (i);
			
					// server coordinates are shifted by 262144 and the y axis is flipped
					long x = o.getLong ("X") - 262144;
					long y = 262144 - o.getLong ("Y");
					
					String name = o.getString ("label").trim ();
					
					String name2 = o.getString ("street").trim ();
					String place = o.getString ("place").trim ();
					// An empty place leaves the street as it is; street "Main 5" with place "Town"
					// gives "Main 5, Town".
					if (!place.equals ("")) name2 += ", " + place;
					String phone = o.getString ("phone").trim ();
					String url = o.getString ("url").trim ();
					String email = o.getString ("email").trim ();
					String mobile = o.getString ("mobile").trim ();
					searchData.add (new SearchData (x, y, name, name2, phone, mobile, email, url, "0", "1", 2));
				}
				catch (JSONException e)
				{
				}
			}
			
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
			// Runs on both success and failure. An IOException from close reaches run and is
			// reported as a network error.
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
