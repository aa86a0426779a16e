/*
 * Shows the saved POIs from a PoiDataSource as a list whose rows are PoiView objects built by
 * PoiAdapter from the shared poiList field. A tap goes through showPoi, which either posts a route
 * point setter to JalleRex or shows the POI on the map, and then the screen finishes. A long press
 * stores selectedIndex and opens a managed dialog. Its rows are encoded letter by letter in
 * actionCodes, so the tapped index picks a dial, email, web, delete or end point action. The data
 * source is opened in onCreate and onResume and closed in onPause, and onDestroy clears the pick
 * flags on JalleRex.
 */
package rs.jallerex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nutiteq.components.MapPos;

import java.util.ArrayList;

import rs.jallerex.poi.PoiData;
import rs.jallerex.poi.PoiDataSource;
import rs.jallerex.search.SearchData;

/**
 * Lists saved POIs. When a JalleRex pick flag is set, tapping a row sends its coordinates to the
 * matching route point. Otherwise the tap shows the POI on the map. A long press opens contact and
 * delete actions, but only outside pick mode.
 */
@SuppressLint("NewApi")
public class PoiList extends ListActivity
{

/**
 * Database access for POIs. It must be open whenever init or the delete action reads or writes
 * through it.
 */
private PoiDataSource pds;
/**
 * Managed dialog id for the long press menu. onCreateDialog switches on it, and removeDialog drops
 * it after each use.
 */
private static final int LONG_DIALOG = 0;
private PoiList instance;
private float density;
/**
 * Rows shown by the adapter and read by showPoi and the dialog by index. init replaces it after
 * each load or deletion.
 */
private ArrayList<PoiData> poiList;
/**
 * Position of the long pressed row. It is set before showDialog, because onCreateDialog and its
 * click handler read the POI from it.
 */
private int selectedIndex;
/**
 * One letter per dialog row, in the same order as the items array, so that charAt(item) tells
 * which action a tapped row means.
 */
private String actionCodes;
/**
 * Created while the activity is constructed on the main thread, so posted runnables run there
 * after the current callback returns.
 */
private Handler handler = new Handler();

@Override
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);

	instance = this;

    // Screen density, used by PoiView to turn dp paddings into pixels.
    density = getResources().getDisplayMetrics().density;

	// The data source is opened here as well as in onResume, because init below reads from it
	// before onResume has run.
	pds = new PoiDataSource(JalleRex.instance);
	pds.open();
	
	// Passing true shows the empty list toast on first load. Reloads after a deletion pass false.
	init(true);
	
	getListView().setBackgroundColor(Color.rgb(249, 244, 242));
	
	ColorDrawable cd = new ColorDrawable(Color.rgb(192, 192, 192));
	getListView().setDivider(cd);
	// Divider thickness is taken from the main activity, so both screens draw borders of the same
	// width.
	getListView().setDividerHeight(JalleRex.instance.borderWidth);
	
	getListView().setOnItemClickListener(
		new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				// showPoi only posts the pick setters, so finishing right after it still lets them
				// run once this callback ends.
				showPoi(position);
				finish();
			}
		}
	);
	
	getListView().setOnItemLongClickListener(
		new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				boolean result = false;
				boolean poiMode = false;
				
				// Any of the eight pick flags puts the list in pick mode, where the long press
				// menu is withheld.
				if(JalleRex.instance != null && (JalleRex.instance.isPOIstart ||
						JalleRex.instance.isPOIend || JalleRex.instance.isPOIend2 ||
						JalleRex.instance.isPOIstart2 || JalleRex.instance.isPOIstart3 ||
						JalleRex.instance.isPOIstart4 || JalleRex.instance.isPOIstart5 ||
						JalleRex.instance.isPOIstart6 )) poiMode = true;
				
				// Returning false in pick mode leaves the long press unhandled.
				if(!poiMode)
				{
					selectedIndex = position;
					showDialog(LONG_DIALOG);
					result = true;
				}
				
				return result;
			}
		}
	);
	
    // From ICE_CREAM_SANDWICH on, the action bar is colored. Older versions have no action bar, so
    // the parent of the title view is colored instead, if it exists.
    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    {
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(JalleRex.COLOR)));
        getActionBar().setIcon(R.drawable.fav_action);
    }
    else
    {
        View titleView = getWindow().findViewById(android.R.id.title);
        if(titleView != null)
        {
            ViewParent parent = titleView.getParent();
            if(parent != null && (parent instanceof View))
            {
                View parentView = (View)parent;
                parentView.setBackgroundColor(Color.rgb(23, 144, 239));
            }
        }
    }
}

