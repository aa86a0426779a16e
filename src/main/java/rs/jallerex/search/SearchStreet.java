/*
 * Runs on a worker thread. It fetches a street, possibly narrowed by the house number on
 * JalleRex.instance, as an array of segments, each segment being a list of cubic curves. Each
 * segment is flattened into one map Line, and a bounding box is grown from the curve end points.
 * The lines replace JalleRex.instance.street, the box goes to streetBounds, and one SearchData row
 * is posted to the activity through a Handler. If the response has no X or Y, the row falls back
 * to the coordinates given to the constructor. run posts an analytics event and reports failures
 * as networkError or parsingError.
 */
package rs.jallerex.search;

import android.os.Handler;

import com.nutiteq.components.Bounds;
import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.Line;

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
import rs.jallerex.SearchableActivity;

/**
 * Fetches a street as Bezier segments, flattens each segment into a Line on
 * JalleRex.instance.street, and computes streetBounds.
 */
public class SearchStreet extends Thread
{
	private SearchableActivity activity;
	private ArrayList<SearchData> searchData = new ArrayList<SearchData> ();
	private HttpURLConnection conn;
	private URL url;
	private BufferedReader reader;
	private Handler handler = new Handler ();

	/**
	 * x2 and y2 hold the caller's coordinate strings, which are only parsed if the response lacks
	 * X or Y.
	 */
	private String link, x2, y2, id;

	public SearchStreet (String link, String src, SearchableActivity activity, String x, String y)
	{
		this.link = link;
		// src is the street's id: the result keeps it as pid, which showSearchOnMap fetches the outline by.
		id = src;
    this.activity = activity;
    x2 = x;
    y2 = y;
	}

	/**
	 * Does nothing before search opens the connection. Otherwise, it flags the activity cancelled
	 * and then closes the connection.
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
			// A non-empty house number on JalleRex.instance is added to the request as a number
			// parameter.
			if (!JalleRex.instance.number.equals ("")) link += "&number=" + JalleRex.instance.number;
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

			String name2, phone, mobile, url, email;
			name2 = email = mobile = phone = url = "";

			JSONArray array = jObject.getJSONArray ("points");
			int l = array.length ();
			// The old street list is replaced only after the request and the top-level parse have
			// succeeded. If a later segment fails, the lines built so far are left in place.
			JalleRex.instance.street = new ArrayList<Line> ();
			long x, y, xMin, yMin, xMax, yMax;
			// Because y is flipped, yMin tracks the largest y and yMax the smallest. Each start
			// value lies beyond ±1000000, so the first point within that range replaces it.
			xMin = 1000000;
			yMin = -1000000;
			xMax = -1000000;
			yMax = 1000000;
			for (int i = 0; i < l; i++)
			{
				JSONArray segment = array.getJSONArray (i);
				int l2 = segment.length ();
				ArrayList<MapPos> mp = new ArrayList<MapPos> (l2);
				// Raw, unshifted server values are kept for flattening. The shift and flip are
				// applied to the flattened points afterwards.
				Bez bez[] = new Bez[l2];
				int j;
				for (j = 0; j < l2; j++)
				{
					JSONObject o = segment.getJSONObject (j);
			
					// server coordinates are shifted by 262144 and the y axis is flipped
					x = o.getLong ("X1") - 262144;
					y = 262144 - o.getLong ("Y1");

					bez[j] = new Bez ();
					bez[j].X1 = o.getLong ("X1");
					bez[j].Y1 = o.getLong ("Y1");
					bez[j].X2 = o.getLong ("X2");
					bez[j].Y2 = o.getLong ("Y2");
					bez[j].Xc1 = o.getLong ("Xc1");
					bez[j].Yc1 = o.getLong ("Yc1");
					bez[j].Xc2 = o.getLong ("Xc2");
					bez[j].Yc2 = o.getLong ("Yc2");

					// Only curve start points feed the box here. For example, raw X1 262244 and Y1
					// 262000 give x = 100 and y = 144.
					if (x <= xMin) xMin = x;
					if (y >= yMin) yMin = y;
					if (x >= xMax) xMax = x;
					if (y <= yMax) yMax = y;
				}
				// include the end point of the last curve in the bounds
				JSONObject o = segment.getJSONObject (j - 1);
				x = o.getLong ("X2") - 262144;
				y = 262144 - o.getLong ("Y2");

				if (x <= xMin) xMin = x;
				if (y >= yMin) yMin = y;
				if (x >= xMax) xMax = x;
				if (y <= yMax) yMax = y;

				Bezier bezier = new Bezier ();
				ArrayList<Bez> res =  bezier.flatten (bez, 0);
				int l3 = res.size ();
				// The start point of each flattened piece becomes a vertex, and the last piece's
				// end point closes the polyline, so n pieces give n + 1 map points.
				for (int k = 0; k < l3; k++) mp.add (new MapPos (res.get (k).X1 - 262144, 262144 - res.get (k).Y1));
				mp.add (new MapPos (res.get (l3 - 1).X2 - 262144, 262144 - res.get (l3 - 1).Y2));
				res.clear ();

				JalleRex.instance.street.add (new Line (mp, null, JalleRex.instance.streetLineStyle, null));
				mp.clear ();
			}
			// The box covers only the curve end points, not the control points or the flattened
			// vertices.
			JalleRex.instance.streetBounds = new Bounds (xMin, yMin, xMax, yMax);

			String name = jObject.getString ("label").trim ();
			// The row's coordinates come from the response when both X and Y are present.
			try
			{
				x = jObject.getLong ("X") - 262144;
				y = 262144 - jObject.getLong ("Y");

				searchData.add (new SearchData (x, y, name, name2, phone, mobile, email, url, id, "1", 1));
			}
			catch (JSONException e)
			{
				// The constructor's coordinates are used as given, with no shift or flip.
				x = Long.parseLong (x2);
				y = Long.parseLong (y2);

				searchData.add (new SearchData (x, y, name, name2, phone, mobile, email, url, id, "1", 1));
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
			// Runs on every path. An IOException from close reaches run as a network error.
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
