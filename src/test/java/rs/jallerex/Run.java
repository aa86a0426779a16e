package rs.jallerex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.VectorElement;
import com.nutiteq.layers.Layer;
import com.nutiteq.vectorlayers.VectorLayer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the launcher does and lets its work finish: the app's worker threads post
 * their results to the main looper, so each round waits for them and then runs the looper.
 */
public class Run {

	/** Starts the replacement server, then JalleRex, and waits for its start-up work. */
	public static JalleRex start() {
		server.ApiServer.start();
		ActivityController<JalleRex> controller = Robolectric.buildActivity(JalleRex.class).setup();
		settle();
		return controller.get();
	}

	/** Creates the activity that the app started last, as the system would, and waits for its work. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
			settle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the drawer with its button, as the user does, and taps a row of its menu. */
	public static void drawerRow(JalleRex app, int group) {
		DrawerLayout drawer = app.findViewById(R.id.drawer_layout);
		AnimatedExpandableListView list = app.findViewById(R.id.hamburger_list);
		if (!drawer.isDrawerOpen(list))
			touch(app.findViewById(R.id.hamburger_view), 10, 10, false);
		slide(drawer);
		if (!drawer.isDrawerOpen(list))
			throw new AssertionError("The drawer did not open");
		list.performItemClick(list.getChildAt(group), group, list.getItemIdAtPosition(group));
		settle();
		slide(drawer);
	}

	/** Lets the drawer's slide run to its end, as the screen's frames would. */
	private static void slide(DrawerLayout drawer) {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			drawer.computeScroll();
		}
		settle();
	}

	/** A tap on an item of the dialog shown last. */
	public static void dialogItem(int item) {
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		settle();
	}

	/** A tap, or a long press, on the map view at the map point (x, y), which is first moved to its centre. */
	public static void touchMap(JalleRex app, double x, double y, boolean longPress) {
		app.mapView.setFocusPoint(new MapPos(x, y));
		touch(app.mapView, app.mapView.getWidth() / 2f, app.mapView.getHeight() / 2f, longPress);
	}

	/** A tap, or a long press, on the view at (x, y) in its own coordinates. */
	public static void touch(View view, float x, float y, boolean longPress) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? ViewConfiguration.getLongPressTimeout() + 100 : 50));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** Runs the main looper and waits for the app's threads until neither has work left. */
	public static void settle() {
		Set<Thread> done = new HashSet<Thread>();
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean waited = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t != Thread.currentThread() && t.isAlive() && !done.contains(t) && isApp(t)) {
					try {
						t.join(20000);
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
					done.add(t);
					waited = true;
				}
			}
			if (!waited && shadowOf(Looper.getMainLooper()).isIdle())
				return;
		}
	}

	/** The app's threads: its Thread subclasses, the plain threads it starts with a Runnable, and the search history's save. */
	private static boolean isApp(Thread t) {
		return t.getClass().getName().startsWith("rs.jallerex") || t.getName().startsWith("Thread-")
				|| t.getName().equals("saveRecentQuery");
	}

	/** A tap, or a long press, on a shown row of a list; the list waits for the tap timeout before the long press. */
	public static void listRow(android.widget.AbsListView list, int position, boolean longPress) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + (longPress ? ViewConfiguration.getLongPressTimeout() + 100 : 0)));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// A tap is performed once the row's pressed state has shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
		settle();
	}

	/** A tap on row i of the result panel's menu, which its "more" arrow opens first. */
	public static void panelRow(JalleRex app, int i) {
		SearchResult p = app.searchResult;
		if (!p.isMoreMenu)
			touch(p, (p.moreX1 + p.moreX2) / 2f, (p.moreY1 + p.moreY2) / 2f, false);
		touch(p, p.getWidth() / 4f, p.menuY1 + p.lineHeight * i + p.lineHeight / 2f, false);
	}

	/** A tap on a panel's close icon, the box (x1, y1)-(x2, y2), then Back once the panel has slid away. */
	public static void close(JalleRex app, View panel, float x1, float y1, float x2, float y2) throws InterruptedException {
		touch(panel, (x1 + x2) / 2, (y1 + y2) / 2, false);
		MapViewTest.shown(panel);
		app.onBackPressed();
	}

	/** Points the app at a server that answers every request with this body; stop it when done. */
	public static HttpServer answer(String body) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		s.createContext("/", ex -> {
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		System.setProperty("http.proxyPort", String.valueOf(s.getAddress().getPort()));
		return s;
	}

	/** The elements on the map's vector layers. */
	public static List<VectorElement> onMap(JalleRex app) {
		List<VectorElement> r = new ArrayList<VectorElement>();
		for (Layer l : app.mapView.getLayers().getAllLayers())
			if (l instanceof VectorLayer)
				r.addAll(((VectorLayer<?>) l).getAll());
		return r;
	}

	/** Picks a server-plane point on the map, zoomed in: a tap there, then a tap on the label it shows. */
	public static void pick(JalleRex app, double x, double y) {
		app.mapView.setZoom(12);
		touchMap(app, x - 262144, 262144 - y, false);
		touch(app.mapView, app.mapView.getWidth() / 2f, app.mapView.getHeight() / 2f - 10, false);
	}

	/** A fix from the location provider, a moment after the last one. */
	public static void fix(JalleRex app, double lat, double lon) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		settle();
	}
}
