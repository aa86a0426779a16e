/*
 * Runs the main map screen. It builds a layered tile map, then turns map touches, search results,
 * long clicks, menu and drawer picks, GPS fixes and compass headings into markers, lines and
 * dialog steps on that map. Route planning is a chain of numbered managed dialogs, and boolean
 * flag fields remember which step is waiting. The public setStartPoint*, setEndPoint*,
 * startRouteSearch and end*Search methods finish a step: they store coordinates, then open the
 * next dialog or start a SearchCar or SearchBus worker. The camera is saved to preferences in
 * onStop and restored in onCreate, and the back string decides what onBackPressed clears. Much UI
 * work is posted to main-looper handlers, so it runs in posting order after the calling method
 * returns.
 */
package rs.jallerex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.nutiteq.components.Bounds;
import com.nutiteq.components.Components;
import com.nutiteq.components.MapPos;
import com.nutiteq.components.Range;
import com.nutiteq.geometry.DynamicMarker;
import com.nutiteq.geometry.Line;
import com.nutiteq.projections.Projection;
import com.nutiteq.rasterdatasources.HTTPRasterDataSource;
import com.nutiteq.rasterdatasources.RasterDataSource;
import com.nutiteq.rasterlayers.RasterLayer;
import com.nutiteq.style.LabelStyle;
import com.nutiteq.style.LineStyle;
import com.nutiteq.style.MarkerStyle;
import com.nutiteq.style.PointStyle;
import com.nutiteq.style.StyleSet;
import com.nutiteq.utils.UnscaledBitmapLoader;
import com.nutiteq.vectorlayers.GeometryLayer;
import com.nutiteq.vectorlayers.MarkerLayer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import rs.jallerex.poi.PoiData;
import rs.jallerex.poi.PoiDataSource;
import rs.jallerex.publictransport.GradskiCity;
import rs.jallerex.publictransport.GradskiD2;
import rs.jallerex.publictransport.GradskiLines;
import rs.jallerex.search.CarRouteObject;
import rs.jallerex.search.SearchBus;
import rs.jallerex.search.SearchCar;
import rs.jallerex.search.SearchData;
import rs.jallerex.settings.Settings;

/**
 * Registered in onCreate as the OrientationManager listener, so compass headings arrive in
 * onOrientationChanged. Most state lives in public fields, and onCreate passes this to the views,
 * the drawer adapter and the workers it builds.
 */
public class JalleRex extends Activity implements OrientationManager.OnChangedListener {
	/**
	 * This holds the running activity. Dialog handlers pass it as the Context and read poi and gID
	 * through it.
	 * Posted runnables reach the map through this static field, so it must be set before any show
	 * method runs.
	 */
	public static JalleRex instance;

	/**
	 * Name of the private preferences file. onStop writes wgsx, wgsy, rotation, zoom, tilt and
	 * isfirst to it, and onCreate reads them back only when a zoom entry exists.
	 */
	public static final String PREF_MAP = "mappref";
	public static final String COLOR = "#1790EF";
	/**
	 * These zoom bounds are shared by both tile data sources, the map's zoom constraint and the
	 * icon bar. A restored zoom equal to 3 disables zoom out, and one equal to 13 disables zoom
	 * in.
	 */
	public static final int MIN_ZOOM = 3;
	public static final int MAX_ZOOM = 13;
	/**
	 * Label highlight colors. onCreate sets both touch colors to rgb(88, 163, 244); search labels
	 * use touchColorBlue and POI labels use touchColorYellow.
	 */
	public int touchColorBlue;
	private int touchColorYellow;
	public static final int HEIGHT = 45;
	
	public static int TIMEOUT = 15000; // 15 sekundi
	public static final String verzija = "1";

	/**
	 * Ids for the managed dialogs built in onCreateDialog. The start point, route mode and GPS
	 * wait dialogs come in numbered sets, one set per route flow. For example, START_POINT_DIALOG3
	 * leads to GPS_DIALOG3 or ROUTE_DIALOG3, and cancelling ROUTE_DIALOG3 reopens
	 * START_POINT_DIALOG3.
	 */
	public static final int SEARCH_LABEL_CLICKED_DIALOG = 0;
	public static final int BUS_LINE_DIALOG = 1;
	public static final int BUS_LINE_LOADING_DIALOG = 2;
	public static final int LONG_CLICK_DIALOG = 3;
	public static final int POI_LABEL_CLICKED_DIALOG = 4;
	public static final int ROUTE_DIALOG = 5;
	public static final int START_POINT_DIALOG = 6;
	public static final int END_POINT_DIALOG = 7;
	public static final int GPS_DIALOG = 8;
	public static final int ROUTE_LOADING_DIALOG = 9;
	public static final int START_POINT_DIALOG2 = 10;
	public static final int ROUTE_DIALOG2 = 11;
	public static final int GPS_DIALOG2 = 12;
	public static final int START_POINT_DIALOG3 = 13;
	public static final int ROUTE_DIALOG3 = 14;
	public static final int GPS_DIALOG3 = 15;
	public static final int START_POINT_DIALOG4 = 16;
	public static final int ROUTE_DIALOG4 = 17;
	public static final int GPS_DIALOG4 = 18;
	public static final int START_POINT_DIALOG5 = 19;
	public static final int ROUTE_DIALOG5 = 20;
	public static final int GPS_DIALOG5 = 21;
	public static final int START_POINT_DIALOG6 = 22;
	public static final int ROUTE_DIALOG6 = 23;
	public static final int GPS_DIALOG6 = 24;
	public static final int OBJECT_LABEL_CLICKED_DIALOG = 25;
	public static final int CAR_ROUTE_DIALOG = 26;
	public static final int OBJECT_DIALOG = 27;
	public static final int GRADSKI_DIALOG = 28;
	public static final int CITY_DIALOG = 29;
	public static final int CITY_DIALOG2 = 30;
	public static final int END_POINT_DIALOG2 = 31;
	public static final int ROUTE_DIALOG7 = 32;
	public static final int BLOCK_DIALOG = 33;
	
	/**
	 * Offsets between rounded projected coordinates and the map's own coordinates.
	 * WGS84toMyProjection subtracts 324000 from x and subtracts y from 5124000; MyProjectionToWGS
	 * adds them back before inverting.
	 */
	private static final long OFSET_GAUS_SIRINE = 5124000;
	private static final long OFSET_GAUS_DUZINE = 324000;

	/**
	 * Title shown by LONG_CLICK_DIALOG; showLongClick sets it to the long-clicked place's text.
	 */
	public String longName;
	/**
	 * Read once in onCreate from the default preferences. When false, the saved rotation is
	 * ignored, rotation starts at 0 and the map constraints forbid rotating.
	 */
	public boolean isRotation;
	public boolean isScale;
	public boolean isZoom;
	/**
	 * Display density scale. Marker, label, line and padding sizes in this class are multiplied by
	 * it, and onCreate maps it to the tile density string and the label border values.
	 */
	public float density;
	/**
	 * Display size in pixels, read in onCreate and read again in onConfigurationChanged after each
	 * rotation.
	 */
	public int width;
	public int height;
	public Display display;

	private MyAdapter adapter;
	public ArrayList<SearchData> searchData;
	/**
	 * Points of the public transport line drawn by showLine and showLine2. The line's stop markers
	 * come from stopsMapPos, and the camera is fitted to lineBounds.
	 */
	public ArrayList<MapPos> lineMapPos;
	/**
	 * Label border values, overwritten per density in onCreate: 1 up to density 1.5, 2 at density
	 * 2.0, and 3 at 3.0 or any value the table does not list. borderRadius feeds every label style
	 * built in the show methods.
	 */
	public int borderWidth = 1;
	public int borderRadius = 12;
	public int listIndex;

	public int z1x_Object;
	public int z_2x_Object;
	public int z2x_Object;
	public int z_4x_Object;
	public int z1y_Object;
	public int z_2y_Object;
	public int z2y_Object;
	public int z_4y_Object;
	public int z1x_Stops;
	public int z_2x_Stops;
	public int z2x_Stops;
	public int z_4x_Stops;
	public int z1y_Stops;
	public int z_2y_Stops;
	public int z2y_Stops;
	public int z_4y_Stops;

	/**
	 * Set to true when showObject or showMoreObjects (objects) or showBusStation (stops) place
	 * their marker.
	 */
	public boolean isShownObject = false;
	public boolean isShownStops = false;

	/**
	 * Route info state: 0 after endCarSearch or endBus draws a route, and -1 after cleanAutobus,
	 * cleanRoute or cleanMap.
	 */
	public int info = -1;

	/**
	 * Route alternatives that must be filled before endCarSearch() runs. carRouteSelected is the
	 * index drawn by endCarSearch(int) and read again by showRouteInfo.
	 */
	public CarRouteObject[] carRouteObject;
	public int carRouteSelected;

	/**
	 * The most recent GPS settings prompt. Its button and key handlers cancel it through this
	 * field, so each turnOnGPSSettings variant replaces it.
	 */
	private AlertDialog alertDialog;

	
	/**
	 * Public marker styles built in onCreate from drawables d0 to d20. They share size 0.20 *
	 * density and white color, and differ in bitmap and in 3D Z offset, which ranges from -0.07
	 * (d20) to 0.08 (d7).
	 */
	public MarkerStyle d0;
	public MarkerStyle d1;
	public MarkerStyle d2;
	public MarkerStyle d3;
	public MarkerStyle d4;
	public MarkerStyle d5;
	public MarkerStyle d6;
	public MarkerStyle d7;
	public MarkerStyle d8;
	public MarkerStyle d10;
	public MarkerStyle d12;
	public MarkerStyle d15;
	public MarkerStyle d16;
	public MarkerStyle d19;
	public MarkerStyle d20;

	public String oldName = "";

	/**
	 * When true, onResume acquires the full wake lock and onPause releases it, so the screen stays
	 * on while the activity is in front.
	 */
	public boolean isSvetlo;
	/**
	 * Works with isRotated in onOrientationChanged. isSet true allows one animated map rotation;
	 * it then stays false until the rotation timer fires or a map touch in fixed mode resets it.
	 */
	boolean isSet = true;

	/**
	 * When true, onCreate calls setCache so the map keeps tiles in a persistent cache file.
	 */
	public boolean isCacheSave;
	public boolean isSearchSave;

	private LabelStyle busStationLabelStyle;
	private MapPos busStationLocation;
	private DynamicMarker busStationMarker;
	private MarkerStyle busStationMarkerStyle;
	
	public GoogleAnalyticsTracker tracker;
	/**
	 * POI category parsed from the "poi" preference. Every POI list check and every PoiList launch
	 * passes it to pds.getAllPoi.
	 */
	public int poi;

	/**
	 * Parallel lists for the selected bus station, where index i describes one line. busLine is
	 * its label, busId is the id handed to GradskiD2, and busType ("1", "2" or "3") picks a suffix
	 * in BUS_LINE_DIALOG.
	 */
	public ArrayList<String> busLine;
	public ArrayList<String> busId;
	public ArrayList<String> busType;
	
	/**
	 * Selected position in the object lists (label, phone, email, url, street2, place, mobile,
	 * objectPositions). OBJECT_LABEL_CLICKED_DIALOG and showMoreObjects read it.
	 */
	int index = 0;

	//Handler
	private Handler handler;
	/**
	 * Read by networkError: the network failure toast is shown only while this is false. Every
	 * route search start resets it to false.
	 */
	public boolean isCancled2 = false;
	private SearchBus searchBus;

	/**
	 * Degrees of the last animated map rotation in onOrientationChanged. The same value sets the
	 * animation length as |delta| * 8 ms.
	 */
	float delta = 0.0F;

	/**
	 * Index of the city picked in CITY_DIALOG, stored before GradskiLines is opened.
	 */
	public int gID;

	public AutobusView autobusView;
	public String busName;
	/**
	 * Bounds per public transport alternative, indexed by busIndex; showBus fits the camera to
	 * busBox[busIndex].
	 */
	public Bounds busBox[];
	public int busLength;
	/**
	 * Public transport route results. busIndex selects one for endBus, showBusInfo and the
	 * GRADSKI_DIALOG list.
	 */
	public Autobus[] autobus;
	public GradskiView gradskiView;
	/**
	 * Map focus at the time onSearchRequested ran, converted into the 262144-offset form that
	 * route points use.
	 */
	public MapPos focusPoint;
	public MapPos pointLocation;
	/**
	 * Route end point in the form passed to SearchCar and SearchBus: map x + 262144, and 262144 -
	 * map y. For map point (1000, 2000) it is (263144, 260144).
	 */
	public MapPos endPoint;
	/**
	 * Route start point, in the same coordinate form as endPoint. It is set by the setStartPoint
	 * methods, by the GPS listener while a wait flag is set, and by option 0 of the start point
	 * dialogs.
	 */
	private MapPos startPoint;
	private MapPos searchLocation;
	/**
	 * Last GPS position in map coordinates. It stays null until the first fix that has an accuracy
	 * value, and the start point dialogs use that to choose between taking the start now and
	 * waiting in a GPS dialog.
	 */
	public MapPos locationPos;
	public MapPos longClickLocation;
	public String[] gradskiId;
	public String[][] gradskiLinesId;
	public String[][] gradskiLinesNz;
	public String[][] gradskiLinesOp;
	public String[][] gradskiLinesTp;
	private ArrayList<String> label;
	/**
	 * Set while a typed search chooses the end point, for flow 1 (isSearchEnd) or flow 7
	 * (isSearchEnd2). A map touch, a search cancel or the back key clears it and reopens
	 * END_POINT_DIALOG or END_POINT_DIALOG2.
	 */
	public boolean isSearchEnd = false;
	public boolean isSearchEnd2 = false;
	private DynamicMarker searchMarker;
	private MapPos poiLocation;
	private DynamicMarker poiMarker;
	private LabelStyle poiLabelStyle;
	private MarkerStyle poiMarkerStyle;
	public MarkerStyle searchMarkerStyle;
	public ArrayList<DynamicMarker> stopsMapPos;
	public MarkerStyle stopsMarkerStyle;
	GradskiCity gradskiCity2;
	private GradskiD2 gradskiD2;
	public MyLabel poiLabel;
	private DynamicMarker longClickMarker;
	private MarkerStyle longClickMarkerStyle;
	public SearchResult searchResult;
	private DynamicMarker pointMarker;
	private MarkerStyle pointMarkerStyle;
	public PointStyle pointStyle;
	public MarkerStyle end;
	public MarkerStyle start;
	private double pointX;
	private double pointY;
	
	private float wgsX = -0.745035F;
	private float wgsY = 0.908706F;
	
	public double busX;
	public double busY;

	ArrayList<String> phone;
	ArrayList<String> email;
	ArrayList<String> place;
	/**
	 * Street geometry for the current search. When non-null, showSearchOnMap adds it to
	 * streetLayer and fits the camera to streetBounds.
	 */
	public ArrayList<Line> street = null;
	ArrayList<String> url;
	ArrayList<String> mobile;
	ArrayList<String> street2;

	public Bitmap stopBitmap;



	public Bitmap pointBitmap;
	public Bitmap pointBitmapRoute;
	public Bitmap lineBitmap;



	public Bounds lineBounds;
	private CompassView compassView;
	public IconBar iconBar;

	/**
	 * One letter per entry of the contact dialog built last, in list order. Click handlers read
	 * actionCodes.charAt(item) to decide what entry item does.
	 */
	String actionCodes;
	String poiLabelText;
	String searchLabelText;
	public MyLabel searchLabel;
	private LabelStyle searchLabelStyle;
	public MyLabel busStationLabel;

	// Intent
	private Intent i;
	private PoiDataSource pds;
	public MyLabel pointLabel;

	/**
	 * sd is the item that the result panel, its dialog and setSearch2 act on. sd2 is set only by
	 * showPOIOnMap and is read by POI_LABEL_CLICKED_DIALOG.
	 */
	SearchData sd;
	SearchData sd2;

	public String name;
	/**
	 * Pick-on-map flags: each waits for a map tap to fix a start or end point in its numbered
	 * flow. While isStartPoint to isStartPoint6 or isEndPoint is set, the options menu, the drawer
	 * commands and onSearchRequested do nothing. Back clears the flag and pointLayer, then reopens
	 * the dialog.
	 */
	public boolean isStartPoint = false;
	public boolean isStartPoint2 = false;
	public boolean isStartPoint3 = false;

	public boolean isEndPoint = false;
	/**
	 * Camera rotation and tilt are read just before setBoundingBox and put back just after it.
	 * Every method that fits bounds follows this pattern.
	 */
	private float mapRotation;
	private float mapTilt;
	
	/**
	 * gpsMarker uses the circle style until the first compass reading with GPS running.
	 * onOrientationChanged then switches it once to the arrow style.
	 */
	private MarkerStyle gpsMarkerStyleCircle;
	private DynamicMarker gpsMarker;
	private MarkerStyle gpsMarkerStyleArrow;
	/**
	 * Long-click position exactly as passed to showLongClick. LONG_CLICK_DIALOG turns it into an
	 * end point with the 262144 offsets.
	 */
	public double longClickWGSX;
	public double longClickWGSY;

	
	ArrayList<MapPos> objectPositions;
	/**
	 * Projection shared by every layer initializer below. Field initializers run in declaration
	 * order, so this field must stay above them.
	 */
	public Projection projection = new MyProjection();
	private LabelStyle longClickLabelStyle;
	private LabelStyle pointLabelStyle;
	public MyLabel longClickLabel;

	private SearchCar searchCar;
	public String number = "";
	private PowerManager pm;
	private PowerManager.WakeLock wl;
	private ProgressDialog progressDialog;
	public String result = "";

	
	/**
	 * True while locationListener is registered with the location manager. The turnOnGPS methods
	 * set it, and turnOffGPS, called from onPause, clears it.
	 */
	public boolean isGPSstarted = false;
	private LocationManager locationManager;
	private LocationListener locationListener;

	//Gravity sensor
	private OrientationManager mOrientationManager;
	/**
	 * City names listed by CITY_DIALOG; its item index becomes gID.
	 */
	public String[] gradskiCity = null;



	public ArrayList<Line> street3 = null;

	/**
	 * Names the panel the back button closes: "", "search", "autobus", "gradski", "route" or
	 * "autocomplete". Show methods set it from posted runnables, and clean methods reset it to "".
	 */
	public String back = "";
	/**
	 * Read by network2Error and networkError2 to suppress the network toast. setGradski and
	 * BUS_LINE_DIALOG reset it to false before each GradskiD2 load.
	 */
	public boolean isCancled = false;
	/**
	 * Set when BLOCK_DIALOG sends the user to the store. onResume then clears it and runs the
	 * version check again.
	 */
	boolean isUpdate = false;

	/**
	 * isStops and isStopsOnMap become true when showLine or showLine2 draws a line's stops.
	 * addStops and removeStops toggle isStopsOnMap, and cleanGradski and cleanMap reset all three
	 * flags.
	 */
	public boolean isStops = false;
	public boolean isStopsOnMap = false;
	public boolean isLineOnMap = false;

	public boolean isStartPoint4 = false;
	public boolean isEndPoint2 = false;

	/**
	 * Camera defaults. onCreate replaces them with saved values when PREF_MAP holds a zoom entry;
	 * on first run, zoom is forced to 5.
	 */
	private float rotation = 0.0F;
	private float zoom = 2.0F;
	private float tilt = 90.0F;
	/**
	 * True when density lies strictly between 1.32 and 1.48. Such screens get a tile zoom level
	 * bias of 1 in portrait and 0 in landscape.
	 */
	boolean isMyTablet = false;


	public String[][] p1;
	public String[][] p2;
	public String[][] s1;
	public String[][] s2;

	public int busIndex = 0;

	public boolean isBusRoute = false;

	/**
	 * While true, each GPS fix recenters the map on the new position. The menu GPS item and
	 * setGPS(true) set it, and every method that moves the camera to other content sets it to
	 * false.
	 */
	public boolean isLocationFixed = false;

	/**
	 * Drawer row currently pressed, or -1 for none. getGroupView draws that row with its pressed
	 * image and blue text.
	 */
	private int clickNumber = -1;

	
	/**
	 * Transport mode chosen in a route dialog. A mode click sets all three false and then sets
	 * one; the next route search start reads it and clears it.
	 */
	public boolean isWalkRoute = false;
	public boolean isCarRoute = false;
	public RouteView routeView;
	/**
	 * Start, end and step markers of the drawn route. iconBar receives this layer for step
	 * navigation.
	 */
	private MarkerLayer routeLayer = new MarkerLayer(projection);

	public int routeType;

	/**
	 * isGPSdialogN is set when the user leaves for location settings from flow N, and onResume
	 * reads it on return. isGPSWaitN is set while GPS_DIALOGN waits for a first fix, and the
	 * location listener reads it.
	 */
	private boolean isGPSdialog2 = false;

	private boolean isGPSdialog = false;

	private boolean isGPSWait2 = false;

	private boolean isGPSWait = false;

	private boolean isGPSdialog3 = false;
	private boolean isGPSWait3 = false;

	private boolean isGPSdialog4 = false;
	private boolean isGPSWait4 = false;

	private boolean isGPSdialog5 = false;
	private boolean isGPSWait5 = false;

	private boolean isGPSdialog6 = false;
	private boolean isGPSWait6 = false;
	private GeometryLayer pointLayerRoute = new GeometryLayer(projection);

	public Bounds streetBounds;
	public LineStyle streetLineStyle;
	/**
	 * One overlay layer per kind of content. onCreate adds them after the base and object tile
	 * layers, and each clean method empties exactly the layers it is responsible for.
	 */
	private MarkerLayer searchLayer = new MarkerLayer(projection);
	private MarkerLayer poiLayer = new MarkerLayer(projection);
	private MarkerLayer gpsLayer = new MarkerLayer(projection);
	private boolean isStyleChanged = false;
	private MarkerLayer busStationLayer = new MarkerLayer(projection);
	private MarkerLayer longClickLayer = new MarkerLayer(projection);
	private MarkerLayer pointLayer = new MarkerLayer(projection);
	private MarkerLayer stopsLayer = new MarkerLayer(projection);
	private GeometryLayer busLineLayer = new GeometryLayer(projection);
	private GeometryLayer routeLineLayer = new GeometryLayer(projection);
	private GeometryLayer publicLineLayer = new GeometryLayer(projection);
	private GeometryLayer streetLayer = new GeometryLayer(projection);
	/**
	 * Public transport geometry, where busLines[busIndex] holds the lines that showBus draws.
	 */
	public String[] busTime;
	public Line[][] busLines;
	public String[][][] linije;

	// karta
	public MyMapView mapView;
	public Autocomplete2 autocomplete2;

	// when all four are zero the search result is focused as a point, otherwise these bounds are shown
	public long x1 = 0L;
	public long y1 = 0L;
	public long x2 = 0L;
	public long y2 = 0L;

	//Hamburger menu
	private DrawerLayout hamburgerMenuLayout;
	private AnimatedExpandableListView hamburgerMenuList;
	/**
	 * True from API 14, where onCreate builds the navigation drawer. On older systems no drawer
	 * exists and the options menu is used instead.
	 */
	private boolean isHamburgerMenuActivated;
	public SearchView searchView;
	private HamburgerView hamburgerView;
	/**
	 * Drawer state kept by the drawer listener; onBackPressed and onPrepareOptionsMenu read it.
	 */
	private boolean ishamburgerClosed = true;
	public VoiceView voiceView;
	public boolean isStartPoint5 = false;
	public boolean isStartPoint6 = false;
	
	private final String LICENSE = "XTUN3Q0KUIShaO5IaMoedKSYdVDxpGFMNQ4EQy2G1QFRXdYGRFRy0ncmhz6FGnlUJEY5QPNIikMH9KvnJD5p6DLyFpQYup9GbPS4hnKB4feFecWugbfSuoSMXv1Q3LBUkNHElASI1i3VrlOv=";

	//Ads
	private PublisherAdView adView;
	public ScaleBarView scaleBarView ;
	/**
	 * 1 when the toll preference is true, otherwise 2. Car routes pass it to SearchCar, while
	 * walking routes pass 3 instead.
	 */
	public int toll;
	/**
	 * Set while a typed search chooses the start point of a flow: isSearchStart for flow 1 and
	 * isSearchStartN for flow N. setStartPoint, 4, 7, 10, 13 and 16 clear them in that order, and
	 * so do map touches, the back key and a search cancel.
	 */
	public boolean isSearchStart = false;
	public boolean isSearchStart2 = false;
	public boolean isSearchStart3 = false;
	public boolean isSearchStart4 = false;
	public boolean isSearchStart5 = false;
	public boolean isSearchStart6 = false;
	/**
	 * Set while a start or end point is chosen from the POI list. setStartPoint3, 6, 9, 12, 15 and
	 * 18 and setEndPoint3 and 4 clear them.
	 */
	public boolean isPOIstart = false;
	public boolean isPOIstart2 = false;
	public boolean isPOIstart3 = false;
	public boolean isPOIstart4 = false;
	public boolean isPOIstart5 = false;
	public boolean isPOIstart6 = false;
	public boolean isPOIend = false;
	public boolean isPOIend2 = false;
	boolean isRotated = false;