private void showToast(String msg)
{
	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
}

/**
 * Loads all POIs for JalleRex.instance.poi into poiList and sets a fresh adapter, so the list
 * always matches the latest database contents.
 */
private void init(boolean poiEmptyToast)
{
	poiList = pds.getAllPoi(JalleRex.instance.poi);
	if(poiEmptyToast && poiList.size() == 0) showToast(getResources().getString(R.string.poi_empty));
	setListAdapter(new PoiAdapter(instance));
}

/**
 * The flags are tested in a fixed order and only the first true one acts. Coordinates are stored
 * as strings and are parsed with Double.parseDouble when used.
 */
private void showPoi(final int position)
{
	if(JalleRex.instance.isPOIstart)
	{
		// Each pick branch is posted to the handler. The setter therefore runs after onItemClick
		// has called finish(). JalleRex.instance is checked again at that time.
		handler.post(new Runnable()
		{
			public void run()
			{
				if(JalleRex.instance != null) JalleRex.instance.setStartPoint3(Double.parseDouble(
						poiList.get(position).x), Double.parseDouble(poiList.get(position).y));
			}
		});
	}
	else if(JalleRex.instance.isPOIend)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				if(JalleRex.instance != null) JalleRex.instance.setEndPoint3(Double.parseDouble(
						poiList.get(position).x), Double.parseDouble(poiList.get(position).y));
			}
		});
	}
	else if(JalleRex.instance.isPOIend2)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				if(JalleRex.instance != null) JalleRex.instance.setEndPoint4(Double.parseDouble(
						poiList.get(position).x), Double.parseDouble(poiList.get(position).y));
			}
		});
	}
	else if(JalleRex.instance.isPOIstart2)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				if(JalleRex.instance != null) JalleRex.instance.setStartPoint6(Double.parseDouble(
						poiList.get(position).x), Double.parseDouble(poiList.get(position).y));
			}
		});
	}

	else if(JalleRex.instance.isPOIstart3)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				if(JalleRex.instance != null) JalleRex.instance.setStartPoint9(Double.parseDouble(
						poiList.get(position).x), Double.parseDouble(poiList.get(position).y));
			}
		});
	}
	else if(JalleRex.instance.isPOIstart4)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				if(JalleRex.instance != null) JalleRex.instance.setStartPoint12(Double.parseDouble(
						poiList.get(position).x), Double.parseDouble(poiList.get(position).y));
			}
		});
	}

	else if(JalleRex.instance.isPOIstart5)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				if(JalleRex.instance != null) JalleRex.instance.setStartPoint15(Double.parseDouble(
						poiList.get(position).x), Double.parseDouble(poiList.get(position).y));
			}
		});
	}
	else if(JalleRex.instance.isPOIstart6)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				if(JalleRex.instance != null) JalleRex.instance.setStartPoint18(Double.parseDouble(
						poiList.get(position).x), Double.parseDouble(poiList.get(position).y));
			}
		});
	}
	
	else
	{
		// Outside pick mode the POI is shown on the map directly. Each null text field becomes an
		// empty string before it is passed to SearchData.
		JalleRex.instance.showPOIOnMap(new SearchData(Double.parseDouble(poiList.get(position).x), 
				Double.parseDouble(poiList.get(position).y), ((poiList.get(position).s1 == null)
				? "": poiList.get(position).s1), ((poiList.get(position).s2 == null) ? "": poiList.get(position).s2),
				((poiList.get(position).t == null) ? "": poiList.get(position).t),
				((poiList.get(position).m == null) ? "": poiList.get(position).m),
				((poiList.get(position).e == null) ? "": poiList.get(position).e),
				((poiList.get(position).w == null) ? "": poiList.get(position).w), "", "", 0));
	}
}

