/*
 * Runs a street and object search on a worker thread. The given link is split into an endpoint and
 * a POST body, and the reply is read as UTF-8 JSON. Its results become SearchData entries passed
 * to the SearchableActivity through setAdapter. A non-empty didYouMean array goes to setAdapter2,
 * and notingFound is posted when nothing is found. run() posts a tracking event before search(),
 * and errors are also delivered through handler posts. disconect() flags the activity as cancelled
 * and drops the connection.
 */
package rs.jallerex.search;

import android.os.Handler;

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

import rs.jallerex.JalleRex;
import rs.jallerex.SearchableActivity;

/**
 * Thread that connect to server, send request and parse JSON response for
 * object or street search
 * 
 */
public class SearchMap extends Thread {
    private SearchableActivity activity;

    private String link;

    private String query;

    private BufferedReader reader;

    private URL url;

    private HttpURLConnection conn;

    /**
     * Bound to the Looper of the thread that constructs this object; every activity callback below
     * runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Filled on the worker thread; the same list object is then handed to setAdapter.
     */
    private ArrayList<SearchData> searchData = new ArrayList<SearchData>();

    /**
     * Created only when the reply has a didYouMean array.
     */
    private ArrayList<String> list;

    /**
     * src is kept as query only so that notingFound can show what was searched.
     */
    public SearchMap(String link, String src, SearchableActivity activity) {
        this.link = link;
        this.query = src;
        this.activity = activity;
    }

    /**
     * Has an effect only after search() has opened the connection; before that the activity flag
     * is not set.
     */
    public void disconect() {
        if (conn != null) {
            activity.isCancled = true;
            conn.disconnect();
        }
    }

    /**
     * Method that connect to server, send request for object or street
     * search and parse JSON response
     */
    private void search() throws IOException, JSONException {
        try {
            int g = link.indexOf("?");
            url = new URL(link.substring(0, g));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(JalleRex.TIMEOUT);
            conn.setReadTimeout(JalleRex.TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            String urlParameters = link.substring(g + 1);
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            // writeBytes keeps only the low byte of each char, so the part after "?" must already
            // be ASCII-encoded.
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();
            reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            String result = sb.toString();

			// As in SearchObject and SearchPlace: a street drawn by an earlier search is not shown again.
			JalleRex.instance.street = null;
            JSONObject jObject = new JSONObject(result);
            try {
                // If "results" is missing, this block is skipped silently and only didYouMean is
                // checked.
                JSONArray object = jObject.getJSONArray("results");
                JalleRex.instance.oldName = "";
                int k = object.length();
                JSONObject o;
                // Each entry has its own try, so an entry missing any key read here is dropped and
                // the rest are kept. This includes companyId, which is read even for type 1.
                for (int i = 0; i < k; i++) {
                    try {
                        o = object.getJSONObject(i);
                        // This applies the same shift and y flip around 262144 as the route
                        // parser, e.g. X 262200, Y 262100 becomes (56, 44).
                        long x = o.getLong("X") - 262144, y = 262144
                                - o.getLong("Y");

                            String s1 = o.getString("label").trim();
                            String s2 = o.getString("street").trim(), place;
                            // For type 1 the place is appended to the label. For other types it is
                            // appended to the street, or to the label when the street is empty.
                            // For example, label "Cafe", street "" and place "Town" give s1 "Cafe,
                            // Town".
                            if (o.getInt("type") == 1) {
                                place = o.getString("place").trim();
                                if (!place.equals(""))
                                    s1 += ", " + place;
                            } else {
                                place = o.getString("place").trim();
                                if (!s2.equals(""))
                                    s2 += ", " + place;
                                else if (!place.equals(""))
                                    s1 += ", " + place;
                            }
                            // pbr comes from total and pid from companyId, replaced by value for
                            // type 1. t, w, e and m hold the trimmed phone, url, email and mobile
                            // texts.
                            String pbr = o.getLong("total") + "";

                            String pid = o.getLong("companyId") + "";
                            String t = o.getString("phone").trim();
                            String w = o.getString("url").trim();
                            String e = o.getString("email").trim();
                            String m = o.getString("mobile").trim();
                            if (o.getInt("type") == 1) {
                                pid = o.getLong("value") + "";
                            }
                            int type = o.getInt("type");

                            searchData.add(new SearchData(x, y, s1, s2, t,
                                    m, e, w, pid, pbr, type));

                            // Type 1 entries keep their street text in oldName and show no second
                            // line, because s2 is cleared after construction.
                            if (type == 1) {
                                searchData.get(searchData.size() - 1).oldName = o
                                        .getString("street").trim();

                                searchData.get(searchData.size() - 1).s2 = "";
                            }
                    } catch (JSONException e) {
                    }
                }
                // The searchData list is only delivered when the "results" array exists; an empty
                // array posts notingFound with the query.
                if (searchData.size() > 0) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            activity
                                    .setAdapter(searchData);
                        }
                    });
                } else {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            activity
                                    .notingFound(query);
                        }
                    });
                }
            } catch (JSONException e) {
            }

            try {
                // A non-empty didYouMean list goes to setAdapter2. An empty list posts notingFound
                // only when no results were parsed, which also covers a reply with no "results"
                // key. A missing didYouMean key is ignored.
                JSONArray object = jObject.getJSONArray("didYouMean");

                int k = object.length();
                list = new ArrayList<String>();
                for (int i = 0; i < k; i++) {
                    list.add(object.getString(i));
                }
                if (k > 0) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            activity
                                    .setAdapter2(list);
                        }
                    });
                } else if (searchData.isEmpty()) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            activity
                                    .notingFound(query);
                        }
                    });
                }
            } catch (JSONException e) {
            }

        } finally {

            // This runs on every exit, including JSON errors, so the connection is always dropped
            // and the reader closed once opened.
            if (conn != null)
                conn.disconnect();
            if (reader != null)
                reader.close();
        }
    }

    /**
     * An IOException goes to activity.networkError. A JSONException reaches here only when the
     * reply itself is not a JSON object, because the parsing of results and suggestions catches
     * its own errors.
     */
    public void run() {
        try {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (JalleRex.instance != null)
                        JalleRex.instance.tracker.trackEvent("Pretraga_ulica_i_objekata",
                                "ulica_i_objekata", null, 0);
                }
            });
            search();
        } catch (IOException e) {
            e.printStackTrace();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    activity.networkError();
                }
            });
        } catch (final JSONException e) {
            e.printStackTrace();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    activity.parsingError();
                }
            });
        }
    }
}
