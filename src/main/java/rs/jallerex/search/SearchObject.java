/*
 * Fetches the details of a single object on a worker thread and builds exactly one SearchData row
 * from it. The row goes to the activity through a Handler. Street and place come from the nested
 * address object. Title and coordinates come from the top level. Phone, mobile, url and email are
 * optional. run posts an analytics event, calls search, and turns an IOException or JSONException
 * into networkError or parsingError. search also clears JalleRex.instance.street. disconect can
 * close the shared connection from another thread.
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

public class SearchObject extends Thread
{
	private SearchableActivity activity;
	private ArrayList<SearchData> searchData = new ArrayList<SearchData> ();
	private HttpURLConnection conn;
	private URL url;
	private BufferedReader reader;
	/**
	 * Runnables posted here run on the looper of the thread that created this object.
	 */
	private Handler handler = new Handler ();

	private String link;

	public SearchObject (String link, String src, SearchableActivity activity)
	{
		this.link = link;
    this.activity = activity;
	}

	/**
	 * Only acts once search has opened the connection. It sets the activity's cancel flag first
	 * and then disconnects.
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

			// Runs before parsing, so a street drawn by an earlier search is cleared even when
			// parsing then fails. JalleRex.instance must be set here.
			JalleRex.instance.street = null;

			JSONObject jObject = new JSONObject (result);

			// address, street, place, title, X and Y are required. If any of them is missing, an
			// exception is thrown and run reports parsingError, with street already cleared.
			JSONObject object = jObject.getJSONObject ("address");
			String name2, phone, mobile, url, email;
			// Only place is trimmed. An empty place leaves name2 as the raw street text; street
			// "Main 5" with place "Town" gives "Main 5, Town".
			name2 = object.getString ("street");
			String place = object.getString ("place").trim ();
			if (!place.equals ("")) name2 += ", " + place;
			
			String name = jObject.getString ("title").trim ();
			// server coordinates are shifted by 262144 and the y axis is flipped
			long x = jObject.getLong ("X") - 262144;
			long y = 262144 - jObject.getLong ("Y");
			// Each contact field is read on its own. A missing key gives an empty string, and the
			// search goes on.
			try
			{
				phone = jObject.getString ("phone").trim ();
			}
			catch (JSONException e)
			{
				phone = "";
			}
			try
			{
				mobile = jObject.getString ("mobile").trim ();
			}
			catch (JSONException e)
			{
				mobile = "";
			}
			try
			{
				url = jObject.getString ("url").trim ();
			}
			catch (JSONException e)
			{
				url = "";
			}
			try
			{
				email = jObject.getString ("email").trim ();
			}
			catch (JSONException e)
			{
				email = "";
			}
			// Execution only gets here without an exception, so the adapter always receives a list
			// with exactly one row.
			searchData.add (new SearchData (x, y, name, name2, phone, mobile, email, url, "1", "1", 2));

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
			// Runs on every path. An IOException from close is reported by run as a network error.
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
