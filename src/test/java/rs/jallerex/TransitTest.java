package rs.jallerex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.Line;
import com.nutiteq.geometry.Marker;
import com.nutiteq.geometry.VectorElement;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowToast;

import rs.jallerex.publictransport.GradskiLines;

/** City transport lines and the bus stop panel. */
@RunWith(RobolectricTestRunner.class)
public class TransitTest {

	/**
	 * Robolectric's default graphics measure no glyphs, so the stop panel's line boxes, sized from
	 * the bounds of "1000", would have no area: text gets 0.55 em a character and 0.7 em of height.
	 */
	@Implements(Paint.class)
	public static class TextBounds extends ShadowPaint {
		@Implementation
		protected void getTextBounds(String text, int start, int end, Rect bounds) {
			bounds.set(0, Math.round(-0.7f * getTextSize()), Math.round(0.55f * getTextSize() * (end - start)), 0);
		}
	}

	/** The lines drawn on the map. */
	static List<Line> lines(JalleRex app) {
		List<Line> r = new ArrayList<Line>();
		for (VectorElement e : Run.onMap(app))
			if (e instanceof Line)
				r.add((Line) e);
		return r;
	}

	/** The names of the stop markers on the map, from their "stops;name;…" userData. */
	static List<String> stops(JalleRex app) {
		List<String> r = new ArrayList<String>();
		for (VectorElement e : Run.onMap(app))
			if (e.userData instanceof String && ((String) e.userData).startsWith("stops;"))
				r.add(((String) e.userData).split(";")[1]);
		return r;
	}

