package rs.jallerex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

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
import com.nutiteq.projections.Projection;
import com.nutiteq.rasterdatasources.HTTPRasterDataSource;
import com.nutiteq.rasterdatasources.RasterDataSource;
import com.nutiteq.rasterlayers.RasterLayer;
import com.nutiteq.style.LineStyle;
import com.nutiteq.style.MarkerStyle;
import com.nutiteq.style.PointStyle;
import com.nutiteq.style.StyleSet;
import com.nutiteq.utils.UnscaledBitmapLoader;
import com.nutiteq.vectorlayers.GeometryLayer;
import com.nutiteq.vectorlayers.MarkerLayer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rs.jallerex.poi.PoiData;
import rs.jallerex.poi.PoiDataSource;
import rs.jallerex.search.SearchRecentSuggestions;

public class JalleRex extends Activity implements OrientationManager.OnChangedListener{
	// Map related
	public static JalleRex instance;
	public MyMapView mapView;
	public Projection projection;
	private MarkerLayer gpsLayer, poiLayer, busStationLayer, searchLayer, pointLayer, longClickLayer, stopsLayer, routeLayer;
	private GeometryLayer busLineLayer, routeLineLayer, publicLineLayer, streetLayer, pointLayerRoute;
	private DynamicMarker gpsMarker;
	public MapPos locationPos;
	private MapPos startPoint;
	public boolean isSearchStart, isSearchEnd, isSearchStart2, isSearchEnd2, isSearchStart3, isSearchStart4,isSearchStart5, isSearchStart6, isLocationFixed;
	private LocationManager locationManager;
	private LocationListener locationListener;
	public PointStyle pointStyle;
	private MarkerStyle gpsMarkerStyleCircle, gpsMarkerStyleArrow, poiMarkerStyle, busStationMarkerStyle,
		pointMarkerStyle, longClickMarkerStyle;
	public MarkerStyle searchMarkerStyle, stopsMarkerStyle;
	public MarkerStyle d0, d1, d2, d3, d4, d5, d6,
		d7, d8, d10, d12, d15, d16, d19, d20;
	public MarkerStyle start, end;
	public LineStyle streetLineStyle;
	public Bitmap lineBitmap, pointBitmap, stopBitmap, pointBitmapRoute;
	private PowerManager pm;
	private PowerManager.WakeLock wl;
	public int routeType, toll, poi;
	public int width, height;
	public boolean isCacheSave, isSearchSave, isSvetlo, isZoom, isScale, isRotation;
	public Display display;
	public String[][] s1;
	//Handler
	private Handler handler;
	//Views
	public SearchView searchView;
	public VoiceView voiceView;
	public Autocomplete2 autocomplete2;
	public float density;
	public SearchResult searchResult;
	private CompassView compassView;
	public IconBar iconBar;
	public AutobusView autobusView;
	public GradskiView gradskiView;
	private HamburgerView hamburgerView;
	public ScaleBarView scaleBarView;
	//Gravity sensor
	private OrientationManager mOrientationManager;
	
	private float wgsX, wgsY, rotation, zoom, tilt;
	public int touchColorBlue;
	private int touchColorYellow;
	private boolean isGPSWait, isGPSWait2, isGPSWait3, isGPSWait4, isGPSWait5, isGPSWait6;
	public GoogleAnalyticsTracker tracker;
	private PoiDataSource pds;
	private Intent i;
	public RouteView routeView;
	
	public int borderWidth, borderRadius;

	//Hamburger menu
	private DrawerLayout hamburgerMenuLayout;
	private AnimatedExpandableListView hamburgerMenuList;
	private boolean isHamburgerMenuActivated, ishamburgerClosed;
	private MyAdapter adapter;

	//Ads
	private PublisherAdView adView;

	boolean isMyTablet, isSet, isRotated;

	private int clickNumber;


	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else because PoiDataSource and SearchRecentSuggestions below receive
		// JalleRex.instance rather than this.
		instance = this;

