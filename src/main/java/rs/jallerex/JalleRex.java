package rs.jallerex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Display;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.nutiteq.components.Bounds;
import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.DynamicMarker;
import com.nutiteq.geometry.Line;
import com.nutiteq.projections.Projection;
import com.nutiteq.style.LabelStyle;
import com.nutiteq.style.LineStyle;
import com.nutiteq.style.MarkerStyle;
import com.nutiteq.style.PointStyle;
import com.nutiteq.vectorlayers.GeometryLayer;
import com.nutiteq.vectorlayers.MarkerLayer;
import java.util.ArrayList;
import rs.jallerex.poi.PoiDataSource;
import rs.jallerex.publictransport.GradskiCity;
import rs.jallerex.publictransport.GradskiD2;
import rs.jallerex.search.CarRouteObject;
import rs.jallerex.search.SearchBus;
import rs.jallerex.search.SearchCar;
import rs.jallerex.search.SearchData;

/**
 * Main map screen; most of its state is in public fields so other classes can read and set it
 * directly, and it also receives orientation changes through OrientationManager.OnChangedListener.
 */
public class JalleRex extends Activity implements OrientationManager.OnChangedListener {
	public static JalleRex instance;

	public static final String PREF_MAP = "mappref";
	public static final String COLOR = "#1790EF";
	public static final int MIN_ZOOM = 3;
	public static final int MAX_ZOOM = 13;
	public int touchColorBlue;
	private int touchColorYellow;
	public static final int HEIGHT = 45;
	
	/**
	 * Held in milliseconds, so 15000 is the 15 seconds noted. Not final, so any class can change
	 * it at runtime and every later reader sees the new value.
	 */
	public static int TIMEOUT = 15000; // 15 sekundi
	public static final String verzija = "1";

	/**
	 * Dialog ids run from 0 to 33 without gaps or repeats. A new id must take an unused value,
	 * because two dialogs with the same id cannot be told apart where the id is compared.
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
	
	private static final long OFSET_GAUS_SIRINE = 5124000;
	private static final long OFSET_GAUS_DUZINE = 324000;

	public String longName;
	public boolean isRotation;
	public boolean isScale;
	public boolean isZoom;
	public float density;
	public int width;
	public int height;
	public Display display;

	private MyAdapter adapter;
	public ArrayList<SearchData> searchData;
	public ArrayList<MapPos> lineMapPos;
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

	public boolean isShownObject = false;
	public boolean isShownStops = false;

	public int info = -1;

	public CarRouteObject[] carRouteObject;
	public int carRouteSelected;

	private AlertDialog alertDialog;

	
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

	public boolean isSvetlo;
	boolean isSet = true;

	public boolean isCacheSave;
	public boolean isSearchSave;

	private LabelStyle busStationLabelStyle;
	private MapPos busStationLocation;
	private DynamicMarker busStationMarker;
	private MarkerStyle busStationMarkerStyle;
	
	public GoogleAnalyticsTracker tracker;
	public int poi;

	public ArrayList<String> busLine;
	public ArrayList<String> busId;
	public ArrayList<String> busType;
	
	int index = 0;

	private Handler handler;
	public boolean isCancled2 = false;
	private SearchBus searchBus;

	float delta = 0.0F;

	public int gID;

	public AutobusView autobusView;
	public String busName;
	public Bounds busBox[];
	public int busLength;
	public Autobus[] autobus;
	public GradskiView gradskiView;
	public MapPos focusPoint;
	public MapPos pointLocation;
	public MapPos endPoint;
	private MapPos startPoint;
	private MapPos searchLocation;
	public MapPos locationPos;
	public MapPos longClickLocation;
	public String[] gradskiId;
	public String[][] gradskiLinesId;
	public String[][] gradskiLinesNz;
	public String[][] gradskiLinesOp;
	public String[][] gradskiLinesTp;
	private ArrayList<String> label;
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
	 * Starts null rather than an empty list, so code that reads it before a street is set must
	 * check for null.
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

	String s;
	String s3;
	String t;
	public MyLabel searchLabel;
	private LabelStyle searchLabelStyle;
	public MyLabel busStationLabel;

	private Intent i;
	private PoiDataSource pds;
	public MyLabel pointLabel;

	SearchData sd;
	SearchData sd2;

	public String name;
	public boolean isStartPoint = false;
	public boolean isStartPoint2 = false;
	public boolean isStartPoint3 = false;

	public boolean isEndPoint = false;
	private float mapRotation;
	private float mapTilt;
	
	private MarkerStyle gpsMarkerStyleCircle;
	private DynamicMarker gpsMarker;
	private MarkerStyle gpsMarkerStyleArrow;
	public double longClickWGSX;
	public double longClickWGSY;

	
	ArrayList<MapPos> m;
	/**
	 * Must stay declared above every layer field that uses it. Field initializers run in textual
	 * order, so a layer created above this line would be given a null projection.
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

	
	public boolean isGPSstarted = false;
	private LocationManager locationManager;
	private LocationListener locationListener;

	private OrientationManager mOrientationManager;
	/**
	 * Starts null rather than empty, so readers must check for null before indexing it.
	 */
	public String[] gradskiCity = null;