	/** A line is drawn 250 ms after its data has come. */
	static void drawn() {
		Run.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** A tap on a row of a list. */
	static void tapRow(ListView list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** The two texts of a row of the line list: name with type, and direction. */
	static String[] row(ListView list, int row) {
		LinearLayout v = (LinearLayout) list.getAdapter().getView(row, null, list);
		return new String[] {((TextView) v.getChildAt(0)).getText().toString(), ((TextView) v.getChildAt(1)).getText().toString()};
	}

	@Test
	public void cityLineIsDrawnWithItsStops() {
		JalleRex app = Run.start();
		Run.drawerRow(app, 5);
		AlertDialog cities = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Gradski prevoz", shadowOf(cities).getTitle());
		assertArrayEquals(new CharSequence[] {"Beograd", "Novi Sad"}, shadowOf(cities).getItems());
		Run.dialogItem(0);
		GradskiLines list = Run.next();
		ListView rows = list.getListView();
		assertEquals(4, rows.getAdapter().getCount());
		assertArrayEquals(new String[] {"26  -  autobus", "Kalemegdan - Slavija"}, row(rows, 0));
		assertArrayEquals(new String[] {"41  -  trolejbus", "Savski trg - Vukov spomenik"}, row(rows, 2));

		tapRow(rows, 0);
		drawn();
		assertTrue(list.isFinishing());
		assertEquals(1, lines(app).size());
		assertEquals(List.of("Kalemegdan", "Studentski trg", "Trg Republike", "Slavija"), stops(app));
		// Fitted: the line's box is centred and fills the view's width or height.
		double minX = 1e9, maxX = -1e9, minY = 1e9, maxY = -1e9;
		for (MapPos p : lines(app).get(0).getPoints()) {
			minX = Math.min(minX, p.x);
			maxX = Math.max(maxX, p.x);
			minY = Math.min(minY, p.y);
			maxY = Math.max(maxY, p.y);
		}
		MapPos focus = app.mapView.getFocusPoint();
		assertEquals((minX + maxX) / 2, focus.x, 1);
		assertEquals((minY + maxY) / 2, focus.y, 1);
		double perPixel = 524288 / (256 * Math.pow(2, app.mapView.getZoom()) * app.density);
		assertEquals(1, Math.max((maxX - minX) / app.mapView.getWidth(), (maxY - minY) / app.mapView.getHeight()) / perPixel, 0.01);

		// Stops show from zoom 9 up.
		app.mapView.setZoom(8.9f);
		assertEquals(List.of(), stops(app));
		app.mapView.setZoom(9);
		assertEquals(4, stops(app).size());

		// The second time the cities come without loading.
		int dialogs = ShadowDialog.getShownDialogs().size();
		Run.drawerRow(app, 5);
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		assertEquals("Gradski prevoz", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	@Config(qualifiers = "w240dp", shadows = TextBounds.class)
	public void stopPanelDrawsTheTappedLine() throws InterruptedException {
		JalleRex app = Run.start();
		app.mapView.setZoom(12);
		MapTouchTest.touch(app, 179240, 160940, false);
		GradskiView panel = app.gradskiView;
		// Clear the map closes the stop panel; a second tap shows it again.
		Run.drawerRow(app, 3);
		assertTrue(MapViewTest.shown(panel) != View.VISIBLE);
		MapTouchTest.touch(app, 179240, 160940, false);
		assertEquals("Trg Republike", panel.lineName);
		assertEquals(List.of("26", "2", "83"), panel.line);

		// Two boxes a page on this screen: "83" is the first box of the second page. The page
		// turns when the panel draws the end of its slide (wall clock, at most 300 ms).
		Run.touch(panel, (panel.rightX1 + panel.rightX2) / 2, (panel.rightY1 + panel.rightY2) / 2, false);
		Thread.sleep(350);
		panel.draw(new Canvas(Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals(1, panel.currentPage);
		Run.touch(panel, panel.linesX1 + panel.lineWidth / 2, (panel.linesY1 + panel.linesY2) / 2, false);
		drawn();
		assertEquals(1, lines(app).size());
		assertEquals(List.of("Studentski trg", "Trg Republike", "Slavija"), stops(app));
		// The line starts at its first stop, Studentski trg.
		MapPos start = lines(app).get(0).getPoints().get(0);
		assertArrayEquals(new double[] {179150, 160575}, new double[] {start.x + 262144, 262144 - start.y}, 1);

		// A tap on a stop of the drawn line shows that stop's lines and marks the stop.
		MapTouchTest.touch(app, 179640, 161440, false);
		assertEquals("Slavija", panel.lineName);
		assertEquals(List.of("26", "41", "83"), panel.line);
		MapPos stop = null;
		for (VectorElement e : Run.onMap(app))
			if ("bus".equals(e.userData))
				stop = ((Marker) e).getMapPos();
		assertArrayEquals(new double[] {179640, 161440}, new double[] {stop.x + 262144, 262144 - stop.y}, 1);

		// The close icon closes the panel and its line; Back then leaves the app.
		Run.close(app, panel, panel.closeX1, panel.closeY1, panel.closeX2, panel.closeY2);
		assertEquals(List.of(), lines(app));
		assertTrue(panel.getVisibility() != View.VISIBLE && app.isFinishing());
	}

	@Test
	public void backClosesTheLine() {
		JalleRex app = Run.start();
		Run.drawerRow(app, 5);
		Run.dialogItem(0);
		GradskiLines list = Run.next();
		tapRow(list.getListView(), 1);
		drawn();
		assertEquals(List.of("Zeleni venac", "Trg Republike", "Vukov spomenik"), stops(app));

		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Run.settle();
		assertEquals(List.of(), lines(app));
		assertEquals(List.of(), stops(app));
		assertTrue(!app.isFinishing());
	}

	@Test
	public void cityListLoadErrors() throws Exception {
		JalleRex app = Run.start();
		// Nothing listens on the proxy's port.
		ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		gone.close();
		System.setProperty("http.proxyPort", String.valueOf(gone.getLocalPort()));
		Run.drawerRow(app, 5);
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

		// A server that answers every request with an empty object.
		HttpServer bad = Run.answer("{}");
		Run.drawerRow(app, 5);
		bad.stop(0);
		assertEquals(app.getString(R.string.parsing_error), ShadowToast.getTextOfLatestToast());

		// After a failed load the row loads the cities again.
		server.ApiServer.start();
		Run.drawerRow(app, 5);
		assertEquals("Gradski prevoz", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

		// A line whose type is missing is left out of the city's list.
		HttpServer lines = Run.answer("{\"lines\":[{\"id\":1,\"name\":\"26\",\"direction\":\"Kalemegdan - Slavija\",\"type\":1},"
				+ "{\"id\":2,\"name\":\"2\",\"direction\":\"Zeleni venac - Vukov spomenik\"}]}");
		Run.dialogItem(0);
		ListView rows = ((GradskiLines) Run.next()).getListView();
		lines.stop(0);
		assertEquals(1, rows.getAdapter().getCount());
		assertArrayEquals(new String[] {"26  -  autobus", "Kalemegdan - Slavija"}, row(rows, 0));
	}
}
