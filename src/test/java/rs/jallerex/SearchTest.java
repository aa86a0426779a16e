package rs.jallerex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.Line;
import com.nutiteq.geometry.Marker;
import com.nutiteq.vectorlayers.VectorLayer;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/** Types text into the search box and lets the hint request finish. */
	static void type(JalleRex app, String text) {
		app.searchView.setText(text);
		Run.settle();
	}

	/** Types text and presses the keyboard's search key: the result list opens. */
	static SearchableActivity search(JalleRex app, String text) {
		type(app, text);
		app.searchView.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Run.settle();
		return Run.next();
	}

	/** Taps hint i: the result list opens and searches it. */
	static SearchableActivity hint(JalleRex app, int i) {
		Run.listRow(app.autocomplete2, i, false);
		return Run.next();
	}

	/** The elements of one of the app's map layers. */
	static List<?> layer(JalleRex app, String name) throws Exception {
		Field f = JalleRex.class.getDeclaredField(name);
		f.setAccessible(true);
		return ((VectorLayer<?>) f.get(app)).getAll();
	}

	/** The texts of row i of a list, one a line. */
	static String row(android.widget.AbsListView list, int i) {
		return text(list.getAdapter().getView(i, null, list));
	}

	/** The texts of a view, one a line. */
	static String text(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		String s = "";
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			s += text(((ViewGroup) v).getChildAt(i)) + "\n";
		return s;
	}

	/** A server-plane point in map units. */
	static MapPos map(double x, double y) {
		return new MapPos(x - 262144, 262144 - y);
	}

	static void assertAt(MapPos expected, MapPos actual) {
		assertEquals(expected.x, actual.x, 1);
		assertEquals(expected.y, actual.y, 1);
	}

	static void assertPanel(JalleRex app, String primary, String secondary, String tertiary) {
		SearchResult p = app.searchResult;
		assertEquals(View.VISIBLE, p.getVisibility());
		assertEquals(primary, p.primaryText);
		assertEquals(secondary, p.secondaryText);
		assertEquals(tertiary, p.tertiaryText);
	}

	/** The street's line: every line in the street layer runs from the server point (x1, y1) to (x2, y2). */
	static void assertStreet(JalleRex app, double x1, double y1, double x2, double y2) throws Exception {
		List<?> lines = layer(app, "streetLayer");
		assertFalse(lines.isEmpty());
		for (Object o : lines) {
			List<MapPos> pts = ((Line) o).getPoints();
			assertAt(map(x1, y1), pts.get(0));
			assertAt(map(x2, y2), pts.get(pts.size() - 1));
		}
	}

	@Test
	public void hintShowsStreetObjectOrPlaceOnMap() throws Exception {
		JalleRex app = Run.start();
		type(app, "Kralja Petra 12");
		assertEquals(View.VISIBLE, app.autocomplete2.getVisibility());
		assertEquals("Kralja Petra 12, Beograd", row(app.autocomplete2, 0));
		assertTrue(hint(app, 0).isFinishing());
		assertPanel(app, "Kralja Petra 12", "Beograd", "");
		// Kralja Petra runs from (178800,160610) to (179620,160600); the marker stands at no. 12.
		assertStreet(app, 178800, 160610, 179620, 160600);
		// The line that came with the street, and its outline fetched again by the street's id.
		assertEquals(2, layer(app, "streetLayer").size());
		Marker m = (Marker) layer(app, "searchLayer").get(0);
		assertEquals(map(178800, 160610).y, m.getMapPos().y, 15);
		assertTrue(m.getMapPos().x > map(178800, 0).x && m.getMapPos().x < map(179210, 0).x);
		assertAt(m.getMapPos(), app.mapView.getFocusPoint());

		// A single result of the search key goes straight to the map, with that street alone.
		assertTrue(search(app, "knez mihailova").isFinishing());
		assertPanel(app, "Knez Mihailova", "Beograd", "");
		assertStreet(app, 178800, 160610, 179190, 160975);

		// The hint of a company with branches lists them; a tap on one shows it.
		type(app, "apoteka");
		assertEquals("Apoteka Zdravlje, Knez Mihailova 40", row(app.autocomplete2, 0));
		ListView rows = hint(app, 0).getListView();
		assertEquals(View.INVISIBLE, app.autocomplete2.getVisibility());
		assertEquals(3, rows.getCount());
		assertTrue(row(rows, 0).startsWith("Apoteka Zdravlje\nKnez Mihailova 40, Beograd\n"));
		Run.listRow(rows, 0, false);
		assertPanel(app, "Apoteka Zdravlje", "Knez Mihailova 40", "Beograd");
		SearchResult p = app.searchResult;
		assertEquals("011 3281 234|064 123 4567|centar@apoteka-zdravlje.rs|www.apoteka-zdravlje.rs",
				p.tel + "|" + p.mob + "|" + p.email + "|" + p.web);
		assertTrue(layer(app, "streetLayer").isEmpty());
		assertAt(map(179110, 160901), ((Marker) layer(app, "searchLayer").get(0)).getMapPos());
		assertAt(map(179110, 160901), app.mapView.getFocusPoint());
		assertTrue(app.mapView.getZoom() >= 11);

		// A place: the view is fitted to its bounds (170000,154000)-(177500,161500).
		type(app, "zemun");
		hint(app, 0);
		assertPanel(app, "Zemun", "", "");
		assertAt(map(173750, 157750), app.mapView.getFocusPoint());

		// The close icon closes the panel; Back then leaves the app.
		Run.close(app, p, p.closeX1, p.closeY1, p.closeX2, p.closeY2);
		assertTrue(p.getVisibility() != View.VISIBLE && app.isFinishing());
	}

	@Test
	public void resultListRowsBackMoreAndDidYouMean() throws Exception {
		JalleRex app = Run.start();
		SearchableActivity list = search(app, "apoteka");
		ListView rows = list.getListView();
		assertEquals(2, rows.getCount());
		assertTrue(row(rows, 0).startsWith("Apoteka Zdravlje\n3 objekta\nKnez Mihailova 40, Beograd\n"));
		Run.listRow(rows, 1, false);
		assertTrue(list.isFinishing());
		assertPanel(app, "Apoteka Sveti Sava", "Bulevar kralja Aleksandra 30", "Beograd");
		assertAt(map(179610, 160800), ((Marker) layer(app, "searchLayer").get(0)).getMapPos());

		// The panel's back arrow opens the list again; a long press offers the company's objects.
		SearchResult p = app.searchResult;
		assertTrue(p.isBack);
		Run.touch(p, p.backIcon.getWidth() / 2f, p.backIcon.getHeight() / 2f, false);
		list = Run.next();
		rows = list.getListView();
		assertEquals(2, rows.getCount());
		Run.listRow(rows, 0, true);
		assertEquals("Objekti na ovoj adresi", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems()[0]);
		Run.dialogItem(0);
		assertEquals(3, rows.getCount());
		for (int i = 0; i < 3; i++)
			assertTrue(row(rows, i).startsWith("Apoteka Zdravlje\n"));

		// Did you mean: a tap on the name searches it, and its one result goes to the map.
		list = search(app, "Knez Mihajlova");
		rows = list.getListView();
		assertEquals("Knez Mihailova - Beograd", row(rows, 1).trim());
		Run.listRow(rows, 1, false);
		assertTrue(list.isFinishing());
		assertPanel(app, "Knez Mihailova", "Beograd", "");
		assertStreet(app, 178800, 160610, 179190, 160975);

		// An answer with results and an empty did-you-mean list: the results stay listed.
		type(app, "apoteka");
		String r = "{\"type\":2,\"X\":179110,\"Y\":160901,\"label\":\"Apoteka\",\"street\":\"Knez Mihailova 40\",\"place\":\"Beograd\","
				+ "\"total\":1,\"companyId\":1,\"phone\":\"\",\"url\":\"\",\"email\":\"\",\"mobile\":\"\"}";
		HttpServer both = Run.answer("{\"results\":[" + r + "," + r + "],\"didYouMean\":[]}");
		app.searchView.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Run.settle();
		list = Run.next();
		both.stop(0);
		server.ApiServer.start();
		assertFalse(list.isFinishing());
		assertEquals(2, list.getListView().getCount());
	}

	@Test
	public void nothingFoundOrNetworkErrorClosesTheList() throws Exception {
		JalleRex app = Run.start();
		SearchableActivity list = search(app, "xyzzy");
		assertTrue(list.isFinishing());
		assertEquals("Nema rezultata za xyzzy", ShadowToast.getTextOfLatestToast());

		// No server at the proxy's port: the request fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			list = search(app, "apoteka");
		} finally {
			server.ApiServer.start();
		}
		assertTrue(list.isFinishing());
		assertEquals("Greška u mreži. Proverite internet vezu.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void panelMenuRowsForTheResultsFields() throws Exception {
		JalleRex app = Run.start();
		// Apoteka Sveti Sava has a phone and a web page: rows phone, web, save, start, destination.
		type(app, "apoteka sveti");
		hint(app, 0);
		Run.panelRow(app, 1);
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.apotekasvetisava.rs", web.getDataString());

		// Set as start: the route dialog asks for the destination.
		Run.panelRow(app, 3);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Odredište", shadowOf(d).getTitle());
		d.dismiss();
		// Set as destination: it asks for the start point.
		Run.panelRow(app, 4);
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Polazna tačka", shadowOf(d).getTitle());
	}
}
