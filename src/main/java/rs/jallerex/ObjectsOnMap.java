/*
 * Runs one nearby lookup on a background thread: it builds a GET query from zoom, radius and
 * position, reads a JSON reply with "objects" and "trafficStops", and shifts their server
 * coordinates into centered map coordinates. When both kinds are present, it shows whichever lies
 * closer to the requested position by haversine distance. Results go to JalleRex.instance only if
 * its busX/busY still match the position given at construction. A tracker event is then posted
 * through the handler. Any IO or JSON failure is printed and nothing is shown.
 */
package rs.jallerex;

import android.graphics.PointF;
import android.os.Handler;

import com.nutiteq.components.MapPos;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches what lies near one map position on a background thread. Results reach JalleRex only
 * while its busX/busY still equal that position.
 */
public class ObjectsOnMap extends Thread {

	/**
	 * A Handler created without a Looper binds to the constructing thread, so the object must be
	 * built on a thread with a Looper, such as the UI thread.
	 */
	private Handler handler = new Handler();
	private int zoom;
	private int radius;
	private long x, y;
	
	private BufferedReader reader;
	private HttpURLConnection conn;
	private URL url;
	private String link;

	/**
	 * Coordinates and zoom are truncated to whole numbers for the query; mp is kept as the
	 * position the result must still match.
	 */
	public ObjectsOnMap(double x, double y, float zoom, int radius, MapPos mp) {
		this.x = (long) x;
		this.y = (long) y;
		this.zoom = (int) zoom;
		this.radius = radius;
		this.same = mp;
	}

	private String busName;
	private PointF busPos;
	private MapPos same;

	/**
	 * Can be called from another thread to abort a request; before the connection is opened conn
	 * is null and this does nothing.
	 */
	public void disconnect() {
		if (conn != null)
			conn.disconnect();
	}

	public static final double AVERAGE_RADIUS_OF_EARTH = 6371;

	/**
	 * Haversine distance between two WGS84 points, in meters.
	 */
	public int calculateDistance(double userLat, double userLng,
			double venueLat, double venueLng) {

		double latDistance = Math.toRadians(userLat - venueLat);
		double lngDistance = Math.toRadians(userLng - venueLng);

		double a = (Math.sin(latDistance / 2) * Math.sin(latDistance / 2))
				+ (Math.cos(Math.toRadians(userLat)))
				* (Math.cos(Math.toRadians(venueLat)))
				* (Math.sin(lngDistance / 2)) * (Math.sin(lngDistance / 2));

		double c = 2 * (Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));

