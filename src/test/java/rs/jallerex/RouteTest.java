package rs.jallerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.Line;
import com.nutiteq.geometry.Marker;
import com.nutiteq.geometry.Point;
import com.nutiteq.geometry.VectorElement;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.jallerex.poi.PoiData;
import rs.jallerex.poi.PoiDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {

	@Test
	public void carRouteFromMyLocationToAPointOnTheMap() {
		JalleRex app = Run.start();
		Run.drawerRow(app, 1);
		assertEquals("Planiranje rute", title());
		Run.dialogItem(0);
		// My location, before any fix: the app waits for one, which then starts the end chooser.
		Run.dialogItem(0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// This fix lands on the server point (178800, 160610), a corner of Kralja Petra and Kneza Miloša.
		Run.fix(app, 44.813811, 20.461002);
		assertEquals("Odredište", title());
		Run.dialogItem(1);
		Run.pick(app, 179405, 161405);
		// Two routes not much apart: the app offers both, once.
		assertEquals("Izaberite rutu", title());
		assertEquals(Arrays.asList("Ruta 1: 1.4 km", "Ruta 2: 2.1 km"), Arrays.asList(items()));
		int offered = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && "Izaberite rutu".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				offered++;
		assertEquals(1, offered);
		Run.dialogItem(1);
		assertEquals(Arrays.asList(Arrays.asList("178800,160610", "178790,160990", "178810,161400", "178810,161400", "179010,161720",
				"179410,161730", "179610,161420", "179610,161420", "179405,161405")), lines(app));
		assertEquals(Arrays.asList("direction0@178800,160610", "direction3@179405,161405"), markers(app));
		assertEquals(View.VISIBLE, app.routeView.getVisibility());
		assertEquals("Krenite ulicom Kneza Miloša, 790 m", app.routeView.description1);
		assertEquals("Blago levo na autoput Autoput, 1.1 km", app.routeView.description3);
	}

	@Test
	public void walkingRouteFromASearchToASavedPlace() {
		JalleRex app = Run.start();
		PoiDataSource pds = new PoiDataSource(app);
		pds.open();
		pds.addPoi(new PoiData(0, "" + (179110 - 262144), "" + (262144 - 160901), "Apoteka Zdravlje", "Knez Mihailova 40, Beograd", "", "", "", ""));
		Run.drawerRow(app, 1);
		Run.dialogItem(2);
		Run.dialogItem(1);
		app.searchView.setText("knez mihailova");
		app.searchView.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Run.settle();
		SearchableActivity search = Run.next();
		shadowOf(search.getListView()).performItemClick(0);
		Run.settle();
		assertEquals("Odredište", title());
		Run.dialogItem(2);
		PoiList saved = Run.next();
		shadowOf(saved.getListView()).performItemClick(0);
		Run.settle();
		// On foot, along the pedestrian street.
		assertEquals(Arrays.asList(Arrays.asList("178994,160794", "179052,160847", "179052,160847", "179110,160901")), lines(app));
		assertEquals(Arrays.asList("direction0@178994,160794", "direction2@179110,160901"), markers(app));
		assertEquals("Krenite ulicom Knez Mihailova, 80 m", app.routeView.description1);
	}

	@Test
	public void busRouteFromTheIconBarFollowedStepByStep() throws InterruptedException {
		JalleRex app = Run.start();
		// The path button (zoom buttons off: third row, last column).
		icon(app, 3, 2);
		assertEquals("Planiranje rute", title());
		Run.dialogItem(1);
		Run.dialogItem(2);
		Run.pick(app, 178800, 161000);
		Run.dialogItem(1);
		Run.pick(app, 179620, 161000);
		assertEquals("Izaberite rutu", title());
		assertEquals(Arrays.asList("1:  8 min - bez presedanja", "2:  14 min - bez presedanja"), Arrays.asList(items()));
		Run.dialogItem(0);
		// Walking red, the ride on line 2 blue.
		List<List<String>> lines = lines(app);
		assertEquals(Arrays.asList("178770,161000", "179190,160975", "179240,160940", "179650,160990"), lines.get(1));
		int[] colors = new int[3];
		for (VectorElement e : Run.onMap(app))
			if (e instanceof Line)
				colors[lines.indexOf(points((Line) e))] = ((Line) e).getStyles().getZoomStyle(0).color;
		assertEquals(Arrays.asList(Color.rgb(235, 23, 23), Color.rgb(23, 124, 235), Color.rgb(235, 23, 23)), Arrays.asList(colors[0], colors[1], colors[2]));
		assertEquals(Arrays.asList("Polazak@178800,161000", "Stigli ste na cilj@179620,161000"), markers(app));
		assertEquals(View.VISIBLE, app.autobusView.getVisibility());
		assertEquals("Polazak", app.autobusView.firstText);
		// The path button is hidden while a route is shown: a tap on its place opens nothing.
		icon(app, 3, 2);
		assertEquals("Izaberite rutu", title());
		// The right arrow: the next step, on the panel and on the map.
		icon(app, 1, 3);
		frame(app.autobusView);
		assertEquals("Pešice do stanice Zeleni venac", app.autobusView.firstText);
		assertEquals("178800,161000", server(app.mapView.getFocusPoint()));
		// The info button: the directions list; a row moves the map to its step.
		icon(app, 2, 3);
		BusInfo info = Run.next();
		assertEquals(Arrays.asList("Vreme putovanja: 8 min|", "1. Polazak|", "2. Pešice do stanice Zeleni venac|30 m",
				"3. Od stanice Zeleni venac do stanice Vukov spomenik. Linija: 2|", "4. Pešice do cilja|30 m", "5. Stigli ste na cilj|"), rows(info.getListView()));
		shadowOf(info.getListView()).performItemClick(3);
		later();
		assertTrue(info.isFinishing());
		assertEquals("Od stanice Zeleni venac do stanice Vukov spomenik. Linija: 2", app.autobusView.firstText);
		assertEquals("178770,161000", server(app.mapView.getFocusPoint()));
		// A second search offers its own routes; its route 2 fits the map to that route alone.
		route(app, 1, 178780, 161430, 179650, 160990);
		assertEquals(Arrays.asList("1:  8 min - bez presedanja", "2:  12 min - bez presedanja"), Arrays.asList(items()));
		Run.dialogItem(1);
		later();
		assertEquals("179210,161185", server(app.mapView.getFocusPoint()));

		// The close icon closes the panel and the route; Back then leaves the app.
		AutobusView p = app.autobusView;
		Run.close(app, p, p.closeX1, p.closeY1, p.closeX2, p.closeY2);
		assertEquals(List.of(), lines(app));
		assertTrue(p.getVisibility() != View.VISIBLE && app.isFinishing());
	}

	@Test
	public void carRouteFollowedStepByStep() throws InterruptedException {
		JalleRex app = Run.start();
		route(app, 0, 178815, 161380, 179605, 161440);
		// The right arrow, a swipe to the left on the panel, then the left arrow: the panel's step, the
		// map's focus and the step's point follow.
		icon(app, 1, 3);
		frame(app.routeView);
		swipe(app.routeView);
		frame(app.routeView);
		assertEquals("Skrenite levo u ulicu Resavska, 20 m", app.routeView.description1);
		icon(app, 0, 3);
		frame(app.routeView);
		assertEquals(1, app.iconBar.getIndex());
		assertEquals("Blago levo na autoput Autoput, 1.1 km", app.routeView.description1);
		assertEquals("178810,161400", server(app.mapView.getFocusPoint()));
		assertEquals(12, app.mapView.getZoom(), 0.01);
		boolean point = false;
		for (VectorElement e : Run.onMap(app))
			point |= e instanceof Point && server(((Point) e).getMapPos()).equals("178810,161400");
		assertTrue(point);
		// The info button: the directions list; a row moves the map to its step.
		icon(app, 2, 3);
		RouteInfo info = Run.next();
		assertEquals(Arrays.asList("Vreme putovanja: 1 min|1.2 km", "1. Krenite ulicom Kneza Miloša|30 m", "2. Blago levo na autoput Autoput|1.1 km",
				"3. Skrenite levo u ulicu Resavska|20 m", "4. Stigli ste na cilj|Cilj"), rows(info.getListView()));
		shadowOf(info.getListView()).performItemClick(3);
		later();
		assertTrue(info.isFinishing());
		assertEquals("Skrenite levo u ulicu Resavska, 20 m", app.routeView.description1);
		assertEquals("179610,161420", server(app.mapView.getFocusPoint()));
		// The summary row: the panel goes back to the first step.
		icon(app, 2, 3);
		shadowOf(((RouteInfo) Run.next()).getListView()).performItemClick(0);
		later();
		assertEquals("Krenite ulicom Kneza Miloša, 30 m", app.routeView.description1);

		RouteView p = app.routeView;
		Run.close(app, p, p.closeAreaLeft, p.closeAreaTop, p.closeAreaRight, p.closeAreaBottom);
		assertEquals(List.of(), lines(app));
		assertTrue(p.getVisibility() != View.VISIBLE && app.isFinishing());
	}

	@Test
	public void routeErrorsAreShownAsToasts() {
		JalleRex app = Run.start();
		// The server's error text: the end is far from any road.
		route(app, 0, 179205, 160980, 185000, 168000);
		assertEquals("Ruta nije pronađena", ShadowToast.getTextOfLatestToast());
		// No road between Beograd and Novi Sad: no routes.
		route(app, 0, 179205, 160980, 131000, 111100);
		assertEquals("Nije pronadjeno", ShadowToast.getTextOfLatestToast());
		// A request that fails.
		System.setProperty("http.proxyPort", "1");
		try {
			route(app, 1, 179205, 160980, 178800, 160610);
		} finally {
			server.ApiServer.start();
		}
		assertEquals("Greška u mreži. Proverite internet vezu.", ShadowToast.getTextOfLatestToast());
		assertTrue(lines(app).isEmpty());
		assertTrue(markers(app).isEmpty());
	}

	/** Plans a route of the given kind (0 car, 1 bus, 2 walking) from the drawer, both ends picked on the map. */
	private static void route(JalleRex app, int kind, double x1, double y1, double x2, double y2) {
		Run.drawerRow(app, 1);
		Run.dialogItem(kind);
		Run.dialogItem(2);
		Run.pick(app, x1, y1);
		Run.dialogItem(1);
		Run.pick(app, x2, y2);
	}

	/** The rows of a directions list as the user reads them: "text|text2". */
	private static List<String> rows(ListView list) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			r.add(((TextView) row.findViewById(R.id.text)).getText() + "|" + ((TextView) row.findViewById(R.id.text2)).getText());
		}
		return r;
	}

	private static List<List<String>> lines(JalleRex app) {
		List<List<String>> l = new ArrayList<List<String>>();
		for (VectorElement e : Run.onMap(app))
			if (e instanceof Line)
				l.add(points((Line) e));
		return l;
	}

	/** The route's markers on the map: "userData@x,y". */
	private static List<String> markers(JalleRex app) {
		List<String> m = new ArrayList<String>();
		for (VectorElement e : Run.onMap(app))
			if (e instanceof Marker && !"gps".equals(e.userData))
				m.add(e.userData + "@" + server(((Marker) e).getMapPos()));
		return m;
	}

	/** A tap on the icon bar's button in the given column and row of its 4×4 grid. */
	private static void icon(JalleRex app, int col, int row) {
		IconBar bar = app.iconBar;
		Bitmap b = BitmapFactory.decodeResource(app.getResources(), R.drawable.zoom_in);
		int p = bar.getPaddingRight();
		Run.touch(bar, p * (col + 1) + b.getWidth() * (col + 0.5f), p * (row + 1) + b.getHeight() * (row + 0.5f) + bar.h, false);
	}

	/** A swipe from right to left across the panel. */
	private static void swipe(View panel) {
		long t = SystemClock.uptimeMillis();
		float w = panel.getWidth(), y = panel.getHeight() / 2f;
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.8f, y, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * 0.2f, y, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.2f, y, 0));
		Run.settle();
	}

	/** Lets a panel's slide (at most 300 ms of wall-clock time) end and draws a frame of it, as the screen would. */
	private static void frame(View panel) throws InterruptedException {
		Thread.sleep(350);
		panel.draw(new Canvas());
		Run.settle();
	}

	/** Runs the main looper through the map's delayed moves (250 ms, then a 1 s animation). */
	private static void later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Run.settle();
	}

	private static String title() {
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
	}

	private static String[] items() {
		CharSequence[] c = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems();
		String[] s = new String[c.length];
		for (int i = 0; i < c.length; i++)
			s[i] = c[i].toString();
		return s;
	}

	/** A map point in the server plane, rounded to metres: "x,y". */
	private static String server(MapPos p) {
		return Math.round(p.x + 262144) + "," + Math.round(262144 - p.y);
	}

	private static List<String> points(Line line) {
		List<String> s = new ArrayList<String>();
		for (MapPos p : line.getPoints())
			s.add(server(p));
		return s;
	}
}
