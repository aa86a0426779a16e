package rs.jallerex;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import com.nutiteq.components.Bounds;
import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.DynamicMarker;
import com.nutiteq.geometry.Line;
import com.nutiteq.style.LabelStyle;
import com.nutiteq.style.MarkerStyle;
import com.nutiteq.vectorlayers.GeometryLayer;
import com.nutiteq.vectorlayers.MarkerLayer;
import java.util.ArrayList;
import rs.jallerex.search.SearchData;

public class JalleRex extends Activity implements OrientationManager.OnChangedListener {
	private Handler handler;
	public MarkerStyle start;
	public MarkerStyle searchMarkerStyle;
	private MarkerLayer busStationLayer, longClickLayer, searchLayer, poiLayer;
	private MarkerStyle poiMarkerStyle;
	public ArrayList<Line> street, street3;
	private GeometryLayer streetLayer;
	public float density;


	private DynamicMarker poiMarker;
	private LabelStyle poiLabelStyle;
	public MyLabel poiLabel,searchLabel;
	private MapPos poiLocation,searchLocation;
	ArrayList<MapPos> m;


	private LabelStyle searchLabelStyle;
	private DynamicMarker searchMarker;
	// when all four are zero the search result is focused as a point, otherwise these bounds are shown
	public long x1 = 0;
	public long x2 = 0;
	public long y1 = 0;
	public long y2 = 0;
	public Bounds streetBounds;
	private float mapRotation, mapTilt;

	public static JalleRex instance;

	public MyMapView mapView;

	public int touchColorBlue;
	private int touchColorYellow;
	public int borderRadius;
	public SearchResult searchResult;
	private CompassView compassView;
	public boolean isLocationFixed;

	public String[][] s1;
	public String[][] s2;

	private float zoom;

	public String back = null;

	private Intent i;

	// label text of the current search result
	String t;
	// label text of the current POI
	String s3;
	SearchData sd;
	SearchData sd2;

	public void showSearchOnMap(final SearchData sd, final boolean isList){
		// Clears every marker layer first, so only the new result stays on the map.
		searchLayer.clear();
		poiLayer.clear();
		longClickLayer.clear();
		busStationLayer.clear();
		this.sd = sd;

		if(sd.type==1){
			Polilinija p = new Polilinija(sd.pid);
			p.start();
		}
		
		new Handler(getMainLooper()).post(new Runnable() {
		    @Override
		    public void run() {
				findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
		    }
		});
		
		isLocationFixed = false;
		// Non-empty fields are joined one per line. Each field must be non-null, since equals is
		// called on it.
		t = sd.s1;
		if(!sd.s2.equals(""))
			t += "\n" + sd.s2;
		if(!sd.t.equals(""))
			t += "\n" + sd.t;
		if(!sd.m.equals(""))
			t += "\n" + sd.m;
		if(!sd.e.equals(""))
			t += "\n" + sd.e;
		if(!sd.w.equals(""))
			t += "\n" + sd.w;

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

				streetLayer.clear();
				if (street!= null){
					for(int i=0; i<street.size(); i++)
						streetLayer.add(street.get(i));					

					// Read just before fitting the street bounds, so the user's rotation and tilt
					// can be put back afterwards.
					mapRotation = mapView.getMapRotation();
					mapTilt = mapView.getTilt();
					mapView.setBoundingBox(streetBounds, true, 1000);
					// those have been erased with bouding box change
					mapView.setMapRotation(mapRotation);
					mapView.setTilt(mapTilt);
				}

				searchLabel = new MyLabel(" ",t, searchLabelStyle, (int) (12*density), touchColorBlue);
				// Reads the field, not the parameter, so a later call made before this task runs
				// decides what is shown.
				searchLocation = new MapPos(JalleRex.this.sd.x, JalleRex.this.sd.y);
				searchMarker = new DynamicMarker(searchLocation, null, searchMarkerStyle, "search");
				// Cleared again because a task queued by an earlier call may have added its marker
				// after the clear at the top of the method.
				searchLayer.clear();
				searchLayer.add(searchMarker);
				if(x1==0 && y1==0 && x2==0 && y2==0){
					mapView.setFocusPoint(searchLocation, 1000);
					// Zooms in only by the missing amount (at zoom 8 it zooms by 3 to reach 11); a
					// closer zoom is kept.
					if(mapView.getZoom() < 11){
						mapView.zoom(11-mapView.getZoom(), 1000);
					}
				}else{
					mapView.setBoundingBox(new Bounds(x1, y1, x2, y2), true, 1000);
					// Reset after use, so these bounds apply to this one result only; the next
					// search focuses on its point unless the bounds are set again.
					x1 = 0;
					y1 = 0;
					x2 = 0;
					y2 = 0;
				}
			}
		});


		cleanGradski();
		

		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				searchResult.normal();
				searchResult.setText(JalleRex.this.sd.s1, JalleRex.this.sd.s2, JalleRex.this.sd.t, JalleRex.this.sd.m, JalleRex.this.sd.e, JalleRex.this.sd.w, isList);
				searchResult.setVisibility(View.VISIBLE);	
				
				// Set only once this queued task runs, not when the method returns.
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

	public void showStreet3(){
		if(street3!= null){
			streetLayer.addAll(street3);
		}
	}
	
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
		// The same fields are joined with ", " into one line instead of one per line.
		s3 = sd2.s1;
		if(!sd2.s2.equals(""))
			s3 += ", "+sd2.s2;
		if(!sd2.t.equals(""))
			s3 += ", "+sd2.t;
		if(!sd2.m.equals(""))
			s3 += ", "+sd2.m;
		if(!sd2.e.equals(""))
			s3 += ", "+sd2.e;
		if(!sd2.w.equals(""))
			s3 += ", "+sd2.w;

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

				poiLabel = new MyLabel("",s3, poiLabelStyle, (int) (12*density), touchColorYellow);
				poiLocation = new MapPos(sd2.x, sd2.y);
				poiMarker = new DynamicMarker(poiLocation, null, poiMarkerStyle,"poi");
				poiLayer.clear();
				poiLayer.add(poiMarker);
				mapView.setFocusPoint(poiLocation, 1000);
				// Same rule as for search results, with level 10 as the minimum.
				if(mapView.getZoom() < 10){
					mapView.zoom(10-mapView.getZoom(), 1000);
				}
			}
		});

		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Uses the captured parameter, while the label above reads the sd2 field when its
				// task runs.
				searchResult.setText(sd.s1, sd.s2, sd.t, sd.m, sd.e, sd.w, false);
				searchResult.setVisibility(View.VISIBLE);					
				back = "search";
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
	
}