	/**
	 * Starts null like street, with the same null check needed before use.
	 */
	public ArrayList<Line> street3 = null;

	public String back = "";
	public boolean isCancled = false;
	boolean isUpdate = false;

	public boolean isStops = false;
	public boolean isStopsOnMap = false;
	public boolean isLineOnMap = false;

	public boolean isStartPoint4 = false;
	public boolean isEndPoint2 = false;

	private float rotation = 0.0F;
	private float zoom = 2.0F;
	private float tilt = 90.0F;
	boolean isMyTablet = false;


	public String[][] p1;
	public String[][] p2;
	public String[][] s1;
	public String[][] s2;

	public int busIndex = 0;

	public boolean isBusRoute = false;

	public boolean isLocationFixed = false;

	private int clickNumber = -1;

	
	public boolean isWalkRoute = false;
	public boolean isCarRoute = false;
	public RouteView routeView;
	/**
	 * Every layer field is built once, at construction, from the projection above. Reassigning
	 * projection later does not change what these layers were given.
	 */
	private MarkerLayer routeLayer = new MarkerLayer(projection);

	public int routeType;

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
	public String[] busTime;
	public Line[][] busLines;
	public String[][][] linije;

	public MyMapView mapView;
	public Autocomplete2 autocomplete2;

	public long x1 = 0L;
	public long y1 = 0L;
	public long x2 = 0L;
	public long y2 = 0L;

	private DrawerLayout hamburgerMenuLayout;
	private AnimatedExpandableListView hamburgerMenuList;
	private boolean isHamburgerMenuActivated;
	public SearchView searchView;
	private HamburgerView hamburgerView;
	private boolean ishamburgerClosed = true;
	public VoiceView voiceView;
	public boolean isStartPoint5 = false;
	public boolean isStartPoint6 = false;
	
	private final String LICENSE = "XTUN3Q0QQSIboY8WhTrqpQLWcIDbfXOGII0DJm6P6VJQKeTYINQa1meqsy6BJbnHDBF4WHUObqUQ2QxbEQ0d1SLxFtNRad7EuPU4aoGP4viPiqReuojHebNVLg0A4GAJeVMGsIKK9i9DdhQr=";

	private PublisherAdView adView;
	public ScaleBarView scaleBarView ;
	public int toll;
	public boolean isSearchStart = false;
	public boolean isSearchStart2 = false;
	public boolean isSearchStart3 = false;
	public boolean isSearchStart4 = false;
	public boolean isSearchStart5 = false;
	public boolean isSearchStart6 = false;
	public boolean isPOIstart = false;
	public boolean isPOIstart2 = false;
	public boolean isPOIstart3 = false;
	public boolean isPOIstart4 = false;
	public boolean isPOIstart5 = false;
	public boolean isPOIstart6 = false;
	public boolean isPOIend = false;
	public boolean isPOIend2 = false;
	boolean isRotated = false;
}
