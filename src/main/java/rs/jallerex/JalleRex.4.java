package rs.jallerex;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import com.nutiteq.components.MapPos;
import com.nutiteq.vectorlayers.GeometryLayer;
import com.nutiteq.vectorlayers.MarkerLayer;

/**
 * Map activity that owns the marker and geometry layers, the overlay views and the location
 * updates. It also receives orientation changes through OrientationManager.OnChangedListener.
 */
public class JalleRex extends Activity implements OrientationManager.OnChangedListener {

    private LocationManager locationManager;
    private LocationListener locationListener;
    private AlertDialog alertDialog;
    private Handler handler;
    private CompassView compassView;

    // karta
    public MyMapView mapView;
    private MarkerLayer searchLayer;
    private MarkerLayer routeLayer;
    private MarkerLayer poiLayer;
    private MarkerLayer longClickLayer;
    private MarkerLayer busStationLayer;
    private MarkerLayer stopsLayer;
    private MarkerLayer pointLayer;
    private GeometryLayer busLineLayer;
    private GeometryLayer streetLayer;

    private GeometryLayer routeLineLayer;
    private GeometryLayer publicLineLayer;

    public IconBar iconBar;
    private HamburgerView hamburgerView;
    public SearchView searchView;
    public VoiceView voiceView;
    public RouteView routeView;
    public AutobusView autobusView;
    public GradskiView gradskiView;
    public SearchResult searchResult;

    /**
     * Holds the transformed focus point that onSearchRequested stores, not the raw value from
     * mapView.
     */
    public MapPos focusPoint;

    // Intent
    private Intent i;

    public boolean isGPSstarted;
    public boolean isStartPoint;
    public boolean isStartPoint2;
    public boolean isStartPoint3;
    public boolean isStartPoint4;
    public boolean isStartPoint5;
    public boolean isStartPoint6;
    public boolean isEndPoint;
    private boolean isGPSdialog2;
    private boolean isGPSdialog3;
    private boolean isGPSdialog4;
    private boolean isGPSdialog5;
    private boolean isGPSdialog6;
    private boolean isGPSWait;
    private boolean isGPSWait2;
    private boolean isGPSWait3;
    private boolean isGPSWait4;
    private boolean isGPSWait5;
    private boolean isGPSWait6;