@Override
protected void onDestroy()
{
	// Clears every pick flag, so the next time the list opens it starts in normal mode unless a
	// caller sets a flag again.
	if(JalleRex.instance != null)
	{
		JalleRex.instance.isPOIstart = false;
		JalleRex.instance.isPOIend = false;
		JalleRex.instance.isPOIend2 = false;
		JalleRex.instance.isPOIstart2 = false;
		JalleRex.instance.isPOIstart3 = false;
		JalleRex.instance.isPOIstart4 = false;
		JalleRex.instance.isPOIstart5 = false;
		JalleRex.instance.isPOIstart6 = false;
	}
	
	super.onDestroy();
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{
	if(keyCode == KeyEvent.KEYCODE_BACK)
	{
		// The matching JalleRex dialog is posted for reopening. The key still reaches super, so
		// the list closes as usual.
		if(JalleRex.instance != null)
		{
			if(JalleRex.instance.isPOIstart)
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						if(JalleRex.instance != null) JalleRex.instance.showDialog(JalleRex.START_POINT_DIALOG);
					}
				});
			}
			else if(JalleRex.instance.isPOIend)
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						if(JalleRex.instance != null) JalleRex.instance.showDialog(JalleRex.END_POINT_DIALOG);
					}
				});
			}
			else if(JalleRex.instance.isPOIend2)
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						if(JalleRex.instance != null) JalleRex.instance.showDialog(JalleRex.END_POINT_DIALOG2);
					}
				});
			}
			else if(JalleRex.instance.isPOIstart2)
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						if(JalleRex.instance != null) JalleRex.instance.showDialog(JalleRex.START_POINT_DIALOG2);
					}
				});
			}
			else if(JalleRex.instance.isPOIstart3)
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						if(JalleRex.instance != null) JalleRex.instance.showDialog(JalleRex.START_POINT_DIALOG3);
					}
				});
			}
			else if(JalleRex.instance.isPOIstart4)
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						if(JalleRex.instance != null) JalleRex.instance.showDialog(JalleRex.START_POINT_DIALOG4);
					}
				});
			}
			else if(JalleRex.instance.isPOIstart5)
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						if(JalleRex.instance != null) JalleRex.instance.showDialog(JalleRex.START_POINT_DIALOG5);
					}
				});
			}
			else if(JalleRex.instance.isPOIstart6)
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						if(JalleRex.instance != null) JalleRex.instance.showDialog(JalleRex.START_POINT_DIALOG6);
					}
				});
			}
		}
	}
	
	// Returning super's result lets the back key close this activity after the reopen dialog has
	// been posted.
	return super.onKeyDown(keyCode, event);
}

@Override
public void onConfigurationChanged(Configuration newConfig)
{
	super.onConfigurationChanged(newConfig);
}

@Override
protected void onPause()
{
	 // Closed here and reopened in onResume, so the source stays open only while the screen is in
	 // the foreground.
	 pds.close();
	 super.onPause();
}

@Override
protected void onResume()
{
	pds.open();
	super.onResume();
}

/**
 * Builds the long press menu for poiList.get(selectedIndex). Every exit path calls removeDialog,
 * so the next long press rebuilds the menu for the newly selected row instead of reusing a cached
 * one.
 */
