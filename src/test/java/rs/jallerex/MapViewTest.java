package rs.jallerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.Line;
import com.nutiteq.geometry.Marker;
import com.nutiteq.geometry.VectorElement;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The map view, my location, clearing and the version check, driven through the running app. */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
	// The icon bar's grid at density 1: 48 px cells, 8 px gaps, under a 50 px band. Column 3 and
	// the centres of its rows 2 and 3; info is column 2 of row 3.
	static final float COL3 = 200, ROW2 = 194, ROW3 = 250, INFO = 144;
	// Default centre, map units.
	static final MapPos CENTRE = new MapPos(-82939, 101164);

	@After
	public void reset() {
		server.ApiServer.setVersion(null);
	}

	@Test
	public void viewIsRestoredAndZoomButtonsStep() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("zoom", true).commit();
		ActivityController<JalleRex> c = start();
		JalleRex app = c.get();
		assertNear(CENTRE, app.mapView.getFocusPoint(), 1);
		assertEquals(5f, app.mapView.getZoom(), 0);
		assertEquals("5 km", scaleText(app));
		Run.touch(app.iconBar, COL3, ROW2, false);
		assertEquals(6f, app.mapView.getZoom(), 0);
		assertEquals("2 km", scaleText(app));
		// The user pans, turns and tilts the map.
		app.mapView.setFocusPoint(new MapPos(-82000, 101500));
		app.mapView.setMapRotation(90);
		app.mapView.setTilt(60);
		Run.settle();
		assertEquals(90, north(app), 3);
		c.pause().stop().destroy();

		app = Run.start();
		assertNear(new MapPos(-82000, 101500), app.mapView.getFocusPoint(), 1);
		assertEquals(6f, app.mapView.getZoom(), 0.001);
		assertEquals(90f, app.mapView.getMapRotation(), 0.001);
		assertEquals(60f, app.mapView.getTilt(), 0.001);
		assertEquals(90, north(app), 3);
		for (int i = 0; i < 4; i++)
			Run.touch(app.iconBar, COL3, ROW3, false);
		assertEquals(3f, app.mapView.getZoom(), 0);
		for (int i = 0; i < 11; i++)
			Run.touch(app.iconBar, COL3, ROW2, false);
		assertEquals(13f, app.mapView.getZoom(), 0);
		assertEquals("20 m", scaleText(app));
	}

	@Test
	public void myLocationFollowsTheFixAndTheHeading() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		shadowOf(sensors).addSensor(rotationVector);
		JalleRex app = Run.start();
		// On without a fix: the user is asked to wait.
		Run.touch(app.iconBar, COL3, ROW3, false);
		assertEquals(app.getString(R.string.gps_wait), ShadowToast.getTextOfLatestToast());
		Run.fix(app, 44.8163, 20.4599);
		MapPos at = gpsMarker(app).getMapPos();
		assertNear(CENTRE, at, 1500);
		assertNear(CENTRE, app.mapView.getFocusPoint(), 1);
		// Fix: the map centres on the marker and follows the next fix; the heading turns no map.
		Run.touch(app.iconBar, COL3, ROW3, false);
		assertNear(at, app.mapView.getFocusPoint(), 0);
		Run.fix(app, 44.8100, 20.4599);
		assertTrue(gpsMarker(app).getMapPos().y < at.y - 500);
		assertNear(gpsMarker(app).getMapPos(), app.mapView.getFocusPoint(), 0);
		heading(sensors, rotationVector, 90);
		assertEquals(0f, app.mapView.getMapRotation(), 0);
		// Turn: facing east, the map turns so that north is on the left.
		Run.touch(app.iconBar, COL3, ROW3, false);
		heading(sensors, rotationVector, 90);
		assertEquals(270f, app.mapView.getMapRotation(), 0.5);
		assertEquals(270, north(app), 3);
		// On again: the map no longer follows.
		Run.touch(app.iconBar, COL3, ROW3, false);
		MapPos focus = app.mapView.getFocusPoint();
		Run.fix(app, 44.8163, 20.4599);
		assertNear(at, gpsMarker(app).getMapPos(), 0);
		assertNear(focus, app.mapView.getFocusPoint(), 0);
	}

	@Test
	public void locationOffOpensTheLocationSettings() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		JalleRex app = Run.start();
		Run.touch(app.iconBar, COL3, ROW3, false);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.gps_settings), shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Run.settle();
		assertFalse(alert.isShowing());
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}

	@Test
	public void clearEmptiesTheMapAndBackClosesThePanel() throws InterruptedException {
		JalleRex app = Run.start();
		app.mapView.setZoom(12);
		Run.touchMap(app, CENTRE.x, CENTRE.y, true);
		assertEquals(View.VISIBLE, app.searchResult.getVisibility());
		assertEquals(1, elements(app, "long").size());
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Run.settle();
		assertNotEquals(View.VISIBLE, shown(app.searchResult));
		assertEquals(0, elements(app, "long").size());

		carRoute(app, 178815, 161380, 179605, 161440);
		assertEquals(View.VISIBLE, app.routeView.getVisibility());
		assertEquals(1, elements(app, null).size());
		Run.drawerRow(app, 3);
		assertNotEquals(View.VISIBLE, shown(app.routeView));
		assertEquals(0, elements(app, null).size());
		assertEquals(0, elements(app, "").size());
		// The path button is back: it opens the route dialog.
		Run.touch(app.iconBar, COL3, ROW2, false);
		assertEquals(app.getString(R.string.car), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems()[0]);
	}

	@Test
	public void newerVersionBlocksTheApp() {
		server.ApiServer.setVersion("2");
		JalleRex app = Run.start();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Molimo Vas instalirajte najnoviju verziju aplikacije", shadowOf(dialog).getMessage().toString());
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Run.settle();
		assertEquals("market://details?id=rs.jallerex", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void versionCheckStaysQuietWhenCurrentOrOffline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		server.ApiServer.setVersion("2");
		JalleRex app = Run.start();
		assertEquals(app.getString(R.string.not_online), ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowDialog.getLatestDialog());

		shadowOf(cm).setActiveNetworkInfo(online);
		server.ApiServer.setVersion("1");
		Run.start();
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	static ActivityController<JalleRex> start() {
		server.ApiServer.start();
		ActivityController<JalleRex> c = Robolectric.buildActivity(JalleRex.class).setup();
		Run.settle();
		return c;
	}

	/** A car route from the path button (zoom buttons off), both ends picked on the map (server plane). */
	static void carRoute(JalleRex app, double x1, double y1, double x2, double y2) {
		Run.touch(app.iconBar, COL3, ROW2, false);
		Run.dialogItem(0);
		Run.dialogItem(2);
		Run.pick(app, x1, y1);
		Run.dialogItem(1);
		Run.pick(app, x2, y2);
	}

	/** The rows of the directions list that the info button opens. */
	static List<String> routeSteps(JalleRex app) {
		Run.touch(app.iconBar, INFO, ROW3, false);
		return rows(Run.<RouteInfo>next().getListView());
	}

	/** The texts of each row of a list, joined. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** The panel's visibility once the screen has drawn its slide, timed by the wall clock, to the end. */
	static int shown(View panel) throws InterruptedException {
		Canvas screen = new Canvas();
		for (int i = 0; i < 20 && panel.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			panel.draw(screen);
		}
		return panel.getVisibility();
	}

	/** What the scale bar writes. */
	static String scaleText(JalleRex app) {
		final String[] text = {""};
		app.scaleBarView.draw(new Canvas() {
			@Override
			public void drawText(String s, float x, float y, Paint paint) {
				text[0] = s;
			}
		});
		return text[0];
	}

	/** Where the compass needle's red end points, in degrees clockwise from screen up. */
	static double north(JalleRex app) {
		final float[] turn = {0, Float.NaN};
		app.findViewById(R.id.compassView).draw(new Canvas() {
			@Override
			public void rotate(float degrees) {
				turn[0] += degrees;
			}

			@Override
			public void drawPath(Path path, Paint paint) {
				// The red half of the needle points up from the centre before the turn.
				if (Color.red(paint.getColor()) > 200 && Color.green(paint.getColor()) < 100)
					turn[1] = turn[0];
			}
		});
		return (turn[1] % 360 + 360) % 360;
	}

	// The rotation vector of a device lying flat whose top faces the heading (degrees from north).
	private static void heading(SensorManager sensors, Sensor sensor, double degrees) {
		double half = Math.toRadians(-degrees) / 2;
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());
		Run.settle();
	}

	private static Marker gpsMarker(JalleRex app) {
		return (Marker) elements(app, "gps").get(0);
	}

	/** The markers on the map with this userData; null: the lines; "": every marker but the gps one. */
	static List<VectorElement> elements(JalleRex app, String userData) {
		List<VectorElement> found = new ArrayList<VectorElement>();
		for (VectorElement e : Run.onMap(app))
			if (userData == null ? e instanceof Line : e instanceof Marker && (userData.isEmpty() ? !"gps".equals(e.userData) : userData.equals(e.userData)))
				found.add(e);
		return found;
	}

	static void assertNear(MapPos expected, MapPos actual, double metres) {
		assertTrue("was " + actual.x + "," + actual.y, Math.hypot(expected.x - actual.x, expected.y - actual.y) <= metres + 0.01);
	}
}
