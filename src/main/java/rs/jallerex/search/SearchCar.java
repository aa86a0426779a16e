/*
 * Requests a route between two points from a routing service on a worker thread and turns the JSON
 * reply into CarRouteObject entries stored on JalleRex.instance. run() posts a tracking event,
 * then search() sends a form-encoded POST body and reads the whole reply. The reply either reports
 * an error or fills one CarRouteObject per returned route with direction markers, labelled start,
 * end and step markers, route points and bounds. Results and errors reach the UI only through
 * handler posts, and success ends in JalleRex.instance.endCarSearch(). disconect() sets isCancled
 * and drops the connection; the flag is checked after the reply is read and again before
 * endCarSearch runs.
 */
package rs.jallerex.search;

import android.graphics.Paint;
import android.os.Handler;

import com.nutiteq.components.Bounds;
import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.DynamicMarker;
import com.nutiteq.style.LabelStyle;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.jallerex.MyLabel;
import rs.jallerex.JalleRex;
import rs.jallerex.R;

/**
 * Thread that connect to server, send request and parse JSON response for car
 * or walking route
 * 
 */
public class SearchCar extends Thread {
    /**
     * Receives the isCancled2 flag from disconect(); otherwise unused here, since results go
     * through JalleRex.instance.
     */
    private JalleRex activity;

    private String link;

    private URL url;

    private HttpURLConnection conn;

    private BufferedReader reader;

    /**
     * Created during construction, so it binds to the Looper of the constructing thread; that
     * thread must have a Looper, and every Runnable posted below runs on it, not on this worker
     * thread.
     */
    private Handler handler = new Handler();

    /**
     * Shared by every step label built in search(); built once in the constructor, so later
     * changes to map width or density do not affect this search.
     */
    private LabelStyle labelStyle;

    /**
     * Kept in a field so the posted Runnable can read the service's error text after search()
     * returns.
     */
    private String error;

    /**
     * Set only by disconect(); read on the worker thread after the reply is read and on the
     * handler thread in endCarSearch().
     */
    private boolean isCancled = false;

    /**
     * The constructor truncates the double coordinates toward zero, e.g. 7452301.9 becomes
     * 7452301, and they are sent as whole numbers.
     */
    private long x1, x2, y1, y2;

    /**
     * Chooses the travelType request value in search().
     */
    private int t;

    public SearchCar(double x1, double y1, double x2, double y2, int t,
            JalleRex activity) {
        this.x1 = (long) x1;
        this.y1 = (long) y1;
        this.x2 = (long) x2;
        this.y2 = (long) y2;
        this.t = t;
        this.activity = activity;

        // Wrap width is 70% of the map view width at construction, e.g. a 1080 px map gives 756
        // px. Font size, padding and tip scale with density: density 2 gives a 32 px font, 32 px
        // padding and a 24 px tip. Needs JalleRex.instance and its mapView already set.
        labelStyle = LabelStyle.builder()
                .setBackgroundColor(0xffffffff)
                .setDescriptionColor(0xff000000)
                .setDescriptionAlign(Paint.Align.LEFT)
                .setDescriptionFont(null,
                        16.0f * JalleRex.instance.density)
                .setDescriptionWrapWidth(
                        (int) (JalleRex.instance.mapView.getWidth() * 0.7f))
                .setBorderWidth(0)
                .setEdgePadding((int) (16.0f * JalleRex.instance.density))
                .setBorderRadius(JalleRex.instance.borderRadius)
                .setBorderColor(0xff000000)
                .setTipSize((int) (12.0f * JalleRex.instance.density)).build();
    }

    /**
     * Acts only after search() has opened the connection; while conn is still null the call
     * changes nothing, so the search continues and its results are delivered.
     */
    public void disconect() {
        if (conn != null) {
            activity.isCancled2 = true;
            conn.disconnect();
            isCancled = true;
        }
    }

