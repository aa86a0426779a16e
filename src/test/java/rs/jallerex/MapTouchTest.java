/*
 * Drives JalleRex under Robolectric with taps and long presses on the map view, then checks the
 * search-result panel, the map elements tagged by userData, toasts and dialogs. The helper touch
 * converts points of the server plane to map units before passing them to Run.touchMap, and shown
 * scans Run.onMap for a tag. Each test starts its own app with Run.start. The test that routes
 * HTTP through a silent proxy calls server.ApiServer.start() once it is done.
 */
package rs.jallerex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.VectorElement;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rs.jallerex.poi.PoiDataSource;

/** A long press asks for the address of the point, a tap for what is there. */
@RunWith(RobolectricTestRunner.class)
public class MapTouchTest {

	/** A tap or long press on the map view at a point of the server plane (X east, Y south). */
	static void touch(JalleRex app, double x, double y, boolean longPress) {
		// The server plane and map units share the origin offset 262144 with Y flipped, for
		// example (179205, 160980) becomes (-82939, 101164), which is the default map centre.
		Run.touchMap(app, x - 262144, 262144 - y, longPress);
	}

	/** Whether an element with this userData is on the map. */
	static boolean shown(JalleRex app, String tag) {
		// Returns on the first match, and calling equals on the tag means an element whose
		// userData is null simply does not match.
		for (VectorElement e : Run.onMap(app))
			if (tag.equals(e.userData))
				return true;
		return false;
	}

	@Test
	public void longPressShowsAddressThatMenuSaves() {
		JalleRex app = Run.start();
		touch(app, 179205, 160980, true);
		SearchResult panel = app.searchResult;
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("Đure Jakšića 31", panel.primaryText);
		assertEquals("Beograd", panel.secondaryText);
		assertEquals(true, shown(app, "long"));

		// The menu's rows: save, set as start, set as destination (no contacts here).
		Run.touch(panel, (panel.moreX1 + panel.moreX2) / 2, (panel.moreY1 + panel.moreY2) / 2, false);
		// menuY1 plus half a line height is the middle of the first row (save), so the toast and
		// the saved entry follow.
		Run.touch(panel, panel.getWidth() / 2, panel.menuY1 + panel.lineHeight / 2, false);
		assertEquals(app.getString(R.string.poi_added), ShadowToast.getTextOfLatestToast());
		PoiDataSource saved = new PoiDataSource(app);
		saved.open();
		// The saved entry's s1 joins the panel's primary and secondary texts with a comma.
		assertEquals("Đure Jakšića 31, Beograd", saved.getAllPoi(1).get(0).s1);
		Run.touch(panel, (panel.moreX1 + panel.moreX2) / 2, (panel.moreY1 + panel.moreY2) / 2, false);
		// Three half line heights is the middle of the second row, set as start, after which the
		// app asks for the end point.
		Run.touch(panel, panel.getWidth() / 2, panel.menuY1 + panel.lineHeight * 3 / 2, false);
		assertEquals(app.getString(R.string.end_p), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void longPressWithoutAddress() throws Exception {
		JalleRex app = Run.start();
		touch(app, 185000, 168000, true);
		// The server has no address here, and the panel's first row then refuses to save with a
		// toast.
		assertEquals("Ne postoji reverzni geokod za ovu tačku", app.searchResult.primaryText);
		Run.panelRow(app, 0);
		assertEquals("Ova lokacija ne može biti dodana", ShadowToast.getTextOfLatestToast());

		// A proxy that takes the connection and never answers: "loading" shows until it fails.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Port 0 picks a free loopback port, and the socket is never accepted or answered, so a
		// request sent through it hangs.
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		// Centring the map on the address point makes the view's centre cx, cy that point.
		app.mapView.setFocusPoint(new MapPos(179205 - 262144, 262144 - 160980));
		float cx = app.mapView.getWidth() / 2f, cy = app.mapView.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		app.mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cx, cy, 0));
		// Waiting past the long-press timeout lets the long press fire before ACTION_UP arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		app.mapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, cx, cy, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.address_loading), app.searchResult.primaryText);
		// Closing the socket makes the pending request fail, and settling lets the panel switch to
		// the network error text.
		silent.close();
		Run.settle();
		assertEquals(app.getString(R.string.network_error), app.searchResult.primaryText);
		server.ApiServer.start();
	}

	@Test
	public void tapShowsObjectWithContacts() {
		JalleRex app = Run.start();
		app.mapView.setZoom(12);
		touch(app, 179110, 160901, false);
		SearchResult panel = app.searchResult;
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertArrayEquals(new String[] {"Apoteka Zdravlje", "Knez Mihailova 40", "Beograd"},
				new String[] {panel.primaryText, panel.secondaryText, panel.tertiaryText});
		assertArrayEquals(new String[] {"011 3281 234", "064 123 4567", "centar@apoteka-zdravlje.rs", "www.apoteka-zdravlje.rs"},
				new String[] {panel.tel, panel.mob, panel.email, panel.web});
		assertEquals(true, shown(app, "obj"));
	}

	@Test
	@Config(qualifiers = "xxxhdpi")
	public void tapAsksNothingUpToZoomAndWhichOfSeveralObjects() {
		JalleRex app = Run.start();
		// At zoom 10.7 a tap asks the server nothing, so neither the panel nor the "obj" marker
		// appears.
		app.mapView.setZoom(10.7f);
		touch(app, 179110, 160901, false);
		assertNotEquals(View.VISIBLE, app.searchResult.getVisibility());
		assertEquals(false, shown(app, "obj"));

		app.mapView.setZoom(12);
		touch(app, 179203, 160734, false);
		AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Izaberite objekat", shadowOf(choose).getTitle());
		assertArrayEquals(new CharSequence[] {"Knjižara Plato", "Kafe Plato"}, shadowOf(choose).getItems());
		Run.dialogItem(1);
		assertEquals("Kafe Plato", app.searchResult.primaryText);
		assertEquals(View.VISIBLE, app.searchResult.getVisibility());
		assertEquals(true, shown(app, "obj"));

		// Market Maxi and the stop Zeleni venac, 82 m apart, both within the 64 m radius: the nearer shows.
		app.mapView.setZoom(11);
		// This point is nearer Market Maxi, and the next one is nearer the stop, whose name
		// gradskiView shows as lineName.
		touch(app, 178784, 160950, false);
		assertEquals("Market Maxi", app.searchResult.primaryText);
		touch(app, 178778, 160971, false);
		assertEquals("Zeleni venac", app.gradskiView.lineName);
	}
}
