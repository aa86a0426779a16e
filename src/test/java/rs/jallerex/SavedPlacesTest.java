/*
 * Tests saving places from the result list's long-press dialog and the result panel's menu,
 * listing them in the saved-places screen, opening and deleting them, and starting dial, mail and
 * web intents from all three. The tests drive the app only through Run's helpers, which settle the
 * main looper and the app's threads after each tap. The checks read SQLite directly through
 * saved(), the rows through rows(), the latest dialog's items through items(), and started intents
 * through started().
 */
package rs.jallerex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.nutiteq.geometry.Marker;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SavedPlacesTest {

	/** The names of the saved places in SQLite, oldest first. */
	static String saved(JalleRex app) {
		// Opens its own read-only connection, so it sees only what the app has already written;
		// both cursor and connection are closed, so each call starts fresh.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("poi.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT s1 FROM poi ORDER BY _id", null);
		// An empty table gives "", and "|" goes only before the second and later names, as in
		// "A|B".
		String s = "";
		while (c.moveToNext())
			s += (s.isEmpty() ? "" : "|") + c.getString(0);
		c.close();
		db.close();
		return s;
	}

	/** The first lines of the list's rows. */
	static String rows(ListView list) {
		String s = "";
		for (int i = 0; i < list.getCount(); i++)
			s += (i == 0 ? "" : "|") + SearchTest.row(list, i).split("\n")[0];
		return s;
	}

	static String items() {
		// The latest dialog must be an AlertDialog, or the cast throws.
		return String.join("|", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems());
	}

	static Intent started() {
		// Each call takes the next intent not yet read, or null if there is none.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void addListShowAndDeleteSavedPlaces() throws Exception {
		// Saved places listed newest first.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("poi", "2").commit();
		JalleRex app = Run.start();
		Run.drawerRow(app, 4);
		// With nothing saved, the drawer row only shows a toast and starts no screen.
		assertEquals("Nemate sačuvanih omiljenih lokacija", ShadowToast.getTextOfLatestToast());
		assertNull(started());

		// From a long press in the result list.
		ListView list = SearchTest.search(app, "apoteka").getListView();
		Run.listRow(list, 1, true);
		assertEquals("011 2434 567|www.apotekasvetisava.rs|Dodaj u omiljene lokacije|Postavi kao cilj", items());
		// Item 2 is "Dodaj u omiljene lokacije", as the items above show.
		Run.dialogItem(2);
		assertEquals("Lokacija je dodata u omiljene lokacije", ShadowToast.getTextOfLatestToast());

		// From the result panel's menu; the second time it is a duplicate.
		SearchTest.type(app, "apoteka");
		Run.listRow(SearchTest.hint(app, 0).getListView(), 0, false);
		// Panel menu row 4 saves the shown place; a second tap on the same place is caught as a
		// duplicate and writes no row.
		Run.panelRow(app, 4);
		assertEquals("Lokacija je dodata u omiljene lokacije", ShadowToast.getTextOfLatestToast());
		Run.panelRow(app, 4);
		assertEquals("Lokacija je već u omiljenim lokacijama", ShadowToast.getTextOfLatestToast());
		assertEquals("Apoteka Sveti Sava|Apoteka Zdravlje", saved(app));

		Run.drawerRow(app, 4);
		PoiList poiList = Run.next();
		list = poiList.getListView();
		// The screen lists the rows in the reverse of the SQLite order checked above.
		assertEquals("Apoteka Zdravlje|Apoteka Sveti Sava", rows(list));
		Run.listRow(list, 1, false);
		assertTrue(poiList.isFinishing());
		SearchTest.assertPanel(app, "Apoteka Sveti Sava", "Bulevar kralja Aleksandra 30", "Beograd");
		SearchTest.assertAt(SearchTest.map(179610, 160800), ((Marker) SearchTest.layer(app, "poiLayer").get(0)).getMapPos());

		Run.drawerRow(app, 4);
		list = ((PoiList) Run.next()).getListView();
		Run.listRow(list, 0, true);
		assertEquals("011 3281 234|064 123 4567|centar@apoteka-zdravlje.rs|www.apoteka-zdravlje.rs|Obriši|Postavi kao cilj", items());
		// Item 4 is "Obriši"; the row goes from SQLite and from the open list together.
		Run.dialogItem(4);
		assertEquals("Lokacija je obrisana", ShadowToast.getTextOfLatestToast());
		assertEquals("Apoteka Sveti Sava", saved(app));
		assertEquals("Apoteka Sveti Sava", rows(list));
	}

	@Test
	public void aPanelWithAnErrorTextIsNotSaved() throws Exception {
		JalleRex app = Run.start();
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// A port that was bound and then closed has no listener, so every request through the
		// proxy fails; the finally block restarts the replacement server even if the press throws.
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			Run.touchMap(app, -82939, 101164, true);
		} finally {
			server.ApiServer.start();
		}
		SearchTest.assertPanel(app, "Greška u mreži. Proverite internet vezu.", "", "");
		// Row 0 tries to save; a panel showing an error text is refused with a toast.
		Run.panelRow(app, 0);
		assertEquals("Ova lokacija ne može biti dodana", ShadowToast.getTextOfLatestToast());
		assertEquals("", saved(app));
	}

	@Test
	public void callMailAndWebFromPanelListAndSavedPlaces() throws Exception {
		JalleRex app = Run.start();
		SearchTest.type(app, "apoteka");
		Run.listRow(SearchTest.hint(app, 0).getListView(), 0, false);
		Run.panelRow(app, 0);
		Intent i = started();
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		// The spaced number "011 3281 234" is dialled without its spaces.
		assertEquals("tel:0113281234", i.getDataString());
		Run.panelRow(app, 1);
		assertEquals("tel:0641234567", started().getDataString());
		Run.panelRow(app, 2);
		i = started();
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		assertEquals("Pošalji e-mail", i.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = i.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:centar@apoteka-zdravlje.rs", mail.getDataString());
		Run.panelRow(app, 3);
		i = started();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://www.apoteka-zdravlje.rs", i.getDataString());

		// A long press in the result list: Objekti, phone, mobile, e-mail, web, save, destination.
		ListView list = SearchTest.search(app, "apoteka").getListView();
		Run.listRow(list, 0, true);
		// Dialog items run Objekti 0, phone 1, mobile 2, so item 2 dials the mobile, 0641234567.
		Run.dialogItem(2);
		i = started();
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals("tel:0641234567", i.getDataString());

		// A long press in the saved places: phone, mobile, e-mail, web, delete, destination.
		Run.panelRow(app, 4);
		Run.drawerRow(app, 4);
		list = ((PoiList) Run.next()).getListView();
		Run.listRow(list, 0, true);
		// Without Objekti, web moves to index 3 and e-mail to 2.
		Run.dialogItem(3);
		i = started();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://www.apoteka-zdravlje.rs", i.getDataString());
		Run.listRow(list, 0, true);
		Run.dialogItem(2);
		assertEquals("mailto:centar@apoteka-zdravlje.rs", ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
	}
}