    /**
     * Method that connect to server, send request for car or walking route and
     * parse JSON response
     */
    private void search() throws IOException, JSONException {
        // The parameters are joined by hand into one form-encoded body, e.g.
        // "x1=7452301&y1=4961000&...", and sent as the POST payload rather than in the URL.
        link = "http://api.maps.example/API/ShortestRoute";
        String urlParam = "x1=" + x1;
        urlParam = urlParam + "&y1=" + y1;
        urlParam = urlParam + "&x2=" + x2;
        urlParam = urlParam + "&y2=" + y2;
        urlParam = urlParam + "&tripType=" + JalleRex.instance.routeType;
        // t == 3 sends travelType 5, t == 1 sends 1, and any other value sends 3.
        if (t == 3)
            urlParam = urlParam + "&travelType=5";
        else if (t == 1)
            urlParam = urlParam + "&travelType=1";
        else
            urlParam = urlParam + "&travelType=3";
        urlParam = urlParam + "&routeAlternative=0";
        urlParam = urlParam + "&reorder=false";
        urlParam = urlParam + "&tspMode=1";
        // The finally block disconnects and closes the reader on every exit, including the early
        // returns below. Exceptions are not caught here but go to run().
        try {
            this.url = new URL(link);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(JalleRex.TIMEOUT);
            conn.setReadTimeout(JalleRex.TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // writeBytes keeps only the low byte of each char, so the body must be plain ASCII;
            // the numbers and fixed keys written here are.
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(urlParam);
            wr.flush();
            wr.close();
            // The whole reply is read into memory as UTF-8 before parsing; the appended newlines
            // do not affect JSON parsing.
            reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            String result = sb.toString();

            // A cancelled search stops here, before any shared route state is touched, so the
            // previous carRouteObject array stays as it was.
            if (isCancled)
                return;

            JSONObject jObject = new JSONObject(result);
            // A missing "error" key throws JSONException, which run() reports as a parsing error.
            // A non-empty error text goes to routeError on the handler thread, and no routes are
            // stored.
            error = jObject.getString("error");
            if (!error.equals("")) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        JalleRex.instance.routeError(error);
                    }
                });
                return;
            }

            // With no routes a message is posted and the old carRouteObject stays. Otherwise it is
            // replaced at once by a fresh array of the route count. If parsing then fails part
            // way, the entries not yet built stay null.
            JSONArray array = jObject.getJSONArray("routes");
            if (array.length() > 0) {
                JalleRex.instance.carRouteObject = null;
                JalleRex.instance.carRouteObject = new CarRouteObject[array
                        .length()];
            } else {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        JalleRex.instance
                                .routeError("Nije pronadjeno");
                    }
                });
                return;
            }
            JSONObject object;

            for (int k = 0; k < array.length(); k++) {
                object = array.getJSONObject(k);
                JalleRex.instance.carRouteObject[k] = new CarRouteObject();
                // Italic tags are removed from the time text, e.g. "<i>12 min</i>" becomes "12
                // min".
                JalleRex.instance.carRouteObject[k].time = object
                        .getString("time").replace("<i>", "").replace("</i>", "");
                JalleRex.instance.carRouteObject[k].routeDistance = object
                        .getString("distance");

                // Itinerary entry 0 is skipped; entries 1..itin-1 become steps stored at index
                // i-1. For example, 5 entries give 4 steps at indices 0..3.
                JSONArray a = object.getJSONArray("itinerer");
                int itin = a.length();

                // These are running extremes of all segment points. The x pair starts so that the
                // first point replaces both. yMin starts low and is updated with >=, so it ends as
                // the largest y; yMax ends as the smallest y.
                long xMin = 1000000, xMax = -1000000, yMin = -1000000, yMax = 1000000;
                JalleRex.instance.carRouteObject[k].directionImages = new int[itin - 1];
                JalleRex.instance.carRouteObject[k].routeMarker = new DynamicMarker[itin - 1];
                JalleRex.instance.carRouteObject[k].routePoints = new ArrayList<MapPos>();
                for (int i = 1; i < itin; i++) {
                    object = a.getJSONObject(i);
                    int icon = object.getInt("direction");

                    // The first step always gets the start icon and the last step the end icon,
                    // whatever their direction code. With itin == 2 the single step is the start.
                    // Middle steps map their direction code to the matching dN style and drawable;
                    // any code without a case gets the search marker. directionMarker is
                    // overwritten on each step and is used by the markers built in the same
                    // iteration.
                    if (i == 1) {
                        JalleRex.instance.carRouteObject[k].directionMarker = JalleRex.instance.start;
                        JalleRex.instance.carRouteObject[k].directionImages[i - 1] = R.drawable.start;

                    } else if (i + 1 == itin) {
                        JalleRex.instance.carRouteObject[k].directionMarker = JalleRex.instance.end;
                        JalleRex.instance.carRouteObject[k].directionImages[i - 1] = R.drawable.end;

                    } else {
                        switch (icon) {
                        case 0:
                            JalleRex.instance.carRouteObject[k].directionMarker = JalleRex.instance.d0;
                            JalleRex.instance.carRouteObject[k].directionImages[i - 1] = R.drawable.d0;
                            break;
                        case 1:
                            JalleRex.instance.carRouteObject[k].directionMarker = JalleRex.instance.d1;
                            JalleRex.instance.carRouteObject[k].directionImages[i - 1] = R.drawable.d1;
                            break;
                        case 2:
                            JalleRex.instance.carRouteObject[k].directionMarker = JalleRex.instance.d2;
                            JalleRex.instance.carRouteObject[k].directionImages[i - 1] = R.drawable.d2;
                            break;
                        case 3:
                            JalleRex.instance.carRouteObject[k].directionMarker = JalleRex.instance.d3;
                            JalleRex.instance.carRouteObject[k].directionImages[i - 1] = R.drawable.d3;
                            break;
                        case 4:
                            JalleRex.instance.carRouteObject[k].directionMarker = JalleRex.instance.d4;
                            JalleRex.instance.carRouteObject[k].directionImages[i - 1] = R.drawable.d4;
                            break;
                        case 5:
                            JalleRex.instance.carRouteObject[k].directionMarker = JalleRex.instance.d5;
                            JalleRex.instance.carRouteObject[k].directionImages[i - 1] = R.drawable.d5;
                            break;
                        case 6:
                            JalleRex.instance.carRouteObject[k].directionMarker = JalleRex.instance.d6;
                            JalleRex.instance.carRouteObject[k].directionImages[i - 1] = R.drawable.d6;
                            break;
                        case 7:
                            JalleRex.instance.carRouteObject[k].directionMarker = JalleRex.instance.d7;
                            JalleRex.instance.carRouteObject[k].directionImages[i - 1] = R.drawable.d7;
                            break;
                        case 8:
                            JalleRex.instance.carRouteObject[k].directionMarker = JalleRex.instance.d8;
                            JalleRex.instance.carRouteObject[k].directionImages[i - 1] = R.drawable.d8;
                            break;
                        case 10:
                            JalleRex.instance.carRouteObject[k].directionMarker = JalleRex.instance.d10;
                            JalleRex.instance.carRouteObject[k].directionImages[i - 1] = R.drawable.d10;
                            break;
                        case 12:
                            JalleRex.instance.carRouteObject[k].directionMarker = JalleRex.instance.d12;
                            JalleRex.instance.carRouteObject[k].directionImages[i - 1] = R.drawable.d12;
                            break;
                        case 15:
                            JalleRex.instance.carRouteObject[k].directionMarker = JalleRex.instance.d15;
                            JalleRex.instance.carRouteObject[k].directionImages[i - 1] = R.drawable.d15;
                            break;
                        case 16:
                            JalleRex.instance.carRouteObject[k].directionMarker = JalleRex.instance.d16;
                            JalleRex.instance.carRouteObject[k].directionImages[i - 1] = R.drawable.d16;
                            break;
                        case 19:
                            JalleRex.instance.carRouteObject[k].directionMarker = JalleRex.instance.d19;
                            JalleRex.instance.carRouteObject[k].directionImages[i - 1] = R.drawable.d19;
                            break;
                        case 20:
                            JalleRex.instance.carRouteObject[k].directionMarker = JalleRex.instance.d20;
                            JalleRex.instance.carRouteObject[k].directionImages[i - 1] = R.drawable.d20;
                            break;
                        default:
                            JalleRex.instance.carRouteObject[k].directionMarker = JalleRex.instance.searchMarkerStyle;
                            JalleRex.instance.carRouteObject[k].directionImages[i - 1] = R.drawable.search;
                            break;
                        }
                    }
                    // A non-blank step distance is appended to the instruction text, e.g. "Turn
                    // left" plus ", 300 m".
                    String s = "";
                    if (!object.getString("distance").trim().equals("")) {
                        s = ", " + object.getString("distance");

                    }

                    // The first step gets a labelled startMarker and the last step a labelled
                    // endMarker, each also with an unlabelled routeMarker at the same point.
                    // Middle steps get only a labelled routeMarker. With itin == 2 this first
                    // branch wins, so endMarker is not set.
                    if (i - 1 == 0) {
                        // Server coordinates are shifted and the y axis is flipped around 262144,
                        // e.g. x 262200, y 262100 becomes MapPos(56, 44).
                        JalleRex.instance.carRouteObject[k].startMarker = new DynamicMarker(
                                new MapPos(object.getJSONObject("breakpoint")
                                        .getInt("x") - 262144, 262144
                                        - object.getJSONObject("breakpoint")
                                                .getInt("y")),
                                new MyLabel(
                                        "",
                                        object.getString("instruction")
                                                .replaceAll("<b>", "")
                                                .replaceAll("</b>", "") + s,
                                        labelStyle,
                                        (int) (12.0f * JalleRex.instance.density),
                                        JalleRex.instance.touchColorBlue),
                                JalleRex.instance.carRouteObject[k].directionMarker,
                                "direction" + (i - 1));

                        JalleRex.instance.carRouteObject[k].routeMarker[i - 1] = new DynamicMarker(
                                new MapPos(object.getJSONObject("breakpoint")
                                        .getInt("x") - 262144, 262144
                                        - object.getJSONObject("breakpoint")
                                                .getInt("y")),
                                null,
                                JalleRex.instance.carRouteObject[k].directionMarker,
                                "direction" + (i - 1));

                    } else if (i == itin - 1) {
                        JalleRex.instance.carRouteObject[k].endMarker = new DynamicMarker(
                                new MapPos(object.getJSONObject("breakpoint")
                                        .getInt("x") - 262144, 262144
                                        - object.getJSONObject("breakpoint")
                                                .getInt("y")),
                                new MyLabel(
                                        "",
                                        object.getString("instruction")
                                                .replaceAll("<b>", "")
                                                .replaceAll("</b>", "") + s,
                                        labelStyle,
                                        (int) (12.0f * JalleRex.instance.density),
                                        JalleRex.instance.touchColorBlue),
                                JalleRex.instance.carRouteObject[k].directionMarker,
                                "direction" + (i - 1));

                        JalleRex.instance.carRouteObject[k].routeMarker[i - 1] = new DynamicMarker(
                                new MapPos(object.getJSONObject("breakpoint")
                                        .getInt("x") - 262144, 262144
                                        - object.getJSONObject("breakpoint")
                                                .getInt("y")),
                                null,
                                JalleRex.instance.carRouteObject[k].directionMarker,
                                "direction" + (i - 1));

                    } else {
                        JalleRex.instance.carRouteObject[k].routeMarker[i - 1] = new DynamicMarker(
                                new MapPos(object.getJSONObject("breakpoint")
                                        .getInt("x") - 262144, 262144
                                        - object.getJSONObject("breakpoint")
                                                .getInt("y")),
                                new MyLabel(
                                        "",
                                        object.getString("instruction")
                                                .replaceAll("<b>", "")
                                                .replaceAll("</b>", "") + s,
                                        labelStyle,
                                        (int) (12.0f * JalleRex.instance.density),
                                        JalleRex.instance.touchColorBlue),
                                JalleRex.instance.carRouteObject[k].directionMarker,
                                "direction" + (i - 1));
                    }

                    // Segment points of all steps go into one list in order, so routePoints holds
                    // the whole route line for this route.
                    JSONArray ja = object.getJSONArray("segment");
                    for (int j = 0; j < ja.length(); j++) {
                        JSONObject jo = ja.getJSONObject(j);
                        // This uses the same shift and y flip as the breakpoints above.
                        long x = jo.getInt("x") - 262144, y = 262144
                                - jo.getInt("y");
                        if (x <= xMin)
                            xMin = x;
                        if (y >= yMin)
                            yMin = y;
                        if (x >= xMax)
                            xMax = x;
                        if (y <= yMax)
                            yMax = y;
                        JalleRex.instance.carRouteObject[k].routePoints
                                .add(new MapPos(x, y));
                    }
                }

                // If a route has no segment points, the extremes keep their start values.
                JalleRex.instance.carRouteObject[k].routeBounds = new Bounds(
                        xMin, yMin, xMax, yMax);
            }
            // This is reached only after every route has been parsed without an exception.
            endCarSearch();

        } finally {
            if (conn != null)
                conn.disconnect();
            if (reader != null)
                reader.close();
        }
    }

    /**
     * Final steps for car or walking route, posted to the handler
     */
    private void endCarSearch() {
        // Posted so that the final step runs on the handler thread. isCancled is checked again
        // because disconect() may run between parsing and this Runnable.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (isCancled)
                    return;
                JalleRex.instance.endCarSearch();
            }
        });

    }

    /**
     * Tracking is posted first and skipped when JalleRex.instance is null; search() then runs on
     * this thread. An IOException from connecting, writing, reading or a JalleRex.TIMEOUT timeout
     * is reported as a network error, and a JSONException as a parsing error. Both are reported on
     * the handler thread.
     */
    public void run() {
        try {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (JalleRex.instance != null)
                        JalleRex.instance.tracker.trackEvent(
                                "Rutiranje_kolima_ili_peske", "kolima_ili_peske",
                                null, 0);
                }
            });
            search();
        } catch (final IOException e) {
            e.printStackTrace();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    JalleRex.instance.networkError();
                }
            });
        } catch (final JSONException e) {
            e.printStackTrace();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    JalleRex.instance.parsingError();
                }
            });
        }
    }
}
