package rs.jallerex;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import com.nutiteq.components.MapPos;
import com.nutiteq.geometry.DynamicMarker;
import com.nutiteq.style.MarkerStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rs.jallerex.poi.PoiData;
import rs.jallerex.poi.PoiDataSource;
import rs.jallerex.publictransport.GradskiCity;
import rs.jallerex.publictransport.GradskiD2;
import rs.jallerex.search.SearchData;
import rs.jallerex.settings.Settings;

public class JalleRex extends Activity implements
		OrientationManager.OnChangedListener {

    SearchData sd;

	public static JalleRex instance;

	private DynamicMarker gpsMarker;
	private MarkerStyle gpsMarkerStyleArrow;
	private boolean isStyleChanged;
	private OrientationManager mOrientationManager;

	private DrawerLayout hamburgerMenuLayout;
	private AnimatedExpandableListView hamburgerMenuList;

	public boolean isStartPoint;
	public boolean isStartPoint2;
	public boolean isStartPoint3;
	public boolean isStartPoint4;
	public boolean isStartPoint5;
	public boolean isStartPoint6;
	public boolean isEndPoint;
	public boolean isCancled;
	public boolean isGPSstarted;
	float delta;
	boolean isRotated;
	boolean isSet;

	private MapPos startPoint;
	public MapPos endPoint;

	public ArrayList<String> busId;
	String s;
	String t;

	public MyMapView mapView;

	public IconBar iconBar;

	private Intent i;

	private PoiDataSource pds;
    
    private int clickNumber;

    private void groupItemClick(int groupPosition) {

        hamburgerMenuLayout.closeDrawer(hamburgerMenuList);
        // Menu actions are ignored while any start or end point selection flag is set, but the
        // drawer still closes.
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
                // An empty list shows a toast instead of opening the list screen.
                if(poiList.size() == 0) {
                    showToast(getResources().getString(R.string.poi_empty)); 
                } else {
                    i = new Intent(instance, PoiList.class);
                    startActivity(i);
                }
                break;
            case 5:

                // The first tap creates and starts the loader with dialog 30. init() later
                // replaces that dialog with 29, and later taps show 29 directly.
                if (gradskiCity2 == null) {                   
                    showDialogH(30);
                    gradskiCity2 = new GradskiCity(this);
                    gradskiCity2.start();                    
                } else {
                    showDialogH(29);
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

    public void init() {
        removeDialog(30);
        showDialogH(29);
    }

    public void networkError2() {
        removeDialog(30);
        // The network error toast is suppressed when the request was cancelled.
        if (!isCancled) {
            showToast(getResources().getString(R.string.network_error));
        }
    }

    public void parsingError2() {       
        removeDialog(30);
        showToast(getResources().getString(R.string.parsing_error));        
    }   
    
    
	@Override
	public void onOrientationChanged(OrientationManager orientationManager) {

		float azimut;
		azimut = orientationManager.getHeading();
		// The heading is inverted for the marker and map. A heading of 90 gives 270.
		azimut = 360 - azimut;
		
		if (mOrientationManager.hasCompassSensors() && isGPSstarted) {

			if (iconBar.isTurn()) {

				// In turn mode, a rotation strictly between -2 and 2 is updated only when it is
				// not exactly 0. A marker sitting at exactly 0 therefore keeps its rotation.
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

			// The first update with GPS on switches the marker to the arrow style once.
			if (!isStyleChanged) {
				gpsMarker.setStyle(gpsMarkerStyleArrow);
				gpsMarker.setRotation(azimut);
				isStyleChanged = true;
			}

			if (iconBar.isTurn()) {

				if (!isRotated) {
					if (isSet) {

						// The animation runs 8 ms per degree of difference, so 45 degrees takes
						// 360 ms. The timer marks the rotation done after the same time, and from
						// then on the map follows the azimuth directly.
						delta = azimut - mapView.getMapRotation();
						mapView.rotate(delta,
								(int) (Math.abs(delta) * 8));

						Timer t = new Timer();
						t.schedule(new TimerTask() {
							@Override
							public void run() {
								isRotated = true;
								isSet = true;
							}

						}, (int) (Math.abs(delta) * 8));

						// Clearing isSet keeps further updates from starting another animation
						// until the timer fires. The timer callback runs on the timer's own
						// thread.
						isSet = false;

					}

				} else if (isRotated) {
					mapView.setMapRotation(azimut);
				}

			}
		}
	}

	@Override
	public void onAccuracyChanged(OrientationManager orientationManager) {
	}

    public void setSearch()
    {
        if(!sd.s1.equals(getResources().getString(R.string.address_loading)))
        showDialog(0);
    }

    public void setSearch2(int item)
    {
        int x = 0;
        // One character per entry of the search result dialog, in display order
        s = "";
        if(!sd.t.equals("")){
            x++;
            s += "t";
        }

        if(!sd.m.equals("")){
            x++;
            s += "m";
        }

        if(!sd.e.equals("")){
            x++;
            s += "e";
        }

        if(!sd.w.equals("")){
            x++;
            s += "w";
        }

        s += "l";
        s += "k";
        s += "c";

        // Items at or past the end of s do nothing.
        if (item < s.length())
        {
            if (s.charAt(item) == 't')
            {
                // ACTION_DIAL only opens the dialer with the number filled in. It does not place
                // the call.
                final Intent i = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + sd.t.replaceAll(" ","")));
                startActivity(i);
            }
            else if (s.charAt(item) == 'm')
            {
                final Intent i = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + sd.m.replaceAll(" ","")));
                startActivity(i);
            }
            else if (s.charAt(item) == 'e')
            {
                final Intent i = new Intent("android.intent.action.SENDTO", Uri.parse("mailto:" + sd.e));
                startActivity(Intent.createChooser(i, getResources().getString(R.string.email)));
            }
            else if (s.charAt(item) == 'w')
            {
                final Intent i = new Intent("android.intent.action.VIEW", Uri.parse("http://" + sd.w));
                startActivity(i);
            }
            else if (s.charAt(item) == 'l')
            {
                // A false result from check is reported as a duplicate.
                boolean temp = pds.check(String.valueOf(sd.x), String.valueOf(sd.y),sd.s1);
                if(temp)
                {
                	// The location is stored only when its address text is not the network error
                	// text, not the loading text and not a result starting with the fixed prefix.
                	if(!sd.s1.equals(getString(R.string.network_error)) && !sd.s1.equals(getString(R.string.address_loading))&& !sd.s1.startsWith("Ne postoji reverzni")) {
                		boolean b = pds.addPoi(new PoiData(0L,String.valueOf(sd.x), String.valueOf(sd.y),sd.s1,sd.s2,sd.t,sd.m,sd.e,sd.w));
                    	if (b) {	                    		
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
            else if (s.charAt(item) == 'k')
            {
                // Converts the search result's x/y into a map position by adding 262144 to x and
                // subtracting y from 262144. For example, x=100 and y=50 give (262244, 262094).
                // The end point at 294 uses the same conversion.
                startPoint = new MapPos(sd.x + 262144.0, 262144.0 - sd.y);
                showDialogH(31);
            }
            else if (s.charAt(item) == 'c')
            {
                endPoint = new MapPos(sd.x + 262144.0, 262144.0 - sd.y);
                showDialogH(10);
            }
        }
    }
    
    private static class GroupItem {
		String title;
		Drawable image;
		Drawable image2;
		List<ChildItem> items = new ArrayList<ChildItem>();
	}

	private static class ChildItem {
		String title;
	}

	private static class GroupHolder {
		TextView title;
		ImageView image;
	}

	private static class ChildHolder {
		TextView title;
	}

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

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			GroupHolder holder;
			GroupItem item = getGroup(groupPosition);
			if (convertView == null) {
				holder = new GroupHolder();
				// The layout is chosen only when a view is inflated. A recycled convertView keeps
				// the layout it was created with.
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

			// The group at clickNumber is drawn with image2 and blue text.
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

	private class HamburgerMenuGroupClickListener implements
			ExpandableListView.OnGroupClickListener {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			// Only group 10 expands or collapses. Returning true stops the list's own expand
			// handling for every group.
			if (groupPosition == 10) {
				if (hamburgerMenuList.isGroupExpanded(groupPosition)) {
					hamburgerMenuList.collapseGroupWithAnimation(groupPosition);
				} else {
					hamburgerMenuList.expandGroupWithAnimation(groupPosition);
				}

			} else {
				groupItemClick(groupPosition);
			}

			return true;
		}
	}
	
	GradskiCity gradskiCity2;
	private GradskiD2 gradskiD2;

	public void setGradski(int item) {

     	showDialogH(2);
		// The cancel flag is reset before each request, so errors for this request are shown.
		isCancled = false;
		gradskiD2 = new GradskiD2(busId.get(item), instance);
		gradskiD2.start();		
    }
    
    public void stop() {
        showDialog(33);    	
    }
    
}
