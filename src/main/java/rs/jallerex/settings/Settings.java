/*
 * Loads the preference screen, colours the title bar according to the API level, and then attaches
 * a listener to each preference looked up by key. Every listener returns true, so the framework
 * saves the new value. The listeners write to JalleRex.instance and its views, so that instance
 * must be set before this screen opens. The cache toggle does its work on a new thread. The
 * cache-delete preference only gets its dialog texts here; its confirm action lives in
 * OptionDialogPreference.
 */
package rs.jallerex.settings;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewParent;

import rs.jallerex.JalleRex;
import rs.jallerex.R;

/**
 * Preference screen built from R.layout.settings; each change listener copies the new value into
 * the shared JalleRex.instance fields right away.
 */
public class Settings extends PreferenceActivity {

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitleColor(Color.WHITE);

		// This must run before any findPreference call, because those lookups return null until
		// the preferences are inflated.
		addPreferencesFromResource(R.layout.settings);
		
		// On Ice Cream Sandwich and later, the action bar takes JalleRex.COLOR and an icon. Older
		// versions have no action bar, so the parent of the title view is given a fixed RGB colour
		// instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(JalleRex.COLOR)));
            getActionBar().setIcon(R.drawable.settings_action);
		} else {
			View view = getWindow().findViewById(android.R.id.title);
			// Both the title view and its parent are checked, because either lookup can come back
			// null; in that case the bar keeps its default look.
			if (view != null) {
				ViewParent parent = view.getParent();
				if (parent != null && parent instanceof View) {
					View parentView = (View) parent;
					parentView.setBackgroundColor(Color.rgb(23, 144, 239));
				}
			}
		}

		// Each key must match one in the settings XML. A missing key makes the next line throw
		// NullPointerException, and a preference of another type throws ClassCastException at the
		// cast.
		ListPreference route = (ListPreference) findPreference("route");
		route.setNegativeButtonText(getResources().getString(R.string.back));
		
		route.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object o) {
				// The ListPreference value arrives as a String: "1" gives routeType 1 and "2"
				// gives routeType 2. Any other value leaves routeType unchanged but is still
				// saved, because the listener returns true.
				String route = o.toString();

				if (route.equals("1")) {
					JalleRex.instance.routeType = 1;
				} else if (route.equals("2")) {
					JalleRex.instance.routeType = 2;
				}
				return true;
			}
		});

		CheckBoxPreference toll = (CheckBoxPreference) findPreference("toll");
		toll.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object o) {
				// A CheckBoxPreference passes a Boolean, whose toString is "true" or "false".
				// Checked maps to toll 1 and unchecked to toll 2, not to 1 and 0.
				if (o.toString().equals("true"))
					JalleRex.instance.toll = 1;
				else if (o.toString().equals("false"))
					JalleRex.instance.toll = 2;

				return true;
			}
		});

		CheckBoxPreference svetlo = (CheckBoxPreference) findPreference("svetlo");
		svetlo.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object o) {
				if (o.toString().equals("true"))
					JalleRex.instance.isSvetlo = true;
				else if (o.toString().equals("false"))
					JalleRex.instance.isSvetlo = false;

				return true;
			}
		});
		
		CheckBoxPreference zoom = (CheckBoxPreference) findPreference("zoom");
		zoom.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object o) {
				if (o.toString().equals("true"))
					JalleRex.instance.isZoom = true;
				else if (o.toString().equals("false"))
					JalleRex.instance.isZoom = false;

				// postInvalidate makes the icon bar redraw with the new isZoom flag; unlike
				// invalidate, it may be called from any thread.
				JalleRex.instance.iconBar.postInvalidate();
				return true;
			}
		});
		
		CheckBoxPreference scale = (CheckBoxPreference) findPreference("scale");
		scale.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object o) {
				if (o.toString().equals("true"))
					JalleRex.instance.isScale = true;
				else if (o.toString().equals("false"))
					JalleRex.instance.isScale = false;

				// The scale bar is redrawn so that it shows or hides according to the new isScale
				// flag.
				JalleRex.instance.scaleBarView.postInvalidate();
				return true;
			}
		});
		
		CheckBoxPreference rotation = (CheckBoxPreference) findPreference("rotation");
		rotation.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object o) {
				if (o.toString().equals("true")){
					JalleRex.instance.isRotation = true;
					JalleRex.instance.mapView.getConstraints().setRotatable(true);
				} else if (o.toString().equals("false")) {
					// Besides clearing the flag, turning rotation off stops the icon bar's
					// rotation and resets the map to 0 degrees, so the map is not left at its last
					// angle.
					JalleRex.instance.isRotation = false;
					JalleRex.instance.iconBar.stopRotation();
					JalleRex.instance.mapView.getConstraints().setRotatable(false);
					JalleRex.instance.mapView.setMapRotation(0);
				}

				return true;
			}
		});

		ListPreference poi = (ListPreference) findPreference("poi");
		poi.setNegativeButtonText(getResources().getString(R.string.back));
		
		poi.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object o) {
				String poi = o.toString();

				// Only "1", "2" and "3" change poi; any other value is saved but ignored here.
				if (poi.equals("1")) {
					JalleRex.instance.poi = 1;
				} else if (poi.equals("2")) {
					JalleRex.instance.poi = 2;
				} else if (poi.equals("3")) {
					JalleRex.instance.poi = 3;
				}
				return true;
			}
		});

		CheckBoxPreference cache = (CheckBoxPreference) findPreference("cachesave");
		cache.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					final Object o) {

				// The listener returns true before setCache or unsetCache finishes, and no result
				// comes back. The parameter o is final so that this runnable can read it.
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						if (o.toString().equals("true"))
							JalleRex.instance.setCache();
						else if (o.toString().equals("false"))
							JalleRex.instance.unsetCache();
					}
				});
				t.start();
				return true;
			}
		});
		
		CheckBoxPreference searchSave = (CheckBoxPreference) findPreference("searchsave");
		searchSave.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object o) {
				if (o.toString().equals("true"))
					JalleRex.instance.isSearchSave = true;
				else if (o.toString().equals("false"))
					JalleRex.instance.isSearchSave = false;

				return true;
			}
		});

		// Only the button and message texts are set here; the positive answer is handled in
		// OptionDialogPreference.onDialogClosed.
		OptionDialogPreference cacheDelete = (OptionDialogPreference) findPreference("cachedelete");
		cacheDelete.setNegativeButtonText("Nazad");
		cacheDelete.setPositiveButtonText("Da");
		cacheDelete.setDialogMessage("Da li ste sigurni da želite da obrišete keširane mape sa memorije uređaja?");
	}

	/**
	 * This adds nothing beyond the superclass call.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