	/**
	 * Builds the screen in a fixed order: layout (with the drawer from API 14), views,
	 * preferences, ads, the POI store, tile layers, the saved or initial camera, marker styles,
	 * overlay layers, then the GPS and search listeners. pds is opened before the first-run POI
	 * cleanup that uses it. mapView is configured before the views that receive it and the layers
	 * added to it. The method ends with a version check when a network is connected.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else because PoiDataSource and SearchRecentSuggestions below receive
		// JalleRex.instance rather than this.
		instance = this;

		// GINGERBREAD_MR1 is API 10, so the title bar is removed only on API 10 and below.
		if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		//Watermark
		boolean success = MyMapView.registerLicense("XTUN3Q0KUIShaO5IaMoedKSYdVDxpGFMNQ4EQy2G1QFRXdYGRFRy0ncmhz6FGnlUJEY5QPNIikMH9KvnJD5p6DLyFpQYup9GbPS4hnKB4feFecWugbfSuoSMXv1Q3LBUkNHElASI1i3VrlOv=", getApplicationContext());

		// The watermark bitmap is set only when registration reports success.
		if (success) {
			Bitmap mapLogo = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.sprite);
			MyMapView.setWatermark(mapLogo, -1, -1, 0.1f);
		}

		// Main-looper handler used by showDialogH and by most posted UI work, so posted runnables
		// run on the UI thread in posting order.
		handler = new Handler(getMainLooper());


		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// The manager is created here, but its sensors run only between onResume (start) and
		// onPause (stop).
		mOrientationManager = new OrientationManager(sensorManager, ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay());
		mOrientationManager.addOnChangedListener(this);


		// From API 14 the drawer layout is used. Its list gets one empty logo group followed by
		// six command groups, and their positions 1 to 6 match the cases in groupItemClick.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setContentView(R.layout.main_14);
			isHamburgerMenuActivated = true;
			// prepare the data for the hamburger menu
			List<GroupItem> items = new ArrayList<GroupItem>();
			// Group 0 has no image and an empty title; getGroupView inflates the logo layout for
			// it.
			GroupItem item = new GroupItem();
			item.title = "";
			items.add(item);
			item = new GroupItem();
			item.image = getResources().getDrawable(R.drawable.menu_shortest_path);
			item.image2 = getResources().getDrawable(R.drawable.menu_shortest_path_click);
			item.title = getString(R.string.menu_shortest_path);
			items.add(item);
			item = new GroupItem();
			item.image = getResources().getDrawable(R.drawable.menu_gps);
			item.image2 = getResources().getDrawable(R.drawable.menu_gps_click);
			item.title = getString(R.string.menu_gps);
			items.add(item);
			item = new GroupItem();
			item.image = getResources().getDrawable(R.drawable.menu_clear);
			item.image2 = getResources().getDrawable(R.drawable.menu_clear_click);
			item.title = getString(R.string.menu_clear);
			items.add(item);
			item = new GroupItem();
			item.image = getResources().getDrawable(R.drawable.menu_fav);
			item.image2 = getResources().getDrawable(R.drawable.menu_fav_click);
			item.title = getString(R.string.menu_poi);
			items.add(item);
			item = new GroupItem();
			item.image = getResources().getDrawable(R.drawable.menu_bus);
			item.image2 = getResources().getDrawable(R.drawable.menu_bus_click);
			item.title = getString(R.string.menu_city_transport);
			items.add(item);
			item = new GroupItem();
			item.image = getResources().getDrawable(R.drawable.menu_settings);
			item.image2 = getResources().getDrawable(R.drawable.menu_settings_click);
			item.title = getString(R.string.menu_settings);
			items.add(item);
			adapter = new MyAdapter(this);
			adapter.setData(items);

			hamburgerMenuList = (AnimatedExpandableListView) findViewById(R.id.hamburger_list);
			hamburgerMenuList.setAdapter(adapter);

			hamburgerMenuLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

			// Drawer width depends on the physical screen diagonal: 6.6 inches or more gives 60%
			// of the shorter side, otherwise 80%. For example, 1080x1920 pixels at 420 dpi is
			// about 2.57 by 4.57 inches, a 5.24 inch diagonal, so the width is 0.8 * 1080 = 864
			// pixels.
			DisplayMetrics dm = getResources().getDisplayMetrics();
			float yInches= dm.heightPixels/dm.ydpi;
			float xInches= dm.widthPixels/dm.xdpi;
			double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
			if (diagonalInches>=6.6){
				if(dm.heightPixels>dm.widthPixels){
					hamburgerMenuList.getLayoutParams().width = (int) (getResources().getDisplayMetrics().widthPixels*0.6f);
				}else {
					hamburgerMenuList.getLayoutParams().width = (int) (getResources().getDisplayMetrics().heightPixels*0.6f);
				}
				
			}else{
				if(dm.heightPixels>dm.widthPixels){
					hamburgerMenuList.getLayoutParams().width = (int) (getResources().getDisplayMetrics().widthPixels*0.8f);
				}else {
					hamburgerMenuList.getLayoutParams().width = (int) (getResources().getDisplayMetrics().heightPixels * 0.8f);
				}
			}
			hamburgerMenuList.setOnGroupClickListener(new HamburgerMenuGroupClickListener());
			// empty_view is visible whenever the drawer is even partly open and hidden once it
			// closes.
			hamburgerMenuLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) {
					findViewById(R.id.empty_view).setVisibility(slideOffset > 0 ? View.VISIBLE : View.GONE);
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					// Row touch listeners are attached on every open, when the list's child views
					// exist.
					setHamburgerListeners();
					findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
					ishamburgerClosed = false;
				}

				@Override
				public void onDrawerClosed(View drawerView) {
					findViewById(R.id.empty_view).setVisibility(View.GONE);
					ishamburgerClosed = true;
					// Clearing clickNumber and refreshing removes any pressed highlight left from
					// the last touch.
					clickNumber = -1;
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onDrawerStateChanged(int i) {

				}
			});

		}else{
			// Below API 14 there is no drawer, and the menu key shows the options menu from
			// onCreateOptionsMenu.
			setContentView(R.layout.main_9);
			isHamburgerMenuActivated = false;
		}

		searchView = (SearchView) findViewById(R.id.search_view);
		searchView.setInstance(this);
		autocomplete2 = (Autocomplete2)findViewById(R.id.list_view);
		autocomplete2.setInstance(this);

		// hamburgerView gets the search view and drawer only when the drawer exists; otherwise it
		// is told it is not a drawer button.
		if (isHamburgerMenuActivated) {
			hamburgerView = (HamburgerView) findViewById(R.id.hamburger_view);
			hamburgerView.setSearchView(searchView);
			hamburgerView.setHamburgerMenu(hamburgerMenuLayout,hamburgerMenuList);
			hamburgerView.setIsHamburger(true);
		}
		else {
			hamburgerView = (HamburgerView) findViewById(R.id.hamburger_view);
			hamburgerView.setIsHamburger(false);
		}

		voiceView = (VoiceView)findViewById(R.id.voice_view);
		routeView = (RouteView)findViewById(R.id.route_view);
		searchResult = (SearchResult)findViewById(R.id.search_result);
		gradskiView = (GradskiView)findViewById(R.id.gradski_view);
		autobusView = (AutobusView)findViewById(R.id.autobus_view);

		// Full wake lock. It is acquired in onResume and released in onPause, both only when
		// isSvetlo is set.
		pm = (PowerManager) getSystemService(POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "JalleRex");
		display = getWindowManager().getDefaultDisplay(); 
		width = display.getWidth();
		height = display.getHeight();
		touchColorBlue = Color.rgb(88, 163, 244);
		touchColorYellow = Color.rgb(88, 163, 244);
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-XXXXXXXX-X", this);
		tracker.setCustomVar(1, "App start", "true");
		tracker.trackPageView("/JalleRexHome");
		// The analytics tracker dispatches its queued events once, 12 seconds after start, on a
		// Timer thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run(){
				tracker.dispatch();
			}
		}, 12000);


		// Typing while no field has focus starts a local search through onSearchRequested.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		
		// get current display scale
		density = getResources().getDisplayMetrics().density;
		//SHARED PREFERENCES FOR SETTINGS
		
		PreferenceManager.setDefaultValues(this, R.layout.settings, false);
		// The route and POI preferences are stored as strings and parsed with Integer.valueOf, so
		// they must hold numeric text.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		routeType = Integer.valueOf(settings.getString("route", "1"));
		if (settings.getBoolean("toll", true)){
			toll = 1;
		}else{
			toll = 2;
		}
		poi = Integer.valueOf(settings.getString("poi", "1"));
		isCacheSave = settings.getBoolean("cachesave", true);
		isSearchSave = settings.getBoolean("searchsave", false);
		isSvetlo = settings.getBoolean("svetlo", false);
		isZoom = settings.getBoolean("zoom", false);
		isScale = settings.getBoolean("scale", true);
		isRotation = settings.getBoolean("rotation", true);

		// The icon bar is shared: routeView and autobusView get it, and it gets the orientation
		// manager and the bus view.
		iconBar = (IconBar) findViewById(R.id.iconBar);
		routeView.seticonBar(iconBar);
		autobusView.setIconBar(iconBar);
		iconBar.setOrientation(mOrientationManager);
		iconBar.setAutobusView(autobusView);


		
		scaleBarView = (ScaleBarView) findViewById(R.id.scale_bar_view);

		//Ads
		adView = new PublisherAdView(this);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		adView.setAdSizes(AdSize.SMART_BANNER);

		// When an ad loads, the icon bar and scale bar are told through setH. The banner is placed
		// at the bottom center of container2.
		adView.setAdListener(new AdListener(){
			public void onAdLoaded(){
				iconBar.setH();
				scaleBarView.setH();
			}
		});


		RelativeLayout layout = (RelativeLayout) findViewById(R.id.container2);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(adView, rl);
		adView.loadAd(new PublisherAdRequest.Builder().build());

		// Opened here; onPause closes it and onResume opens it again.
		pds = new PoiDataSource(JalleRex.instance);
		pds.open();

		//Map things
		String den = "";
		// Picks the tile density string and label border per density. The exact values 0.75, 1,
		// 1.5, 2 and 3 give 120, 160, 240, 320 and 480. A density strictly between 1.32 and 1.48,
		// such as 1.33, also gets 240 and sets isMyTablet; any other value, such as 2.625, falls
		// to 480 with border 3.
		if (density  == 0.75f){
			borderWidth = 1;
			borderRadius = 1;
			den = "120";
		}else if(density == 1.0f){
			borderWidth = 1;
			borderRadius = 1;
			den="160";
		}else if(density>1.32 && density < 1.48){
			borderWidth = 1;
			borderRadius = 1;
			den = "240";
			isMyTablet = true;
		}else if(density == 1.5f){
			borderWidth = 1;
			borderRadius = 1;
			den="240";
		}else if(density == 2.0f){
			borderWidth = 2;
			borderRadius = 2;
			den="320";
		}else if(density == 3.0f){
			borderWidth = 3;
			borderRadius = 3;
			den="480";
		}else{
			borderWidth = 3;
			borderRadius = 3;
			den="480";
		}
		mapView = (MyMapView) findViewById(R.id.myMapView);

		mapView.setComponents(new Components());
		autocomplete2.setMapView(mapView);
		// Base map tiles. The object tiles added above them use the same projection, zoom range
		// and density string, and both layers cache tiles persistently.
		RasterDataSource mapDataSource = new HTTPRasterDataSource(projection, MIN_ZOOM, MAX_ZOOM, "http://tiles.mapservice.example/tile/m/"+den+"/{zoom}/{quadkey}");
		RasterLayer mapLayer = new RasterLayer(mapDataSource, 0);

		mapLayer.setPersistentCaching(true);

		mapView.getLayers().setBaseLayer(mapLayer);
		RasterDataSource objectDataSource = new HTTPRasterDataSource(projection, MIN_ZOOM, MAX_ZOOM, "http://tiles.mapservice.example/tile/o/"+den+"/{zoom}/{quadkey}");
		RasterLayer objectLayer = new RasterLayer(objectDataSource, 1);
		objectLayer.setPersistentCaching(true);
		mapView.getLayers().addLayer(objectLayer);

		// Stays true when PREF_MAP has no zoom entry, which is the case on first run. onStop
		// writes isfirst false, so later starts restore the saved camera instead.
		boolean isFirst = true;

		//Shared preferences za mapView
		SharedPreferences mapPref = getSharedPreferences(PREF_MAP, Context.MODE_PRIVATE);
		// Saved values are stored in WGS84 form and converted through the projection below.
		if(mapPref.contains("zoom")){
			wgsX = mapPref.getFloat("wgsx", -0.74505f);
			wgsY = mapPref.getFloat("wgsy", 0.90873f);
			rotation = mapPref.getFloat("rotation", 0.0f);
			zoom = mapPref.getFloat("zoom", 2.0f);
			tilt = mapPref.getFloat("tilt", 90.0f);
			isFirst = mapPref.getBoolean("isfirst", true);
		}

		if(isFirst){
			// set center of map
			mapView.setFocusPoint(projection.fromWgs84(-0.74505f, 0.90873f));
			// On first run the camera starts at a fixed point at zoom 5. Every POI of category 1
			// is deleted, and the recent search history is cleared. Any exception while deleting
			// POIs is swallowed.
			zoom = 5.0f;
			try{
				ArrayList<PoiData> listPoi = pds.getAllPoi(1);
				for(int i = 0;i<listPoi.size();i++){
					pds.deletePoi(listPoi.get(i).x, listPoi.get(i).y, listPoi.get(i).s1);
				}
			}catch(Exception e){
			}
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(JalleRex.instance,
					"rs.jallerex.SearchSuggestionProvider", 3);
			suggestions.clearHistory();
		}else{
			mapView.setFocusPoint(projection.fromWgs84(wgsX, wgsY));
		}
		
		// With rotation disabled, the saved rotation is ignored and the map starts pointing north.
		if(isRotation){
			mapView.setMapRotation(rotation);
		}else{
			mapView.setMapRotation(0.0f);
		}
		mapView.setZoom(zoom);
		mapView.setTilt(tilt);
		mapView.getOptions().setPreloading(true);
		mapView.getOptions().setSeamlessHorizontalPan(true);
		mapView.getOptions().setTileFading(true);
		mapView.getOptions().setKineticPanning(true);
		mapView.getOptions().setDoubleClickZoomIn(true);
		mapView.getOptions().setDualClickZoomOut(true);
		// Tile zoom level bias for density 2 or 3: 0 in portrait and -1 in landscape.
		// onConfigurationChanged repeats this choice when the device rotates.
		if(density == 2.0f||density == 3.0f){
			if(display.getHeight()>display.getWidth()){
				mapView.getOptions().setTileZoomLevelBias(0.0f);
			}else{
				mapView.getOptions().setTileZoomLevelBias(-1.0f);
			}

		}
		// Screens flagged by the density table get bias 1 in portrait and 0 in landscape. This
		// runs after the density 2 and 3 branch, but that branch never applies to them.
		if(isMyTablet){
			if(display.getHeight()>display.getWidth()){
				mapView.getOptions().setTileZoomLevelBias(1.0f);
			}else{
				mapView.getOptions().setTileZoomLevelBias(0.0f);
			}
		}
		// Runs before the map handles each touch. In fixed mode it switches the icon bar back on
		// and re-arms the compass rotation. It also hides the keyboard, closes autocomplete and
		// abandons any pending typed search for a route point.
		mapView.setOnTouchListener(new View.OnTouchListener(){

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (iconBar.getisFix()){
					iconBar.setOn();
					isRotated = false;
					isSet = true;
				}
				searchView.hideKeyboard();
				autocomplete2.reset();
				// A touch on the map abandons a pending typed search for a start or end point and
				// reopens the dialog that asked for it.
				if(isSearchStart){isSearchStart = false;showDialogH(START_POINT_DIALOG);}
				if(isSearchStart2){isSearchStart2 = false;showDialogH(START_POINT_DIALOG2);}
				if(isSearchStart3){isSearchStart3 = false;showDialogH(START_POINT_DIALOG3);}
				if(isSearchStart4){isSearchStart4 = false;showDialogH(START_POINT_DIALOG4);}
				if(isSearchStart5){isSearchStart5 = false;showDialogH(START_POINT_DIALOG5);}
				if(isSearchStart6){isSearchStart6 = false;showDialogH(START_POINT_DIALOG6);}

				if(isSearchEnd){isSearchEnd = false;showDialogH(END_POINT_DIALOG);}
				if(isSearchEnd2){isSearchEnd2 = false;showDialogH(END_POINT_DIALOG2);}

				// Returning false leaves the touch to the map's own pan, zoom and tap gestures.
				return false;
			}
			
		});
		// Camera limits: zoom 3 to 13, tilt 30 to 90 degrees, and fixed map bounds in map
		// coordinates. Rotation is allowed only when the preference permits it.
		mapView.getConstraints().setZoomRange(new Range(MIN_ZOOM,MAX_ZOOM));
		mapView.getConstraints().setTiltRange(new Range(30,90));
		mapView.getConstraints().setMapBounds(new Bounds(-280000.0,300000.0,124000.0,-300000.0));
		mapView.getConstraints().setRotatable(isRotation);
		mapView.getOptions().setSkyDrawMode(2);
		mapView.getOptions().setSkyOffset(4.5f);
		mapView.getOptions().setSkyBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.sky));
		mapView.getOptions().setBackgroundPlaneDrawMode(2);
		mapView.getOptions().setBackgroundPlaneBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.background_plane));
		mapView.getOptions().setClearColor(-1);
		// In-memory caches: 20 MB for textures and 8 MB for compressed tiles. The optional
		// persistent cache comes from setCache below.
		mapView.getOptions().setTextureMemoryCacheSize(20 * 1024 * 1024);
		mapView.getOptions().setCompressedMemoryCacheSize(8 * 1024 * 1024);
		if(isCacheSave)setCache();

		compassView = (CompassView)findViewById(R.id.compassView);
		// The icon bar's zoom buttons start disabled when the restored zoom is already at either
		// limit.
		if(zoom==MIN_ZOOM){
			iconBar.setZoomOutDisable();
		}
		if(zoom==MAX_ZOOM){
			iconBar.setZoomInDisable();
		}
		compassView.setMapView(mapView);
		iconBar.setMapView(mapView);
		scaleBarView.setMapView(mapView);
		// set up listener for compass stuff
		mapView.getOptions().setMapListener(new MapEventlistener(this, mapView, compassView, iconBar, scaleBarView));
		
		//zadaj belo
		searchMarkerStyle = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.search)).setSize(0.32f*density).setOffset3DZ(0f).setAnchorX(0.0f).setColor(0xffffffff).build();
		// Marker sizes scale with density. Search and POI markers use 0.32 * density, and the
		// sprite-based station, long-click and point markers use 0.05 * density.
		poiMarkerStyle = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.search)).setSize(0.32f*density).setAnchorX(0.0f).setColor(0xffffffff).build();
		busStationMarkerStyle = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.sprite)).setSize(0.05f*density).setAnchorX(0.0f).build();
		longClickMarkerStyle = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.sprite)).setSize(0.05f*density).setAnchorX(0.0f).build();
		pointMarkerStyle = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.sprite)).setSize(0.05f*density).setOffset3DZ(0.01f).setAnchorX(0.0f).build();

		lineBitmap = UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.line);
		pointBitmap = UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.point_marker);
		stopBitmap = UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.stop);
		pointBitmapRoute = UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.point);
		StyleSet<PointStyle> zoomStyleSet = new StyleSet<PointStyle>();
		// Blue route point style at 0.1 * density, public for other classes. stopsMarkerStyle and
		// streetLineStyle below use the same blue.
		pointStyle = PointStyle.builder().setBitmap(pointBitmapRoute).setSize(0.1f*density).setColor(Color.rgb(23, 124, 235)).build();
		zoomStyleSet.setZoomStyle(3, pointStyle);
		stopsMarkerStyle = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.stop)).setSize(0.20f*density).setAnchorX(0.0f).setColor(0xffffffff).setOffset3DZ(0.01f).setOrientation(2).build();
		streetLineStyle = LineStyle.builder().setBitmap(lineBitmap).setWidth(0.05f*density).setColor(Color.rgb(23, 124, 235)).build();
		// The d styles differ only in bitmap and Z offset. d0 to d7 sit at positive offsets and d8
		// to d20 at negative ones.
		d0 = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.d0)).setSize(0.20f*density).setOffset3DZ(0.01f).setAnchorX(0.0f).setColor(0xffffffff).build();
		d1 = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.d1)).setSize(0.20f*density).setOffset3DZ(0.02f).setAnchorX(0.0f).setColor(0xffffffff).build();
		d2 = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.d2)).setSize(0.20f*density).setOffset3DZ(0.03f).setAnchorX(0.0f).setColor(0xffffffff).build();
		d3 = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.d3)).setSize(0.20f*density).setOffset3DZ(0.04f).setAnchorX(0.0f).setColor(0xffffffff).build();
		d4 = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.d4)).setSize(0.20f*density).setOffset3DZ(0.05f).setAnchorX(0.0f).setColor(0xffffffff).build();
		d5 = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.d5)).setSize(0.20f*density).setOffset3DZ(0.05f).setAnchorX(0.0f).setColor(0xffffffff).build();
		d6 = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.d6)).setSize(0.20f*density).setOffset3DZ(0.07f).setAnchorX(0.0f).setColor(0xffffffff).build();
		d7 = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.d7)).setSize(0.20f*density).setOffset3DZ(0.08f).setAnchorX(0.0f).setColor(0xffffffff).build();
		d8 = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.d8)).setSize(0.20f*density).setOffset3DZ(-0.01f).setAnchorX(0.0f).setColor(0xffffffff).build();
		
		d10 = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.d10)).setSize(0.20f*density).setOffset3DZ(-0.02f).setAnchorX(0.0f).setColor(0xffffffff).build();
		d12 = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.d12)).setSize(0.20f*density).setOffset3DZ(-0.03f).setAnchorX(0.0f).setColor(0xffffffff).build();
		d15 = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.d15)).setSize(0.20f*density).setOffset3DZ(-0.04f).setAnchorX(0.0f).setColor(0xffffffff).build();
		d16 = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.d16)).setSize(0.20f*density).setOffset3DZ(-0.05f).setAnchorX(0.0f).setColor(0xffffffff).build();
		d19 = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.d19)).setSize(0.20f*density).setOffset3DZ(-0.06f).setAnchorX(0.0f).setColor(0xffffffff).build();
		d20 = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.d20)).setSize(0.20f*density).setOffset3DZ(-0.07f).setAnchorX(0.0f).setColor(0xffffffff).build();
		// Start and end flags are twice the size of the d markers.
		start = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.start)).setSize(0.40f*density).setOffset3DZ(-0.04f).setAnchorX(0.0f).setColor(0xffffffff).build();
		end = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.end)).setSize(0.40f*density).setOffset3DZ(-0.04f).setAnchorX(0.0f).setColor(0xffffffff).build();
		// Both GPS styles have anchor (0, 0) and orientation mode 2, so rotating gpsMarker turns
		// it about the anchor point.
		gpsMarkerStyleCircle = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.gps)).setSize(0.32f*density).setOrientation(2).setAnchorX(0.0f).setOffset3DZ(0.04f).setAnchorY(0.0f).setColor(0xffffffff).build();
		gpsMarkerStyleArrow = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.gps2)).setSize(0.24f*density).setOrientation(2).setAnchorX(0.0f).setOffset3DZ(0.04f).setAnchorY(0.0f).setColor(0xffffffff).build();
		
		//dodaj MarkerLayer za GPS poziciju
		gpsMarker = new DynamicMarker(new MapPos(1000000, 1000000), null, gpsMarkerStyleCircle, "gps");
		// gpsMarker starts at (1000000, 1000000), outside the map bounds set above, so it is out
		// of view until the first fix moves it.
		gpsLayer.add(gpsMarker);
		// Overlay layers are added after the two tile layers, in this order.
		mapView.getLayers().addLayer(gpsLayer);
		mapView.getLayers().addLayer(searchLayer);
		mapView.getLayers().addLayer(poiLayer);
		mapView.getLayers().addLayer(busLineLayer);
		mapView.getLayers().addLayer(stopsLayer);
		mapView.getLayers().addLayer(busStationLayer);
		mapView.getLayers().addLayer(longClickLayer);
		mapView.getLayers().addLayer(pointLayer);
		mapView.getLayers().addLayer(routeLayer);
		mapView.getLayers().addLayer(pointLayerRoute);
		mapView.getLayers().addLayer(routeLineLayer);
		mapView.getLayers().addLayer(publicLineLayer);
		mapView.getLayers().addLayer(streetLayer);

		// gps staff
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Ignores fixes without an accuracy value. Each accepted fix is converted to map
		// coordinates, moves gpsMarker, and recenters the map when isLocationFixed is set. It also
		// finishes at most one pending GPS wait, checked from flow 1 to flow 6.
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				if(location.hasAccuracy()){
					locationPos = WGS84toMyProjection(location.getLongitude(), location.getLatitude());
					// Projection output is shifted into map coordinates. Projected (100000,
					// 200000) becomes (100000 + 45000 - 262144, 262144 - 200000) = (-117144,
					// 62144).
					locationPos = new MapPos(locationPos.x + 45000 - 262144, 262144 - locationPos.y);
					gpsMarker.setMapPos(locationPos);

					if (isLocationFixed) mapView.setFocusPoint(locationPos,200);

					if (isGPSWait) {
						isGPSWait = false;
						// Converts the fix into the route point form. Continuing the example,
						// (-117144 + 262144, 262144 - 62144) = (145000, 200000), which is the
						// projected point shifted 45000 in x.
						startPoint = new MapPos(locationPos.x + 262144, 262144 - locationPos.y);
						removeDialog(GPS_DIALOG);
						showDialogH(END_POINT_DIALOG);
					}else if(isGPSWait2){
						isGPSWait2 = false;
						startPoint = new MapPos(locationPos.x + 262144, 262144 - locationPos.y);
						removeDialog(GPS_DIALOG2);
						showDialogH(ROUTE_DIALOG2);
					}else if(isGPSWait3){
						isGPSWait3 = false;
						startPoint = new MapPos(locationPos.x + 262144, 262144 - locationPos.y);
						removeDialog(GPS_DIALOG3);
						showDialogH(ROUTE_DIALOG3);
					}else if(isGPSWait4){
						isGPSWait4 = false;
						startPoint = new MapPos(locationPos.x + 262144, 262144 - locationPos.y);
						removeDialog(GPS_DIALOG4);
						showDialogH(ROUTE_DIALOG4);
					}else if(isGPSWait5){
						isGPSWait5 = false;
						startPoint = new MapPos(locationPos.x + 262144, 262144 - locationPos.y);
						removeDialog(GPS_DIALOG5);
						showDialogH(ROUTE_DIALOG5);
					}else if(isGPSWait6){
						isGPSWait6 = false;
						startPoint = new MapPos(locationPos.x + 262144, 262144 - locationPos.y);
						removeDialog(GPS_DIALOG6);
						showDialogH(ROUTE_DIALOG6);
					}
				}
				
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {

			}

			public void onProviderDisabled(String provider) {
			}
		};
		// gps staff ended

		SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// Cancelling the system search dialog while a typed route search is pending reopens the
		// matching start or end point dialog.
		sm.setOnCancelListener(new SearchManager.OnCancelListener(){
			public void onCancel() {
				if(isSearchStart){isSearchStart = false;showDialogH(START_POINT_DIALOG);}
				if(isSearchEnd){isSearchEnd = false;showDialogH(END_POINT_DIALOG);}
				if(isSearchEnd2){isSearchEnd2 = false;showDialogH(END_POINT_DIALOG2);}
				if(isSearchStart2){isSearchStart2 = false;showDialogH(START_POINT_DIALOG2);}
				if(isSearchStart3){isSearchStart3 = false;showDialogH(START_POINT_DIALOG3);}
				if(isSearchStart4){isSearchStart4 = false;showDialogH(START_POINT_DIALOG4);}
				if(isSearchStart5){isSearchStart5 = false;showDialogH(START_POINT_DIALOG5);}
				if(isSearchStart6){isSearchStart6 = false;showDialogH(START_POINT_DIALOG6);}
			}
		});
		
		// The icon bar's GPS state shows whether either location provider is enabled at start.
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){iconBar.setGPS(true);
		}else{iconBar.setGPS(false);}
		
		//check internet connection
		if(!isOnline()){
			showToast(getResources().getString(R.string.not_online));
		}else{
			Verzija v = new Verzija();
			v.start();	
		}
		
	}

	/**
	 * One drawer row: image is the normal icon, image2 the pressed icon, and title its label.
	 * items holds sub rows, and onCreate leaves it empty for every group.
	 */
	private static class GroupItem{
		Drawable image;
		Drawable image2;
		String title;