@Override
protected Dialog onCreateDialog(int id)
{
	AlertDialog dialog = null;
	AlertDialog.Builder builder;
	
	switch(id)
	{
	case LONG_DIALOG:
		
		int itemNumber = 0;
		// A contact row is added for each field that is not null, even an empty one. PoiView
		// instead hides blank values.
		actionCodes = "";
		
		if(poiList.get(selectedIndex).t != null)
		{
			itemNumber++;
			actionCodes += "t";
		}
		
		if(poiList.get(selectedIndex).m != null)
		{
			itemNumber++;
			actionCodes += "m";
		}
		
		if(poiList.get(selectedIndex).e != null)
		{
			itemNumber++;
			actionCodes += "e";
		}
		
		if(poiList.get(selectedIndex).w != null)
		{
			itemNumber++;
			actionCodes += "w";
		}
		
		// The two fixed rows, delete ('l') and end point ('c'), always come last. Example: with t
		// null and m and w set, actionCodes is "mwlc" and items holds m, w, delete and end point,
		// so tapping index 2 reads 'l' and deletes.
		itemNumber += 2;
		actionCodes += "l";
		actionCodes += "c";
		
		// The array is sized to exactly the counted rows and is filled in the same t, m, e, w
		// order as actionCodes.
		String[] items = new String[itemNumber];
		
		int i = 0;
		
		if(poiList.get(selectedIndex).t != null) items[i++] = poiList.get(selectedIndex).t;
		if(poiList.get(selectedIndex).m != null) items[i++] = poiList.get(selectedIndex).m;
		if(poiList.get(selectedIndex).e != null) items[i++] = poiList.get(selectedIndex).e;
		if(poiList.get(selectedIndex).w != null) items[i++] = poiList.get(selectedIndex).w;
		
		items[i++] = getResources().getString(R.string.poi_delete);
		items[i++] = getResources().getString(R.string.end_point);
		
		builder = new AlertDialog.Builder(this);		
		builder.setTitle(poiList.get(selectedIndex).s1);
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
				// The dialog is discarded before the action runs, so it is never shown again with
				// stale contents.
				removeDialog(LONG_DIALOG);
				
				if(actionCodes.charAt(item) == 't')
				{
					// Spaces are stripped from the number. ACTION_DIAL only opens the dialer with
					// the number filled in and does not place the call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" +
							poiList.get(selectedIndex).t.replaceAll(" ", "")));
					startActivity(intent);
				}
				else if(actionCodes.charAt(item) == 'm')
				{
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + 
							poiList.get(selectedIndex).m.replaceAll(" ", "")));
					startActivity(intent);
				}
				else if(actionCodes.charAt(item) == 'e')
				{
					// The mailto URI goes through a chooser, so the user picks the mail app.
					Intent intent=new Intent(android.content.Intent.ACTION_SENDTO,
			                   Uri.parse("mailto:" + poiList.get(selectedIndex).e));
					startActivity(Intent.createChooser(intent,
							getResources().getString(R.string.email)));
				}
				else if(actionCodes.charAt(item) == 'w')
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" +
							poiList.get(selectedIndex).w));
					startActivity(intent);
				}
				
				else if(actionCodes.charAt(item) == 'l')
				{
					// The POI is deleted by its x, y and s1 values together. On success the list
					// reloads without the empty toast. On failure the list stays unchanged.
					boolean result = pds.deletePoi(poiList.get(selectedIndex).x,
							poiList.get(selectedIndex).y, poiList.get(selectedIndex).s1);
					
					if(result)
					{
						showToast(getResources().getString(R.string.poi_is_deleted));
						init(false);
					}
					else
					{
						showToast(getResources().getString(R.string.poi_error));
					}
				}
				
				else if(actionCodes.charAt(item) == 'c')
				{
					// finish() comes first. The dialog is posted, so JalleRex opens it after this
					// screen has started closing. Id 22 is the same dialog the back key reopens in
					// isPOIstart6 mode.
					finish();
					// The parsed x is increased by 262144 and the parsed y is subtracted from
					// 262144. For example, x 100 and y 50 give the MapPos (262244, 262094).
					JalleRex.instance.endPoint = new MapPos(Double.parseDouble(poiList.get(selectedIndex).x) + 262144.0,
							262144.0 - Double.parseDouble(poiList.get(selectedIndex).y));
					handler.post(new Runnable()
					{
						public void run()
						{
							JalleRex.instance.showDialog(JalleRex.START_POINT_DIALOG6);
						}
					});
				}
				
		    }
		});
		
		// Cancel (for example with the back key) also removes the dialog, keeping the rebuild on
		// every long press.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
		            removeDialog(LONG_DIALOG);
		    }
		});
		
		// The search and menu keys close the dialog and are consumed. All other keys fall through
		// to the default handling.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
		            // Close dialog
		            if ((keyCode == KeyEvent.KEYCODE_SEARCH) ||
		            	(keyCode == KeyEvent.KEYCODE_MENU)) {
		                    removeDialog(LONG_DIALOG);
		                    return true;
		            }
		            return false;
		    }
		});
		
		dialog = builder.create();
		
		break;
	}

    return dialog;
}

/**
 * Adapter over poiList. Its count follows the current list, and init creates a new adapter after
 * each reload.
 */
private class PoiAdapter extends BaseAdapter
{
	Context context;
	
	public PoiAdapter(Context c)
	{
		context = c;
	}
	
	public int getCount()
	{
		return poiList.size();
	}