    public int info;
    /**
     * Asks the user to enable location in system settings. The positive button opens settings, and
     * back or the neutral button returns to dialog 10. Each new dialog overwrites the alertDialog
     * field, and the listeners cancel through that field.
     */
    private void turnOnGPSSettings3() {
        // The ContextThemeWrapper applies R.style.AppTheme to the dialog regardless of the
        // activity's own theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(R.string.gps_settings);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.cancel();
                    // BACK and the neutral button both return to dialog id 10. The other variants
                    // use 13, 16, 19 and 22, in the same order as turnOnGPSSettings4 to
                    // turnOnGPSSettings7.
                    showDialogH(10);
                }
                // SEARCH and MENU are consumed so the dialog ignores them. BACK is not consumed
                // after the explicit cancel and the return to the previous dialog.
                return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU;
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.gps_options),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        alertDialog.cancel();
                        // Records that this variant sent the user to location settings. Each
                        // turnOnGPSSettingsN sets its own flag: 3 sets isGPSdialog2, up to 7,
                        // which sets isGPSdialog6.
                        isGPSdialog2 = true;
                        // Settings are opened in a posted runnable, so the dialog click callback
                        // finishes first. The handler field must be set before this button can be
                        // pressed.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(i);
                            }
                        });
                    }
                });
        builder.setNeutralButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
                showDialogH(10);
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void turnOnGPSSettings4() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(R.string.gps_settings);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.cancel();
                    showDialogH(13);
                }
                return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU;
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.gps_options),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        alertDialog.cancel();
                        isGPSdialog3 = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(i);
                            }
                        });
                    }
                });
        builder.setNeutralButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
                showDialogH(13);
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void turnOnGPSSettings5() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(R.string.gps_settings);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.cancel();
                    showDialogH(16);
                }
                return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU;
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.gps_options),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        alertDialog.cancel();
                        isGPSdialog4 = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(i);
                            }
                        });
                    }
                });
        builder.setNeutralButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
                showDialogH(16);
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void turnOnGPSSettings6() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(R.string.gps_settings);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.cancel();
                    showDialogH(19);
                }
                return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU;
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.gps_options),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        alertDialog.cancel();
                        isGPSdialog5 = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(i);
                            }
                        });
                    }
                });
        builder.setNeutralButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
                showDialogH(19);
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void turnOnGPSSettings7() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(R.string.gps_settings);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.cancel();
                    showDialogH(22);
                }
                return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU;
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.gps_options),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        alertDialog.cancel();
                        isGPSdialog6 = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(i);
                            }
                        });
                    }
                });
        builder.setNeutralButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
                showDialogH(22);
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Registers only when isGPSEnabled() is true; otherwise isGPSstarted stays false. Both the
     * network and the GPS provider feed the same listener, at a 1000 ms minimum interval with a 0
     * m minimum distance.
     */
    public void turnOnGPS() {
        if (isGPSEnabled()) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            isGPSstarted = true;
        }
    }

    /**
     * Registers without checking isGPSEnabled(), sets isGPSWait and shows dialog 8. turnOnGPS3 to
     * turnOnGPS7 differ only in the wait flag and dialog id: 12, 15, 18, 21 and 24.
     */
    private void turnOnGPS2() {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        isGPSstarted = true;
        isGPSWait = true;
        showDialogH(8);
    }

    private void turnOnGPS3() {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        isGPSstarted = true;
        isGPSWait2 = true;
        showDialogH(12);
    }

    private void turnOnGPS4() {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        isGPSstarted = true;
        isGPSWait3 = true;
        showDialogH(15);
    }

    private void turnOnGPS5() {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        isGPSstarted = true;
        isGPSWait4 = true;
        showDialogH(18);
    }

    private void turnOnGPS6() {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        isGPSstarted = true;
        isGPSWait5 = true;
        showDialogH(21);
    }

    private void turnOnGPS7() {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        isGPSstarted = true;
        isGPSWait6 = true;
        showDialogH(24);
    }

    private void turnOffGPS() {
        // The guard means removeUpdates runs only after a turnOnGPS variant registered the
        // listener. A single removeUpdates detaches the listener from both providers.
        if (isGPSstarted) {
            locationManager.removeUpdates(locationListener);
            isGPSstarted = false;
        }
    }

    @Override
    public boolean onSearchRequested() {
        // While any start or end point flag is set, search is refused. Returning false keeps the
        // system search UI from opening, and focusPoint is left unchanged.
        if (isStartPoint || isEndPoint || isStartPoint2 || isStartPoint3
                || isStartPoint4 || isStartPoint5 || isStartPoint6)
            return false;

        focusPoint = mapView.getFocusPoint();
        // Shifts x by 262144 (256 * 1024) and mirrors y about 262144, before the search starts.
        // For example, a focus point of (1000, 2000) becomes (263144, 260144), and (0, 0) becomes
        // (262144, 262144).
        focusPoint = new MapPos(focusPoint.x + 256 * 1024, 256 * 1024 - focusPoint.y);
        return super.onSearchRequested();
    }

    public String back;
    public boolean isStops;
    public boolean isStopsOnMap;
    public boolean isLineOnMap;

    /**
     * Layers and the icon bar are reset on the calling thread. View visibility and the panel reset
     * are posted to the main looper. info and back are therefore already reset before the posted
     * runnable runs.
     */
    public void cleanAutobus() {
        routeLayer.clear();
        routeLineLayer.clear();

        (new Handler(getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                hamburgerView.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.VISIBLE);
                voiceView.setVisibility(View.VISIBLE);
                compassView.setVisibility(View.VISIBLE);
                autobusView.reset();

                findViewById(R.id.empty_view).setVisibility(View.GONE);
            }
        });

        iconBar.setPath(true);
        iconBar.clear();
        // -1 is the value every clean method gives info when the route or info state is cleared.
        info = -1;
        iconBar.setInfoDisable();
        iconBar.setDirectionDisable();
        back = "";
    }

    /**
     * Mirrors cleanAutobus, but resets routeView instead of autobusView.
     */
    public void cleanRoute() {
        routeLayer.clear();
        routeLineLayer.clear();

        (new Handler(getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                hamburgerView.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.VISIBLE);
                voiceView.setVisibility(View.VISIBLE);
                compassView.setVisibility(View.VISIBLE);
                routeView.reset();

                findViewById(R.id.empty_view).setVisibility(View.GONE);
            }
        });

        iconBar.setPath(true);
        iconBar.clear();
        info = -1;
        iconBar.setInfoDisable();
        iconBar.setDirectionDisable();
        back = "";
    }

    /**
     * Clears only the search-related layers. The route layers, the icon bar and info are left as
     * they are.
     */
    public void cleanSearch() {
        searchLayer.clear();
        poiLayer.clear();
        longClickLayer.clear();
        busStationLayer.clear();
        streetLayer.clear();

        (new Handler(getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                hamburgerView.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.VISIBLE);
                voiceView.setVisibility(View.VISIBLE);
                compassView.setVisibility(View.VISIBLE);
                searchResult.reset();

                findViewById(R.id.empty_view).setVisibility(View.GONE);
            }
        });

        back = "";
    }

    /**
     * Clears the bus line and stop layers and all three stop or line flags before posting the
     * gradskiView reset.
     */
    public void cleanGradski() {
        busStationLayer.clear();
        busLineLayer.clear();
        stopsLayer.clear();
        isStops = false;
        isStopsOnMap = false;
        isLineOnMap = false;

        (new Handler(getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                hamburgerView.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.VISIBLE);
                voiceView.setVisibility(View.VISIBLE);
                compassView.setVisibility(View.VISIBLE);
                gradskiView.reset();

                findViewById(R.id.empty_view).setVisibility(View.GONE);
            }
        });

        isLineOnMap = false;
        back = "";
    }

    /**
     * Clears every map layer and isLineOnMap only. It does not touch the views, the icon bar, info
     * or the stop flags, unlike cleanMap.
     */
    private void cleanMap2() {
        searchLayer.clear();
        poiLayer.clear();
        busLineLayer.clear();
        stopsLayer.clear();
        busStationLayer.clear();
        longClickLayer.clear();
        pointLayer.clear();

        routeLayer.clear();
        routeLineLayer.clear();
        publicLineLayer.clear();

        streetLayer.clear();
        isLineOnMap = false;
    }

    /**
     * Full reset: every layer, the icon bar, info and the stop and line flags. The posted runnable
     * resets routeView, autobusView and searchResult, but not gradskiView.
     */
    private void cleanMap() {
        searchLayer.clear();
        poiLayer.clear();
        busLineLayer.clear();
        stopsLayer.clear();
        busStationLayer.clear();
        longClickLayer.clear();
        pointLayer.clear();

        routeLayer.clear();
        routeLineLayer.clear();
        publicLineLayer.clear();

        streetLayer.clear();
        info = -1;
        iconBar.setPath(true);
        iconBar.setInfoDisable();
        iconBar.setDirectionDisable();
        isStops = false;
        isStopsOnMap = false;
        isLineOnMap = false;

        (new Handler(getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                hamburgerView.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.VISIBLE);
                voiceView.setVisibility(View.VISIBLE);
                compassView.setVisibility(View.VISIBLE);
                routeView.reset();
                autobusView.reset();
                searchResult.reset();

                findViewById(R.id.empty_view).setVisibility(View.GONE);
            }
        });

        // This runs on the calling thread, so it takes effect before the posted view updates
        // above.
        iconBar.clear();
    }

    /**
     * The SearchableActivity class is set explicitly, so the activity is chosen by class rather
     * than by the ACTION_USER_PRESENT action.
     */
    public void startSearch() {
        Intent intent = new Intent(Intent.ACTION_USER_PRESENT);
        intent.setClass(this, SearchableActivity.class);
        startActivity(intent);
    }

}