		// API 10 and below runs without a title bar. API 14 and up gets the main_14 layout with
		// the drawer menu. API 11–13 gets main_9 with no drawer.
		if(Build.VERSION.SDK_INT<=10){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		//Watermark
		boolean success = MyMapView.registerLicense("XTUN3Q0QQSIboY8WhTrqpQLWcIDbfXOGII0DJm6P6VJQKeTYINQa1meqsy6BJbnHDBF4WHUObqUQ2QxbEQ0d1SLxFtNRad7EuPU4aoGP4viPiqReuojHebNVLg0A4GAJeVMGsIKK9i9DdhQr=", getApplicationContext());

		// The watermark bitmap is set only if license registration succeeded.
		if (success) {
			Bitmap mapLogo = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.sprite);
			MyMapView.setWatermark(mapLogo, -1, -1, 0.1f);
		}

		// Bound to the main looper, so anything posted through it runs on the UI thread.
		handler = new Handler(getMainLooper());


		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mOrientationManager = new OrientationManager(sensorManager, ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay());
		mOrientationManager.addOnChangedListener(this);


		if (Build.VERSION.SDK_INT >= 14) {
			setContentView(R.layout.main_14);
			isHamburgerMenuActivated = true;
			// prepare the data for the hamburger menu
			List<GroupItem> items = new ArrayList<GroupItem>();
			// Position 0 is a blank entry with no images, so real menu entries start at group
			// position 1. These positions are what groupItemClick receives.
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

			// The drawer is 60% of the display's shorter side when the diagonal is at least 6.6
			// inches, and 80% otherwise. For example, 1080×1920 px at 480 dpi is 2.25 × 4 in, a
			// diagonal of about 4.59, so the drawer is 0.8 × 1080 = 864 px.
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
			hamburgerMenuLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) {
					// empty_view is shown as soon as the drawer starts to open and hidden once it
					// is fully shut.
					findViewById(R.id.empty_view).setVisibility(slideOffset > 0 ? View.VISIBLE : View.GONE);
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					// Menu listeners are installed again every time the drawer opens.
					setHamburgerListeners();
					findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
					ishamburgerClosed = false;
				}