		List<ChildItem> items = new ArrayList<ChildItem>();
	}

	/**
	 * Position 10 toggles expansion with animation, and any other group is passed to
	 * groupItemClick. Returning true stops the list's own expand and collapse behaviour.
	 */
	private class HamburgerMenuGroupClickListener implements ExpandableListView.OnGroupClickListener {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			if(groupPosition==10){
				if(hamburgerMenuList.isGroupExpanded(groupPosition)){
					hamburgerMenuList.collapseGroupWithAnimation(groupPosition);
				}
				else{
					hamburgerMenuList.expandGroupWithAnimation(groupPosition);
				}
			}
			else{
				groupItemClick(groupPosition);
			}
			return true;
		}
	}

	/**
	 * Attaches a touch listener to child views 1 to 6 of the drawer list. ACTION_DOWN marks that
	 * row pressed through clickNumber, and any other event of the gesture clears it. Each listener
	 * returns false, so the tap still reaches onGroupClick.
	 */
	private void setHamburgerListeners() {
		hamburgerMenuList.getChildAt(1).setOnTouchListener(new View.OnTouchListener() {
			
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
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

	/**
	 * An open drawer is closed first. Otherwise the panel named by back is closed: the case resets
	 * back, clears its overlays and moves the focus point by 0.001 in x over 10 ms. With no panel
	 * open, the activity is left, through super with a drawer or finish without one.
	 */
	@Override
	public void onBackPressed() {
		if (isHamburgerMenuActivated && !ishamburgerClosed) {
			hamburgerMenuLayout.closeDrawer(hamburgerMenuList);
		}else {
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

	/**
	 * Detaches the map's persistent cache by giving it a null path.
	 */
	public void unsetCache() {
		mapView.getOptions().setPersistentCachePath(null);
	}

	/**
	 * Deletes the cache file that setCache assigns: on external storage when it is mounted,
	 * otherwise the file in the app's database directory.
	 */
	public void deleteCache() {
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

	/**
	 * On mounted external storage, two other cache files are deleted on a background thread and a
	 * 100 MB cache file is used. Otherwise the database directory holds a 10 MB cache, and the
	 * deletions run on the calling thread.
	 */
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
			 mapView.getOptions().setPersistentCachePath(path + "/Android/data/rs.jallerex/cache/planplusmaps.db");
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

	/**
	 * Releases what onResume takes: closes pds, stops location updates, stops the orientation
	 * sensors and, when isSvetlo is set, releases the wake lock.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		pds.close();
		turnOffGPS();
		mOrientationManager.stop();
		if (isSvetlo) {
			if (wl != null) {
				wl.release();
			}
		}
	}

	/**
	 * Runs the version check again after a store visit, reopens pds and starts the sensors. It
	 * then either resumes a route flow after the location settings screen or starts GPS normally.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (isUpdate) {
			isUpdate = false;
			Verzija v = new Verzija();
			v.start();
		}
		pds.open();
		mOrientationManager.start();
		// Only the first set isGPSdialog flag is handled. If location is now enabled, GPS starts
		// and that flow's wait dialog opens; otherwise that flow's start point dialog reopens.
		// Either way the flag is cleared.
		if (isGPSdialog || isGPSdialog2 || isGPSdialog3 || isGPSdialog4 || isGPSdialog5 || isGPSdialog6) {
			if (isGPSdialog) {
				if (isGPSEnabled()) {
					isGPSdialog = false;
					turnOnGPS2();
				}else {
					isGPSdialog = false;
					showDialogH(START_POINT_DIALOG);
				}
			}else if (isGPSdialog2) {
				if (isGPSEnabled()) {
					isGPSdialog2 = false;
					turnOnGPS3();
				}else {
					isGPSdialog2 = false;
					showDialogH(START_POINT_DIALOG2);
				}
			}else if (isGPSdialog3) {
				if (isGPSEnabled()) {
					isGPSdialog3 = false;
					turnOnGPS4();
				}else {
					isGPSdialog3 = false;
					showDialogH(START_POINT_DIALOG3);
				}
			}else if (isGPSdialog4) {
				if (isGPSEnabled()) {
					isGPSdialog4 = false;
					turnOnGPS5();
				}else {
					isGPSdialog4 = false;
					showDialogH(START_POINT_DIALOG4);
				}
			}else if (isGPSdialog5) {
				if (isGPSEnabled()) {
					isGPSdialog5 = false;
					turnOnGPS6();
				}else {
					isGPSdialog5 = false;
					showDialogH(START_POINT_DIALOG5);
				}
			}else if (isGPSdialog6) {
				if (isGPSEnabled()) {
					isGPSdialog6 = false;
					turnOnGPS7();
				}else {
					isGPSdialog6 = false;
					showDialogH(START_POINT_DIALOG6);
				}
			}
		}else {
			turnOnGPS();
		}
		// Paired with the release in onPause; taken only when the keep-screen-on setting is set.
		if (isSvetlo) {
			wl.acquire();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.stopSession();
	}

	/**
	 * Map rendering starts before super.onStart and stops in onStop after the camera has been
	 * saved.
	 */
	@Override
	protected void onStart() {
		mapView.startMapping();
		super.onStart();
	}

	/**
	 * Saves the camera for the next onCreate. The focus point goes through projection.toWgs84 and
	 * is stored as floats along with rotation, zoom and tilt, and isfirst false ends the first-run
	 * path.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		SharedPreferences mapPref = getSharedPreferences(PREF_MAP, MODE_PRIVATE);
		SharedPreferences.Editor editor = mapPref.edit();
		MapPos mapPos = projection.toWgs84(mapView.getFocusPoint().x, mapView.getFocusPoint().y);
		editor.putFloat("wgsx", (float) mapPos.x)
		.putFloat("wgsy", (float) mapPos.y)
		.putFloat("rotation", mapView.getMapRotation())
		.putFloat("zoom", mapView.getZoom())
		.putFloat("tilt", mapView.getTilt())
		.putBoolean("isfirst", false)
		.commit();
		mapView.stopMapping();
	}

	/**
	 * Repeats the onCreate tile bias choice for the new orientation, then refreshes the stored
	 * display size, the compass view and the icon bar.
	 */
	@Override
	public void
	onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		if (density == 2 || density == 3) {
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				mapView.getOptions().setTileZoomLevelBias(0.0f);
			}else if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
				mapView.getOptions().setTileZoomLevelBias(-1.0f);
			}
		}
		if (isMyTablet) {
			if (display.getHeight() > display.getWidth()) {
				mapView.getOptions().setTileZoomLevelBias(1f);
			}else {
				mapView.getOptions().setTileZoomLevelBias(0f);
			}
		}
		width = display.getWidth();
		height = display.getHeight();
		compassView.setH();
		iconBar.invalidate();
	}

	/**
	 * True only when an active network exists and reports itself connected; a null network info
	 * counts as offline.
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True if either the GPS or the network provider is enabled; callers treat either as enough to
	 * request location updates.
	 */
	public boolean isGPSEnabled() {
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return true;
		}else {
			return false;
		}
	}

	public void showToast(String s) {
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	}

	/**
	 * getCurrentFocus can return null when no view has focus, and the empty catch lets the call do
	 * nothing in that case.
	 */
	public void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(instance.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	/**
	 * With the drawer, the menu key toggles it, and returning false keeps the options menu from
	 * showing. Without the drawer, the normal menu is prepared.
	 */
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

	/**
	 * Ignored while a start or end point is being picked on the map. The items match drawer rows 1
	 * to 6 in groupItemClick, except that the GPS item also sets isLocationFixed so the map
	 * follows later fixes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (isStartPoint || isEndPoint || isStartPoint2 || isStartPoint3 || isStartPoint4 || isStartPoint5 || isStartPoint6) {
			return false;
		}else{
			switch (item.getItemId()) {
			case R.id.menu_shortest_path:
				showDialogH(ROUTE_DIALOG);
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
				// The first request creates GradskiCity while CITY_DIALOG2 shows progress, and
				// later requests show CITY_DIALOG directly. networkError2 and parsingError2 set
				// gradskiCity2 back to null so a failed load is tried again.
				if (gradskiCity2 == null) {
					showDialogH(CITY_DIALOG2);
					gradskiCity2 = new GradskiCity(this);
					gradskiCity2.start();
				}else {
					showDialogH(CITY_DIALOG);
				}
				return true;
			case R.id.menu_gps:
				if (isGPSstarted) {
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

	/**
	 * Asks the user to open the location settings screen, and swallows menu and search keys while
	 * shown. Unlike the numbered variants, it sets no resume flag, so returning from settings does
	 * not continue a route flow.
	 */
	public void turnOnGPSSettings() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.AppTheme));
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage(R.string.gps_settings);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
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
						// The settings screen is started from a posted runnable, after the
						// dialog's cancel has been handled.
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

	/**
	 * Settings prompt for route flow 1. The settings button sets isGPSdialog so onResume can
	 * continue the flow, and both the back key and the Back button reopen START_POINT_DIALOG.
	 */
	private void turnOnGPSSettings2() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.AppTheme));
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage(R.string.gps_settings);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					alertDialog.cancel();
					showDialogH(START_POINT_DIALOG);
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
				showDialogH(START_POINT_DIALOG);
			}
		});
		alertDialog = builder.create();
		alertDialog.show();
	}

    /**
     * Flow 2 variant of turnOnGPSSettings2: the settings button sets isGPSdialog2, and back
     * reopens START_POINT_DIALOG2.
     */
    private void turnOnGPSSettings3() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(R.string.gps_settings);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.cancel();
                    showDialogH(START_POINT_DIALOG2);
                }
                // Only search and menu keys are consumed. Back returns false after reopening the
                // start dialog, so the dialog's own back handling still runs.
                return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU;
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.gps_options),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        alertDialog.cancel();
                        isGPSdialog2 = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(i);
                            }
                        });
                    }
                });
        builder.setNeutralButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
                showDialogH(START_POINT_DIALOG2);
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Flow 3 variant: the settings button sets isGPSdialog3, and back reopens START_POINT_DIALOG3.
     */
    private void turnOnGPSSettings4() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(R.string.gps_settings);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.cancel();
                    showDialogH(START_POINT_DIALOG3);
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
                                Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(i);
                            }
                        });
                    }
                });
        builder.setNeutralButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
                showDialogH(START_POINT_DIALOG3);
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Flow 4 variant: the settings button sets isGPSdialog4, and back reopens START_POINT_DIALOG4.
     */
    private void turnOnGPSSettings5() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(R.string.gps_settings);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.cancel();
                    showDialogH(START_POINT_DIALOG4);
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
                                Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(i);
                            }
                        });
                    }
                });
        builder.setNeutralButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
                showDialogH(START_POINT_DIALOG4);
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Flow 5 variant: the settings button sets isGPSdialog5, and back reopens START_POINT_DIALOG5.
     */
    private void turnOnGPSSettings6() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(R.string.gps_settings);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.cancel();
                    showDialogH(START_POINT_DIALOG5);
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
                                Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(i);
                            }
                        });
                    }
                });
        builder.setNeutralButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
                showDialogH(START_POINT_DIALOG5);
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Flow 6 variant: the settings button sets isGPSdialog6, and back reopens START_POINT_DIALOG6.
     */
    private void turnOnGPSSettings7() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(R.string.gps_settings);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.cancel();
                    showDialogH(START_POINT_DIALOG6);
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
                                Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(i);
                            }
                        });
                    }
                });
        builder.setNeutralButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
                showDialogH(START_POINT_DIALOG6);
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Registers the listener with both the network and GPS providers, every 1000 ms with no
     * minimum distance, but only when one of them is enabled. Calling it while already started
     * registers the same listener again.
     */
    public void turnOnGPS() {
        if (isGPSEnabled()) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            isGPSstarted = true;
        }
    }

    /**
     * Starts updates without checking the providers, because its callers check isGPSEnabled first.
     * It then waits for a fix for flow 1: isGPSWait makes the listener set startPoint, remove
     * GPS_DIALOG and open END_POINT_DIALOG.
     */
    private void turnOnGPS2() {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        isGPSstarted = true;
        isGPSWait = true;
        showDialogH(GPS_DIALOG);
    }

    /**
     * Flow 2 version of turnOnGPS2: after the first fix the listener opens ROUTE_DIALOG2.
     */
    private void turnOnGPS3() {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        isGPSstarted = true;
        isGPSWait2 = true;
        showDialogH(GPS_DIALOG2);
    }

    /**
     * Flow 3 version of turnOnGPS2: after the first fix the listener opens ROUTE_DIALOG3.
     */
    private void turnOnGPS4() {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        isGPSstarted = true;
        isGPSWait3 = true;
        showDialogH(GPS_DIALOG3);
    }

    /**
     * Flow 4 version of turnOnGPS2: after the first fix the listener opens ROUTE_DIALOG4.
     */
    private void turnOnGPS5() {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        isGPSstarted = true;
        isGPSWait4 = true;
        showDialogH(GPS_DIALOG4);
    }

    /**
     * Flow 5 version of turnOnGPS2: after the first fix the listener opens ROUTE_DIALOG5.
     */
    private void turnOnGPS6() {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        isGPSstarted = true;
        isGPSWait5 = true;
        showDialogH(GPS_DIALOG5);
    }

    /**
     * Flow 6 version of turnOnGPS2: after the first fix the listener opens ROUTE_DIALOG6.
     */
    private void turnOnGPS7() {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        isGPSstarted = true;
        isGPSWait6 = true;
        showDialogH(GPS_DIALOG6);
    }

    /**
     * Removes the listener from every provider at once and clears isGPSstarted. It does nothing
     * when GPS was not started.
     */
    private void turnOffGPS() {
        if (isGPSstarted) {
            locationManager.removeUpdates(locationListener);
            isGPSstarted = false;
        }
    }

    /**
     * Blocked while a point is being picked on the map. Otherwise it saves the current focus in
     * the 262144-offset form first; a focus of (1000, 2000) gives focusPoint (263144, 260144).
     */
    @Override
    public boolean onSearchRequested() {
        if (isStartPoint || isEndPoint || isStartPoint2 || isStartPoint3
                || isStartPoint4 || isStartPoint5 || isStartPoint6)
            return false;

        focusPoint = mapView.getFocusPoint();
        focusPoint = new MapPos(focusPoint.x + 256 * 1024, 256 * 1024 - focusPoint.y);
        return super.onSearchRequested();
    }

    public void cleanAutobus() {
        // Removes the public transport route overlays. Layers and the icon bar are cleared at
        // once, and the view resets are posted, so they run after the current message.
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
        info = -1;
        iconBar.setInfoDisable();
        iconBar.setDirectionDisable();
        back = "";
    }

    public void cleanRoute() {
        // Removes the car or walking route overlays and its direction panel. It clears the same
        // layers and icon bar state as cleanAutobus but resets routeView instead of autobusView.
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

    public void cleanSearch() {
        // Clears the search, POI, long-click, bus station and street overlays and resets the
        // result panel. Route layers are left alone.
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

    public void cleanGradski() {
        // Removes the line, its stops and the station marker, and resets the stop and line flags.
        // gradskiView is reset from a posted runnable.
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

    private void cleanMap2() {
        // Clears every overlay layer but leaves the views, icon bar and back untouched.
        // endCarSearch and endBus call it before drawing a new route.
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
     * resets routeView, autobusView, searchResult and gradskiView.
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
                gradskiView.reset();

                findViewById(R.id.empty_view).setVisibility(View.GONE);
            }
        });

        iconBar.clear();
    }

    /**
     * Opens SearchableActivity with an intent whose action is ACTION_USER_PRESENT.
     */
    public void startSearch() {
        Intent intent = new Intent(Intent.ACTION_USER_PRESENT);
        intent.setClass(this, SearchableActivity.class);
        startActivity(intent);
    }

	/**
	 * Shows one search result. The marker layers are cleared and the label text is built at once.
	 * Then, on the main looper, the marker is placed, any street lines are drawn, the camera moves
	 * and the result panel appears. The four bounds fields are used once and reset to zero.
	 */
	public void showSearchOnMap(final SearchData sd, final boolean isList){
		searchLayer.clear();
		poiLayer.clear();
		longClickLayer.clear();
		busStationLayer.clear();
		this.sd = sd;

		// Results of type 1 also start a Polilinija worker with the result's pid.
		if(sd.type==1){
			Polilinija p = new Polilinija(sd.pid);
			p.start();
		}
		
		// empty_view is shown while the result is on screen and hidden again by the clean methods.
		new Handler(getMainLooper()).post(new Runnable() {
		    @Override
		    public void run() {
				findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
		    }
		});
		
		isLocationFixed = false;
		// Non-empty fields are joined with newlines after s1. For example, s1 "A" and t "123" with
		// the rest empty give "A\n123".
		searchLabelText = sd.s1;
		if(!sd.s2.equals(""))
			searchLabelText += "\n" + sd.s2;
		if(!sd.t.equals(""))
			searchLabelText += "\n" + sd.t;
		if(!sd.m.equals(""))
			searchLabelText += "\n" + sd.m;
		if(!sd.e.equals(""))
			searchLabelText += "\n" + sd.e;
		if(!sd.w.equals(""))
			searchLabelText += "\n" + sd.w;

		handler.post(new Runnable() {

			@Override
			public void run() {
				searchLabelStyle = LabelStyle.builder().
				setBackgroundColor(0xffffffff).
				setTitleFont(null, 0).
				setDescriptionColor(0xff000000).
				setDescriptionAlign(Paint.Align.LEFT).
				setDescriptionFont(null, 16*density).
				setDescriptionWrapWidth((int) (mapView.getWidth() * 0.7f)).
				setBorderWidth(0).
				setEdgePadding((int)(16*instance.density)).
				setLinePadding((int)(4*instance.density)).
				setBorderRadius(borderRadius).
				setBorderColor(0xff000000).
				setTipSize((int)(12*density)).
				build();			

				// The street layer is emptied before refilling, so lines from an earlier result
				// never stay behind.
				streetLayer.clear();
				if (street!= null){
					for(int i=0; i<street.size(); i++)
						streetLayer.add(street.get(i));					

					mapRotation = mapView.getMapRotation();
					mapTilt = mapView.getTilt();
					mapView.setBoundingBox(streetBounds, true, 1000);
					// those have been erased with bouding box change
					mapView.setMapRotation(mapRotation);
					mapView.setTilt(mapTilt);
				}

				searchLabel = new MyLabel(" ",searchLabelText, searchLabelStyle, (int) (12*density), touchColorBlue);
				searchLocation = new MapPos(JalleRex.this.sd.x, JalleRex.this.sd.y);
				searchMarker = new DynamicMarker(searchLocation, null, searchMarkerStyle, "search");
				searchLayer.clear();
				searchLayer.add(searchMarker);
				// With all bounds zero, the camera centers on the marker and zooms to at least 11;
				// at zoom 8 it zooms by 3 over 1000 ms. Otherwise the bounds are fitted and reset
				// to zero.
				if(x1==0 && y1==0 && x2==0 && y2==0){
					mapView.setFocusPoint(searchLocation, 1000);
					if(mapView.getZoom() < 11){
						mapView.zoom(11-mapView.getZoom(), 1000);
					}
				}else{
					mapView.setBoundingBox(new Bounds(x1, y1, x2, y2), true, 1000);
					x1 = 0;
					y1 = 0;
					x2 = 0;
					y2 = 0;
				}
			}
		});


		// cleanGradski sets back to "" now. The runnable posted just below runs later and sets
		// back to "search", so the result panel ends up owning the back button.
		cleanGradski();
		

		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				searchResult.normal();
				searchResult.setText(JalleRex.this.sd.s1, JalleRex.this.sd.s2, JalleRex.this.sd.t, JalleRex.this.sd.m, JalleRex.this.sd.e, JalleRex.this.sd.w, isList);
				searchResult.setVisibility(View.VISIBLE);	
				
				back = "search";

			}
		});

		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {				
				compassView.getIsH2();
			}
		});
		
	}

	/**
	 * Adds the street3 lines to the street layer without clearing it first; it does nothing when
	 * street3 is null.
	 */
	public void showStreet3(){
		if(street3!= null){
			streetLayer.addAll(street3);
		}
	}

	/**
	 * Like showSearchOnMap but for a saved POI. It joins non-empty fields with ", " (for example
	 * "A, 123"), keeps the item in sd2 for POI_LABEL_CLICKED_DIALOG and zooms to at least 10. It
	 * draws no streets and ignores the bounds fields.
	 */
	public void showPOIOnMap(final SearchData sd){			
		searchLayer.clear();
		poiLayer.clear();
		longClickLayer.clear();
		busStationLayer.clear();
		this.sd = sd;
		sd2 = sd;				
		
		new Handler(getMainLooper()).post(new Runnable() {
		    @Override
		    public void run() {
				findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
		    }
		});
		
		isLocationFixed = false;
		poiLabelText = sd2.s1;
		if(!sd2.s2.equals(""))
			poiLabelText += ", "+sd2.s2;
		if(!sd2.t.equals(""))
			poiLabelText += ", "+sd2.t;
		if(!sd2.m.equals(""))
			poiLabelText += ", "+sd2.m;
		if(!sd2.e.equals(""))
			poiLabelText += ", "+sd2.e;
		if(!sd2.w.equals(""))
			poiLabelText += ", "+sd2.w;

		handler.post(new Runnable() {

			@Override
			public void run() {
				poiLabelStyle = LabelStyle.builder().
				setBackgroundColor(0xffffffff).
				setTitleFont(Typeface.DEFAULT, 0).
				setDescriptionColor(0xff000000).
				setDescriptionAlign(Paint.Align.LEFT).
				setDescriptionFont(null, 16*density).
				setDescriptionWrapWidth((int) (mapView.getWidth() * 0.7f)).
				setBorderWidth(0).
				setEdgePadding((int)(16*instance.density)).
				setLinePadding((int)(4*instance.density)).
				setBorderRadius(borderRadius).
				setBorderColor(0xff000000).
				setTipSize((int)(12*density)).
				build();			

				// POI labels use touchColorYellow, while search labels use touchColorBlue.
				poiLabel = new MyLabel("",poiLabelText, poiLabelStyle, (int) (12*density), touchColorYellow);
				poiLocation = new MapPos(sd2.x, sd2.y);
				poiMarker = new DynamicMarker(poiLocation, null, poiMarkerStyle,"poi");
				poiLayer.clear();
				poiLayer.add(poiMarker);
				mapView.setFocusPoint(poiLocation, 1000);
				if(mapView.getZoom() < 10){
					mapView.zoom(10-mapView.getZoom(), 1000);
				}
			}
		});

		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				searchResult.setText(sd.s1, sd.s2, sd.t, sd.m, sd.e, sd.w, false);
				searchResult.setVisibility(View.VISIBLE);					
				back = "search";
			}
		});

		// As in showSearchOnMap, cleanGradski clears back before the posted runnable above sets it
		// to "search".
		cleanGradski();
		
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {				
				compassView.getIsH2();					
			}
		});
	}

    /**
     * Builds a managed dialog for an id. Activity calls this only the first time an id is shown,
     * and later showDialog calls reuse the built dialog until removeDialog discards it. So dialogs
     * whose content depends on current data call removeDialog on click and cancel, while the fixed
     * start point and mode dialogs are built once and reused.
     */
    @SuppressLint("InlinedApi")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case SEARCH_LABEL_CLICKED_DIALOG:
            // Objekti
            // one action letter per list entry: t/m phone, e email, w web, l add POI, c end point
            actionCodes = "";
            //Telefon
            int icount = 0;
            if(!sd.t.equals("")) {
                icount++;
                actionCodes += "t";
            }
            //Telefon
            if(!sd.m.equals("")) {
                icount++;
                actionCodes += "m";
            }
            //Email
            if(!sd.e.equals("")) {
                icount++;
                actionCodes += "e";
            }
            //Web
            if(!sd.w.equals("")) {
                icount++;
                actionCodes += "w";
            }
            // Two slots are added because "l" and "c" are always appended after the optional
            // entries. For example, with only t and e set, actionCodes is "telc" and options has length 4.
            String[] options = new String[icount+2];
            actionCodes += "l";
            actionCodes += "c";
            // The counter is reset so the second pass can fill options[] in exactly the same order
            // the first pass wrote letters into actionCodes. Item n of the list is then handled by
            // actionCodes.charAt(n). Adding, removing or reordering a field in only one pass breaks that
            // pairing.
            icount = 0;
            if(!sd.t.equals("")) {
                options[icount] = sd.t;
                icount++;
            }
            if(!sd.m.equals("")) {
                options[icount] = sd.m;
                icount++;
            }
            if(!sd.e.equals("")) {
                options[icount] = sd.e;
                icount++;
            }
            if(!sd.w.equals("")) {
                options[icount] = sd.w;
                icount++;
            }
            options[icount] = getResources().getString(R.string.add_poi);
            options[icount+1] = getResources().getString(R.string.end_point);

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));

            builder.setTitle(sd.s1);
            // The handler reads actionCodes at click time. That field is shared with the POI and
            // object dialogs and with setSearch2, and each rewrites it when building its list.
            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Removing first means the next show is rebuilt from whatever sd holds then.
                    removeDialog(SEARCH_LABEL_CLICKED_DIALOG);
                    if(actionCodes.charAt(item) == 't') {
                    	// Spaces are stripped from the number. ACTION_DIAL opens the dialer with
                    	// it filled in and does not place the call.
                    	Intent i = new Intent(android.content.Intent.ACTION_DIAL,Uri.parse("tel:" + sd.t.replaceAll(" ", "")));
                        startActivity(i);
                    }  else if(actionCodes.charAt(item) == 'm') {
                        Intent i = new Intent(android.content.Intent.ACTION_DIAL,Uri.parse("tel:" + sd.m.replaceAll(" ", "")));
                        startActivity(i);
                    } else if(actionCodes.charAt(item) == 'e') {
                    	Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + sd.e));
                            startActivity(Intent.createChooser(i, getResources().getString(R.string.email)));
                    }  else if(actionCodes.charAt(item) == 'w') {
	                	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + sd.w));
	                    startActivity(i);
                    } else if(actionCodes.charAt(item) == 'l') {
                    	// A true result from pds.check means the point is not stored yet. addPoi
                    	// is then tried and its result reported; otherwise the duplicate toast
                    	// shows.
                    	if(pds.check(String.valueOf(sd.x), String.valueOf(sd.y), sd.s1)){
		                    boolean addded = pds.addPoi(new PoiData(0L, String.valueOf(sd.x), String.valueOf(sd.y), sd.s1, sd.s2, sd.t, sd.m, sd.e, sd.w));
		                    if(addded){
		                        showToast(getResources().getString(R.string.poi_added));
		                    }else{
		                    	showToast(getResources().getString(R.string.poi_error2));
		                    }
                    	} else {
                    		showToast(getResources().getString(R.string.poi_duplicate));
                    	}
                    	    
                    } else if(actionCodes.charAt(item) == 'c') {
                    	// Uses the result as the end point of flow 2 in the 262144-offset form,
                    	// then asks for the start point.
                    	endPoint = new MapPos(sd.x+(double)(256*1024),(double)(256*1024)-sd.y);
						showDialogH(START_POINT_DIALOG2);
                    }
                    
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() { 
         	   public void onCancel(DialogInterface dialog) { 
         		   removeDialog(SEARCH_LABEL_CLICKED_DIALOG); 
         	   } 
         	});
            
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                	if (keyCode == KeyEvent.KEYCODE_SEARCH
                		    || keyCode == KeyEvent.KEYCODE_MENU) {
                	   removeDialog(SEARCH_LABEL_CLICKED_DIALOG); 
                       return true;
                	}
                	return false;
                }
               
            });
            
            dialog = builder.create();

           break;

        // Lists the lines at the selected station. Picking one removes this dialog and loads that
        // line with GradskiD2 behind BUS_LINE_LOADING_DIALOG.
        case BUS_LINE_DIALOG:
        	// Autobuska stanica - linije sa ove stanice
        	int iSize = busId.size();
        	// The array is sized from busId, so busLine and busType need at least as many entries.
        	// For example, busLine "26" with type "2" becomes "26 - " followed by the ff2 string,
        	// and other types get no suffix.
        	String[] s1 = new String[iSize];
        	for(int i=0;i<iSize;i++){
        		s1[i] = busLine.get(i);
            	
            	if(busType.get(i).equals("1")){
            		s1[i] += " - " + getResources().getString(R.string.ff1);
            	} else if(busType.get(i).equals("2")){
            		s1[i] += " - " + getResources().getString(R.string.ff2);
            	}else if(busType.get(i).equals("3")){
            		s1[i] += " - " + getResources().getString(R.string.ff3);
            	}
        	}

        	AlertDialog.Builder builder2 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
            
            builder2.setTitle(busName);
            builder2.setOnCancelListener(new DialogInterface.OnCancelListener() { 
          	   public void onCancel(DialogInterface dialog) { 
          		   removeDialog(BUS_LINE_DIALOG); 
          	   } 
          	});
            builder2.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                	if (keyCode == KeyEvent.KEYCODE_SEARCH
                		    || keyCode == KeyEvent.KEYCODE_MENU) {
                		return true;
                	}
                	return false;
                }
               
            });
            builder2.setItems(s1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	removeDialog(BUS_LINE_DIALOG);
                	showDialogH(BUS_LINE_LOADING_DIALOG);
            		isCancled = false;
            		gradskiD2 = new GradskiD2(busId.get(item),instance);
                	gradskiD2.start();
                }
            });
            
            dialog = builder2.create();

            break;

        // Progress shown while GradskiD2 loads a line. Cancelling asks the worker to disconnect,
        // and showLine2, network2Error and parsing2Error remove it. From API 11 it uses the Holo
        // light dialog theme.
        case BUS_LINE_LOADING_DIALOG:
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
   			  progressDialog = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
             }else{
   			  progressDialog = new ProgressDialog(this);
   		  }
	      progressDialog.setTitle(getResources().getText(R.string.app_name));
	      progressDialog.setMessage(getResources().getText(R.string.bus_line_loading));
	      progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	           @Override
	           public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	           	if (keyCode == KeyEvent.KEYCODE_SEARCH
	           		    || keyCode == KeyEvent.KEYCODE_MENU) {
	           		return true;
	           	}
	           	return false;
	           }
	          
	       });
	      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
	    	  public void onCancel(DialogInterface dialog) { 
	    		  if(gradskiD2 != null) {
	    			  gradskiD2.disconect();
	    		  }
	    	  } 
	  	  });
	      dialog = progressDialog;
	      break;

        case LONG_CLICK_DIALOG:
            //Dugacakl PoI
        	String[] s3 = new String[1];
            // The single entry makes the long-clicked point the end point of flow 4. With
            // longClickWGSX 500 and longClickWGSY 800 the end point is (262644, 261344), and
            // START_POINT_DIALOG4 opens next.
            s3[0] = getResources().getString(R.string.end_point);

            AlertDialog.Builder builder3 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
            
            builder3.setTitle(longName);
            builder3.setItems(s3, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	removeDialog(LONG_CLICK_DIALOG);
                    endPoint = new MapPos(longClickWGSX+(double)(256*1024),(double)(256*1024)-longClickWGSY);
                    showDialogH(START_POINT_DIALOG4);
                }
            });
            builder3.setOnCancelListener(new DialogInterface.OnCancelListener() { 
         	   public void onCancel(DialogInterface dialog) { 
         		   removeDialog(LONG_CLICK_DIALOG); 
         	   } 
         	});
            
            builder3.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                	if (keyCode == KeyEvent.KEYCODE_SEARCH
                		    || keyCode == KeyEvent.KEYCODE_MENU) {
                	   removeDialog(LONG_CLICK_DIALOG); 
                       return true;
                	}
                	return false;
                }
               
            });
            
            dialog = builder3.create();

           break;
           
           // Contact entries and an end point option for the POI shown by showPOIOnMap. It reads
           // sd2, not sd.
           case POI_LABEL_CLICKED_DIALOG:
               // POI

               actionCodes = "";
               //Telefon
               int i = 0;
               if(!sd2.t.equals("")) {
                   i++;
                   actionCodes += "t";
               }
               //Telefon 
               if(!sd2.m.equals("")) {
                   i++;
                   actionCodes += "m";
               }  
               //Email
               if(!sd2.e.equals("")) {
                   i++;
                   actionCodes += "e";
               }  
               //Web
               if(!sd2.w.equals("")) {
                   i++;
                   actionCodes += "w";
               }              
               // Only one fixed entry ("c") follows the optional ones, so the size is i+1. For
               // example, phone and web only give actionCodes = "twc" and three items.
               String[] s4 = new String[i+1];
               actionCodes += "c";
               // The reset keeps s4[] and actionCodes in the same order. The click handler depends on that
               // order.
               i = 0;
               if(!sd2.t.equals("")) {
                   s4[i] = sd2.t;
                   i++;
               }
               if(!sd2.m.equals("")) {
                   s4[i] = sd2.m;
                   i++;
               }             
               if(!sd2.e.equals("")) {
                   s4[i] = sd2.e;
                   i++;
               }           
               if(!sd2.w.equals("")) {
                   s4[i] = sd2.w;
                   i++;
               }              
               s4[i] = getResources().getString(R.string.end_point);

               AlertDialog.Builder builder4 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
             
               builder4.setTitle(sd2.s1);
               builder4.setItems(s4, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int item) {
               	   removeDialog(POI_LABEL_CLICKED_DIALOG);
                   if(actionCodes.charAt(item) == 't') {
                   	Intent i = new Intent(android.content.Intent.ACTION_DIAL,Uri.parse("tel:" + sd2.t.replaceAll(" ", "")));
                       startActivity(i);
                   }  else if(actionCodes.charAt(item) == 'm') {
                       Intent i = new Intent(android.content.Intent.ACTION_DIAL,Uri.parse("tel:" + sd2.m.replaceAll(" ", "")));
                       startActivity(i);
                   } else if(actionCodes.charAt(item) == 'e') {
                    	Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + sd2.e));
                           startActivity(Intent.createChooser(i, getResources().getString(R.string.email)));
                   }  else if(actionCodes.charAt(item) == 'w') {
	                    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + sd2.w));
	                        startActivity(i);
                   } else if(actionCodes.charAt(item) == 'c') {
                       // Uses the POI as the end point of flow 3 and asks for the start point in
                       // START_POINT_DIALOG3.
                       endPoint = new MapPos(sd2.x+(double)(256*1024),(double)(256*1024)-sd2.y);
                       showDialogH(START_POINT_DIALOG3);
                   }
               }
               });
               builder4.setOnCancelListener(new DialogInterface.OnCancelListener() { 
                  public void onCancel(DialogInterface dialog) { 
                  	removeDialog(POI_LABEL_CLICKED_DIALOG); 
                  } 
              });
                 
              builder4.setOnKeyListener(new DialogInterface.OnKeyListener() {
                  @Override
                  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                  	if (keyCode == KeyEvent.KEYCODE_SEARCH
                  		    || keyCode == KeyEvent.KEYCODE_MENU) {
                  	   removeDialog(POI_LABEL_CLICKED_DIALOG); 
                         return true;
                  	}
                  	return false;
                  }
                 
              });
                 
              dialog = builder4.create();

             break;

           // Flow 1 starts by asking for the mode: car, bus or walk. The start point dialog opens
           // through showDialogH, so the mode flag set by the switch is already in place when it
           // appears.
           case ROUTE_DIALOG:
        	String[] s5 = new String[3];
            s5[0] = getResources().getString(R.string.car);
            s5[1] = getResources().getString(R.string.bus);
            s5[2] = getResources().getString(R.string.walk);
            
            AlertDialog.Builder builder5 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
            
            builder5.setTitle(R.string.menu_shortest_path);
            
            builder5.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                	if (keyCode == KeyEvent.KEYCODE_SEARCH
                		    || keyCode == KeyEvent.KEYCODE_MENU) {
                		return true;
                	}
                	return false;
                }
               
            });
            
            builder5.setItems(s5, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	isCarRoute = false;
                	isBusRoute = false;
                	isWalkRoute = false;
                	showDialogH(START_POINT_DIALOG);
                    switch (item) {
                    	case 0:
                    		isCarRoute = true;
                            break;
                        case 1:
                        	isBusRoute = true;
                            break;
                        case 2:
                        	isWalkRoute = true;
                            break;
                    }
                }
            });

            dialog = builder5.create();

            break;
            // Flow 1 start point: 0 my location, 1 typed search, 2 tap on the map, 3 saved POI.
            // Options 1 to 3 only set a waiting flag, and setStartPoint, setStartPoint2 or
            // setStartPoint3 later finish the step and open END_POINT_DIALOG. Cancelling goes back
            // to ROUTE_DIALOG.
            case START_POINT_DIALOG:
            	String[] s6 = new String[4];
                s6[0] = getResources().getString(R.string.my_location);
                s6[1] = getResources().getString(R.string.map_search);
                s6[2] = getResources().getString(R.string.point_on_map);
                s6[3] = getResources().getString(R.string.poi);

                AlertDialog.Builder builder6 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
                
                builder6.setTitle(R.string.start_point);
                
                builder6.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    	if (keyCode == KeyEvent.KEYCODE_SEARCH
                    		    || keyCode == KeyEvent.KEYCODE_MENU) {
                    		return true;
                    	}
                    	return false;
                    }
                   
                });
                
                builder6.setOnCancelListener(new DialogInterface.OnCancelListener() { 
              	   public void onCancel(DialogInterface dialog) { 
              		   showDialogH(ROUTE_DIALOG);
              	   } 
              	});

                builder6.setItems(s6, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                        case 0:
							// With GPS running and a fix, the start is taken now. Running without
							// a fix waits in GPS_DIALOG. With GPS off, it starts when a provider
							// is enabled, otherwise it asks for settings with a resume flag.
							if (isGPSstarted) {
								if (locationPos != null) {
									startPoint = new MapPos(locationPos.x+ (double) (256 * 1024),(double) (256 * 1024)- locationPos.y);
									showDialogH(END_POINT_DIALOG);
								} else {
									isGPSWait = true;
									showDialogH(GPS_DIALOG);
								}
							} else {
								if (isGPSEnabled()) {
									turnOnGPS2();
								} else {
									turnOnGPSSettings2();
								}
							}
							break;
                        case 1:
                        	// All panels and overlays are cleared before the search field gets
                        	// focus and the keyboard is shown. The flag marks the next chosen
                        	// result as a start point.
                        	cleanSearch();
                        	cleanRoute();
                        	cleanGradski();
                        	cleanAutobus();
                        	isSearchStart = true;
                        	searchView.setFocusable(true);
                        	searchView.requestFocus();
                        	searchView.setCursorVisible(true);
                        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        	imm.showSoftInput(searchView,InputMethodManager.SHOW_IMPLICIT);
                            break;
                        case 2:
                        	isStartPoint = true;
            	            showToast(getResources().getString(R.string.map_start));
                            break;
                        case 3:
                        	// An empty POI list shows a toast and reopens this dialog instead of
                        	// opening the list.
                        	ArrayList<PoiData> poiList = pds.getAllPoi(instance.poi);
                        	if(poiList.size() == 0){
	                        	showToast(getResources().getString(R.string.poi_empty));
	                        	showDialogH(START_POINT_DIALOG);
	                        	break;
                        	}
                        	isPOIstart = true;
                        	Intent intent = new Intent(instance,PoiList.class);
                        	startActivity(intent);
                        	break;
                        }
                    }
                });

                dialog = builder6.create();
                break;
                
                // Flow 1 end point: 0 typed search, 1 tap on the map, 2 saved POI, with no current
                // location option. Cancelling reopens START_POINT_DIALOG. setEndPoint,
                // setEndPoint2 or setEndPoint3 finish the step and start the search in the mode
                // already chosen.
                case END_POINT_DIALOG:
                	String[] s7 = new String[3];
                    s7[0] = getResources().getString(R.string.menu_search);
                    s7[1] = getResources().getString(R.string.point_on_map);
                    s7[2] = getResources().getString(R.string.poi);

                    AlertDialog.Builder builder7 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
                    
                    builder7.setTitle(R.string.end_p);
                    builder7.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        	if (keyCode == KeyEvent.KEYCODE_SEARCH
                        		    || keyCode == KeyEvent.KEYCODE_MENU) {
                        		return true;
                        	}
                        	return false;
                        }
                       
                    });
                    
                    builder7.setOnCancelListener(new DialogInterface.OnCancelListener() { 
                  	   public void onCancel(DialogInterface dialog) { 
                  		   showDialogH(START_POINT_DIALOG);
                  	   } 
                  	});

                    builder7.setItems(s7, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                            case 0:                            	
                            	cleanSearch();
                            	cleanRoute();
                            	cleanGradski();
                            	cleanAutobus();
                            	isSearchEnd = true;
                            	searchView.setFocusable(true);
                            	searchView.requestFocus();
                            	searchView.setCursorVisible(true);
                            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            	imm.showSoftInput(searchView,InputMethodManager.SHOW_IMPLICIT);
                                break;
                            case 1:
                            	showToast(getResources().getString(R.string.map_end));
                                isEndPoint = true;
                                break;
                            case 2:
                            	ArrayList<PoiData> poiList = pds.getAllPoi(instance.poi);
                            	if(poiList.size() == 0){
    	                        	showToast(getResources().getString(R.string.poi_empty));
    	                        	showDialogH(END_POINT_DIALOG);
    	                        	break;
                            	}
                            	isPOIend = true;
                            	Intent intent = new Intent(instance,PoiList.class);
                            	startActivity(intent);
                        	    
                        	    break;
                            }
                        }
                    });

                    dialog = builder7.create();
                    break;

					// Waits for a first fix for flow 1, and the location listener removes it once
					// the fix arrives. Cancelling clears isGPSWait, removes the dialog and reopens
					// START_POINT_DIALOG.
					case GPS_DIALOG:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			     			  progressDialog = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
			               }else{
			     			  progressDialog = new ProgressDialog(this);
			     		  }
			            progressDialog.setMessage(getResources().getText(R.string.gps_wait));
			            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			                 @Override
			                 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			                 	if (keyCode == KeyEvent.KEYCODE_SEARCH
			                 		    || keyCode == KeyEvent.KEYCODE_MENU) {
			                 		return true;
			                 	}
			                 	return false;
			                 }
			                
			             });
			            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
			          	  public void onCancel(DialogInterface dialog) { 
			          		  isGPSWait = false;
			          		  removeDialog(GPS_DIALOG);
			          		  showDialogH(START_POINT_DIALOG);
			          	  } 
			        	});
			            dialog = progressDialog;
			            break;

            // Shown by every route search start. Cancelling asks any existing SearchCar and
            // SearchBus workers to disconnect. networkError, parsingError, routeError and the
            // end*Search methods remove it.
            case ROUTE_LOADING_DIALOG:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	     			  progressDialog = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
	               }else{
	     			  progressDialog = new ProgressDialog(this);
	     		  }
	            progressDialog.setMessage(getResources().getText(R.string.route_loading));
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
	          	  public void onCancel(DialogInterface dialog) { 
	          		  if(searchCar != null) {
	          			  searchCar.disconect();
	          		  }
	          		  if(searchBus != null) {
	          			  searchBus.disconect();
	          		  }
	          	  } 
	        	});
	            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	                 @Override
	                 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	                 	if (keyCode == KeyEvent.KEYCODE_SEARCH
	                 		    || keyCode == KeyEvent.KEYCODE_MENU) {
	                 		return true;
	                 	}
	                 	return false;
	                 }
	                
	             });
	            dialog = progressDialog;
	            break;

            	// Flow 2 start point, with the end point already taken from a search result. It
            	// has the same four options, and GPS or the finishing methods setStartPoint4 to 6
            	// lead to ROUTE_DIALOG2. The search option also hides the result panel, and
            	// cancelling does nothing further.
            	case START_POINT_DIALOG2:
                	String[] s8 = new String[4];
                    s8[0] = getResources().getString(R.string.my_location);
                    s8[1] = getResources().getString(R.string.map_search);
                    s8[2] = getResources().getString(R.string.point_on_map);
                    s8[3] = getResources().getString(R.string.poi);

                    AlertDialog.Builder builder8 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
                    
                    builder8.setTitle(R.string.start_point);

                    builder8.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        	if (keyCode == KeyEvent.KEYCODE_SEARCH
                        		    || keyCode == KeyEvent.KEYCODE_MENU) {
                        		return true;
                        	}
                        	return false;
                        }
                       
                    });
                    
                    builder8.setOnCancelListener(new DialogInterface.OnCancelListener() { 
                  	   public void onCancel(DialogInterface dialog) { 
                  		   
                  	   } 
                  	});

                    builder8.setItems(s8, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                            case 0:
								if (isGPSstarted) {
									if (locationPos != null) {
										startPoint = new MapPos(locationPos.x+ (double) (256 * 1024),(double) (256 * 1024)- locationPos.y);
										showDialogH(ROUTE_DIALOG2);
									} else {
										isGPSWait2 = true;
										showDialogH(GPS_DIALOG2);
									}
								} else {
									if (isGPSEnabled()) {
										turnOnGPS3();
									} else {
										turnOnGPSSettings3();
									}
								}
								break;
                            case 1:
                            	cleanSearch();
                            	cleanRoute();
                            	cleanGradski();
                            	cleanAutobus();
                            	isSearchStart2 = true;
                            	searchView.setFocusable(true);
                            	searchView.requestFocus();
                            	searchView.setCursorVisible(true);
                            	searchResult.setVisibility(View.INVISIBLE);
                            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            	imm.showSoftInput(searchView,InputMethodManager.SHOW_IMPLICIT);
                                break;
                            case 2:
                            	isStartPoint2 = true;
                	            showToast(getResources().getString(R.string.map_start));
                                break;
                            case 3:
                            	ArrayList<PoiData> poiList = pds.getAllPoi(instance.poi);
                            	if(poiList.size() == 0){
	    	                        showToast(getResources().getString(R.string.poi_empty));
	    	                        showDialogH(START_POINT_DIALOG2);
	    	                        break;
                            	}
                            	isPOIstart2 = true;
                            	Intent intent = new Intent(instance, PoiList.class);
                            	startActivity(intent);
                            	break;
                            }
                        }
                    });

                    dialog = builder8.create();

                    break;

					// Flow 2 asks for the mode last, after both points are set, and starts the
					// search at once. Cancelling reopens START_POINT_DIALOG2.
					case ROUTE_DIALOG2:
						String[] s10 = new String[3];
			            s10[0] = getResources().getString(R.string.car);
			            s10[1] = getResources().getString(R.string.bus);
			            s10[2] = getResources().getString(R.string.walk);
			            
			            AlertDialog.Builder builder9 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
			            
			            builder9.setTitle(R.string.menu_shortest_path);
			            
			            builder9.setOnKeyListener(new DialogInterface.OnKeyListener() {
			                @Override
			                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			                	if (keyCode == KeyEvent.KEYCODE_SEARCH
			                		    || keyCode == KeyEvent.KEYCODE_MENU) {
			                		return true;
			                	}
			                	return false;
			                }
			               
			            });
			            
			            builder9.setOnCancelListener(new DialogInterface.OnCancelListener() { 
			           	   public void onCancel(DialogInterface dialog) { 
			           		   showDialogH(START_POINT_DIALOG2);
			           	   } 
			           	});
			            
			            builder9.setItems(s10, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int item) {
			                	isCarRoute = false;
			                	isBusRoute = false;
			                	isWalkRoute = false;
			                    switch (item) {
			                    	case 0:
			                    		isCarRoute = true;
			                    		startRouteSearch();
			                            break;
			                        case 1:
			                        	isBusRoute = true;
			                        	startRouteSearch();
			                            break;
			                        case 2:
			                        	isWalkRoute = true;
			                        	startRouteSearch();
			                            break;
			                    }
			                }
			            });

			            dialog = builder9.create();

			            break;

					// Waits for a fix for flow 2. Cancelling clears isGPSWait2 and reopens
					// START_POINT_DIALOG2.
					case GPS_DIALOG2:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			     			  progressDialog = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
			               }else{
			     			  progressDialog = new ProgressDialog(this);
			     		  }
			            progressDialog.setMessage(getResources().getText(R.string.gps_wait));
			            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			                 @Override
			                 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			                 	if (keyCode == KeyEvent.KEYCODE_SEARCH
			                 		    || keyCode == KeyEvent.KEYCODE_MENU) {
			                 		return true;
			                 	}
			                 	return false;
			                 }
			                
			             });
			            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
			          	  public void onCancel(DialogInterface dialog) { 
			          		  isGPSWait2 = false;
			          		  removeDialog(GPS_DIALOG2);
			          		  showDialogH(START_POINT_DIALOG2);
			          	  } 
			        	});
			            dialog = progressDialog;
			            break;

            	// Flow 3 start point, with the end point taken from a POI label. The finishing
            	// methods are setStartPoint7 to 9, which open ROUTE_DIALOG3.
            	case START_POINT_DIALOG3:
                	String[] s12 = new String[4];
                    s12[0] = getResources().getString(R.string.my_location);
                    s12[1] = getResources().getString(R.string.map_search);
                    s12[2] = getResources().getString(R.string.point_on_map);
                    s12[3] = getResources().getString(R.string.poi);

                    AlertDialog.Builder builder12 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
                    
                    builder12.setTitle(R.string.start_point);

                    builder12.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        	if (keyCode == KeyEvent.KEYCODE_SEARCH
                        		    || keyCode == KeyEvent.KEYCODE_MENU) {
                        		return true;
                        	}
                        	return false;
                        }
                       
                    });
                    
                    builder12.setOnCancelListener(new DialogInterface.OnCancelListener() { 
                  	   public void onCancel(DialogInterface dialog) { 
                  		   
                  	   } 
                  	});

                    builder12.setItems(s12, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                        	switch (item) {
                        	case 0:
								if (isGPSstarted) {
									if (locationPos != null) {
										startPoint = new MapPos(locationPos.x+ (double) (256 * 1024),(double) (256 * 1024)- locationPos.y);
										showDialogH(ROUTE_DIALOG3);
									} else {
										isGPSWait3 = true;
										showDialogH(GPS_DIALOG3);
									}
								} else {
									if (isGPSEnabled()) {
										turnOnGPS4();
									} else {
										turnOnGPSSettings4();
									}
								}
								break;
                            case 1:
                            	cleanSearch();
                            	cleanRoute();
                            	cleanGradski();
                            	cleanAutobus();
                            	isSearchStart3 = true;
                            	searchView.setFocusable(true);
                            	searchView.requestFocus();
                            	searchView.setCursorVisible(true);
                            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            	imm.showSoftInput(searchView,InputMethodManager.SHOW_IMPLICIT);
                                break;
                            case 2:
                            	isStartPoint3 = true;
                	            showToast(getResources().getString(R.string.map_start));
                                break;
                            case 3:
                            	ArrayList<PoiData> poiList = pds.getAllPoi(instance.poi);
                            	if(poiList.size() == 0){
	    	                        showToast(getResources().getString(R.string.poi_empty));
	    	                        showDialogH(START_POINT_DIALOG3);
	    	                        break;   
                            	}
                            	isPOIstart3 = true;
                            	Intent intent = new Intent(instance,PoiList.class);
                            	startActivity(intent);
                            	break;
                            }
                        }
                    });

                    dialog = builder12.create();

                    break;

					// Flow 3 mode choice; it starts the search at once, and cancelling reopens
					// START_POINT_DIALOG3.
					case ROUTE_DIALOG3:
						String[] s13 = new String[3];
			            s13[0] = getResources().getString(R.string.car);
			            s13[1] = getResources().getString(R.string.bus);
			            s13[2] = getResources().getString(R.string.walk);
			            
			            AlertDialog.Builder builder13 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
			            
			            builder13.setTitle(R.string.menu_shortest_path);
			            
			            builder13.setOnKeyListener(new DialogInterface.OnKeyListener() {
			                @Override
			                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			                	if (keyCode == KeyEvent.KEYCODE_SEARCH
			                		    || keyCode == KeyEvent.KEYCODE_MENU) {
			                		return true;
			                	}
			                	return false;
			                }
			               
			            });
			            
			            builder13.setOnCancelListener(new DialogInterface.OnCancelListener() { 
			           	   public void onCancel(DialogInterface dialog) { 
			           		   showDialogH(START_POINT_DIALOG3);
			           	   } 
			           	});
			            
			            builder13.setItems(s13, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int item) {
			                	isCarRoute = false;
			                	isBusRoute = false;
			                	isWalkRoute = false;
			                    switch (item) {
			                    	case 0:
			                    		isCarRoute = true;
			                    		startRouteSearch();
			                            break;
			                        case 1:
			                        	isBusRoute = true;
			                        	startRouteSearch();
			                            break;
			                        case 2:
			                        	isWalkRoute = true;
			                        	startRouteSearch();
			                            break;
			                    }
			                }
			            });

			            dialog = builder13.create();

			            break;
						
					// Waits for a fix for flow 3. Cancelling clears isGPSWait3 and reopens
					// START_POINT_DIALOG3.
					case GPS_DIALOG3:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			     			  progressDialog = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
			               }else{
			     			  progressDialog = new ProgressDialog(this);
			     		  }
			            progressDialog.setMessage(getResources().getText(R.string.gps_wait));
			            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			                 @Override
			                 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			                 	if (keyCode == KeyEvent.KEYCODE_SEARCH
			                 		    || keyCode == KeyEvent.KEYCODE_MENU) {
			                 		return true;
			                 	}
			                 	return false;
			                 }
			                
			             });
			            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
			          	  public void onCancel(DialogInterface dialog) { 
			          		  isGPSWait3 = false;
			          		  removeDialog(GPS_DIALOG3);
			          		  showDialogH(START_POINT_DIALOG3);
			          	  } 
			        	});
			            dialog = progressDialog;
			            break;
			            
		            // Flow 4 start point, with the end point taken from a long click. The
		            // finishing methods are setStartPoint10 to 12, which open ROUTE_DIALOG4.
		            case START_POINT_DIALOG4:
		            	String[] s16 = new String[4];
		                s16[0] = getResources().getString(R.string.my_location);
		                s16[1] = getResources().getString(R.string.map_search);
		                s16[2] = getResources().getString(R.string.point_on_map);
		                s16[3] = getResources().getString(R.string.poi);

		                AlertDialog.Builder builder16 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
		                
		                builder16.setTitle(R.string.start_point);

		                builder16.setOnKeyListener(new DialogInterface.OnKeyListener() {
		                    @Override
		                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		                    	if (keyCode == KeyEvent.KEYCODE_SEARCH
		                    		    || keyCode == KeyEvent.KEYCODE_MENU) {
		                    		return true;
		                    	}
		                    	return false;
		                    }
		                   
		                });
		                
		                builder16.setOnCancelListener(new DialogInterface.OnCancelListener() { 
		              	   public void onCancel(DialogInterface dialog) { 
		              		   
		              	   } 
		              	});

		                builder16.setItems(s16, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int item) {
		                    	switch (item) {
		                    	case 0:
									if (isGPSstarted) {
										if (locationPos != null) {
											startPoint = new MapPos(locationPos.x+ (double) (256 * 1024),(double) (256 * 1024)- locationPos.y);
											showDialogH(ROUTE_DIALOG4);
										} else {
											isGPSWait4 = true;
											showDialogH(GPS_DIALOG4);
										}
									} else {
										if (isGPSEnabled()) {
											turnOnGPS5();
										} else {
											turnOnGPSSettings5();
										}
									}
									break;
		                        case 1:
		                        	cleanSearch();
		                        	cleanRoute();
		                        	cleanGradski();
		                        	cleanAutobus();
		                        	isSearchStart4 = true;
		                        	searchView.setFocusable(true);
		                        	searchView.requestFocus();
		                        	searchView.setCursorVisible(true);
		                        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		                        	imm.showSoftInput(searchView,InputMethodManager.SHOW_IMPLICIT);
		                            break;
		                        case 2:
		                        	isStartPoint4 = true;
		            	            showToast(getResources().getString(R.string.map_start));
		                            break;
		                        case 3:
		                        	ArrayList<PoiData> poiList = pds.getAllPoi(instance.poi);
	                            	if(poiList.size() == 0){
	    	                        	showToast(getResources().getString(R.string.poi_empty));
	    	                        	showDialogH(START_POINT_DIALOG4);
	    	                        	break;
	                            	}
	                            	isPOIstart4 = true;
		                        	Intent intent = new Intent(instance,PoiList.class);
		                        	startActivity(intent);
		                        	break;
		                        }
		                    }
		                });

		                dialog = builder16.create();

		                break;

						// Flow 4 mode choice; it starts the search at once, and cancelling reopens
						// START_POINT_DIALOG4.
						case ROUTE_DIALOG4:
							String[] s17 = new String[3];
				            s17[0] = getResources().getString(R.string.car);
				            s17[1] = getResources().getString(R.string.bus);
				            s17[2] = getResources().getString(R.string.walk);
				            
				            AlertDialog.Builder builder17 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
				            
				            builder17.setTitle(R.string.menu_shortest_path);
				            
				            builder17.setOnKeyListener(new DialogInterface.OnKeyListener() {
				                @Override
				                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				                	if (keyCode == KeyEvent.KEYCODE_SEARCH
				                		    || keyCode == KeyEvent.KEYCODE_MENU) {
				                		return true;
				                	}
				                	return false;
				                }
				               
				            });
				            
				            builder17.setOnCancelListener(new DialogInterface.OnCancelListener() { 
				           	   public void onCancel(DialogInterface dialog) { 
				           		   showDialogH(START_POINT_DIALOG4);
				           	   } 
				           	});
				            
				            builder17.setItems(s17, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int item) {
				                	isCarRoute = false;
				                	isBusRoute = false;
				                	isWalkRoute = false;
				                    switch (item) {
				                    	case 0:
				                    		isCarRoute = true;
				                    		startRouteSearch();
				                            break;
				                        case 1:
				                        	isBusRoute = true;
				                        	startRouteSearch();
				                            break;
				                        case 2:
				                        	isWalkRoute = true;
				                        	startRouteSearch();
				                            break;
				                    }
				                }
				            });

				            dialog = builder17.create();

				            break;
				            
						// Waits for a fix for flow 4. Cancelling clears isGPSWait4 and reopens
						// START_POINT_DIALOG4.
						case GPS_DIALOG4:
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				     			  progressDialog = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
				               }else{
				     			  progressDialog = new ProgressDialog(this);
				     		  }
				            progressDialog.setMessage(getResources().getText(R.string.gps_wait));
				            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				                 @Override
				                 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				                 	if (keyCode == KeyEvent.KEYCODE_SEARCH
				                 		    || keyCode == KeyEvent.KEYCODE_MENU) {
				                 		return true;
				                 	}
				                 	return false;
				                 }
				                
				             });
				            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
				          	  public void onCancel(DialogInterface dialog) { 
				          		  isGPSWait4 = false;
				          		  removeDialog(GPS_DIALOG4);
				          		  showDialogH(START_POINT_DIALOG4);
				          	  } 
				        	});
				            dialog = progressDialog;
				            break;
				            
					// Flow 5 start point. The finishing methods are setStartPoint13 to 15, which
					// open ROUTE_DIALOG5, and no cancel listener is set.
					case START_POINT_DIALOG5:
						String[] s18 = new String[4];
			            s18[0] = getResources().getString(R.string.my_location);
			            s18[1] = getResources().getString(R.string.map_search);
			            s18[2] = getResources().getString(R.string.point_on_map);
			            s18[3] = getResources().getString(R.string.poi);

			            AlertDialog.Builder builder18 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
			            
			            builder18.setTitle(R.string.start_point);

			            builder18.setOnKeyListener(new DialogInterface.OnKeyListener() {
			                @Override
			                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			                	if (keyCode == KeyEvent.KEYCODE_SEARCH
			                		    || keyCode == KeyEvent.KEYCODE_MENU) {
			                		return true;
			                	}
			                	return false;
			                }
			               
			            });

			            builder18.setItems(s18, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int item) {
			                	switch (item) {
		                    	case 0:
									if (isGPSstarted) {
										if (locationPos != null) {
											startPoint = new MapPos(locationPos.x+ (double) (256 * 1024),(double) (256 * 1024)- locationPos.y);
											showDialogH(ROUTE_DIALOG5);
										} else {
											isGPSWait5 = true;
											showDialogH(GPS_DIALOG5);
										}
									} else {
										if (isGPSEnabled()) {
											turnOnGPS6();
										} else {
											turnOnGPSSettings6();
										}
									}
									break;
		                        case 1:
		                        	cleanSearch();
		                        	cleanRoute();
		                        	cleanGradski();
		                        	cleanAutobus();
		                        	isSearchStart5 = true;
		                        	searchView.setFocusable(true);
		                        	searchView.requestFocus();
		                        	searchView.setCursorVisible(true);
		                        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		                        	imm.showSoftInput(searchView,InputMethodManager.SHOW_IMPLICIT);
		                            break;
		                        case 2:
		                        	isStartPoint5 = true;
		            	            showToast(getResources().getString(R.string.map_start));
		                            break;
		                        case 3:
		                        	ArrayList<PoiData> poiList = pds.getAllPoi(instance.poi);
	                            	if(poiList.size() == 0){
	    	                        	showToast(getResources().getString(R.string.poi_empty));
	    	                        	showDialogH(START_POINT_DIALOG5);
	    	                        	break;
	                            	}
                            		isPOIstart5 = true;
		                        	Intent intent = new Intent(instance,PoiList.class);
		                        	startActivity(intent);
		                        	break;
		                        }
			                }
			            });

			            dialog = builder18.create();

			            break;
			            
						// Flow 5 mode choice; it starts the search at once, and cancelling reopens
						// START_POINT_DIALOG5.
						case ROUTE_DIALOG5:
							String[] s20 = new String[3];
				            s20[0] = getResources().getString(R.string.car);
				            s20[1] = getResources().getString(R.string.bus);
				            s20[2] = getResources().getString(R.string.walk);
				            
				            AlertDialog.Builder builder20 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
				            
				            builder20.setTitle(R.string.menu_shortest_path);
				            
				            builder20.setOnKeyListener(new DialogInterface.OnKeyListener() {
				                @Override
				                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				                	if (keyCode == KeyEvent.KEYCODE_SEARCH
				                		    || keyCode == KeyEvent.KEYCODE_MENU) {
				                		return true;
				                	}
				                	return false;
				                }
				               
				            });
				            
				            builder20.setOnCancelListener(new DialogInterface.OnCancelListener() { 
				           	   public void onCancel(DialogInterface dialog) { 
				           		   showDialogH(START_POINT_DIALOG5);
				           	   } 
				           	});
				            
				            builder20.setItems(s20, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int item) {
				                	isCarRoute = false;
				                	isBusRoute = false;
				                	isWalkRoute = false;
				                    switch (item) {
				                    	case 0:
				                    		isCarRoute = true;
				                    		startRouteSearch();
				                            break;
				                        case 1:
				                        	isBusRoute = true;
				                        	startRouteSearch();
				                            break;
				                        case 2:
				                        	isWalkRoute = true;
				                        	startRouteSearch();
				                            break;
				                    }
				                }
				            });

				            dialog = builder20.create();

				            break;
				            
					// Waits for a fix for flow 5. Cancelling clears isGPSWait5 and reopens
					// START_POINT_DIALOG5.
					case GPS_DIALOG5:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			     			  progressDialog = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
			               }else{
			     			  progressDialog = new ProgressDialog(this);
			     		  }
			            progressDialog.setMessage(getResources().getText(R.string.gps_wait));
			            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			                 @Override
			                 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			                 	if (keyCode == KeyEvent.KEYCODE_SEARCH
			                 		    || keyCode == KeyEvent.KEYCODE_MENU) {
			                 		return true;
			                 	}
			                 	return false;
			                 }
			                
			             });
			            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
			          	  public void onCancel(DialogInterface dialog) { 
			          		  isGPSWait5 = false;
			          		  removeDialog(GPS_DIALOG5);
			          		  showDialogH(START_POINT_DIALOG5);
			          	  } 
			        	});
			            dialog = progressDialog;
			            break;
			            
			            
					// Flow 6 start point. The finishing methods are setStartPoint16 to 18, which
					// open ROUTE_DIALOG6, and no cancel listener is set.
					case START_POINT_DIALOG6:
						String[] s21 = new String[4];
			            s21[0] = getResources().getString(R.string.my_location);
			            s21[1] = getResources().getString(R.string.map_search);
			            s21[2] = getResources().getString(R.string.point_on_map);
			            s21[3] = getResources().getString(R.string.poi);

			            AlertDialog.Builder builder21 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
			            
			            builder21.setTitle(R.string.start_point);

			            builder21.setOnKeyListener(new DialogInterface.OnKeyListener() {
			                @Override
			                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			                	if (keyCode == KeyEvent.KEYCODE_SEARCH
			                		    || keyCode == KeyEvent.KEYCODE_MENU) {
			                		return true;
			                	}
			                	return false;
			                }
			               
			            });

			            builder21.setItems(s21, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int item) {
			                	switch (item) {
		                    	case 0:
									if (isGPSstarted) {
										if (locationPos != null) {
											startPoint = new MapPos(locationPos.x+ (double) (256 * 1024),(double) (256 * 1024)- locationPos.y);
											showDialogH(ROUTE_DIALOG6);
										} else {
											isGPSWait6 = true;
											showDialogH(GPS_DIALOG6);
										}
									} else {
										if (isGPSEnabled()) {
											turnOnGPS7();
										} else {
											turnOnGPSSettings7();
										}
									}
									break;
		                        case 1:
		                        	cleanSearch();
		                        	cleanRoute();
		                        	cleanGradski();
		                        	cleanAutobus();
		                        	isSearchStart6 = true;
		                        	searchView.setFocusable(true);
		                        	searchView.requestFocus();
		                        	searchView.setCursorVisible(true);
		                        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		                        	imm.showSoftInput(searchView,InputMethodManager.SHOW_IMPLICIT);
		                            break;
		                        case 2:
		                        	isStartPoint6 = true;
		            	            showToast(getResources().getString(R.string.map_start));
		                            break;
		                        case 3:
		                        	ArrayList<PoiData> poiList = pds.getAllPoi(instance.poi);
	                            	if(poiList.size() == 0){
	    	                        	showToast(getResources().getString(R.string.poi_empty));
	    	                        	showDialogH(START_POINT_DIALOG6);
	    	                        	break;
	                            	}
	                            	isPOIstart6 = true;
		                        	Intent intent = new Intent(instance,PoiList.class);
		                        	startActivity(intent);
		                        	break;
		                        }
			                }
			            });

			            dialog = builder21.create();

			            break;
			            
			            // Flow 6 mode choice; it starts the search at once, and cancelling reopens
			            // START_POINT_DIALOG6.
			            case ROUTE_DIALOG6:
							String[] s23 = new String[3];
				            s23[0] = getResources().getString(R.string.car);
				            s23[1] = getResources().getString(R.string.bus);
				            s23[2] = getResources().getString(R.string.walk);
				            
				            AlertDialog.Builder builder23 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
				            
				            builder23.setTitle(R.string.menu_shortest_path);
				            
				            builder23.setOnKeyListener(new DialogInterface.OnKeyListener() {
				                @Override
				                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				                	if (keyCode == KeyEvent.KEYCODE_SEARCH
				                		    || keyCode == KeyEvent.KEYCODE_MENU) {
				                		return true;
				                	}
				                	return false;
				                }
				               
				            });
				            
				            builder23.setOnCancelListener(new DialogInterface.OnCancelListener() { 
				           	   public void onCancel(DialogInterface dialog) { 
				           		   showDialogH(START_POINT_DIALOG6);
				           	   } 
				           	});
				            
				            builder23.setItems(s23, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int item) {
				                	isCarRoute = false;
				                	isBusRoute = false;
				                	isWalkRoute = false;
				                    switch (item) {
				                    	case 0:
				                    		isCarRoute = true;
				                    		startRouteSearch();
				                            break;
				                        case 1:
				                        	isBusRoute = true;
				                        	startRouteSearch();
				                            break;
				                        case 2:
				                        	isWalkRoute = true;
				                        	startRouteSearch();
				                            break;
				                    }
				                }
				            });

				            dialog = builder23.create();

				            break;
				            
						// Waits for a fix for flow 6. Cancelling clears isGPSWait6 and reopens
						// START_POINT_DIALOG6.
						case GPS_DIALOG6:
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				     			  progressDialog = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
				               }else{
				     			  progressDialog = new ProgressDialog(this);
				     		  }
				            progressDialog.setMessage(getResources().getText(R.string.gps_wait));
				            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				                 @Override
				                 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				                 	if (keyCode == KeyEvent.KEYCODE_SEARCH
				                 		    || keyCode == KeyEvent.KEYCODE_MENU) {
				                 		return true;
				                 	}
				                 	return false;
				                 }
				                
				             });
				            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
				          	  public void onCancel(DialogInterface dialog) { 
				          		  isGPSWait6 = false;
				          		  removeDialog(GPS_DIALOG6);
				          		  showDialogH(START_POINT_DIALOG6);
				          	  } 
				        	});
				            dialog = progressDialog;
				            break;
				            
			            // Contact entries for the object at index: phone, email and web, each only
			            // when non-empty. No fixed entries are appended, unlike the search dialog.
			            case OBJECT_LABEL_CLICKED_DIALOG:
			                //Info
			                actionCodes = "";
			                //Telefon
			                int i2 = 0;
			                if(!phone.get(index).equals("")) {
			                    i2++;
			                    actionCodes += "t";
			                }
			                //Email
			                if(!email.get(index).equals("")) {
			                    i2++;
			                    actionCodes += "e";
			                }
			                //Web
			                if(!url.get(index).equals("")) {
			                    i2++;
			                    actionCodes += "w";
			                }
			                // Sized to exactly the non-empty count. Phone and web only give
			                // actionCodes "tw" and two entries.
			                String[] s24 = new String[i2];
			                // The reset keeps s24[] in the same order as the letters in actionCodes.
			                i2 = 0;
			                if(!phone.get(index).equals("")) {
			                    s24[i2] = phone.get(index);
			                    i2++;
			                }
			                if(!email.get(index).equals("")) {
			                    s24[i2] = email.get(index);
			                    i2++;
			                }
			                if(!url.get(index).equals("")) {
			                    s24[i2] = url.get(index);
			                    i2++;
			                }

			                AlertDialog.Builder builder24 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
			                
			                builder24.setTitle(label.get(index));
			                builder24.setItems(s24, new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int item) {
			                    	removeDialog(OBJECT_LABEL_CLICKED_DIALOG);
			                        if(actionCodes.charAt(item) == 't') {
			                        	Intent i = new Intent(android.content.Intent.ACTION_DIAL,Uri.parse("tel:" + phone.get(index).replaceAll(" ", "")));
			                            startActivity(i);
			                        } else if(actionCodes.charAt(item) == 'e') {
			                            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email.get(index)));
			                           	startActivity(Intent.createChooser(i, getResources().getString(R.string.email)));
			                        } else if(actionCodes.charAt(item) == 'w') {
			                        	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url.get(index)));
			                            startActivity(i);
			                        }
			                    }
			                });

							builder24.setOnCancelListener(new DialogInterface.OnCancelListener() { 
								public void onCancel(DialogInterface dialog) { 
									removeDialog(OBJECT_LABEL_CLICKED_DIALOG); 
								} 
							});

							builder24.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_SEARCH
											|| keyCode == KeyEvent.KEYCODE_MENU) {
										removeDialog(OBJECT_LABEL_CLICKED_DIALOG); 
										return true;
									}
									return false;
								}
							});

			                dialog = builder24.create();
			                break;
	
	                   // One entry per route alternative, "Ruta k: " plus its distance; a null
	                   // entry shows only its label. A pick stores carRouteSelected and draws that
	                   // route, and cancelling removes the dialog so the next result set gets a
	                   // fresh list.
	                   case CAR_ROUTE_DIALOG:
		               	
		            	String[] s25 = new String[carRouteObject.length];
			            for(int k = 0;k < carRouteObject.length;k++) {
			            	
			            	s25[k] = "Ruta " + (k+1) + ": ";
			            	if(carRouteObject[k] != null) {
			            		s25[k] += carRouteObject[k].routeDistance;
			            	}
			            }
						
			            AlertDialog.Builder builder25 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
						
						builder25.setTitle("Izaberite rutu");
						builder25.setOnKeyListener(new DialogInterface.OnKeyListener() {
			                @Override
			                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			                	if (keyCode == KeyEvent.KEYCODE_SEARCH
			                		    || keyCode == KeyEvent.KEYCODE_MENU) {
			                		return true;
			                	}
			                	return false;
			                }
			               
			        	});
						builder25.setItems(s25, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int item) {
				            	carRouteSelected = item;
				            	endCarSearch(carRouteSelected);
				            }
				        });
						
						builder25.setOnCancelListener(new DialogInterface.OnCancelListener() { 
						    public void onCancel(DialogInterface dialog) { 
						    	removeDialog(CAR_ROUTE_DIALOG);
						    } 
						});
						
						dialog = builder25.create();
		                break;
		               
		            // Lets the user pick one of several objects from showObject. The pick sets
		            // index, shows it with showMoreObjects and removes the dialog, since label
		            // changes with each search.
		            case OBJECT_DIALOG:
		            	
		            	String[] s26 = new String[label.size()];
			            for(int k = 0;k < label.size();k++) {
			            	s26[k] = label.get(k);
			            }
			            
						AlertDialog.Builder builder41 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
						
						builder41.setTitle("Izaberite objekat");
						builder41.setOnKeyListener(new DialogInterface.OnKeyListener() {
			                @Override
			                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			                	if (keyCode == KeyEvent.KEYCODE_SEARCH
			                		    || keyCode == KeyEvent.KEYCODE_MENU) {
			                		return true;
			                	}
			                	return false;
			                }
			               
			        	});
						builder41.setOnCancelListener(new DialogInterface.OnCancelListener() { 
						    public void onCancel(DialogInterface dialog) { 
						    	removeDialog(OBJECT_DIALOG);
						    } 
						});
						builder41.setItems(s26, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int item) {
				                index = item;
								showMoreObjects(index);
								removeDialog(OBJECT_DIALOG);
				            }
				        });
				        dialog = builder41.create();
		                break;
		                
		            // Lists public transport alternatives as "k:  time - transfers", with a phrase
		            // for 0 to 10 transfers; any other count leaves the text after the dash empty.
		            // For example, the first entry with time "12:05" and one transfer reads "1:
		            // 12:05 - jedno presedanje".
		            case GRADSKI_DIALOG:
		            	
		            	String[] s27 = new String[autobus.length];
		            	for(int k = 0;k < autobus.length;k++) {
			            	s27[k] = ((k+1)) + ":  ";
			            	s27[k] += autobus[k].time + " - ";
			            	
			            	if(autobus[k].presedanja == 0){
			            		s27[k] += "bez presedanja";
			            	} else if(autobus[k].presedanja == 1){
			            		s27[k] += "jedno presedanje";
			            	} else if(autobus[k].presedanja == 2){
			            		s27[k] += "dva presedanja";
			            	} else if(autobus[k].presedanja == 3){
			            		s27[k] += "tri presedanja";
			            	} else if(autobus[k].presedanja == 4){
			            		s27[k] += "cetiri presedanja";
			            	} else if(autobus[k].presedanja == 5){
			            		s27[k] += "pet presedanja";
			            	} else if(autobus[k].presedanja == 6){
			            		s27[k] += "sest presedanja";
			            	} else if(autobus[k].presedanja == 7){
			            		s27[k] += "sedam presedanja";
			            	} else if(autobus[k].presedanja == 8){
			            		s27[k] += "osam presedanja";
			            	} else if(autobus[k].presedanja == 9){
			            		s27[k] += "devet presedanja";
			            	} else if(autobus[k].presedanja == 10){
			            		s27[k] += "deset presedanje";
			            	}
			            	
			            }
						
			            AlertDialog.Builder builder28 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
						
						builder28.setTitle("Izaberite rutu");
						builder28.setOnKeyListener(new DialogInterface.OnKeyListener() {
			                @Override
			                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			                	if (keyCode == KeyEvent.KEYCODE_SEARCH
			                		    || keyCode == KeyEvent.KEYCODE_MENU) {
			                		return true;
			                	}
			                	return false;
			                }
			               
			        	});
						// A pick sets busIndex and draws that alternative with endBus.
						// endBusSearch removes this dialog before the next result set.
						builder28.setItems(s27, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int item) {
				            	busIndex = item;
				        
				            	endBus();
				            }
				        });
						
						builder28.setOnCancelListener(new DialogInterface.OnCancelListener() { 
						    public void onCancel(DialogInterface dialog) { 
						    	removeDialog(GRADSKI_DIALOG);
						    } 
						});
						
						dialog = builder28.create();
		                break;
		                
		            // Lists gradskiCity. A pick stores the index in gID on the instance and opens
		            // GradskiLines.
		            case CITY_DIALOG:
			        	
			        	String[] s28 = new String[gradskiCity.length];
			            for(int k = 0;k < gradskiCity.length;k++) {
			            	s28[k] = gradskiCity[k];
			            }
			            
						AlertDialog.Builder builder29 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
						
						builder29.setTitle("Gradski prevoz");
						builder29.setOnKeyListener(new DialogInterface.OnKeyListener() {
			                @Override
			                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			                	if (keyCode == KeyEvent.KEYCODE_SEARCH
			                		    || keyCode == KeyEvent.KEYCODE_MENU) {
			                		return true;
			                	}
			                	return false;
			                }
			               
			        	});
						builder29.setItems(s28, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int item) {
				                instance.gID = item;
				                Intent intent = new Intent(instance,GradskiLines.class);
				                startActivity(intent);
				            }
				        });
						
						builder29.setOnCancelListener(new DialogInterface.OnCancelListener() { 
						    public void onCancel(DialogInterface dialog) { 
						    	removeDialog(CITY_DIALOG);
						    } 
						});
						dialog = builder29.create();
		                break;

	            // Progress while GradskiCity loads the city list. Cancelling asks it to
	            // disconnect, and init, networkError2 and parsingError2 remove the dialog.
	            case CITY_DIALOG2:
					progressDialog = new ProgressDialog(new ContextThemeWrapper(this, R.style.AppTheme));
					progressDialog.setTitle(getResources().getText(R.string.app_name));
					progressDialog.setMessage(getResources().getText(R.string.city_list));
					progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					  @Override
					  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						  if (keyCode == KeyEvent.KEYCODE_SEARCH
								  || keyCode == KeyEvent.KEYCODE_MENU) {
							  return true;
						  }
						  return false;
					  }

					});
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
						public void onCancel(DialogInterface dialog) { 
							if(gradskiCity2 != null) {
								gradskiCity2.disconect();
							}
						} 
					});
					dialog = progressDialog;
					break;
					
					// Flow 7 end point, with the start point already set by setSearch2. The
					// options are typed search, map tap and POI, finished by setEndPoint6,
					// setEndPoint5 and setEndPoint4, which open ROUTE_DIALOG7.
					case END_POINT_DIALOG2:
		                	String[] s36 = new String[3];
		                    s36[0] = getResources().getString(R.string.menu_search);
		                    s36[1] = getResources().getString(R.string.point_on_map);
		                    s36[2] = getResources().getString(R.string.poi);

		                    AlertDialog.Builder builder31 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
		                    
		                    builder31.setTitle(R.string.end_p);
		                    builder31.setOnKeyListener(new DialogInterface.OnKeyListener() {
		                        @Override
		                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		                        	if (keyCode == KeyEvent.KEYCODE_SEARCH
		                        		    || keyCode == KeyEvent.KEYCODE_MENU) {
		                        		return true;
		                        	}
		                        	return false;
		                        }
		                       
		                    });
		                    
		                    builder31.setOnCancelListener(new DialogInterface.OnCancelListener() { 
		                  	   public void onCancel(DialogInterface dialog) { 
		                  		   
		                  	   } 
		                  	});

		                    builder31.setItems(s36, new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int item) {
		                            switch (item) {
		                            case 0:                            	
		                            	cleanSearch();
		                            	cleanRoute();
		                            	cleanGradski();
		                            	cleanAutobus();
		                            	isSearchEnd2 = true;
		                            	searchView.setFocusable(true);
		                            	searchView.requestFocus();
		                            	searchView.setCursorVisible(true);
		                            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		                            	imm.showSoftInput(searchView,InputMethodManager.SHOW_IMPLICIT);
		                                break;
		                            case 1:
		                            	showToast(getResources().getString(R.string.map_end));
		                                isEndPoint2 = true;
		                                break;
		                            case 2:
		                            	ArrayList<PoiData> poiList = pds.getAllPoi(instance.poi);
		                            	if(poiList.size() == 0){
		    	                        	showToast(getResources().getString(R.string.poi_empty));
		    	                        	showDialogH(END_POINT_DIALOG2);
		    	                        	break;
		                            	}
		                            	isPOIend2 = true;
		                            	Intent intent = new Intent(instance,PoiList.class);
		                            	startActivity(intent);
		                        	    break;
		                            }
		                        }
		                    });

		                    dialog = builder31.create();
		                    break;
		                    
		            // Flow 7 mode choice; it starts the search at once, and cancelling reopens
		            // END_POINT_DIALOG2.
		            case ROUTE_DIALOG7:
	                	String[] s37 = new String[3];
	                    s37[0] = getResources().getString(R.string.car);
	                    s37[1] = getResources().getString(R.string.bus);
	                    s37[2] = getResources().getString(R.string.walk);

	                    AlertDialog.Builder builder37 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
	                    
	                    builder37.setTitle(R.string.menu_shortest_path);
	                    
	                    builder37.setOnKeyListener(new DialogInterface.OnKeyListener() {
	                        @Override
	                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	                        	if (keyCode == KeyEvent.KEYCODE_SEARCH
	                        		    || keyCode == KeyEvent.KEYCODE_MENU) {
	                        		return true;
	                        	}
	                        	return false;
	                        }
	                       
	                    });
	                    
	                    builder37.setOnCancelListener(new DialogInterface.OnCancelListener() { 
	                   	   public void onCancel(DialogInterface dialog) { 
	                   		   showDialogH(END_POINT_DIALOG2);
	                   	   } 
	                   	});
	                    
	                    builder37.setItems(s37, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int item) {
	                        	isCarRoute = false;
	                        	isBusRoute = false;
	                        	isWalkRoute = false;
	                            switch (item) {
	                            	case 0:
	                            		isCarRoute = true;
	                            		startRouteSearch();
	                                    break;
	                                case 1:
	                                	isBusRoute = true;
	                                	startRouteSearch();
	                                    break;
	                                case 2:
	                                	isWalkRoute = true;
	                                	startRouteSearch();
	                                    break;
	                            }
	                        }
	                    });

	                    dialog = builder37.create();
	                    break;
	                    
		            // Update notice that cannot be cancelled. OK opens the app's store page, and
		            // the second button finishes the activity.
		            case BLOCK_DIALOG:
		            	AlertDialog.Builder builder36 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
						
						builder36.setTitle("JalleRex INFO");
						builder36.setMessage("Molimo Vas instalirajte najnoviju verziju aplikacije");
						
						builder36.setCancelable(false);
						builder36.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								final String appPackageName = getPackageName();
						        try {
						        	// Tries the store app's market scheme first. If no activity
						        	// handles it, the store's web page opens instead.
						        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
								} catch (ActivityNotFoundException anfe) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
								}
						        // onResume sees this flag and runs the version check again when
						        // the user comes back.
						        isUpdate = true;
							}
						})
						.setNegativeButton("Zatvori", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						builder36.setOnKeyListener(new DialogInterface.OnKeyListener() {
	                        @Override
	                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	                        	if (keyCode == KeyEvent.KEYCODE_SEARCH
	                        		    || keyCode == KeyEvent.KEYCODE_MENU) {
	                        		return true;
	                        	}
	                        	return false;
	                        }
	                       
	                    });
						dialog = builder36.create();
			            break;
        }
        return dialog;
    }

	/**
	 * Selects route alternative setRoute and draws it, the same as a pick in CAR_ROUTE_DIALOG.
	 */
	public void setRoute(int setRoute)
	{
		carRouteSelected = setRoute;
		endCarSearch(carRouteSelected);
	}

	/**
	 * Selects public transport alternative setBus and draws it, the same as a pick in
	 * GRADSKI_DIALOG.
	 */
	public void setBus(int setBus)
	{
		busIndex = setBus;
		endBus();
	}

	/**
	 * Ends a failed line load by removing the progress dialog and showing a parsing error. Unlike
	 * network2Error, it shows the toast whatever isCancled holds.
	 */
	public void parsing2Error()
	{
		removeDialog(BUS_LINE_LOADING_DIALOG);
		showToast(getResources().getString(R.string.parsing_error));
	}

	public void network2Error()
	{
		removeDialog(BUS_LINE_LOADING_DIALOG);
		if(!isCancled)
		showToast(getResources().getString(R.string.network_error));
	}

	/**
	 * Puts every stop from stopsMapPos back on the map after a removeStops.
	 */
	public void addStops()
	{
		stopsLayer.clear();
		for (int i = 0; i < stopsMapPos.size(); i++)
			stopsLayer.add(stopsMapPos.get(i));
		isStopsOnMap = true;
	}

	public void removeStops()
	{
		stopsLayer.clear();
		isStopsOnMap = false;
	}

	/**
	 * 250 ms later on the main looper, draws the loaded line and its stops, fits the camera to
	 * lineBounds while keeping rotation and tilt, and makes back close it. showLine2 does the same
	 * after removing the loading dialog, but leaves back unchanged.
	 */
	public void showLine()
	{
		isLocationFixed=false;
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run() {
				final StyleSet<LineStyle> lineStyleSet = new StyleSet<LineStyle>();
				lineStyleSet.setZoomStyle(0, LineStyle.builder()
						.setBitmap(lineBitmap)
						.setWidth(0.05f * density)
						.setColor(Color.rgb(23, 124, 235))
						.build());
				busLineLayer.clear();
				stopsLayer.clear();
				// The line style is registered from zoom 0, so the line is drawn at every zoom
				// level.
				busLineLayer.add(new Line(lineMapPos, null, lineStyleSet, null));
				isLineOnMap = true;
				for (int i = 0; i < stopsMapPos.size(); i++) {
					stopsLayer.add(stopsMapPos.get(i));
				}
				isStops = true;
				isStopsOnMap = true;
				mapRotation = mapView.getMapRotation();
				mapTilt = mapView.getTilt();
				mapView.setBoundingBox(lineBounds, true, 1000);
				mapView.setMapRotation(mapRotation);
				mapView.setTilt(mapTilt);
				back = "gradski";
			}
		}, 250);
	}

	public void showLine2()
	{
		removeDialog(BUS_LINE_LOADING_DIALOG);
		isLocationFixed=false;
		handler.postDelayed(new Runnable()
		{

			@Override
			public void run() {
				final StyleSet<LineStyle> lineStyleSet = new StyleSet<LineStyle>();
				lineStyleSet.setZoomStyle(0, LineStyle
						.builder()
						.setBitmap(lineBitmap)
						.setWidth(0.05f * density)
						.setColor(Color.rgb(23, 124, 235))
						.build());
				busLineLayer.clear();
				stopsLayer.clear();
				busLineLayer.add(new Line(lineMapPos, null, lineStyleSet, null));
				isLineOnMap = true;
				for (int i = 0; i < stopsMapPos.size(); i++) {
					stopsLayer.add(stopsMapPos.get(i));
				}
				isStops = true;
				isStopsOnMap = true;
				mapRotation = mapView.getMapRotation();
				mapTilt = mapView.getTilt();
				mapView.setBoundingBox(lineBounds, true, 1000);
				mapView.setMapRotation(mapRotation);
				mapView.setTilt(mapTilt);
			}
		}, 250);
	}

	/**
	 * Stores the station's line lists for BUS_LINE_DIALOG and builds name as the station name
	 * followed by its lines. For example, "A" with lines ["2", "7"] gives "A\n2, 7". The marker
	 * and gradskiView are then filled on the main looper, using the original name argument for the
	 * panel.
	 */
	public void showBusStation(final PointF w,final String name,final ArrayList<String> id, final ArrayList<String> line,final ArrayList<String> type) 
	{
		busId = id;
		busLine = line;
		busType = type;
		busName = name;
		this.name = name;
		handler.post(new Runnable() {

			@Override
			public void run() {
				findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
			}
		});
		isLocationFixed=false;
		int l = line.size();
		if(l>0)
			this.name += "\n";
		for (int i = 0; i < l; i++) {
			if (i == 0)
				this.name += line.get(i);
			else {
				this.name += ", ";
				this.name += line.get(i);
			}
		}
		handler.post(new Runnable() {

			@Override
			public void run() {
				searchLocation = new MapPos(w.x, w.y);
				searchMarker = new DynamicMarker(searchLocation, null,searchMarkerStyle,"bus");
				busStationLayer.clear();
				busStationLayer.add(searchMarker);
				isShownStops = true;
				gradskiView.setTexts(name, id, line, type);
				gradskiView.setVisibility(View.VISIBLE);
				back = "gradski";
				instance.mapView.setFocusPoint(new MapPos(instance.mapView
						.getFocusPoint().x + 0.001f, instance.mapView
						.getFocusPoint().y), 10);
			}
		});
		// cleanSearch runs after the posts above. The station runnable therefore sets back to
		// "gradski" after cleanSearch has reset it, and cleanSearch's own posted reset touches
		// only the result panel.
		cleanSearch();
		new Handler(getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				compassView.getIsH2();
			}
		});
	}

	/**
	 * Shows the station kept in busId, busLine, busType and busName again at w. The line list is
	 * appended to the current value of name.
	 */
	public void showBusStation2(final PointF w) 
	{
		handler.post(new Runnable() {

			@Override
			public void run() {
				findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
			}
		});
		isLocationFixed=false;
		int l = busLine.size();
		if(l>0)
			name += "\n";
		for (int i = 0; i < l; i++) {
			if (i == 0)
				name += busLine.get(i);
			else {
				name += ", ";
				name += busLine.get(i);
			}
		}
		handler.post(new Runnable() {

			@Override
			public void run() {
				searchLocation = new MapPos(w.x, w.y);
				searchMarker = new DynamicMarker(searchLocation, null,searchMarkerStyle,"bus");
				busStationLayer.clear();
				busStationLayer.add(searchMarker);
				isShownStops = true;
				gradskiView.setTexts(busName, busId, busLine, busType);
				gradskiView.setVisibility(View.VISIBLE);
				back = "gradski";
				instance.mapView.setFocusPoint(new MapPos(instance.mapView
						.getFocusPoint().x + 0.001f, instance.mapView
						.getFocusPoint().y), 10);
			}
		});
		cleanSearch();
		new Handler(getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				compassView.getIsH2();
			}
		});
	}

	/**
	 * Keeps the parallel object lists, which must hold one entry per object at the same index. A
	 * single object is shown at once as a search-style result, and more than one opens
	 * OBJECT_DIALOG so the user can pick.
	 */
	public void showObject(final ArrayList<MapPos> mapPositions,final ArrayList<String> label, final ArrayList<String> street, final ArrayList<String> place,
			final ArrayList<String> phone, final ArrayList<String> url,final ArrayList<String> email, final ArrayList<String> mobile) 
	{
		searchLayer.clear();
		poiLayer.clear();
		longClickLayer.clear();
		busStationLayer.clear();
		this.label=label;
		this.phone=phone;
		this.url=url;
		this.email=email;
		this.mobile=mobile;
		this.street2=street;
		this.objectPositions=mapPositions;
		this.place = place;
		isLocationFixed=false;
		if(label.size() == 1)
		{
			handler.post(new Runnable() {

				@Override
				public void run() {
					findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
				}
			});
			index = 0;
			
			handler.post(new Runnable() {

				@Override
				public void run() {

					String title = label.get(0);
					String address = street2.get(0) + ", " + place.get(0);
					searchLocation = mapPositions.get(0);
					searchMarker = new DynamicMarker(searchLocation, null,searchMarkerStyle,"obj");
					busStationLayer.clear();
					busStationLayer.add(searchMarker);
					// sd is replaced, so the result panel, its dialog and setSearch2 act on this
					// object. The 262144 conversions in those handlers use its x and y.
					sd = new SearchData(searchLocation.x,searchLocation.y,
							title, address,phone.get(0),mobile.get(0),email.get(0),url.get(0),"0","0",0);
					searchResult.normal();
					searchResult.setText(title,address,sd.t,sd.m,sd.e,sd.w,false);
					searchResult.setVisibility(View.VISIBLE);
					back = "search";
					instance.mapView.setFocusPoint(new MapPos(instance.mapView
							.getFocusPoint().x + 0.001f, instance.mapView
							.getFocusPoint().y), 10);
					isShownObject = true;
				}
			});
			cleanGradski();
			new Handler(getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					compassView.getIsH2();
				}
			});
		}
		else
		{
			// showDialog is posted so the list opens from the main looper even when showObject is
			// called elsewhere.
			handler.post(new Runnable() {
				public void run() {
					showDialog(OBJECT_DIALOG);
				}
			});
		}
		
	}

	/**
	 * Shows the object at position i the same way the single-object case does. It is called from
	 * OBJECT_DIALOG with the picked row.
	 */
	private void showMoreObjects(int i)
	{
		handler.post(new Runnable() {
	
			@Override
			public void run() {
				findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
			}
		});
		index = i;
		
		handler.post(new Runnable() {

			@Override
			public void run() {
				String title = label.get(index);
				String address = street2.get(index) + ", " + place.get(index);
				searchLocation = objectPositions.get(index);
				searchMarker = new DynamicMarker(searchLocation, null,searchMarkerStyle,"obj");
				busStationLayer.clear();
				busStationLayer.add(searchMarker);
				sd = new SearchData(searchLocation.x,searchLocation.y,
						title, address,phone.get(index),mobile.get(index),email.get(index),url.get(index),"0","0",0);
				searchResult.normal();
				searchResult.setText(title,address,sd.t,sd.m,sd.e,sd.w,false);
				searchResult.setVisibility(View.VISIBLE);
				back = "search";
				instance.mapView.setFocusPoint(new MapPos(instance.mapView
						.getFocusPoint().x + 0.001f, instance.mapView
						.getFocusPoint().y), 10);
				isShownObject = true;
			}
		});
		cleanGradski();
		new Handler(getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				compassView.getIsH2();
			}
		});
	}

	/**
	 * Shows a long-clicked point as a result with only a title. x and y become the marker position
	 * and are kept in longClickWGSX and longClickWGSY for LONG_CLICK_DIALOG. sd is replaced, so
	 * setSearch2 acts on this point.
	 */
	public void showLongClick(final double x,final double y,final String s) 
	{
		searchLayer.clear();
		poiLayer.clear();
		longClickLayer.clear();
		busStationLayer.clear();
		longClickWGSX = x;
		longClickWGSY = y;
		longName = s;
		sd = new SearchData(x,y,s,"","","","","","0","0",0);
		new Handler(getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
			}
		});
		isLocationFixed=false;
		handler.post(new Runnable() {

			@Override
			public void run() {
				searchLocation = new MapPos(x,y);
				searchMarker = new DynamicMarker(searchLocation, null,searchMarkerStyle,"long");
				longClickLayer.clear();
				longClickLayer.add(searchMarker);
				searchResult.normal();
				searchResult.setText(s,"","","","","",false);
				searchResult.setVisibility(View.VISIBLE);
				back = "search";
				instance.mapView.setFocusPoint(new MapPos(instance.mapView
						.getFocusPoint().x + 0.001f, instance.mapView
						.getFocusPoint().y), 10);
			}
		});
		cleanGradski();
	}

	/**
	 * Back cancels the first pending step it finds, in this order: typed start searches 1 to 6,
	 * typed end searches, then map taps (clearing the temporary marker). It reopens that step's
	 * dialog and returns false without the default handling. Search and menu keys cancel every
	 * pending typed search, then fall through to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(isSearchStart)
			{
				isSearchStart = false;
				showDialogH(START_POINT_DIALOG);
				return false;
			}
			else if(isSearchStart2)
			{
				isSearchStart2 = false;
				showDialogH(START_POINT_DIALOG2);
				return false;
			}
			else if(isSearchStart3)
			{
				isSearchStart3 = false;
				showDialogH(START_POINT_DIALOG3);
				return false;
			}
			else if(isSearchStart4)
			{
				isSearchStart4 = false;
				showDialogH(START_POINT_DIALOG4);
				return false;
			}
			else if(isSearchStart5)
			{
				isSearchStart5 = false;
				showDialogH(START_POINT_DIALOG5);
				return false;
			}
			else if(isSearchStart6)
			{
				isSearchStart6 = false;
				showDialogH(START_POINT_DIALOG6);
				return false;
			}
			else if(isSearchEnd)
			{
				isSearchEnd = false;
				showDialogH(END_POINT_DIALOG);
				return false;
			}
			else if(isSearchEnd2)
			{
				isSearchEnd2 = false;
				showDialogH(END_POINT_DIALOG2);
				return false;
			}
			else if(isStartPoint)
			{
				isStartPoint = false;
				pointLayer.clear();
				showDialogH(START_POINT_DIALOG);
				return false;
			}
			else if(isEndPoint)
			{
				isEndPoint = false;
				pointLayer.clear();
				showDialogH(END_POINT_DIALOG);
				return false;
			}
			else if(isStartPoint2)
			{
				isStartPoint2 = false;
				pointLayer.clear();
				showDialogH(START_POINT_DIALOG2);
				return false;
			}
			else if(isStartPoint3)
			{
				isStartPoint3 = false;
				pointLayer.clear();
				showDialogH(START_POINT_DIALOG3);
				return false;
			}
			else if(isStartPoint4)
			{
				isStartPoint4 = false;
				pointLayer.clear();
				showDialogH(START_POINT_DIALOG4);
				return false;
			}
			else if(isStartPoint5)
			{
				isStartPoint5 = false;
				pointLayer.clear();
				showDialogH(START_POINT_DIALOG5);
				return false;
			}
			else if(isStartPoint6)
			{
				isStartPoint6 = false;
				pointLayer.clear();
				showDialogH(START_POINT_DIALOG6);
				return false;
			}
		}
		if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
			if(isSearchStart)
			{
				isSearchStart = false;
				showDialogH(START_POINT_DIALOG);
			}
			if(isSearchEnd)
			{
				isSearchEnd = false;
				showDialogH(END_POINT_DIALOG);
			}
			if(isSearchEnd2)
			{
				isSearchEnd2 = false;
				showDialogH(END_POINT_DIALOG2);
			}
			if(isSearchStart2)
			{
				isSearchStart2 = false;
				showDialogH(START_POINT_DIALOG2);
			}
			if(isSearchStart3)
			{
				isSearchStart3 = false;
				showDialogH(START_POINT_DIALOG3);
			}
			if(isSearchStart4)
			{
				isSearchStart4 = false;
				showDialogH(START_POINT_DIALOG4);
			}
			if(isSearchStart5)
			{
				isSearchStart5 = false;
				showDialogH(START_POINT_DIALOG5);
			}
			if(isSearchStart6)
			{
				isSearchStart6 = false;
				showDialogH(START_POINT_DIALOG6);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Flow 1 start point from a typed search, converted to the offset form before END_POINT_DIALOG
	 * opens. For x = 2000 and y = 3000, startPoint is (264144, 259144).
	 */
	public void setStartPoint(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isSearchStart = false;
		showDialogH(END_POINT_DIALOG);
	}

	/**
	 * Flow 1 start point from a map tap. pointX and pointY were already converted by showPoint, so
	 * they are copied as they are.
	 */
	public void setStartPoint2() {
		startPoint = new MapPos(pointX, pointY);
		pointLayer.clear();
		isStartPoint = false;
		showDialogH(END_POINT_DIALOG);
	}

	/**
	 * Flow 1 start point from the POI list; same conversion as setStartPoint.
	 */
	public void setStartPoint3(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isPOIstart = false;
		showDialogH(END_POINT_DIALOG);
	}

	/**
	 * Flow 2 start point from a typed search; the mode is chosen next in ROUTE_DIALOG2.
	 */
	public void setStartPoint4(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isSearchStart2 = false;
		showDialogH(ROUTE_DIALOG2);
	}

	/**
	 * Flow 2 start point from a map tap, taken from pointX and pointY.
	 */
	public void setStartPoint5() {
		startPoint = new MapPos(pointX, pointY);
		pointLayer.clear();
		isStartPoint2 = false;
		showDialogH(ROUTE_DIALOG2);
	}

	/**
	 * Flow 2 start point from the POI list.
	 */
	public void setStartPoint6(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isPOIstart2 = false;
		showDialogH(ROUTE_DIALOG2);
	}

	/**
	 * Flow 3 start point from a typed search; ROUTE_DIALOG3 follows.
	 */
	public void setStartPoint7(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isSearchStart3 = false;
		showDialogH(ROUTE_DIALOG3);
	}

	/**
	 * Flow 3 start point from a map tap.
	 */
	public void setStartPoint8() {
		startPoint = new MapPos(pointX, pointY);
		pointLayer.clear();
		isStartPoint3 = false;
		showDialogH(ROUTE_DIALOG3);
	}

	/**
	 * Flow 3 start point from the POI list.
	 */
	public void setStartPoint9(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isPOIstart3 = false;
		showDialogH(ROUTE_DIALOG3);
	}

	/**
	 * Flow 4 start point from a typed search; ROUTE_DIALOG4 follows.
	 */
	public void setStartPoint10(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isSearchStart4 = false;
		showDialogH(ROUTE_DIALOG4);
	}

	/**
	 * Flow 4 start point from a map tap.
	 */
	public void setStartPoint11() {
		startPoint = new MapPos(pointX, pointY);
		pointLayer.clear();
		isStartPoint4 = false;
		showDialogH(ROUTE_DIALOG4);
	}

	/**
	 * Flow 4 start point from the POI list.
	 */
	public void setStartPoint12(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isPOIstart4 = false;
		showDialogH(ROUTE_DIALOG4);
	}

	/**
	 * Flow 5 start point from a typed search; ROUTE_DIALOG5 follows.
	 */
	public void setStartPoint13(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isSearchStart5 = false;
		showDialogH(ROUTE_DIALOG5);
	}

	/**
	 * Flow 5 start point from a map tap.
	 */
	public void setStartPoint14() {
		startPoint = new MapPos(pointX, pointY);
		pointLayer.clear();
		isStartPoint5 = false;
		showDialogH(ROUTE_DIALOG5);
	}

	/**
	 * Flow 5 start point from the POI list.
	 */
	public void setStartPoint15(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isPOIstart5 = false;
		showDialogH(ROUTE_DIALOG5);
	}

	/**
	 * Flow 6 start point from a typed search; ROUTE_DIALOG6 follows.
	 */
	public void setStartPoint16(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isSearchStart6 = false;
		showDialogH(ROUTE_DIALOG6);
	}

	/**
	 * Flow 6 start point from a map tap.
	 */
	public void setStartPoint17() {
		startPoint = new MapPos(pointX, pointY);
		pointLayer.clear();
		isStartPoint6 = false;
		showDialogH(ROUTE_DIALOG6);
	}

	/**
	 * Flow 6 start point from the POI list.
	 */
	public void setStartPoint18(final double x, final double y) {
		startPoint = new MapPos(262144 + x, 262144 - y);
		isPOIstart6 = false;
		showDialogH(ROUTE_DIALOG6);
	}

	/**
	 * Flow 1 end point from a typed search. The mode was chosen first in ROUTE_DIALOG, so the
	 * search starts here. Car uses SearchCar with toll, walking uses SearchCar with 3 and bus uses
	 * SearchBus, and the mode flag is cleared as it is used.
	 */
	public void setEndPoint(final double x, final double y) {
		endPoint = new MapPos(262144 + x, 262144 - y);
		isSearchEnd = false;
		showDialogH(ROUTE_LOADING_DIALOG);
		isCancled2 = false;

		if (isCarRoute) {
			isCarRoute = false;
			searchCar = new SearchCar(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					toll, 
					instance);
			searchCar.start();

		} else if (isBusRoute) {
			isBusRoute = false;
			searchBus = new SearchBus(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					instance);
			searchBus.start();
		} else if (isWalkRoute) {
			isWalkRoute = false;
			searchCar = new SearchCar(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					3, 
					instance);
			searchCar.start();
		}

	}

	/**
	 * Flow 1 end point from a map tap, taken from pointX and pointY; then the search starts as in
	 * setEndPoint.
	 */
	public void setEndPoint2() {
		endPoint = new MapPos(pointX, pointY);
		pointLayer.clear();
		isEndPoint = false;
		showDialogH(ROUTE_LOADING_DIALOG);
		isCancled2 = false;

		if (isCarRoute) {
			isCarRoute = false;
			searchCar = new SearchCar(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					toll, 
					instance);
			searchCar.start();

		} else if (isBusRoute) {
			isBusRoute = false;
			searchBus = new SearchBus(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					instance);
			searchBus.start();
		} else if (isWalkRoute) {
			isWalkRoute = false;
			searchCar = new SearchCar(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					3, 
					instance);
			searchCar.start();
		}

	}

	/**
	 * Flow 1 end point from the POI list; the search starts as in setEndPoint.
	 */
	public void setEndPoint3(final double x, final double y) {
		endPoint = new MapPos(262144 + x, 262144 - y);
		isPOIend = false;
		showDialogH(ROUTE_LOADING_DIALOG);
		isCancled2 = false;

		if (isCarRoute) {
			isCarRoute = false;
			searchCar = new SearchCar(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					toll, 
					instance);
			searchCar.start();

		} else if (isBusRoute) {
			isBusRoute = false;
			searchBus = new SearchBus(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					instance);
			searchBus.start();
		} else if (isWalkRoute) {
			isWalkRoute = false;
			searchCar = new SearchCar(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					3, 
					instance);
			searchCar.start();
		}

	}

	/**
	 * Flow 7 end point from the POI list. Flow 7 picks its mode last, so ROUTE_DIALOG7 opens
	 * instead of a search.
	 */
	public void setEndPoint4(final double x, final double y) {
		endPoint = new MapPos(262144 + x, 262144 - y);
		isPOIend2 = false;
		showDialogH(ROUTE_DIALOG7);
	}

	/**
	 * Flow 7 end point from a map tap.
	 */
	public void setEndPoint5() {
		endPoint = new MapPos(pointX, pointY);
		pointLayer.clear();
		isEndPoint2 = false;
		showDialogH(ROUTE_DIALOG7);
	}

	/**
	 * Flow 7 end point from a typed search.
	 */
	public void setEndPoint6(final double x, final double y) {
		endPoint = new MapPos(262144 + x, 262144 - y);
		isSearchEnd2 = false;
		showDialogH(ROUTE_DIALOG7);
	}

	/**
	 * Starts the search for points already set in startPoint and endPoint. It is used by the mode
	 * dialogs of flows 2 to 7, which set a mode flag just before calling it.
	 */
	public void startRouteSearch() {
		showDialogH(ROUTE_LOADING_DIALOG);
		isCancled2 = false;

		if (isCarRoute) {
			isCarRoute = false;
			searchCar = new SearchCar(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					toll, 
					instance);
			searchCar.start();

		} else if (isBusRoute) {
			isBusRoute = false;
			searchBus = new SearchBus(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					instance);
			searchBus.start();
		} else if (isWalkRoute) {
			isWalkRoute = false;
			searchCar = new SearchCar(startPoint.x, 
					startPoint.y, 
					endPoint.x, 
					endPoint.y, 
					3, 
					instance);
			searchCar.start();
		}

	}

	/**
	 * Marks a tapped map point. The offset form goes into pointX and pointY for the map-tap
	 * finishing methods, and a labelled marker is drawn and selected on the main looper. The
	 * latitude argument is used as map x and longitude as map y, so (1000, 2000) gives pointX
	 * 263144 and pointY 260144.
	 */
	public void showPoint(final double latitude, final double longitude, final String adress, final String info) {
		pointX = 262144 + latitude;
		pointY = 262144 - longitude;
		isLocationFixed = false;

		handler.post(new Runnable() {

			@Override
			public void run() {
				pointLabelStyle = 
					LabelStyle
						.builder()
						.setBackgroundColor(
								com.nutiteq.components.Color.argb(255, 23, 144, 239))
						.setTitleFont(Typeface.DEFAULT, 0)
						.setDescriptionColor(
								com.nutiteq.components.Color.argb(255, 255, 255, 255))
						.setDescriptionAlign(Paint.Align.LEFT)
						.setEdgePadding(
								(int) (JalleRex.instance.density * 16.0F))
						.setDescriptionFont(null, 
								16 * density)
						.setDescriptionWrapWidth(
								(int) (mapView.getWidth() * 0.7f))
						.setEdgePadding((int) (JalleRex.instance.density * 12.0F))
						.setLinePadding((int) (4.0F * JalleRex.instance.density))
						.setBorderWidth(0)
						.setBorderRadius(borderRadius)
						.setBorderColor(0xFF000000)
						.setTipSize((int) (12 * density)).build();
				
				pointLabel = new MyLabel("", 
						adress, 
						pointLabelStyle, 
						(int) (12 * density), 
						Color.WHITE);
				pointLocation = new MapPos(latitude, longitude);
				pointMarker = new DynamicMarker(pointLocation, pointLabel, pointMarkerStyle, info);
				pointLayer.clear();
				pointLayer.add(pointMarker);
				mapView.selectVectorElement(pointMarker);
			}
		});

	}

	/**
	 * Ends a failed route search. The toast is suppressed when isCancled2 is set.
	 */
	public void networkError() {
		removeDialog(ROUTE_LOADING_DIALOG);
		if (!isCancled2) {
			showToast(getResources().getString(R.string.network_error));
		}
	}

	/**
	 * Ends a route search whose reply could not be read: removes the loading dialog and shows the
	 * parsing error text.
	 */
	public void parsingError() {
		removeDialog(ROUTE_LOADING_DIALOG);
		showToast(getResources().getString(R.string.parsing_error));
	}

	/**
	 * An empty message is replaced with the parsing error text before the toast.
	 */
	public void routeError(String msg) {
		removeDialog(ROUTE_LOADING_DIALOG);
		msg = msg.equals("") ? getResources().getString(R.string.parsing_error) : msg;
		showToast(msg);
	}

	/**
	 * Draws route alternative i. A result with exactly two markers shows an error toast and draws
	 * nothing. Otherwise overlays are cleared, the line and its first and last markers are added,
	 * the icon bar gets every marker for step navigation, routeView gets the direction images, and
	 * the camera fits the route 250 ms later.
	 */
	private void endCarSearch(final int i) {
		if (carRouteObject[i].routeMarker.length == 2) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), getString(R.string.error)
							, Toast.LENGTH_LONG).show();
				}
			});
		} else {
			cleanMap2();
			new Handler(getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
				}
			});
			isLocationFixed = false;
			publicLineLayer.clear();
			StyleSet<LineStyle> lineStyleSet = new StyleSet<LineStyle>();
			lineStyleSet.setZoomStyle(
					0,
					LineStyle.builder().setBitmap(lineBitmap)
							.setWidth(0.05F * density)
							.setColor(Color.rgb(23, 124, 235))
							.build());
			// A one-point route gets a second, equal point, so the Line is built from two
			// vertices.
			if (carRouteObject[i].routePoints.size() == 1) {
				carRouteObject[i].routePoints.add(carRouteObject[i].routePoints.get(0));
			} 
			routeLineLayer.clear();
			routeLineLayer.add(new Line(carRouteObject[i].routePoints, null, lineStyleSet, null));
			routeLayer.clear();
			final int l = carRouteObject[i].routeMarker.length;
			routeLayer.add(carRouteObject[i].routeMarker[0]);
			routeLayer.add(carRouteObject[i].routeMarker[l - 1]);
			info = 0;
			iconBar.setPath(false);
			iconBar.setInfoEnable();
			iconBar.setMarker(carRouteObject[i].routeMarker, routeLayer, pointLayerRoute, routeView);
			iconBar.setDirectionEnable();

			new Handler(getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					routeView.setBitmaps(carRouteObject[i].directionImages);
					routeView.setVisibility(View.VISIBLE);
					back = "route"; 
				} 
			});

			// Rotation and tilt are captured now and put back inside the delayed runnable, right
			// after the bounds are fitted.
			mapRotation = mapView.getMapRotation();
			mapTilt = mapView.getTilt();

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mapView.setBoundingBox(carRouteObject[i].routeBounds, true, 1000);
					mapView.setMapRotation(mapRotation);
					mapView.setTilt(mapTilt);
				}
			}, 250);
			
			new Handler(getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					searchResult.reset();
					gradskiView.reset();
				} 
			});
		}
	}

	public void showCarRouteDialog() {
		showDialog(CAR_ROUTE_DIALOG);
	}

	/**
	 * Removes the loading and choice dialogs. A single alternative is drawn at once, and several
	 * open CAR_ROUTE_DIALOG so the user can pick.
	 */
	public void endCarSearch() {
		removeDialog(ROUTE_LOADING_DIALOG);
		removeDialog(CAR_ROUTE_DIALOG);
		if (carRouteObject.length == 1) {
			carRouteSelected = 0;
			endCarSearch(carRouteSelected);
		} else {
			showDialog(CAR_ROUTE_DIALOG);
		}
	}

	/**
	 * Draws public transport alternative busIndex. Walking segments are red lines and bus segments
	 * are blue lines. The first segment adds the start marker and the last adds the end marker.
	 * The icon bar, autobusView and a delayed camera fit follow, as in endCarSearch.
	 */
	private void endBus() {
		cleanMap2();
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
			}
		});
		isLocationFixed = false;
		publicLineLayer.clear();
		routeLineLayer.clear();
		routeLayer.clear();

		StyleSet<LineStyle> lineStyleSet = new StyleSet<LineStyle>();
		lineStyleSet.setZoomStyle(
				0,
				LineStyle.builder().setBitmap(lineBitmap)
						.setWidth(density * 0.05F)
						.setColor(Color.rgb(23, 124, 235))
						.build());
		
		StyleSet<LineStyle> lineStyleSet2 = new StyleSet<LineStyle>();
		lineStyleSet2.setZoomStyle(
				0,
				LineStyle.builder().setBitmap(lineBitmap)
						.setWidth(density * 0.05F)
						.setColor(Color.rgb(235, 23, 23))
						.build());
		
		// Segment 0 and the last segment contribute only markers. For segments [start, peske,
		// autobus, silazak, peske, end], index 1 and 4 give red lines, 2 a blue line, and 3 copies
		// its x and y from segment 4.
		for (int i = 0; i < autobus[busIndex].segmenti.size(); i++) {
			if (i == 0) {
				routeLayer.add(autobus[busIndex].start);
			} else if (i == autobus[busIndex].segmenti.size() - 1) {
				routeLayer.add(autobus[busIndex].end);
				break;
			} else if (autobus[busIndex].segmenti.get(i).msg.equals("peske")) {
				if (autobus[busIndex].segmenti.get(i).koordinatePeske.size() == 1) {
					autobus[busIndex].segmenti.get(i).koordinatePeske.add(autobus[busIndex].segmenti.get(i).koordinatePeske.get(0));
				}
				routeLineLayer.add(new Line(autobus[busIndex].segmenti.get(i).koordinatePeske, null, lineStyleSet2, null));
			} else if (autobus[busIndex].segmenti.get(i).msg.equals("autobus")) {
				if (autobus[busIndex].segmenti.get(i).linijaKoordinate.size() == 1) {
					autobus[busIndex].segmenti.get(i).linijaKoordinate.add(autobus[busIndex].segmenti.get(i).linijaKoordinate.get(0));
				}
				routeLineLayer.add(new Line(autobus[busIndex].segmenti.get(i).linijaKoordinate, null, lineStyleSet, null));
			} else if (autobus[busIndex].segmenti.get(i).msg.equals("silazak")) {
				// i + 1 is always a valid index here, because the last index is handled by the
				// branch above and breaks the loop.
				autobus[busIndex].segmenti.get(i).x = autobus[busIndex].segmenti.get(i + 1).x;
				autobus[busIndex].segmenti.get(i).y = autobus[busIndex].segmenti.get(i + 1).y;
			}
		}

		info = 0;
		iconBar.setPath(false);
		iconBar.setInfoEnable();
		iconBar.setAutobus(pointLayerRoute);
		iconBar.setDirectionEnable();
		
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				autobusView.setBitmaps(autobus[busIndex].bitmaps);
				autobusView.setVisibility(View.VISIBLE);
				back = "autobus";
				JalleRex.instance.mapView
					.setFocusPoint(
						new MapPos(JalleRex.instance.mapView
										.getFocusPoint().x
										+ 0.001f, JalleRex.instance.mapView
										.getFocusPoint().y), 10);
			}
		});
		
		mapRotation = mapView.getMapRotation();
		mapTilt = mapView.getTilt();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mapView.setBoundingBox(autobus[busIndex].bounds, true, 1000);
				mapView.setMapRotation(mapRotation);
				mapView.setTilt(mapTilt);
			}
		}, 250);
		
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				searchResult.reset();
				gradskiView.reset();
			}
		});
	}

	/**
	 * Removes the loading and choice dialogs, clears the route layers and resets busIndex to 0. A
	 * single alternative is drawn at once, and several open GRADSKI_DIALOG.
	 */
	public void endBusSearch() {
		removeDialog(ROUTE_LOADING_DIALOG);
		removeDialog(GRADSKI_DIALOG);
		isLocationFixed = false;
		routeLineLayer.clear();
		routeLayer.clear();
		busIndex = 0;
		if (autobus.length == 1) {
			endBus();
		} else {
			showDialog(GRADSKI_DIALOG);
		}
	}

	public void startBusInfo() {
		Intent i = new Intent(instance, BusInfo.class);
		startActivity(i);
	}

	/**
	 * Draws every line of alternative busIndex on publicLineLayer and fits busBox[busIndex] 250 ms
	 * later, keeping rotation and tilt.
	 */
	public void showBus(){
		
		isLocationFixed = false;
		
		publicLineLayer.clear();
		
		for(int i =0;i<busLines[busIndex].length;i++)
			publicLineLayer.add(busLines[busIndex][i]);
		mapRotation = mapView.getMapRotation();
		mapTilt = mapView.getTilt();
		
		handler.postDelayed( new Runnable () {
			@Override
			public void run() {
				mapView.setBoundingBox(busBox[busIndex], true, 1000);
				mapView.setMapRotation(mapRotation);
				mapView.setTilt(mapTilt);
			}
		}, 250 );
		
		
	}

	/**
	 * Posts showDialog to the main-looper handler, so a dialog can be requested from any thread.
	 * It opens after the current message finishes, so flags set later in the same handler are
	 * already in place.
	 */
	public void showDialogH ( final int d) {
		handler.post(new Runnable () {

			@Override
			public void run() {
				JalleRex.this.showDialog( d );
				
			} } );
	}

	public void startRouteinfo ( ) {
		i = new Intent(instance, RouteInfo.class);
		startActivity(i);
	}

	/**
	 * Step 0 fits the whole selected route. Step i > 0 centers on routeMarker[i - 1] and zooms to
	 * at least 12; for i = 3 the icon bar index is 2 and the camera moves to the third marker.
	 */
	public void showRouteInfo(final int i){
		isLocationFixed = false;
		if(i==0){
			mapRotation = mapView.getMapRotation();
			mapTilt = mapView.getTilt();
			handler.postDelayed( new Runnable () {
				@Override
				public void run() {
					iconBar.setIndex(i);
					
					routeView.refresh();
					
					mapView.setBoundingBox(carRouteObject[carRouteSelected].routeBounds, true, 1000);
					mapView.setMapRotation(mapRotation);
					mapView.setTilt(mapTilt);
				}
			}, 250 );
		}
		else{
			handler.postDelayed((new Runnable() {
				@Override
				public void run() {
					iconBar.setIndex(i-1);
					
					routeView.refresh();
					
					mapView.setFocusPoint(carRouteObject[carRouteSelected].routeMarker[i-1].getMapPos(), 1000);	
					if(mapView.getZoom()<12)
					mapView.zoom(12-mapView.getZoom(), 1000);
				}
			}), 250);
		}
	}

	/**
	 * Step 0 fits the whole alternative. Step i > 0 centers on segment i - 1 and zooms to at least
	 * 12, using the x and y that endBus copied into silazak segments.
	 */
	public void showBusInfo(final int i){
		
		isLocationFixed = false;
		if(i==0){
			mapRotation = mapView.getMapRotation();
			mapTilt = mapView.getTilt();
			
			handler.postDelayed((new Runnable() {
					@Override
					public void run() {
						iconBar.setIndex(i);
						autobusView.refresh();
						mapView.setBoundingBox(autobus[busIndex].bounds,true,1000);
						mapView.setMapRotation(mapRotation);
						mapView.setTilt(mapTilt);
					}
				}), 250);
		}
		else{
			handler.postDelayed((new Runnable() {
				@Override
				public void run() {
					iconBar.setIndex(i-1);
					autobusView.refresh();
					mapView.setFocusPoint(new MapPos(autobus[busIndex].segmenti.get(i-1).x, autobus[busIndex].segmenti.get(i-1).y), 1000);	
					if(mapView.getZoom()<12)
						mapView.zoom(12-mapView.getZoom(), 1000);
				}
			}), 250);
		}
		
	}

	// Converts WGS84 longitude/latitude (degrees) to map coordinates: datum shift to the Bessel
	// ellipsoid, Gauss-Krueger projection, then offset into the map's own origin.
	public MapPos WGS84toMyProjection(double GeoDuzinaWGS, double GeoSirinaWGS){
		// Degrees to radians, with pi written out to 15 digits.
		double lonRad = 3.14159265358979 * GeoDuzinaWGS / 180.0;
		double latRad = 3.14159265358979 * GeoSirinaWGS / 180.0;
		// Prime vertical radius on the WGS84 ellipsoid (semi-axes 6378137 m and 6356752.314 m).
		// Height is taken as 0, so every point lies on the ellipsoid surface.
		double Nwgs = Math.pow(6.378137E06, 2.0) / Math.sqrt(Math.pow(6.378137E06, 2.0) * Math.pow(Math.cos(latRad), 2.0)
				+ Math.pow(6.356752314E06, 2.0) * Math.pow(Math.sin(latRad), 2.0));
		double NadmorskaVisinaWGS = 0.0;
		// Geodetic position to Earth-centred Cartesian X, Y and Z in metres.
		double Xwgs = (Nwgs + NadmorskaVisinaWGS) * Math.cos(latRad) * Math.cos(lonRad);
		double Ywgs = (Nwgs + NadmorskaVisinaWGS) * Math.cos(latRad) * Math.sin(lonRad);
		double Zwgs = (Math.pow(6.356752314E06, 2.0) / Math.pow(6.378137E06, 2.0) * Nwgs + NadmorskaVisinaWGS)
				* Math.sin(latRad);
		// Linear datum shift: scale 0.99999282 on the diagonal, small rotation terms off it, then
		// fixed offsets of -575.2, -172.7 and -396.9 metres.
		double Xscg = 0.99999282 * Xwgs - 6.512133242547601e-05 * Ywgs + 4.0943906020644e-06 * Zwgs - 575.2;
		double Yscg = 6.512133242547601e-05 * Xwgs + 0.99999282 * Ywgs + 2.3507831212559998e-05 * Zwgs - 172.7;
		double Zscg = -4.0943906020644e-06 * Xwgs - 2.3507831212559998e-05 * Ywgs + 0.99999282 * Zwgs - 396.9;
		// Longitude comes from atan(Y / X), which returns values between -90 and 90 degrees.
		double Lscg = Math.atan(Yscg / Xscg);
		double p = Math.sqrt(Math.pow(Xscg, 2.0) + Math.pow(Yscg, 2.0));
		// First eccentricity of the target ellipsoid, with semi-axes 6377397.155 m and 6356078.963
		// m.
		double Ebesel = Math.sqrt((Math.pow(6.377397155E06, 2.0) - Math.pow(6.356078963E06, 2.0))
				/ Math.pow(6.377397155E06, 2.0));
		// First latitude estimate, which leaves height out of the eccentricity term.
		double Bnula = Math.atan(Zscg / ((1.0 - Math.pow(Ebesel, 2.0)) * p));
		double Nnula = Math.pow(6.377397155E06, 2.0) / Math.sqrt(Math.pow(6.377397155E06, 2.0)
				* Math.pow(Math.cos(Bnula), 2.0) + Math.pow(6.356078963E06, 2.0) * Math.pow(Math.sin(Bnula), 2.0));
		double Hnula = p / Math.cos(Bnula) - Nnula;
		double Bpopravljeno;
		// iterate the latitude until it converges
		for (Bpopravljeno = Math.atan(Zscg / ((1.0 - Math.pow(Ebesel, 2.0) * Nnula / (Nnula + Hnula)) * p)); Math.abs(Bpopravljeno
				- Bnula) > 1e-08; Bpopravljeno = Math.atan(Zscg
				/ ((1.0 - Math.pow(Ebesel, 2.0) * Nnula / (Nnula + Hnula)) * p))) {
			// Each pass recomputes the radius and height from the newer latitude. The loop stops
			// once two successive estimates differ by at most 1e-8 radians.
			Bnula = Bpopravljeno;
			Nnula = Math.pow(6.377397155E06, 2.0) / Math.sqrt(Math.pow(6.377397155E06, 2.0)
					* Math.pow(Math.cos(Bnula), 2.0) + Math.pow(6.356078963E06, 2.0) * Math.pow(Math.sin(Bnula), 2.0));
			Hnula = p / Math.cos(Bnula) - Nnula;
		}
		double Bscg = Bpopravljeno;
		double cosBscg = Math.cos(Bscg);
		// ni is the second eccentricity squared times cos^2 of the latitude, and n is the radius
		// term used by both series below.
		double ni = (Math.pow(6.377397155E06, 2.0) - Math.pow(6.356078963E06, 2.0)) / Math.pow(6.356078963E06, 2.0)
				* Math.pow(cosBscg, 2.0);
		double n = Math.pow(6.377397155E06, 2.0) / (6.356078963E06 * Math.sqrt(1.0 + ni));
		double t = Math.tan(Bscg);
		// l is the longitude measured from the fixed reference longitude 0.3665191429188088 rad;
		// both series are powers of it.
		double l = Lscg - 0.3665191429188088;
		// Easting series in odd powers of l, up to l^7.
		double Xgaus = n * cosBscg * l
				+ 1.0 / 6.0 * n * Math.pow(cosBscg, 3.0) * (1.0 - Math.pow(t, 2.0) + ni) * Math.pow(l, 3.0) + 1.0 / 120.0 * n
				* Math.pow(cosBscg, 5.0)
				* (5.0 - 18.0 * Math.pow(t, 2.0) + Math.pow(t, 4.0) + 14.0 * ni - 58.0 * Math.pow(t, 2.0) * ni)
				* Math.pow(l, 5.0) + 1.0 / 5040.0 * n * Math.pow(cosBscg, 7.0)
				* (61.0 - 479.0 * Math.pow(t, 2.0) + 179.0 * Math.pow(t, 4.0) - Math.pow(t, 6.0)) * Math.pow(l, 7.0);
		// Meridian arc length from the equator to Bscg: a sine series in multiples of the latitude
		// scaled by 6.3667425203E06.
		double DBscg = 6.3667425203E06 * (-0.00251127456 * Math.sin(2.0 * Bscg) + Bscg
				+ 2.62771e-06 * Math.sin(4.0 * Bscg) + -3.42e-09 * Math.sin(6.0 * Bscg) + 5e-12 * Math.sin(8.0 * Bscg));
		// Northing series: the meridian arc plus even powers of l, up to l^8.
		double Ygaus = t / 2.0 * n * Math.pow(cosBscg, 2.0) * Math.pow(l, 2.0) + DBscg + t / 24.0 * n
				* Math.pow(cosBscg, 4.0) * (5.0 - Math.pow(t, 2.0) + 9.0 * ni + 4.0 * Math.pow(ni, 2.0)) * Math.pow(l, 4.0) + t / 720.0
				* n * Math.pow(cosBscg, 6.0)
				* (61.0 - 58.0 * Math.pow(t, 2.0) + Math.pow(t, 4.0) + 270.0 * ni - 330.0 * Math.pow(t, 2.0) * ni)
				* Math.pow(l, 6.0) + t / 40320.0 * n * Math.pow(cosBscg, 8.0)
				* (1385.0 - 3111.0 * Math.pow(t, 2.0) + 543.0 * Math.pow(t, 4.0) - Math.pow(t, 6.0)) * Math.pow(l, 8.0);
		// Both coordinates are scaled by 0.9999, and 500000 is added to the easting.
		Xgaus = 0.9999 * Xgaus + 500000.0;
		Ygaus *= 0.9999;
		// For example, Xgaus 460000 and Ygaus 4950000 give x = 460000 - 324000 = 136000 and y =
		// 5124000 - 4950000 = 174000.
		long x = Math.round(Xgaus) - OFSET_GAUS_DUZINE;
		long y = OFSET_GAUS_SIRINE - Math.round(Ygaus);
		return new MapPos(x, y);
	}

	// Inverse of WGS84toMyProjection: map coordinates back to WGS84 longitude/latitude in degrees.
	public MapPos MyProjectionToWGS(double GeoDuzinaGaus, double GeoSirinaGaus){
		// Undoes the forward offsets and scale, since 1.000100010001 is 1 / 0.9999. Map x 136000
		// gives (324000 + 136000 - 500000) * 1.000100010001, about -40004.
		double x = 1.000100010001 * (OFSET_GAUS_DUZINE + GeoDuzinaGaus - 500000.0);
		double Ypom = 1.000100010001 * (OFSET_GAUS_SIRINE - GeoSirinaGaus) / 6.3667425203E06;
		// Footpoint latitude from the scaled northing, an inverse sine series of the meridian arc.
		double Bf = 0.00251127324 * Math.sin(2.0 * Ypom) + Ypom + 3.67879e-06 * Math.sin(4.0 * Ypom)
				+ 7.38e-09 * Math.sin(6.0 * Ypom) + 1.7e-11 * Math.sin(8.0 * Ypom);
		double cosBf = Math.cos(Bf);
		double ni = (Math.pow(6.377397155E06, 2.0) - Math.pow(6.356078963E06, 2.0)) / Math.pow(6.356078963E06, 2.0)
				* Math.pow(cosBf, 2.0);
		double Nf = Math.pow(6.377397155E06, 2.0) / (6.356078963E06 * Math.sqrt(1.0 + ni));
		double tf = Math.tan(Bf);
		// Latitude series in even powers of x, up to x^8, corrected from the footpoint latitude.
		double B = tf / (2.0 * Math.pow(Nf, 2.0)) * (-1.0 - ni) * Math.pow(x, 2.0) + Bf + tf
				/ (24.0 * Math.pow(Nf, 4.0)) * (5.0 + 3.0 * Math.pow(tf, 2.0) + 6.0 * ni - 6.0 * Math.pow(tf, 2.0) * ni
				- 3.0 * Math.pow(ni, 2.0) - 9.0 * Math.pow(tf, 2.0) * Math.pow(ni, 2.0)) * Math.pow(x, 4.0) + tf
				/ (720.0 * Math.pow(Nf, 6.0)) * (-61.0 - 90.0 * Math.pow(tf, 2.0) - 45.0 * Math.pow(tf, 4.0)
				- 107.0 * ni + 162.0 * Math.pow(tf, 2.0) * ni + 45.0 * Math.pow(tf, 4.0) * ni) * Math.pow(x, 6.0) + tf
				/ (40320.0 * Math.pow(Nf, 8.0))
				* (1385.0 + 3633.0 * Math.pow(tf, 2.0) + 4095.0 * Math.pow(tf, 4.0) + 1575.0 * Math.pow(tf, 6.0))
				* Math.pow(x, 8.0);
		// Longitude: the fixed reference longitude plus odd powers of x, up to x^7.
		double l = 0.3665191429188088 + 1.0 / (Nf * cosBf) * x
				+ 1.0 / (6.0 * Math.pow(Nf, 3.0) * cosBf) * (-1.0 - 2.0 * Math.pow(tf, 2.0) - ni) * Math.pow(x, 3.0)
				+ 1.0 / (120.0 * Math.pow(Nf, 5.0) * cosBf)
				* (5.0 + 28.0 * Math.pow(tf, 2.0) + 24.0 * Math.pow(tf, 4.0) + 6.0 * ni + 8.0 * Math.pow(tf, 2.0) * ni)
				* Math.pow(x, 5.0) + 1.0 / (5040.0 * Math.pow(Nf, 7.0) * cosBf)
				* (-61.0 - 662.0 * Math.pow(tf, 2.0) - 1320.0 * Math.pow(tf, 4.0) - 720.0 * Math.pow(tf, 6.0))
				* Math.pow(x, 7.0);
		// Back to Cartesian coordinates on the second ellipsoid before the reverse datum shift.
		double Nbesel = Math.pow(6.377397155E06, 2.0) / Math.sqrt(Math.pow(6.377397155E06, 2.0)
				* Math.pow(Math.cos(B), 2.0) + Math.pow(6.356078963E06, 2.0) * Math.pow(Math.sin(B), 2.0));
		double Xscg = Math.cos(B) * Nbesel * Math.cos(l);
		double Yscg = Math.cos(B) * Nbesel * Math.sin(l);
		double Zscg = Math.pow(6.356078963E06, 2.0) / Math.pow(6.377397155E06, 2.0) * Nbesel * Math.sin(B);
		// k is about 1 / 0.99999282. The shift below uses the forward rotation terms with flipped
		// signs and adds the forward offsets back.
		double k = 1.00000718;
		double Xwgs = k * Xscg + 6.51218e-05 * k * Yscg - 4.09442e-06 * k * Zscg + 575.2;
		double Ywgs = -6.51218e-05 * k * Xscg + k * Yscg - 2.3508e-05 * k * Zscg + 172.7;
		double Zwgs = 4.09442e-06 * k * Xscg + 2.3508e-05 * k * Yscg + k * Zscg + 396.9;
		double GeoDuzinaWGS = Math.atan(Ywgs / Xwgs);
		double p = Math.sqrt(Math.pow(Xwgs, 2.0) + Math.pow(Ywgs, 2.0));
		double Ewgs = Math.sqrt((Math.pow(6.378137E06, 2.0) - Math.pow(6.356752314E06, 2.0))
				/ Math.pow(6.378137E06, 2.0));
		// Same latitude iteration as in WGS84toMyProjection, this time on the WGS84 ellipsoid,
		// with the same 1e-8 radian stop.
		double GeoSirinaNula = Math.atan(Zwgs / ((1.0 - Math.pow(Ewgs, 2.0)) * p));
		double Nnula = Math.pow(6.378137E06, 2.0) / Math.sqrt(Math.pow(6.378137E06, 2.0)
				* Math.pow(Math.cos(GeoSirinaNula), 2.0)
				+ Math.pow(6.356752314E06, 2.0) * Math.pow(Math.sin(GeoSirinaNula), 2.0));
		double Hnula = p / Math.cos(GeoSirinaNula) - Nnula;
		double GeoSirinaPopravljeno;
		// iterate the latitude until it converges
		for (GeoSirinaPopravljeno = Math.atan(Zwgs / ((1.0 - Math.pow(Ewgs, 2.0) * Nnula / (Nnula + Hnula)) * p)); Math.abs(GeoSirinaPopravljeno
				- GeoSirinaNula) > 1e-08; GeoSirinaPopravljeno = Math.atan(Zwgs
				/ ((1.0 - Math.pow(Ewgs, 2.0) * Nnula / (Nnula + Hnula)) * p))) {
			GeoSirinaNula = GeoSirinaPopravljeno;
			Nnula = Math.pow(6.378137E06, 2.0) / Math.sqrt(Math.pow(6.378137E06, 2.0)
					* Math.pow(Math.cos(GeoSirinaNula), 2.0)
					+ Math.pow(6.356752314E06, 2.0) * Math.pow(Math.sin(GeoSirinaNula), 2.0));
			Hnula = p / Math.cos(GeoSirinaNula) - Nnula;
		}
		double GeoSirinaWGS = GeoSirinaPopravljeno;
		double Nwgs = Math.pow(6.378137E06, 2.0) / Math.sqrt(Math.pow(6.378137E06, 2.0)
				* Math.pow(Math.cos(GeoSirinaWGS), 2.0)
				+ Math.pow(6.356752314E06, 2.0) * Math.pow(Math.sin(GeoSirinaWGS), 2.0));
		// Returns degrees, with longitude as x and latitude as y.
		double wgsX = 180.0 * GeoDuzinaWGS / 3.14159265358979;
		double wgsY = 180.0 * GeoSirinaWGS / 3.14159265358979;
		return new MapPos(wgsX, wgsY);
	}

	/**
	 * GPS button logic. When running with a fix, it centers on the fix, sets isLocationFixed from
	 * checked and returns true; without a fix it shows a wait toast and returns false. When not
	 * running, it starts updates and returns true if a provider is enabled, otherwise it opens the
	 * settings prompt and returns false.
	 */
	public boolean setGPS(boolean checked){
		if(isGPSstarted){
			if(locationPos != null){
				isLocationFixed = checked;
				mapView.setFocusPoint(locationPos, 1000);
				return true;
			}
			else
				showToast(getResources().getString(R.string.gps_wait));
			return false;
		}
		if(isGPSEnabled()){
			turnOnGPS();
			return true;
		}
		else
			turnOnGPSSettings();
		return false;
	}

	/**
	 * Like setGPS but never moves the camera. It returns true whenever GPS is already running,
	 * with or without a fix.
	 */
	public boolean setGPS2(boolean checked){
		if(isGPSstarted){
			if(locationPos != null){
				isLocationFixed = checked;
			}
			else
				showToast(getResources().getString(R.string.gps_wait));
			return true;
		}
		if(isGPSEnabled()){
			turnOnGPS();
			return true;
		}
		else
			turnOnGPSSettings();
		return false;
	}

	/**
	 * Starts flow 1 by posting ROUTE_DIALOG.
	 */
	public void showRouteDialog() {
		
		showDialogH(ROUTE_DIALOG);

	}

    /**
     * Closes the drawer, then runs the command for a row unless a map point is being picked. Rows
     * 1 to 6 are route, GPS, clear map, POI list, city transport and settings, in the order
     * onCreate built them; row 0 is the logo and does nothing.
     */
    private void groupItemClick(int groupPosition) {

        hamburgerMenuLayout.closeDrawer(hamburgerMenuList);
        if (!isStartPoint && !isEndPoint && !isStartPoint2 && !isStartPoint3 && !isStartPoint4 && !isStartPoint5
                && !isStartPoint6) {
            switch (groupPosition) {
            case 1:

                showRouteDialog();
                break;
            case 2:

                setGPS(false);
                break;
            case 3:

                cleanMap();
                break;
            case 4:
                ArrayList<PoiData> poiList = pds.getAllPoi(instance.poi);
                if(poiList.size() == 0) {
                    showToast(getResources().getString(R.string.poi_empty)); 
                } else {
                    i = new Intent(instance, PoiList.class);
                    startActivity(i);
                }
                break;
            case 5:

                if (gradskiCity2 == null) {                   
                    showDialogH(CITY_DIALOG2);
                    gradskiCity2 = new GradskiCity(this);
                    gradskiCity2.start();                    
                } else {
                    showDialogH(CITY_DIALOG);
                }
                break;
            case 6:

                i = new Intent(instance, Settings.class);
                startActivity(i);
                break;
            default:

                break;
            }
        }
    }

    /**
     * Replaces the CITY_DIALOG2 progress with the city list in CITY_DIALOG.
     */
    public void init() {
        removeDialog(CITY_DIALOG2);
        showDialogH(CITY_DIALOG);
    }

    /**
     * Ends a failed city list load. The toast is shown only while isCancled is false.
     */
    public void networkError2() {
        removeDialog(CITY_DIALOG2);
        // No cities came, so the next tap loads them again instead of showing dialog 29.
        gradskiCity2 = null;
        if (!isCancled) {
            showToast(getResources().getString(R.string.network_error));
        }
    }

    /**
     * Like networkError2 for an unreadable reply; it always shows the parsing error text.
     */
    public void parsingError2() {       
        removeDialog(CITY_DIALOG2);
        gradskiCity2 = null;
        showToast(getResources().getString(R.string.parsing_error));        
    }

	/**
	 * Turns the compass heading into azimut = 360 - heading. It acts only when compass sensors
	 * exist and GPS is running. The GPS arrow always follows, and in turn mode the map rotates to
	 * match: first with one animated turn, then directly on each reading.
	 */
	@Override
	public void onOrientationChanged(OrientationManager orientationManager) {

		float azimut;
		azimut = orientationManager.getHeading();
		azimut = 360 - azimut;
		
		if (mOrientationManager.hasCompassSensors() && isGPSstarted) {

			if (iconBar.isTurn()) {

				// In turn mode, a marker rotation strictly between -2 and 2 is updated only when
				// it is not exactly 0, so a marker at 0 stays there.
				if (gpsMarker.getRotation() > -2 && gpsMarker.getRotation() < 2) {

					if (gpsMarker.getRotation() != 0) {
						gpsMarker.setRotation(azimut);
					}

				} else {
					gpsMarker.setRotation(azimut);
				}

			} else {
				gpsMarker.setRotation(azimut);
			}

			// The first heading with GPS running switches the circle marker to the arrow style,
			// once.
			if (!isStyleChanged) {
				gpsMarker.setStyle(gpsMarkerStyleArrow);
				gpsMarker.setRotation(azimut);
				isStyleChanged = true;
			}

			if (iconBar.isTurn()) {

				if (!isRotated) {
					if (isSet) {

						// For azimut 90 and map rotation 30, delta is 60 and the turn takes 480
						// ms. isSet stays false until the timer fires, so only one turn starts.
						delta = azimut - mapView.getMapRotation();
						mapView.rotate(delta,
								(int) (Math.abs(delta) * 8));

						// Once the animation time has passed, the timer sets isRotated, and later
						// readings set the map rotation directly.
						final Timer t = new Timer();
						t.schedule(new TimerTask() {
							@Override
							public void run() {
								isRotated = true;
								isSet = true;
								t.cancel();
							}

						}, (int) (Math.abs(delta) * 8));

						isSet = false;

					}

				} else if (isRotated) {
					// After the first animated turn, each reading snaps the map rotation to the
					// heading until a touch in fixed mode clears isRotated.
					mapView.setMapRotation(azimut);
				}

			}
		}
	}

	@Override
	public void onAccuracyChanged(OrientationManager orientationManager) {
	}

    /**
     * Opens the result dialog for sd unless its title is still the address-loading text.
     */
    public void setSearch()
    {
        if(!sd.s1.equals(getResources().getString(R.string.address_loading)))
        showDialog(SEARCH_LABEL_CLICKED_DIALOG);
    }

    /**
     * Runs entry item of the result list directly. Its code list puts "k" (use as start point)
     * between "l" and "c". With only phone and email set, actionCodes is "telkc" and item 3 is
     * "k". Items past the end are ignored.
     */
    public void setSearch2(int item)
    {
        // One character per entry of the search result dialog, in display order
        actionCodes = "";
        if(!sd.t.equals("")){
            actionCodes += "t";
        }

        if(!sd.m.equals("")){
            actionCodes += "m";
        }

        if(!sd.e.equals("")){
            actionCodes += "e";
        }

        if(!sd.w.equals("")){
            actionCodes += "w";
        }

        actionCodes += "l";
        actionCodes += "k";
        actionCodes += "c";

        if (item < actionCodes.length())
        {
            if (actionCodes.charAt(item) == 't')
            {
                final Intent i = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + sd.t.replaceAll(" ","")));
                startActivity(i);
            }
            else if (actionCodes.charAt(item) == 'm')
            {
                final Intent i = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + sd.m.replaceAll(" ","")));
                startActivity(i);
            }
            else if (actionCodes.charAt(item) == 'e')
            {
                final Intent i = new Intent("android.intent.action.SENDTO", Uri.parse("mailto:" + sd.e));
                startActivity(Intent.createChooser(i, getResources().getString(R.string.email)));
            }
            else if (actionCodes.charAt(item) == 'w')
            {
                final Intent i = new Intent("android.intent.action.VIEW", Uri.parse("http://" + sd.w));
                startActivity(i);
            }
            else if (actionCodes.charAt(item) == 'l')
            {
                if(pds.check(String.valueOf(sd.x), String.valueOf(sd.y),sd.s1))
                {
                	// Placeholder titles are refused: the network error text, the loading text and
                	// titles starting with "Ne postoji reverzni" cannot be saved as POIs.
                	if(!sd.s1.equals(getString(R.string.network_error)) && !sd.s1.equals(getString(R.string.address_loading))&& !sd.s1.startsWith("Ne postoji reverzni")) {
                    	if (pds.addPoi(new PoiData(0L,String.valueOf(sd.x), String.valueOf(sd.y),sd.s1,sd.s2,sd.t,sd.m,sd.e,sd.w))) {	                    		
                    		showToast(getResources().getString(R.string.poi_added));
                    	}	
                    	else {	                    		
                    		showToast(getResources().getString(R.string.poi_error2));
                    	}
                	}
                	else {
                		showToast("Ova lokacija ne može biti dodana");
                	}
                }
                else
                    showToast(getResources().getString(R.string.poi_duplicate));
            }
            else if (actionCodes.charAt(item) == 'k')
            {
                // Converts the search result's x/y into a map position by adding 262144 to x and
                // subtracting y from 262144. For example, x=100 and y=50 give (262244, 262094).
                // The end point below uses the same conversion.
                startPoint = new MapPos(sd.x + 262144.0, 262144.0 - sd.y);
                // Flow 7: the end point is asked for next in END_POINT_DIALOG2.
                showDialogH(END_POINT_DIALOG2);
            }
            else if (actionCodes.charAt(item) == 'c')
            {
                endPoint = new MapPos(sd.x + 262144.0, 262144.0 - sd.y);
                // Flow 2: with the end point set, START_POINT_DIALOG2 asks for the start.
                showDialogH(START_POINT_DIALOG2);
            }
        }
    }

	/**
	 * Sub row of a drawer group. Only the child view methods of MyAdapter read it.
	 */
	private static class ChildItem {
		String title;
	}

	/**
	 * Cached views of a drawer row, stored as the row's tag so a reused row skips findViewById.
	 */
	private static class GroupHolder {
		TextView title;
		ImageView image;
	}

	private static class ChildHolder {
		TextView title;
	}

	/**
	 * Feeds the GroupItem list to the animated expandable drawer. Group ids equal positions and
	 * hasStableIds is true. Group 0 uses the logo layout and the others the menu item layout, and
	 * the row equal to clickNumber shows its pressed image and blue text.
	 */
	private class MyAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
		private LayoutInflater inflater;

		private List<GroupItem> items;

		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void setData(List<GroupItem> items) {
			this.items = items;
		}

		@Override
		public ChildItem getChild(int groupPosition, int childPosition) {
			return items.get(groupPosition).items.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Child rows use the submenu layout and a ChildHolder. Their count comes from each group's
		 * items list, which onCreate leaves empty.
		 */
		@Override
		public View getRealChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			ChildHolder holder;
			ChildItem item = getChild(groupPosition, childPosition);
			if (convertView == null) {
				holder = new ChildHolder();
				convertView = inflater.inflate(R.layout.hamburger_submenu_item,
						parent, false);
				holder.title = (TextView) convertView
						.findViewById(R.id.textTitle);
				convertView.setTag(holder);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}

			holder.title.setText(item.title);

			return convertView;
		}

		@Override
		public int getRealChildrenCount(int groupPosition) {
			return items.get(groupPosition).items.size();
		}

		@Override
		public GroupItem getGroup(int groupPosition) {
			return items.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return items.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * A layout is inflated only when no view is recycled. On each bind only the image, text
		 * color and title change.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			GroupHolder holder;
			GroupItem item = getGroup(groupPosition);
			if (convertView == null) {
				holder = new GroupHolder();
				if (groupPosition == 0) {
					convertView = inflater.inflate(R.layout.hamburger_logo,
							parent, false);
				} else {
					convertView = inflater.inflate(R.layout.hamburger_menu_item,
							parent, false);
				}
				holder.image = (ImageView) convertView
						.findViewById(R.id.image);
				holder.title = (TextView) convertView
						.findViewById(R.id.textTitle);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}

			// Pressed rows get image2 and rgb(24, 122, 235); other rows get image and rgb(58, 58,
			// 58).
			if (groupPosition == clickNumber) {
				holder.image.setImageDrawable(item.image2);
				holder.title.setTextColor(Color.rgb(24, 122, 235));
			} else {
				holder.image.setImageDrawable(item.image);
				holder.title.setTextColor(Color.rgb(58, 58, 58));
			}

			holder.title.setText(item.title);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}
	}

	/**
	 * Loads line item of the current station like a BUS_LINE_DIALOG pick, without going through
	 * that dialog.
	 */
	public void setGradski(int item) {

     	showDialogH(BUS_LINE_LOADING_DIALOG);
		isCancled = false;
		gradskiD2 = new GradskiD2(busId.get(item), instance);
		gradskiD2.start();		
    }

    /**
     * Shows the update dialog, which cannot be cancelled and offers either the store or closing
     * the activity.
     */
    public void stop() {
        showDialog(BLOCK_DIALOG);    	
    }
}
