package rs.jallerex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nutiteq.components.MapPos;
import com.nutiteq.projections.Projection;

import java.io.File;
import java.util.ArrayList;

import rs.jallerex.poi.PoiData;
import rs.jallerex.poi.PoiDataSource;
import rs.jallerex.publictransport.GradskiCity;
import rs.jallerex.settings.Settings;

public class JalleRex extends Activity implements OrientationManager.OnChangedListener {

	public static JalleRex instance;
	
	private LocationManager locationManager;

	public MapPos locationPos;

	public float density;

	public boolean isSvetlo;
	public MyMapView mapView;
	public Projection projection;
	public Autocomplete2 autocomplete2;
	private PoiDataSource pds;
	public String back;

	public IconBar iconBar;
	public int width;
	public int height;
	private Intent i;
	
	boolean isUpdate;
	
	private CompassView compassView;
	public Display display;

	boolean isMyTablet;

	private PowerManager.WakeLock wl;

	public GoogleAnalyticsTracker tracker;
	
	public boolean isLocationFixed;
	public boolean isGPSstarted;
	
	public boolean isStartPoint;
	public boolean isStartPoint2;
	public boolean isStartPoint3;
	public boolean isStartPoint4;
	public boolean isStartPoint5;
	public boolean isStartPoint6;
	public boolean isEndPoint;
	
	private boolean isGPSdialog;
	private boolean isGPSdialog2;
	private boolean isGPSdialog3;
	private boolean isGPSdialog4;
	private boolean isGPSdialog5;
	private boolean isGPSdialog6;
	
	private boolean isHamburgerMenuActivated;
	private boolean ishamburgerClosed;
	private DrawerLayout hamburgerMenuLayout;
	private AnimatedExpandableListView hamburgerMenuList;
	private MyAdapter adapter;
	