				@Override
				public void onDrawerClosed(View drawerView) {
					findViewById(R.id.empty_view).setVisibility(View.GONE);
					ishamburgerClosed = true;
					// On close, clickNumber is reset to −1 and the adapter is redrawn, so the list
					// is drawn with no entry marked as clicked.
					clickNumber = -1;
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onDrawerStateChanged(int i) {

				}
			});

		}else{
			setContentView(R.layout.main_9);
			isHamburgerMenuActivated = false;
		}

		searchView = (SearchView) findViewById(R.id.search_view);
		searchView.setInstance(this);
		autocomplete2 = (Autocomplete2)findViewById(R.id.list_view);
		autocomplete2.setInstance(this);

		// In both layouts hamburger_view exists. Only the drawer layout passes it the search view
		// and menu.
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
		// This is a one-shot dispatch 12 s after start, run on the Timer's own thread rather than
		// the UI thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run(){
				tracker.dispatch();
			}
		}, 12000);


		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		
		// get current display scale
		density = getResources().getDisplayMetrics().density;
		//SHARED PREFERENCES FOR SETTINGS
		
		PreferenceManager.setDefaultValues(this, R.layout.settings, false);
		// setDefaultValues with readAgain false writes the XML defaults only once, so the
		// fallbacks below matter only if that has not run.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Integer.valueOf throws NumberFormatException if the stored "route" or "poi" string is
		// not numeric.
		routeType = Integer.valueOf(settings.getString("route", "1"));
		// The boolean "toll" setting is stored as 1 (true) or 2 (false).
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

		// The banner is added at the bottom centre of container2. Once an ad loads, the icon bar
		// and scale bar are told to adjust through setH.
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

		pds = new PoiDataSource(JalleRex.instance);
		pds.open();

		//Map things
		String den = "";
		// Density is matched by exact float comparison. Values between 1.32 and 1.48 use the 240
		// tile set and mark isMyTablet. Any unmatched density, including ones below 0.75, falls
		// through to the 480 set with 3 px borders.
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
		// The tile set is chosen by the den path segment. Tile zoom 3..13 matches the zoom range
		// set on the constraints and the zoom button limits checked after them; keep all three in
		// sync.
		RasterDataSource mapDataSource = new HTTPRasterDataSource(projection, 3, 13, "http://tiles.mapservice.example/tile/m/"+den+"/{zoom}/{quadkey}");
		RasterLayer mapLayer = new RasterLayer(mapDataSource, 0);

		mapLayer.setPersistentCaching(true);

		mapView.getLayers().setBaseLayer(mapLayer);
		RasterDataSource objectDataSource = new HTTPRasterDataSource(projection, 3, 13, "http://tiles.mapservice.example/tile/o/"+den+"/{zoom}/{quadkey}");
		RasterLayer objectLayer = new RasterLayer(objectDataSource, 1);
		objectLayer.setPersistentCaching(true);
		mapView.getLayers().addLayer(objectLayer);

		boolean isFirst = true;

		//Shared preferences za mapView
		SharedPreferences mapPref = getSharedPreferences("mappref", Context.MODE_PRIVATE);
		// Saved map state is read only when "zoom" exists. Otherwise isFirst stays true and the
		// fields keep their Java defaults.
		if(mapPref.contains("zoom")){
			wgsX = mapPref.getFloat("wgsx", -0.74505f);
			wgsY = mapPref.getFloat("wgsy", 0.90873f);
			rotation = mapPref.getFloat("rotation", 0.0f);
			zoom = mapPref.getFloat("zoom", 2.0f);
			tilt = mapPref.getFloat("tilt", 90.0f);
			isFirst = mapPref.getBoolean("isfirst", true);
		}

		// First start, or a saved "isfirst" of true: centre on the fixed WGS84 point at zoom 5,
		// delete all POIs of category 1 and clear the search history. A saved rotation and tilt
		// are still used if present.
		if(isFirst){
			// set center of map
			mapView.setFocusPoint(projection.fromWgs84(-0.74505f, 0.90873f));
			zoom = 5.0f;
			// Any failure while deleting POIs is swallowed so startup continues. A failure partway
			// leaves the remaining POIs in place.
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
		
		// The saved rotation is applied only when rotation is enabled. Otherwise the map starts
		// north-up and setRotatable(false) keeps it there.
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
		// Only for densities 2 and 3: landscape gets a bias of −1 and portrait gets 0. The
		// isMyTablet block below never overlaps this one, since isMyTablet is set only for
		// densities between 1.32 and 1.48.
		if(density == 2.0f||density == 3.0f){
			if(display.getHeight()>display.getWidth()){
				mapView.getOptions().setTileZoomLevelBias(0.0f);
			}else{
				mapView.getOptions().setTileZoomLevelBias(-1.0f);
			}

		}
		if(isMyTablet){
			if(display.getHeight()>display.getWidth()){
				mapView.getOptions().setTileZoomLevelBias(1.0f);
			}else{
				mapView.getOptions().setTileZoomLevelBias(0.0f);
			}
		}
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
				// A touch on the map abandons a pending start or end search and reopens the dialog
				// it came from. The flag is cleared first so the dialog is shown only once. This
				// mapping must match the search cancel listener.
				if(isSearchStart){isSearchStart = false;showDialogH(6);}
				if(isSearchStart2){isSearchStart2 = false;showDialogH(10);}
				if(isSearchStart3){isSearchStart3 = false;showDialogH(13);}
				if(isSearchStart4){isSearchStart4 = false;showDialogH(16);}
				if(isSearchStart5){isSearchStart5 = false;showDialogH(19);}
				if(isSearchStart6){isSearchStart6 = false;showDialogH(22);}

				if(isSearchEnd){isSearchEnd = false;showDialogH(7);}
				if(isSearchEnd2){isSearchEnd2 = false;showDialogH(31);}

				// Returning false lets the map view still handle the touch (panning, zooming)
				// after the dialogs are reopened.
				return false;
			}
			
		});
		mapView.getConstraints().setZoomRange(new Range(3,13));
		mapView.getConstraints().setTiltRange(new Range(30,90));
		mapView.getConstraints().setMapBounds(new Bounds(-280000.0,300000.0,124000.0,-300000.0));
		mapView.getConstraints().setRotatable(isRotation);
		mapView.getOptions().setSkyDrawMode(2);
		mapView.getOptions().setSkyOffset(4.5f);
		mapView.getOptions().setSkyBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.sky));
		mapView.getOptions().setBackgroundPlaneDrawMode(2);
		mapView.getOptions().setBackgroundPlaneBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.background_plane));
		mapView.getOptions().setClearColor(-1);
		// Cache sizes are in bytes: 20 MB is 20,971,520 and 8 MB is 8,388,608.
		mapView.getOptions().setTextureMemoryCacheSize(20 * 1024 * 1024);
		mapView.getOptions().setCompressedMemoryCacheSize(8 * 1024 * 1024);
		if(isCacheSave)setCache();

		compassView = (CompassView)findViewById(R.id.compassView);
		// Exact float comparison. Only a zoom of exactly 3 or 13 disables a button at start; a
		// saved fractional zoom leaves both buttons enabled.
		if(zoom==3){
			iconBar.setZoomOutDisable();
		}
		if(zoom==13){
			iconBar.setZoomInDisable();
		}
		compassView.setMapView(mapView);
		iconBar.setMapView(mapView);
		scaleBarView.setMapView(mapView);
		// set up listener for compass stuff
		mapView.getOptions().setMapListener(new MapEventlistener(this, mapView, compassView, iconBar, scaleBarView));
		
		//zadaj belo
		searchMarkerStyle = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.search)).setSize(0.32f*density).setOffset3DZ(0f).setAnchorX(0.0f).setColor(0xffffffff).build();
		poiMarkerStyle = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.search)).setSize(0.32f*density).setAnchorX(0.0f).setColor(0xffffffff).build();
		busStationMarkerStyle = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.sprite)).setSize(0.05f*density).setAnchorX(0.0f).build();
		longClickMarkerStyle = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.sprite)).setSize(0.05f*density).setAnchorX(0.0f).build();
		pointMarkerStyle = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.sprite)).setSize(0.05f*density).setOffset3DZ(0.01f).setAnchorX(0.0f).build();

		lineBitmap = UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.line);
		pointBitmap = UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.point_marker);
		stopBitmap = UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.stop);
		pointBitmapRoute = UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.point);
		StyleSet<PointStyle> zoomStyleSet = new StyleSet<PointStyle>();
		pointStyle = PointStyle.builder().setBitmap(pointBitmapRoute).setSize(0.1f*density).setColor(Color.rgb(23, 124, 235)).build();
		zoomStyleSet.setZoomStyle(3, pointStyle);
		stopsMarkerStyle = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.stop)).setSize(0.20f*density).setAnchorX(0.0f).setColor(0xffffffff).setOffset3DZ(0.01f).setOrientation(2).build();
		streetLineStyle = LineStyle.builder().setBitmap(lineBitmap).setWidth(0.05f*density).setColor(Color.rgb(23, 124, 235)).build();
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
		start = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.start)).setSize(0.40f*density).setOffset3DZ(-0.04f).setAnchorX(0.0f).setColor(0xffffffff).build();
		end = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.end)).setSize(0.40f*density).setOffset3DZ(-0.04f).setAnchorX(0.0f).setColor(0xffffffff).build();
		gpsMarkerStyleCircle = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.gps)).setSize(0.32f*density).setOrientation(2).setAnchorX(0.0f).setOffset3DZ(0.04f).setAnchorY(0.0f).setColor(0xffffffff).build();
		gpsMarkerStyleArrow = MarkerStyle.builder().setBitmap(UnscaledBitmapLoader.decodeResource(getResources(), R.drawable.gps2)).setSize(0.24f*density).setOrientation(2).setAnchorX(0.0f).setOffset3DZ(0.04f).setAnchorY(0.0f).setColor(0xffffffff).build();
		
		//dodaj MarkerLayer za GPS poziciju
		gpsMarker = new DynamicMarker(new MapPos(1000000, 1000000), null, gpsMarkerStyleCircle, "gps");
		// The GPS marker starts at (1000000, 1000000) and moves only when an accurate fix arrives.
		gpsLayer.add(gpsMarker);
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
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				// Fixes without an accuracy value are ignored entirely: they neither move the
				// marker nor satisfy a pending wait.
				if(location.hasAccuracy()){
					locationPos = WGS84toMyProjection(location.getLongitude(), location.getLatitude());
					// The projected fix is shifted by +45000 − 262144 in x and mirrored about
					// 262144 in y. For example, projected (300000, 100000) becomes (82856,
					// 162144). The marker, the follow mode and the saved start point all rely on
					// this form.
					locationPos = new MapPos(locationPos.x + 45000 - 262144, 262144 - locationPos.y);
					gpsMarker.setMapPos(locationPos);

					if (isLocationFixed) mapView.setFocusPoint(locationPos,200);

					// Only the first pending wait flag is served per fix. Each flag is cleared
					// before its dialog is shown, so one fix answers one request and any other
					// pending request waits for the next fix. Each branch removes its waiting
					// dialog and opens the dialog that follows it.
					if (isGPSWait) {
						isGPSWait = false;
						// This undoes the mirror and the −262144 shift but keeps the +45000, so
						// startPoint is (projected x + 45000, projected y). With the example
						// above, (82856, 162144) gives (345000, 100000). The same formula is
						// repeated in every branch below, so keep them identical.
						startPoint = new MapPos(locationPos.x + 262144, 262144 - locationPos.y);
						removeDialog(8);
						showDialogH(7);
					}else if(isGPSWait2){
						isGPSWait2 = false;
						startPoint = new MapPos(locationPos.x + 262144, 262144 - locationPos.y);
						removeDialog(12);
						showDialogH(11);
					}else if(isGPSWait3){
						isGPSWait3 = false;
						startPoint = new MapPos(locationPos.x + 262144, 262144 - locationPos.y);
						removeDialog(15);
						showDialogH(14);
					}else if(isGPSWait4){
						isGPSWait4 = false;
						startPoint = new MapPos(locationPos.x + 262144, 262144 - locationPos.y);
						removeDialog(18);
						showDialogH(17);
					}else if(isGPSWait5){
						isGPSWait5 = false;
						startPoint = new MapPos(locationPos.x + 262144, 262144 - locationPos.y);
						removeDialog(21);
						showDialogH(20);
					}else if(isGPSWait6){
						isGPSWait6 = false;
						startPoint = new MapPos(locationPos.x + 262144, 262144 - locationPos.y);
						removeDialog(24);
						showDialogH(23);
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
		sm.setOnCancelListener(new SearchManager.OnCancelListener(){
			public void onCancel() {
				// Same flag-to-dialog mapping as the map touch listener; change both together.
				if(isSearchStart){isSearchStart = false;showDialogH(6);}
				if(isSearchEnd){isSearchEnd = false;showDialogH(7);}
				if(isSearchEnd2){isSearchEnd2 = false;showDialogH(31);}
				if(isSearchStart2){isSearchStart2 = false;showDialogH(10);}
				if(isSearchStart3){isSearchStart3 = false;showDialogH(13);}
				if(isSearchStart4){isSearchStart4 = false;showDialogH(16);}
				if(isSearchStart5){isSearchStart5 = false;showDialogH(19);}
				if(isSearchStart6){isSearchStart6 = false;showDialogH(22);}
			}
		});
		
		// The GPS icon reflects provider availability only as checked at startup; either the GPS
		// or the network provider counts.
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){iconBar.setGPS(true);
		}else{iconBar.setGPS(false);}
		
		//check internet connection
		if(!isOnline()){
			// When offline, only a toast is shown and the Verzija thread is not started.
			showToast(getResources().getString(R.string.not_online));
		}else{
			Verzija v = new Verzija();
			v.start();	
		}
		
	}

	/**
	 * image is the normal icon and image2 the "_click" variant; items holds child rows and is
	 * empty for every entry built in onCreate.
	 */
	private static class GroupItem{
		Drawable image;
		Drawable image2;
		String title;

		List<ChildItem> items = new ArrayList<ChildItem>();
	}
	
	private class HamburgerMenuGroupClickListener implements ExpandableListView.OnGroupClickListener {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			// Always returning true stops the list from expanding groups on its own. Group 10
			// toggles with animation; every other position goes to groupItemClick.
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
}