	/**
	 * Returns the position itself rather than the PoiData, so callers index poiList to reach the
	 * POI.
	 */
	public Object getItem(int position)
	{
		return position;
	}

	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * A new PoiView is built on every call and convertView is not reused, so each row is rendered
	 * from poiList as it is at that moment.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return new PoiView(context, position);
	}
}

private class PoiView extends LinearLayout
{
	private PoiData poi;
	/**
	 * Title and contact text are blue normally and dark grey while pressed. The second list gives
	 * the subtitle the same grey in both states.
	 */
	private ColorStateList t1Color = new ColorStateList(
			new int[][]{new int[]{-android.R.attr.state_pressed}, new int[]{android.R.attr.state_pressed}},
			new int[]{Color.rgb(23, 144, 239), Color.rgb(67, 67, 67)});
	private ColorStateList t2Color = new ColorStateList(
			new int[][]{new int[]{-android.R.attr.state_pressed}, new int[]{android.R.attr.state_pressed}},
			new int[]{Color.rgb(67, 67, 67), Color.rgb(67, 67, 67)});
	
	public PoiView(Context context, int position)
	{
		super(context);
		
		setOrientation(VERTICAL);
        setBackgroundColor(Color.rgb(249, 244, 242));
    	// The POI is captured once at construction. The row does not follow later changes to
    	// poiList until the adapter builds it again.
    	poi = poiList.get(position);
		
		TextView t1 = new TextView(context);
		t1.setText(poi.s1);
		t1.setTextSize(18);
		t1.setTextColor(t1Color);
		t1.setTypeface(null, Typeface.BOLD);
		// dp values become pixels, rounded to the nearest pixel: at density 1.5, 24 dp gives
		// (int)(36.5) = 36 px, and 8 dp at density 2.0 gives (int)(16.5) = 16 px.
		t1.setPadding((int)(24 * density + 0.5f), (int)(8 * density + 0.5f), (int)(24 * density + 0.5f), 0);
		addView(t1, new LinearLayout.LayoutParams(
			    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		String s2 = poi.s2;
		
		// The subtitle row is added only when s2 is not empty, so POIs without one show only the
		// bold title.
		if(!s2.equals(""))
		{
			TextView t2 = new TextView(context);
			t2.setText(s2);
			t2.setTextSize(16);
			t2.setTypeface(null, Typeface.NORMAL);
			t2.setTextColor(t2Color);
			t2.setPadding((int)(24 * density + 0.5f), 0, (int)(24 * density + 0.5f), 0);
			addView(t2, new LinearLayout.LayoutParams(
				    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		// The t, m, e and w values are joined with newlines, skipping null or blank ones. For
		// example, with only t and e set, s becomes t + "\n" + e.
		String s = "";
		
		if(poi.t != null && !poi.t.trim().equals(""))
		{
			if(s.equals("")) s += poi.t;
			else s += "\n" + poi.t;
		}
		
		if(poi.m != null && !poi.m.trim().equals(""))
		{
			if(s.equals("")) s += poi.m;
			else s += "\n" + poi.m;
		}
		
		if(poi.e != null && !poi.e.trim().equals(""))
		{
			if(s.equals("")) s += poi.e;
			else s += "\n" + poi.e;
		}
		
		if(poi.w != null && !poi.w.trim().equals(""))
		{
			if(s.equals("")) s += poi.w;
			else s += "\n" + poi.w;
		}
		
		// Contact text and spacer are added only if at least one contact value survived the blank
		// check.
		if(!s.equals(""))
		{
			TextView t3 = new TextView(context);
			t3.setText(s);
			t3.setTextSize(14);
			t3.setTypeface(null, Typeface.NORMAL);
			t3.setTextColor(t1Color);
			t3.setPadding((int)(24 * density + 0.5f), 0, (int)(24 * density + 0.5f), 0);
			addView(t3, new LinearLayout.LayoutParams(
				    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			// An empty 1 sp text view whose 10 dp top padding makes a gap below the contact block.
			TextView t4 = new TextView(context);
			t4.setText("");
			t4.setTextSize(1);
			t4.setTypeface(null, Typeface.NORMAL);
			t4.setTextColor(t1Color);
			t4.setPadding((int)(24 * density + 0.5f), (int)(10 * density + 0.5f),
					(int)(24 * density + 0.5f), 0);
			addView(t4, new LinearLayout.LayoutParams(
				    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
}
}