	private void setHamburgerListeners() {
		// getChildAt counts only laid-out visible children, so rows 1 to 6 must exist when this
		// runs.
		hamburgerMenuList.getChildAt(1).setOnTouchListener(new View.OnTouchListener() {
			
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any event other than ACTION_DOWN leaves clickNumber at -1, so a move or cancel
				// also clears the highlight. Returning false lets the list still handle the click
				// and scroll.
				clickNumber = -1;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					clickNumber = 1;
					adapter.notifyDataSetChanged();
				}else {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						clickNumber = -1;
					}
					adapter.notifyDataSetChanged();
				}
				return false;
			}
		});
		hamburgerMenuList.getChildAt(2).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				clickNumber = -1;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					clickNumber = 2;
					adapter.notifyDataSetChanged();
				}else {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						clickNumber = -1;
					}
					adapter.notifyDataSetChanged();
				}
				return false;
			}
		});
		hamburgerMenuList.getChildAt(3).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				clickNumber = -1;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					clickNumber = 3;
					adapter.notifyDataSetChanged();
				}else {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						clickNumber = -1;
					}
					adapter.notifyDataSetChanged();
				}
				return false;
			}
		});
		hamburgerMenuList.getChildAt(4).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				clickNumber = -1;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					clickNumber = 4;
					adapter.notifyDataSetChanged();
				}else {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						clickNumber = -1;
					}
					adapter.notifyDataSetChanged();
				}
				return false;
			}
		});
		hamburgerMenuList.getChildAt(5).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				clickNumber = -1;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					clickNumber = 5;
					adapter.notifyDataSetChanged();
				}else {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						clickNumber = -1;
					}
					adapter.notifyDataSetChanged();
				}
				return false;
			}
		});
		hamburgerMenuList.getChildAt(6).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				clickNumber = -1;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					clickNumber = 6;
					adapter.notifyDataSetChanged();
				}else {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						clickNumber = -1;
					}
					adapter.notifyDataSetChanged();
				}
				return false;
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// An open drawer is always closed first; the activity only finishes or goes back once the
		// drawer is closed.
		if (isHamburgerMenuActivated && !ishamburgerClosed) {
			hamburgerMenuLayout.closeDrawer(hamburgerMenuList);
		}else {
			// back must not be null. A value not listed here makes the back key do nothing.
			if (back.equals("")) {
				if (isHamburgerMenuActivated) {
					if (ishamburgerClosed) {
						super.onBackPressed();
					}else {
						hamburgerMenuLayout.closeDrawer(hamburgerMenuList);
					}
				}else {
					finish();
				}
			}else if (back.equals("search")) {
				back = "";
				cleanSearch();
				// Shifts the focus by 0.001 map units over 10 ms after clearing, so the view stays
				// essentially in place.
				instance.mapView.setFocusPoint(new MapPos(instance.mapView.getFocusPoint().x + 0.001f, instance.mapView.getFocusPoint().y), 10);
			}else if (back.equals("autobus")) {
				back = "";
				cleanAutobus();
				instance.mapView.setFocusPoint(new MapPos(instance.mapView.getFocusPoint().x + 0.001f, instance.mapView.getFocusPoint().y), 10);
			}else if (back.equals("gradski")) {
				back = "";
				cleanGradski();
				instance.mapView.setFocusPoint(new MapPos(instance.mapView.getFocusPoint().x + 0.001f, instance.mapView.getFocusPoint().y), 10);
			}else if (back.equals("route")) {
				back = "";
				cleanRoute();
				instance.mapView.setFocusPoint(new MapPos(instance.mapView.getFocusPoint().x + 0.001f, instance.mapView.getFocusPoint().y), 10);
			}else if (back.equals("autocomplete")) {
				back = "";
				autocomplete2.reset();
			}
		}
	}

	public void unsetCache() {

	}

	public void deleteCache() {
		 // Uses the same storage check as setCache, so it removes the file setCache chose. If the
		 // mount state changed in between, the file in the other location is left alone.
		 if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { 
			 String path = Environment.getExternalStorageDirectory().toString();
			 File f = new File(path + "/Android/data/rs.jallerex/cache/planplusmaps.db");
			 if (f.exists()) {
				 f.delete();
			 }
    	 } 
    	 else{
    		 File f = new File(getDatabasePath("planplusmaps").getPath());
    		if (f.exists()) {
				f.delete();
			}
    	 } 
	}

	public void setCache() {
		 if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { 
			 final String path = Environment.getExternalStorageDirectory().toString();
			 Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					 File f = new File(path + "/Android/data/rs.jallerex/cache/jallerex.db");
					 if (f.exists()) {
						 f.delete();
					 }
					 File f2 = new File(path + "/Android/data/rs.jallerex/cache/planplusmap.db");
					 if (f2.exists()) {
						 f2.delete();
					 }
				}
			});
			 thread.start();
			 // The cache path is set without waiting for the deletion thread, which only removes
			 // the two other database files and never this one.
			 mapView.getOptions().setPersistentCachePath(path + "/Android/data/rs.jallerex/cache/planplusmaps.db");
			 // 100 * 1024 * 1024 = 104,857,600 bytes on external storage, against 10,485,760 bytes
			 // for the internal fallback below.
			 mapView.getOptions().setPersistentCacheSize(100 * 1024 * 1024);
    	 } else{
    		 File f = new File(getDatabasePath("jallerex").getPath());
    		 if (f.exists()) {
				f.delete();
			}
    		 File f2 = new File(getDatabasePath("planplusmap").getPath());
   			 if (f2.exists()) {
   				 f2.delete();
   			 }
    		 mapView.getOptions().setPersistentCachePath(getDatabasePath("planplusmaps").getPath());
    		 mapView.getOptions().setPersistentCacheSize(10 * 1024 * 1024);
    	 }
	}

	private int clickNumber;
	
	private Handler handler;
	
	@Override
	protected void onPause() {
		super.onPause();
		// Closed here and reopened in onResume, so pds is only open while the activity is in the
		// foreground.
		pds.close();
		// Only the first pending flag is handled, and it is cleared before acting, so each return
		// from location settings resumes one flow once. If location is still off, that flow's
		// dialog is shown again; with no flag pending, plain tracking starts.
		turnOffGPS();
		mOrientationManager.stop();
		// Paired with the acquire in onResume; when isSvetlo is set, onResume needs wl to be
		// non-null.
		if (isSvetlo) {
			if (wl != null) {
				wl.release();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared first, so Verzija runs once per time isUpdate is set.
		if (isUpdate) {
			isUpdate = false;
			Verzija v = new Verzija();
			v.start();
		}
		pds.open();
		mOrientationManager.start();
		if (isGPSdialog || isGPSdialog2 || isGPSdialog3 || isGPSdialog4 || isGPSdialog5 || isGPSdialog6) {
			if (isGPSdialog) {
				if (isGPSEnabled()) {
					isGPSdialog = false;
					turnOnGPS2();
				}else {
					isGPSdialog = false;
					showDialogH(6);
				}
			}else if (isGPSdialog2) {
				if (isGPSEnabled()) {
					isGPSdialog2 = false;
					turnOnGPS3();
				}else {
					isGPSdialog2 = false;
					showDialogH(10);
				}
			}else if (isGPSdialog3) {
				if (isGPSEnabled()) {
					isGPSdialog3 = false;
					turnOnGPS4();
				}else {
					isGPSdialog3 = false;
					showDialogH(13);
				}
			}else if (isGPSdialog4) {
				if (isGPSEnabled()) {
					isGPSdialog4 = false;
					turnOnGPS5();
				}else {
					isGPSdialog4 = false;
					showDialogH(16);
				}
			}else if (isGPSdialog5) {
				if (isGPSEnabled()) {
					isGPSdialog5 = false;
					turnOnGPS6();
				}else {
					isGPSdialog5 = false;
					showDialogH(19);
				}
			}else if (isGPSdialog6) {
				if (isGPSEnabled()) {
					isGPSdialog6 = false;
					turnOnGPS7();
				}else {
					isGPSdialog6 = false;
					showDialogH(22);
				}
			}
		}else {
			turnOnGPS();
		}
		if (isSvetlo) {
			wl.acquire();
		}
	}

	GradskiCity gradskiCity2;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the analytics session only when the activity is destroyed, not on every pause.
		tracker.stopSession();
	}

	private AlertDialog alertDialog;

	@Override
	protected void onStart() {
		// Mapping is started before super.onStart and stopped in onStop.
		mapView.startMapping();
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		SharedPreferences mapPref = getSharedPreferences("mappref", MODE_PRIVATE);
		SharedPreferences.Editor editor = mapPref.edit();
		// Stored as WGS84 rather than map projection units. isfirst is cleared on every stop, and
		// commit writes synchronously.
		MapPos mapPos = projection.toWgs84(mapView.getFocusPoint().x, mapView.getFocusPoint().y);
		editor.putFloat("wgsx", (float) mapPos.x)
		.putFloat("wgsy", (float) mapPos.y)
		.putFloat("rotation", mapView.getMapRotation())
		.putFloat("zoom", mapView.getZoom())
		.putFloat("tilt", mapView.getTilt())
		.putBoolean("isfirst", false)
		.commit();
		// Mapping stops only after the focus point has been read above.
		mapView.stopMapping();
	}
	
	private OrientationManager mOrientationManager;

	@Override
	public void
	onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// At density 2 or 3, landscape loads tiles one zoom level lower than portrait.
		if (density == 2 || density == 3) {
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				mapView.getOptions().setTileZoomLevelBias(0.0f);
			}else if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
				mapView.getOptions().setTileZoomLevelBias(-1.0f);
			}
		}
		// Checked after the density rule, so on a tablet this bias always wins: +1 when taller
		// than wide, otherwise 0.
		if (isMyTablet) {
			if (display.getHeight() > display.getWidth()) {
				mapView.getOptions().setTileZoomLevelBias(1f);
			}else {
				mapView.getOptions().setTileZoomLevelBias(0f);
			}
		}
		// Sizes are refreshed before the compass and icon bar redraw with them.
		width = display.getWidth();
		height = display.getHeight();
		compassView.setH();
		iconBar.invalidate();
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isGPSEnabled() {
		// Counts as enabled if either the GPS or the network provider is on.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return true;
		}else {
			return false;
		}
	}

	public void showToast(String s) {
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	}

	public void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Throws when no view has focus; that case is ignored.
			imm.hideSoftInputFromWindow(instance.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		autocomplete2.reset();
		hideKeyboard();
		if (isHamburgerMenuActivated) {
			if (ishamburgerClosed) {
				hamburgerMenuLayout.openDrawer(hamburgerMenuList);
			}else {
				hamburgerMenuLayout.closeDrawer(hamburgerMenuList);
			}
			// With the drawer enabled, the menu key toggles the drawer and returning false keeps
			// the options menu from showing.
			return false;
		}else {
			return super.onPrepareOptionsMenu(menu);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu actions are ignored while any start or end point is being picked.
		if (isStartPoint || isEndPoint || isStartPoint2 || isStartPoint3 || isStartPoint4 || isStartPoint5 || isStartPoint6) {
			return false;
		}else{
			switch (item.getItemId()) {
			case R.id.menu_shortest_path:
				showDialogH(5);
				return true;
			case R.id.menu_clear:
				cleanMap();
				return true;
			case R.id.menu_poi:
				ArrayList<PoiData> poiList = pds.getAllPoi(instance.poi);
				if (poiList.size() == 0) {
					showToast(getResources().getString(R.string.poi_empty));
				} else {
					i = new Intent(JalleRex.instance, PoiList.class);
					startActivity(i);
				}
				return true;
			case R.id.menu_city_transport:
				// The city transport loader is created only once; later selections show dialog 29
				// instead.
				if (gradskiCity2 == null) {
					showDialogH(30);
					gradskiCity2 = new GradskiCity(this);
					gradskiCity2.start();
				}else {
					showDialogH(29);
				}
				return true;
			case R.id.menu_gps:
				if (isGPSstarted) {
					// A location is centered only after a fix has arrived; otherwise the user is
					// told to wait.
					if (locationPos != null) {
						isLocationFixed = true;
						mapView.setFocusPoint(locationPos, 1000);
					} else {
						showToast(getResources().getString(R.string.gps_wait));
					}
				} else {
					if (isGPSEnabled()) {
						turnOnGPS();
					}else {
						turnOnGPSSettings();
					}
				}
				return true;
			case R.id.menu_settings:
				i = new Intent(JalleRex.instance, Settings.class);
				startActivity(i);
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}
	
	public void turnOnGPSSettings() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.AppTheme));
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage(R.string.gps_settings);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Menu and search keys are consumed so they don't act behind the dialog; other
				// keys keep their default handling.
				if (keyCode == KeyEvent.KEYCODE_MENU
						|| keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				} else {
					return false;
				}
			}
		});
		builder.setPositiveButton(getResources().getString(R.string.gps_options),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						alertDialog.cancel();
						// The settings screen is opened from a posted runnable, after the dialog
						// has been cancelled.
						handler.post(new Runnable() {
							@Override
							public void run() {
								Intent i = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
								startActivity(i);
							}
						});
					}
				});
		builder.setNeutralButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.cancel();
			}
		});
		alertDialog = builder.create();
		alertDialog.show();
	}
	
	private void turnOnGPSSettings2() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.AppTheme));
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage(R.string.gps_settings);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back returns to dialog 6 rather than just closing, matching the neutral button.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					alertDialog.cancel();
					showDialogH(6);
				}
				if (keyCode == KeyEvent.KEYCODE_MENU
						|| keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				} else {
					return false;
				}
			}
		});
		builder.setPositiveButton(getResources().getString(R.string.gps_options),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						alertDialog.cancel();
						// Set before opening settings so onResume knows to continue this flow when
						// the user comes back.
						isGPSdialog = true;
						handler.post(new Runnable() {
							@Override
							public void run() {
								Intent i = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
								startActivity(i);
							}
						});
					}
				});
		builder.setNeutralButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.cancel();
				showDialogH(6);
			}
		});
		alertDialog = builder.create();
		alertDialog.show();
	}

}
