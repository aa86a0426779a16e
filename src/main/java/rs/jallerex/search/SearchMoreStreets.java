/*
 * Fetches a list of streets on a worker thread from results.streets and builds one SearchData row
 * per street, with the contact fields left empty. The list goes to the activity through a Handler.
 * run posts an analytics event and then calls search. Network and JSON failures end as
 * networkError or parsingError on the Handler's thread. The connection field is shared with
 * disconect, so another thread can close the request while it is in flight. Each row also has
 * oldName set to the bare street and s2 cleared after it is built.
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

public class SearchMoreStreets extends Thread
{
	private ArrayList<SearchData> searchData = new ArrayList<SearchData> ();
	private HttpURLConnection conn;
	private URL url;
	private SearchableActivity activity;
	private BufferedReader reader;
	/**
	 * The Handler is bound to the looper of the thread that constructs this object, which is where
	 * every posted runnable runs.
	 */
	private Handler handler = new Handler ();

	private String link;

	public SearchMoreStreets (String link, String src, SearchableActivity activity)
	{
		this.link = link;
    this.activity = activity;
	}

	/**
	 * Has no effect before search assigns conn. Otherwise, it marks the activity cancelled and
	 * then closes the connection.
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

			JSONArray object = jObject.getJSONObject ("results").getJSONArray ("streets");

			String name2, phone, place, mobile, url, email;
			// Streets carry no contact data, so these four stay empty for every row.
			email = mobile = phone = url = "";
			int l = object.length ();
			for (int i = 0; i < l; i++)
			{
				// A street missing X, Y, label, street or place is skipped and the others are
				// kept, so an empty list can still reach the adapter.
				try
				{
					JSONObject o = object.getJSONObject (i);
			
					// server coordinates are shifted by 262144 and the y axis is flipped
					long x = o.getLong ("X") - 262144;
					long y = 262144 - o.getLong ("Y");
					
					String name = o.getString ("label").trim ();
					
					name2 = o.getString ("street").trim ();

					place = o.getString ("place").trim ();
					// Here place is added to the label, not to name2. For example, label "Main"
					// with place "Town" becomes "Main, Town", while name2 stays "Main".
					if (!place.equals ("")) name += ", " + place;
					searchData.add (new SearchData (x, y, name, name2, phone, mobile, email, url, "0", "1", 1));

					// The row just added is the last one in the list. Its oldName and s2 are set
					// after construction.
					searchData.get (searchData.size () - 1).oldName = o.getString ("street").trim ();
					searchData.get (searchData.size () - 1).s2 = "";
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
			// Also runs after a failure. A failing close throws IOException, which run reports as
			// a network error.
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
