package rs.jallerex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import com.nutiteq.components.Bounds;
import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.DynamicMarker;
import com.nutiteq.geometry.Line;
import com.nutiteq.style.LineStyle;
import com.nutiteq.style.MarkerStyle;
import com.nutiteq.style.StyleSet;
import com.nutiteq.vectorlayers.GeometryLayer;
import com.nutiteq.vectorlayers.MarkerLayer;
import java.util.ArrayList;
import rs.jallerex.search.SearchData;

/**
 * Main map screen. Most view work is posted to handler, so the fields a runnable uses are read
 * when it runs, not when the posting method is called.
 */
public class JalleRex extends Activity implements OrientationManager.OnChangedListener
{
	private Handler handler;
	private Intent i;
	/**
	 * Posted runnables reach the map through this static field, so it must be set before any show
	 * method runs.
	 */
	public static JalleRex instance;
	public MyMapView mapView;
	private CompassView compassView;
	/*-----------------------------------------------*/
	//						LAYERI					  //
	/*-----------------------------------------------*/
	private MarkerLayer searchLayer;
	private MarkerLayer busStationLayer;
	private MarkerLayer stopsLayer;
	private MarkerLayer longClickLayer;
	private MarkerLayer pointLayer;
	private MarkerLayer poiLayer;
	private GeometryLayer busLineLayer;
	/*-----------------------------------------------*/
	private MapPos searchLocation;
	private DynamicMarker searchMarker;
	public MarkerStyle searchMarkerStyle;
	private float mapRotation;
	private float mapTilt;
	public float density;
	public SearchResult searchResult;
	public GradskiView gradskiView;
	int index;
	SearchData sd;
	public String[][] s1,s2;
	public Bitmap lineBitmap;
	public ArrayList<MapPos> lineMapPos;
	public ArrayList<DynamicMarker> stopsMapPos;
	public ArrayList<String> busId;
	public ArrayList<String> busLine;
	public ArrayList<String> busType;
	public String busName;
	public String name;
	String t;
	public Bounds lineBounds;
	public boolean isLocationFixed;
	public ArrayList<Line> street;
	public boolean isStartPoint,isStartPoint2,isStartPoint3,isStartPoint4,isStartPoint5,isStartPoint6,isEndPoint;
	/**
	 * In onKeyDown each flag reopens one dialog: Start and StartPoint 6, End and EndPoint 7, 2 10,
	 * 3 13, 4 16, 5 19, 6 22, isSearchEnd2 31.
	 */
	public boolean isSearchStart,isSearchStart2,isSearchStart3,isSearchStart4,isSearchStart5,isSearchStart6,isSearchEnd,isSearchEnd2;
	public int carRouteSelected,busIndex;
	ArrayList<MapPos> m;
	ArrayList<String> email;
	ArrayList<String> url;
	ArrayList<String> mobile;
	private ArrayList<String> label;
	ArrayList<String> phone;
	ArrayList<String> street2;
	public boolean isShownObject,isShownStops,isLineOnMap,isStopsOnMap,isCancled,isStops;
	public double longClickWGSX;
	public double longClickWGSY;
	public String longName;
	ArrayList<String> place;
	public String back;
	
	public void setRoute(int setRoute)
	{
		carRouteSelected = setRoute;
		endCarSearch(carRouteSelected);
	}
	public void setBus(int setBus)
	{
		busIndex = setBus;
		endBus();
	}
	public void parsing2Error()
	{
		removeDialog(2);
		showToast(getResources().getString(R.string.parsing_error));
	}
	public void network2Error()
	{
		removeDialog(2);
		// The network message is dropped while isCancled is set. Dialog 2 is removed either way.
		if(!isCancled)
		showToast(getResources().getString(R.string.network_error));
	}
	