		// Radius 6371 km times the central angle gives kilometers, times 1000 gives meters,
		// truncated toward zero.
		return (int) (AVERAGE_RADIUS_OF_EARTH * c * 1000);
	}

	private void objectOnMap() throws IOException, JSONException {
		link = "http://mobile-api.mapservice.example/API/Nearby?";
		link += "zoom=" + zoom;
		link += "&radius=" + radius;
		link += "&x=" + x;
		link += "&y=" + y;

		try {
			url = new URL(link);

			// Create the HTTP connection.
			conn = (HttpURLConnection) url.openConnection();

			// Set the timeouts so that it won't take forever to connect.
			conn.setConnectTimeout(JalleRex.TIMEOUT / 2);
			// Connect and read each get half of JalleRex.TIMEOUT.
			conn.setReadTimeout(JalleRex.TIMEOUT / 2);
			conn.setRequestMethod("GET");

			// Set the input stream so we can read data from the page.
			conn.setDoInput(true);

			// Connect to the server.
			conn.connect();

			reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;

			// As long as there is something to read(data to read), do so.
			while ((line = reader.readLine()) != null) {
				// Appends the current line followed by a new line.
				sb.append(line + "\n");
			}

			String data = sb.toString();
			int busx = 0;
			int busy = 0;
			boolean bus = false;

			ArrayList<Integer> mx = new ArrayList<Integer>();
			ArrayList<Integer> my = new ArrayList<Integer>();
			ArrayList<MapPos> mp = new ArrayList<MapPos>();

			ArrayList<String> label = new ArrayList<String>();
			ArrayList<String> street = new ArrayList<String>();
			ArrayList<String> place = new ArrayList<String>();
			ArrayList<String> phone = new ArrayList<String>();
			ArrayList<String> mobile = new ArrayList<String>();
			ArrayList<String> url = new ArrayList<String>();
			ArrayList<String> email = new ArrayList<String>();

			boolean objects = false;

			ArrayList<String> interchange_id = new ArrayList<String>();
			ArrayList<String> interchange_name = new ArrayList<String>();
			ArrayList<String> interchange_type = new ArrayList<String>();

			int x1;
			int y1;

			JSONObject top = new JSONObject(data);

			JSONArray object = top.getJSONArray("objects");

			if (object.length() > 0) {
				// Server Y grows downward from a corner; for example X=262244, Y=262044 becomes
				// x1=100, y1=100, centered on the ±262144 bounds.
				x1 = object.getJSONObject(0).getInt("X") - 262144;
				y1 = 262144 - object.getJSONObject(0).getInt("Y");
				mx.add(x1);
				my.add(y1);
				mp.add(new MapPos(x1, y1));

				label.add(object.getJSONObject(0).getString("label"));
				street.add(object.getJSONObject(0).getString("street"));
				place.add(object.getJSONObject(0).getString("place"));
				phone.add(object.getJSONObject(0).getString("phone"));
				mobile.add(object.getJSONObject(0).getString("mobile"));
				url.add(object.getJSONObject(0).getString("url"));
				email.add(object.getJSONObject(0).getString("email"));
				objects = true;
				// Only entries at exactly the first object's position are gathered, so the
				// parallel lists describe everything stacked on one spot.
				for (int i = 1; i < object.length(); i++) {

					if (x1 == object.getJSONObject(i).getInt("X") - 262144
							&& y1 == 262144 - object.getJSONObject(i).getInt(
									"Y")) {

						x1 = object.getJSONObject(i).getInt("X") - 262144;
						y1 = 262144 - object.getJSONObject(i).getInt("Y");

						mx.add(x1);
						my.add(y1);
						mp.add(new MapPos(x1, y1));
						label.add(object.getJSONObject(i).getString("label"));
						street.add(object.getJSONObject(i).getString("street"));
						place.add(object.getJSONObject(i).getString("place"));
						phone.add(object.getJSONObject(i).getString("phone"));
						mobile.add(object.getJSONObject(i).getString("mobile"));
						url.add(object.getJSONObject(i).getString("url"));
						email.add(object.getJSONObject(i).getString("email"));

					}

				}

			}

			object = top.getJSONArray("trafficStops");

			if (object.length() > 0) {

				// Only the first stop is used; its interchanges fill the three parallel lists as
				// strings.
				busx = object.getJSONObject(0).getInt("X") - 262144;
				busy = 262144 - object.getJSONObject(0).getInt("Y");
				busName = object.getJSONObject(0).getString("title");

				busPos = new PointF(busx, busy);

				object = object.getJSONObject(0).getJSONArray("interchanges");

				int obj_length = object.length();
				for (int i = 0; i < obj_length  ; i++) {

					JSONObject o = object.getJSONObject(i);

					interchange_id.add("" + o.getInt("id"));
					interchange_name.add(o.getString("name"));
					interchange_type.add("" + o.getInt("type"));

				}

				bus = true;
			}

			if (bus & objects) {
				// The requested position gets the same corner-to-center shift as the server
				// coordinates before both are converted to WGS84.
				int distanceToBus = calculateDistance(JalleRex.instance.projection.toWgs84(busx, busy).x, JalleRex.instance.projection.toWgs84(busx, busy).y, JalleRex.instance.projection.toWgs84(same.x - 262144, 262144 - same.y).x, JalleRex.instance.projection.toWgs84(same.x - 262144, 262144 - same.y).y);
				int distanceToObject = calculateDistance(JalleRex.instance.projection.toWgs84(mx.get(0),my.get(0)).x, JalleRex.instance.projection.toWgs84(mx.get(0),my.get(0)).y, JalleRex.instance.projection.toWgs84(same.x - 262144, 262144 - same.y).x, JalleRex.instance.projection.toWgs84(same.x - 262144, 262144 - same.y).y);
				
				// Ties go to the stop.
				if (distanceToBus <= distanceToObject) {
					
					// Drop the result if JalleRex has moved to another position since this request
					// started.
					if (JalleRex.instance != null && JalleRex.instance.busX == same.x && JalleRex.instance.busY == same.y) {
						// These callbacks run directly on this worker thread, not through the
						// handler.
						if (JalleRex.instance != null)
						JalleRex.instance.showBusStation(busPos, busName,
								interchange_id, interchange_name,
								interchange_type);

					}
					
				} else {
					if (JalleRex.instance != null && JalleRex.instance.busX == same.x && JalleRex.instance.busY == same.y) {
						if (JalleRex.instance != null)
						JalleRex.instance.showObject(mp, label, street, place,
								phone, url, email, mobile);

					}
				}
			} else if (bus) {
				if (JalleRex.instance != null && JalleRex.instance.busX == same.x && JalleRex.instance.busY == same.y) {
					if (JalleRex.instance != null)
					JalleRex.instance.showBusStation(busPos, busName,
							interchange_id, interchange_name, interchange_type);

				}
			} else if (objects) {
				if (JalleRex.instance != null && JalleRex.instance.busX == same.x && JalleRex.instance.busY == same.y) {
					if (JalleRex.instance != null)
					JalleRex.instance.showObject(mp, label, street, place,
							phone, url, email, mobile);

				}
			}

			// The tracker event is posted after any result, including when neither list had
			// entries.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Report the event to the tracker
					if (JalleRex.instance != null) {
						JalleRex.instance.tracker.trackEvent("BusStanica",
								"Click", null, 0);
					}
				}
			});
		} finally {
			// Close the connections that still could be open.
			if (conn != null)
				conn.disconnect();
			// The finally block runs on success and on failure, so the connection and reader are
			// released either way.
			if (reader != null)
				reader.close();
		}
	}

	@Override
	public void run() {
		// Exceptions end the thread after printing, leaving the map unchanged.
		try {
			objectOnMap();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
