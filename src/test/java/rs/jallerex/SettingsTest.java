/*
 * Checks that changing a setting on the settings screen changes the running app. Each test gets an
 * ActivityController from MapViewTest.start, so open() can pause the main activity under the
 * settings screen and close() can finish that screen and resume the app, as the system would. The
 * setting is then checked after the resume. tap() finds a preference's row by key and clicks it.
 * carRoute() plans one fixed car route through the drawer and returns its directions as text.
 */
package rs.jallerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import rs.jallerex.poi.PoiData;
import rs.jallerex.poi.PoiDataSource;
import rs.jallerex.settings.Settings;

/** Each setting, changed on the settings screen, takes effect in the running app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void routeTypeAndTollChangeTheCarRoute() {
		// The controller is kept, not just the activity, so open() and close() can pause and
		// resume it.
		ActivityController<JalleRex> c = MapViewTest.start();
		JalleRex app = c.get();
		assertTrue(carRoute(app).contains("Autoput"));
		Settings s = open(c);
		tap(s, "toll");
		close(c, s);
		assertFalse(carRoute(app).contains("Autoput"));
		s = open(c);
		tap(s, "toll");
		// The toll setting is turned back on here, so the route that follows differs only in the
		// second route type chosen below.
		tap(s, "route");
		Run.dialogItem(1);
		close(c, s);
		String route = carRoute(app);
		assertFalse(route.contains("Autoput"));
		assertTrue(route.contains("Resavska"));
	}

	@Test
	public void screenSettingsTakeEffect() {
		ActivityController<JalleRex> c = MapViewTest.start();
		JalleRex app = c.get();
		// Two places are written straight to the database, Alfa first, for the list order checked
		// at the end.
		PoiDataSource pds = new PoiDataSource(app);
		pds.open();
		pds.addPoi(poi("Alfa"));
		pds.addPoi(poi("Beta"));
		pds.close();
		// The starting state: rotated map, a "5 km" scale and no wake lock held.
		app.mapView.setMapRotation(45);
		assertEquals("5 km", MapViewTest.scaleText(app));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		Settings s = open(c);
		tap(s, "svetlo");
		tap(s, "zoom");
		tap(s, "scale");
		tap(s, "rotation");
		tap(s, "poi");
		// The "poi" preference opens a choice dialog, and item 1 is picked.
		Run.dialogItem(1);
		close(c, s);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Run.touch(app.iconBar, MapViewTest.COL3, MapViewTest.ROW2, false);
		// After the settings change, a tap on this icon-bar cell leaves the zoom at 6.
		assertEquals(6f, app.mapView.getZoom(), 0);
		assertEquals("", MapViewTest.scaleText(app));
		assertEquals(0f, app.mapView.getMapRotation(), 0);
		Run.drawerRow(app, 4);
		ListView list = Run.<PoiList>next().getListView();
		// The list then shows Beta, the newer row, before Alfa.
		assertEquals(Arrays.asList("Beta ", "Alfa "), MapViewTest.rows(list));
	}

	@Test
	public void tileCacheTurnsOnAndOffAndIsDeleted() throws IOException {
		ActivityController<JalleRex> c = MapViewTest.start();
		JalleRex app = c.get();
		File cache = app.getDatabasePath("planplusmaps");
		assertEquals(cache.getPath(), app.mapView.getOptions().getPersistentCachePath());
		Settings s = open(c);
		tap(s, "cachesave");
		// While cachesave is off the map has no persistent cache path; turning it on again
		// restores the database-folder path.
		assertNull(app.mapView.getOptions().getPersistentCachePath());
		tap(s, "cachesave");
		assertEquals(cache.getPath(), app.mapView.getOptions().getPersistentCachePath());

		// The map engine has filled its cache.
		cache.getParentFile().mkdirs();
		// The file is created so that its removal can be seen.
		assertTrue(cache.createNewFile());
		tap(s, "cachedelete");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Run.settle();
		assertEquals("Keširane mape su obrisane", ShadowToast.getTextOfLatestToast());
		assertFalse(cache.exists());
	}

	@Test
	public void searchesAreKeptOnlyWhileSearchsaveIsOn() {
		ActivityController<JalleRex> c = MapViewTest.start();
		JalleRex app = c.get();
		SearchTest.search(app, "resavska");
		Settings s = open(c);
		tap(s, "searchsave");
		close(c, s);
		SearchTest.search(app, "apoteka");
		s = open(c);
		tap(s, "searchsave");
		close(c, s);
		SearchTest.search(app, "zemun");
		// The search history as the system search UI asks the provider for it.
		Cursor h = app.getContentResolver().query(Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/"
				+ SearchManager.SUGGEST_URI_PATH_QUERY), null, null, new String[] {""}, null);
		assertEquals(1, h.getCount());
		h.moveToFirst();
		assertEquals("apoteka", h.getString(h.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
	}

	// The directions of a car route from Kneza Miloša to Slavija, as the directions list shows them.
	private static String carRoute(JalleRex app) {
		Run.drawerRow(app, 3);
		MapViewTest.carRoute(app, 178815, 161380, 179605, 161440);
		return MapViewTest.routeSteps(app).toString();
	}

	// The drawer's settings row: the settings screen comes up over the app.
	private static Settings open(ActivityController<JalleRex> c) {
		Run.drawerRow(c.get(), 6);
		// The app is paused before the settings screen is made, as it is when that screen covers
		// it; close() resumes it afterwards.
		c.pause();
		return Run.next();
	}

	// Back from the settings screen to the app.
	private static void close(ActivityController<JalleRex> c, Settings s) {
		s.finish();
		c.resume();
		Run.settle();
	}

	// A tap on the preference's row.
	private static void tap(Settings s, String key) {
		ListView list = s.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == s.findPreference(key)) {
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
				Run.settle();
				return;
			}
		throw new AssertionError(key);
	}

	private static PoiData poi(String name) {
		PoiData p = new PoiData();
		// Both places stand at the same point and differ only in name.
		p.x = "179205";
		p.y = "160980";
		p.s1 = name;
		return p;
	}
}