	public void addStops()
	{
		// Clearing first keeps repeated calls from stacking duplicate markers.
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
	public void showLine()
	{
		isLocationFixed=false;
		// Drawing runs 250 ms later on handler, so lineBitmap, lineMapPos, stopsMapPos and
		// lineBounds are read at that time and must all be set by then.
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
				busLineLayer.add(new Line(lineMapPos, null, lineStyleSet, null));
				isLineOnMap = true;
				for (int i = 0; i < stopsMapPos.size(); i++) {
					stopsLayer.add(stopsMapPos.get(i));
				}
				isStops = true;
				isStopsOnMap = true;
				// Rotation and tilt are read before the bounds are fitted and written back
				// afterwards, so the view frames the whole line but keeps the user's current
				// rotation and tilt.
				mapRotation = mapView.getMapRotation();
				mapTilt = mapView.getTilt();
				mapView.setBoundingBox(lineBounds, true, 1000);
				mapView.setMapRotation(mapRotation);
				mapView.setTilt(mapTilt);
				back = "gradsk";
			}
		}, 250);
	}
	
	public void showLine2()
	{
		// Unlike showLine, this also removes dialog 2 and leaves back as it was.
		removeDialog(2);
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
		// this.name becomes the name, a newline and the lines joined by ", ". For lines "2" and
		// "7" it reads "Name\n2, 7". With no lines the name stays unchanged and gets no newline.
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
				// Inside the runnable, name is the parameter, not the field, so the panel gets the
				// bare name while this.name also carries the line list.
				gradskiView.setTexts(name, id, line, type);
				gradskiView.setVisibility(View.VISIBLE);
				back = "gradski";
				// Focus moves 0.001 along x from its current spot with duration 10. The marker
				// position is not used here.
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
	
	public void showBusStation2(final PointF w) 
	{
		handler.post(new Runnable() {

			@Override
			public void run() {
				findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
			}
		});
		isLocationFixed=false;
		// Relies on busName, busId, busLine and busType kept by an earlier showBusStation call,
		// because busLine is null before that. The lines are appended to whatever name already
		// holds.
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
	
	public void showObject(final ArrayList<MapPos> mapPositions,final ArrayList<String> label, final ArrayList<String> street, final ArrayList<String> place,
			final ArrayList<String> phone, final ArrayList<String> url,final ArrayList<String> email, final ArrayList<String> mobile) 
	{
		// The other marker layers are cleared so only the marker from this call is left.
		searchLayer.clear();
		poiLayer.clear();
		longClickLayer.clear();
		busStationLayer.clear();
		// The lists are kept in fields so showMoreObjects can pick an entry later. They are
		// indexed in parallel and must all have the same length.
		this.label=label;
		this.phone=phone;
		this.url=url;
		this.email=email;
		this.mobile=mobile;
		this.street2=street;
		this.m=mapPositions;
		this.place = place;
		isLocationFixed=false;
		// A single result is shown at once. Zero or several results go to dialog 27 instead.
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
			handler.post(new Runnable() {
				public void run() {
					showDialog(27);
				}
			});
		}
		
	}
	/**
	 * i must be below the size of every list stored by showObject.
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
				// index is read when the runnable runs, so a newer call made before it runs
				// decides which entry is shown.
				String title = label.get(index);
				String address = street2.get(index) + ", " + place.get(index);
				searchLocation = m.get(index);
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
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Only the first set flag is handled per press, search flags before point flags. Returning
		// before super.onKeyDown keeps the default back action from running.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(isSearchStart)
			{
				isSearchStart = false;
				showDialogH(6);
				return false;
			}
			else if(isSearchStart2)
			{
				isSearchStart2 = false;
				showDialogH(10);
				return false;
			}
			else if(isSearchStart3)
			{
				isSearchStart3 = false;
				showDialogH(13);
				return false;
			}
			else if(isSearchStart4)
			{
				isSearchStart4 = false;
				showDialogH(16);
				return false;
			}
			else if(isSearchStart5)
			{
				isSearchStart5 = false;
				showDialogH(19);
				return false;
			}
			else if(isSearchStart6)
			{
				isSearchStart6 = false;
				showDialogH(22);
				return false;
			}
			else if(isSearchEnd)
			{
				isSearchEnd = false;
				showDialogH(7);
				return false;
			}
			else if(isSearchEnd2)
			{
				isSearchEnd2 = false;
				showDialogH(31);
				return false;
			}
			else if(isStartPoint)
			{
				// Point flags also clear the picked marker on pointLayer before the dialog
				// reopens.
				isStartPoint = false;
				pointLayer.clear();
				showDialogH(6);
				return false;
			}
			else if(isEndPoint)
			{
				isEndPoint = false;
				pointLayer.clear();
				showDialogH(7);
				return false;
			}
			else if(isStartPoint2)
			{
				isStartPoint2 = false;
				pointLayer.clear();
				showDialogH(10);
				return false;
			}
			else if(isStartPoint3)
			{
				isStartPoint3 = false;
				pointLayer.clear();
				showDialogH(13);
				return false;
			}
			else if(isStartPoint4)
			{
				isStartPoint4 = false;
				pointLayer.clear();
				showDialogH(16);
				return false;
			}
			else if(isStartPoint5)
			{
				isStartPoint5 = false;
				pointLayer.clear();
				showDialogH(19);
				return false;
			}
			else if(isStartPoint6)
			{
				isStartPoint6 = false;
				pointLayer.clear();
				showDialogH(22);
				return false;
			}
		}
		// Unlike back, every set search flag is handled here, and the key still goes on to
		// super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
			if(isSearchStart)
			{
				isSearchStart = false;
				showDialogH(6);
			}
			if(isSearchEnd)
			{
				isSearchEnd = false;
				showDialogH(7);
			}
			if(isSearchEnd2)
			{
				isSearchEnd2 = false;
				showDialogH(31);
			}
			if(isSearchStart2)
			{
				isSearchStart2 = false;
				showDialogH(10);
			}
			if(isSearchStart3)
			{
				isSearchStart3 = false;
				showDialogH(13);
			}
			if(isSearchStart4)
			{
				isSearchStart4 = false;
				showDialogH(16);
			}
			if(isSearchStart5)
			{
				isSearchStart5 = false;
				showDialogH(19);
			}
			if(isSearchStart6)
			{
				isSearchStart6 = false;
				showDialogH(22);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
}
