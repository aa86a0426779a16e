/*
 * List screen of city-transport entries taken from JalleRex.instance.gradskiCity. While that array
 * is still null, onCreate shows a progress dialog and waits. init() later removes the dialog and
 * attaches the adapter. The error methods instead remove the dialog, finish the activity and show
 * a toast. Tapping a row records its position and opens GradskiLines, and the static instance,
 * reassigned on each onCreate, serves as the adapter's context.
 */
package rs.jallerex.publictransport;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import rs.jallerex.JalleRex;
import rs.jallerex.R;

@SuppressLint("NewApi")
public class Gradski extends ListActivity {
	
	public static Gradski instance;
	private static final int CITY_DIALOG = 0;
	private ProgressDialog progressDialog;
	private float density;
	
	/**
	 * Tracks whether CITY_DIALOG is on screen, so init and the error paths remove it at most once.
	 */
	private boolean isDialogShown = false;
	private GradskiCity gradskiCity = null;
	/**
	 * Reset to false each time the loading dialog is shown; when it is true, networkError closes
	 * quietly without a toast.
	 */
	public boolean isCancled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		instance = this;
		
		density  = getResources().getDisplayMetrics().density;

		// The adapter cannot be built without the array, since getCount reads its length.
		if (JalleRex.instance.gradskiCity == null){

			showDialog(CITY_DIALOG);
			isDialogShown = true;
			isCancled = false;
		    
	   } else {
		   init();
	   }
		
		ColorDrawable divider = new ColorDrawable(Color.rgb(192, 192, 192));
		getListView().setDivider(divider);
		getListView().setDividerHeight(JalleRex.instance.borderWidth);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The row position is passed to GradskiLines through JalleRex.instance.gID, not
				// through the Intent.
				JalleRex.instance.gID = position;
				Intent intent = new Intent(instance, GradskiLines.class);
				startActivity(intent);
			}});
			
		// From API 14 the action bar gets the app colour and the bus icon. Older versions instead
		// tint the parent of the window title view, when one exists.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(JalleRex.COLOR)));
		    getActionBar().setIcon(R.drawable.bus_action);
		    getListView().setSelector(R.xml.selector);
		} else {
			
			View titleView = getWindow().findViewById(android.R.id.title);
			if (titleView != null) {
			      ViewParent parent = titleView.getParent();
			      if ((parent != null) && (parent instanceof View)) {
			        View parentView = (View) parent;
			        parentView.setBackgroundColor(Color.rgb(23, 144, 239));
			      }
			}
		}
	}
	
	/**
	 * Touches views, so it has to run on the UI thread, and only after gradskiCity has been
	 * filled.
	 */
	public void init(){
		if (isDialogShown){
			removeDialog(CITY_DIALOG);
			isDialogShown = false;
		}
		
		setListAdapter(new GradskiAdapter(instance));
		getListView().setBackgroundColor(Color.rgb(249, 244, 242));	
	}
	
	private void showToast(String s){
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }
    
    private void onlineError(){
		if (isDialogShown){
			removeDialog(CITY_DIALOG);
			isDialogShown = false;
		}
		finish();
    	showToast(getResources().getString(R.string.online_error));
	}
	
	public void networkError(){
		if (isDialogShown){
			removeDialog(CITY_DIALOG);
			isDialogShown = false;
		}
		finish();
		// When isCancled is set, the failure is treated as a user abort and no toast appears.
		if (!isCancled)
			showToast(getResources().getString(R.string.network_error));
	}
	
	public void parsingError(){
		if (isDialogShown){
			removeDialog(CITY_DIALOG);
			isDialogShown = false;
		}
		finish();
		showToast(getResources().getString(R.string.parsing_error));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
	    switch (id) {
	    case CITY_DIALOG:{

			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getResources().getText(R.string.app_name));
			progressDialog.setMessage(getResources().getText(R.string.city_list));
			// Consumes Search and Menu presses so they cannot act behind the loading dialog; Back
			// is not consumed and cancels the dialog as usual.
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU){
						return true;
					}
					return false;
				}});
			// Cancelling the load closes the whole screen, first disconnecting gradskiCity if it
			// has been assigned.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (gradskiCity != null)
						gradskiCity.disconect();
					   
					instance.finish();
				}
			});
		return progressDialog;
	    }
	    
	    default:
	    	return null;
	    }
	}
	
    /**
     * The row count follows gradskiCity's length, and each item and id is simply its position.
     */
    private class GradskiAdapter extends BaseAdapter {
        Context context;
        public GradskiAdapter(Context context) {
            this.context = context;
        }
        public int getCount() {
        	return JalleRex.instance.gradskiCity.length;
        }
        public Object getItem(int i) {
            return i;
        }
        public long getItemId(int i) {
            return i;
        }
        /**
         * A new GradskiView is built on every call; the recycled view argument is not reused.
         */
        public View getView(int i, View view, ViewGroup viewgroup) {
            return new GradskiView(context, i);
        }
    }
    
    private class GradskiView extends LinearLayout {
        
    	private ColorStateList t1Color;
    	
    	public GradskiView(Context context, int position) {
            super(context);
            
            // Blue text when not pressed, dark grey while pressed.
            t1Color = new ColorStateList(
            		new int[][]{
            			new int[]{-android.R.attr.state_pressed},
            			new int[]{android.R.attr.state_pressed}
            		},
            		new int[] {Color.rgb(23, 144, 239), Color.rgb(67, 67, 67)}
            );
            
            setOrientation(VERTICAL);
    		setBackgroundColor(Color.rgb(249, 244, 242));
    		TextView t1 = new TextView(context);
    		
    		t1.setText(JalleRex.instance.gradskiCity[position]);
    		
    		t1.setTextSize(20);
    		t1.setTypeface(null, Typeface.BOLD);
    		t1.setGravity(Gravity.CENTER_VERTICAL);

    		// Converts dp to pixels with rounding. For example, density 1.5 gives 54 × 1.5 + 0.5 =
    		// 81.5, cast to 81 px, and padding 32 × 1.5 + 0.5 = 48.5, cast to 48 px.
    		t1.setMinHeight((int) (54 * density + 0.5f));
    		t1.setPadding((int) (32 * density + 0.5f), 0, 0, 0);
    		t1.setTextColor(t1Color);
    		addView(t1, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

}
