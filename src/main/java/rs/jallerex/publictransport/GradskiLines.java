/*
 * Shows the lines of the city selected in JalleRex.instance (slot gID) as a list and opens a
 * chosen line on the map. The list comes from arrays cached in JalleRex.instance; if the slot is
 * still empty, GradskiL downloads it behind a progress dialog and calls back init. Tapping a row
 * starts GradskiD with that line's id behind a second dialog, and show and the error methods
 * ending in 2 close that dialog. Cancelling either dialog disconnects its worker, and both phases
 * share isDialogShown and isCancled.
 */
package rs.jallerex.publictransport;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import rs.jallerex.JalleRex;
import rs.jallerex.R;

@SuppressLint("NewApi")
public class GradskiLines extends ListActivity {
	/**
	 * The field is set in onCreate, and GradskiL's posted callbacks reach this activity through
	 * it.
	 */
	public static GradskiLines instance = null;
	
	/**
	 * This is true while CITY_DIALOG or CITY_DIALOG2 is up, and each callback removes the dialog
	 * of its own phase.
	 */
	private boolean isDialogShown = false;
	private static final int CITY_DIALOG = 0;
	private static final int CITY_DIALOG2 = 1;
	private ProgressDialog progressDialog;
	private float density;
	private Handler handler = new Handler();
	/**
	 * A worker's disconect sets this to true when the user cancels, each new download resets it,
	 * and the network error methods check it to skip their toast.
	 */
	public boolean isCancled = false;
	
	private GradskiL gradskiL = null;
	private GradskiD gradskiD = null;
	
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    instance = this;
	    density = getResources().getDisplayMetrics().density;
	    setTitle(getTitle() + " - " + JalleRex.instance.gradskiCity[JalleRex.instance.gID]);
	    // A null slot means this city's list has not been loaded yet; once it is filled, reopening
	    // the screen builds the list from the cached arrays with no request.
	    if(JalleRex.instance.gradskiLinesId[JalleRex.instance.gID] == null){
	    	showDialog(CITY_DIALOG);
	    	isDialogShown = true;
	    	isCancled = false;
	    	// The worker is kept in a field so the cancel listener of CITY_DIALOG can disconnect
	    	// it.
	    	gradskiL = new GradskiL(JalleRex.instance.gradskiId[JalleRex.instance.gID],instance);
		    gradskiL.start();
	    }else
	    	init();
	    
	    ColorDrawable divider = new ColorDrawable(Color.rgb(192, 192, 192));
	    getListView().setDivider(divider);
	    getListView().setDividerHeight(JalleRex.instance.borderWidth);
	    getListView().setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, final View v, final int position, final long id){
				showDialog(CITY_DIALOG2);
				isDialogShown = true;
				isCancled = false;
				// position indexes the same array whose length the adapter reports, so it maps
				// straight to the tapped line's id.
				gradskiD = new GradskiD(JalleRex.instance.gradskiLinesId[JalleRex.instance.gID][position], instance);
				gradskiD.start();
		    }
	    });
	    
	    // On older platforms there is no action bar, so the parent of the window's title view is
	    // coloured instead.
	    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(JalleRex.COLOR)));
			getActionBar().setIcon(R.drawable.bus_action);
			getListView().setSelector(R.xml.selector);
	    }else{
	    	View titleView = getWindow().findViewById(android.R.id.title);
	        if (titleView != null) {
	            ViewParent parent = titleView.getParent();
	            if (parent != null && (parent instanceof View)) {
	                View parentView = (View)parent;
	                parentView.setBackgroundColor(Color.rgb(23, 144, 239));
	            }
	        }
	    }
	}
	
	public void init(){
		if(isDialogShown){
			// removeDialog, unlike dismiss, drops the cached dialog, so the next showDialog builds
			// a fresh one in onCreateDialog.
			removeDialog(CITY_DIALOG);
			isDialogShown = false;
		}
		setListAdapter(new GradskiAdapter(instance));
		getListView().setBackgroundColor(Color.rgb(249, 244, 242));
	}
	
	public void show(){
		if(isDialogShown){
			removeDialog(CITY_DIALOG2);
			isDialogShown = false;
		}
		
		// Posting defers showLine to a later pass of the main loop, after finish has been called
		// and this method has returned.
		handler.post(new Runnable(){
			public void run(){
				JalleRex.instance.showLine();
			}
		});
		finish();
		// ako je pre toga ucitano pa vraceno ono ga zatvori
		if(Gradski.instance != null)
			Gradski.instance.finish();
	}
	
	private class GradskiAdapter extends BaseAdapter{
		Context context;
		
		public GradskiAdapter(Context context){
			this.context = context;
		}
		
		/**
		 * The cached array is read on each call; init only runs once the slot has been filled, so
		 * it is not null here.
		 */
		public int getCount(){
			return JalleRex.instance.gradskiLinesId[JalleRex.instance.gID].length;
		};
		
		public Object getItem(int i){
			return i;
		};
		
		public long getItemId(int i){
			return i;
		};
		
		/**
		 * A new row view is built on every call, and convertView is never reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {  	
			return new GradskiView(this.context, position);
		}
	
	}
	
	private class GradskiView extends LinearLayout{
		/**
		 * The title is blue when not pressed and dark grey when pressed; t2 stays the same grey in
		 * both states.
		 */
		private ColorStateList t1Color = new ColorStateList(new int[][]{ new int[]{-android.R.attr.state_pressed}, new int[]{android.R.attr.state_pressed},},new int[]{Color.rgb(23, 144, 239),Color.rgb(67, 67, 67)});
		private ColorStateList t2Color = new ColorStateList(new int[][]{ new int[]{-android.R.attr.state_pressed}, new int[]{android.R.attr.state_pressed},},new int[]{Color.rgb(67, 67, 67),Color.rgb(67, 67, 67)});
		
		public GradskiView(Context context, int position){
			super(context);
			this.setOrientation(VERTICAL);
			this.setBackgroundColor(Color.rgb(249, 244, 242));
			TextView t1 = new TextView(context);
			String s1 = JalleRex.instance.gradskiLinesNz[JalleRex.instance.gID][position];
			// Type codes "1", "2" and "3" append a label from ff1, ff2 or ff3, and any other code
			// shows the name alone.
			if(JalleRex.instance.gradskiLinesTp[JalleRex.instance.gID][position].equals("1"))
				s1 += "  -  "+getResources().getString(R.string.ff1);
			else if(JalleRex.instance.gradskiLinesTp[JalleRex.instance.gID][position].equals("2"))
				s1 += "  -  "+getResources().getString(R.string.ff2);
			else if(JalleRex.instance.gradskiLinesTp[JalleRex.instance.gID][position].equals("3"))
				s1 += "  -  "+getResources().getString(R.string.ff3);
			t1.setText(s1);
			t1.setTextSize(20);
			t1.setTextColor(t1Color);
			t1.setTypeface(null, Typeface.BOLD);
			t1.setGravity(Gravity.CENTER_VERTICAL);
			// Sizes in dp become pixels with rounding; at density 1.5, 24*1.5+0.5 = 36.5, which
			// truncates to 36 px.
			t1.setPadding((int)(24*density+0.5f), (int)(4*density+0.5f), (int)(24*density+0.5f), 0);
			this.addView(t1,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			TextView t2 = new TextView(context);
			t2.setText(JalleRex.instance.gradskiLinesOp[JalleRex.instance.gID][position]);
			t2.setTextSize(17);
			t2.setTypeface(null, Typeface.NORMAL);
			t2.setTextColor(t2Color);
			t2.setGravity(Gravity.CENTER_VERTICAL);
			t2.setPadding((int)(24*density+0.5f), 0, (int)(24*density+0.5f), (int)(4*density+0.5f));
			this.addView(t2,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
	
	private void showToast(String s){
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Errors in the list phase finish the activity because there is no list to show, while the
	 * variants ending in 2 only close their dialog and leave the list open for another pick.
	 */
	public void onlineError(){
		if(isDialogShown){
			removeDialog(CITY_DIALOG);
			isDialogShown = false;
		}
		finish();
		showToast(getResources().getString(R.string.online_error));
	}
	
	public void online2Error(){
		if(isDialogShown){
			removeDialog(CITY_DIALOG2);
			isDialogShown = false;
		}
		showToast(getResources().getString(R.string.online_error));
	}
	
	public void networkError(){
		if(isDialogShown){
			removeDialog(CITY_DIALOG);
			isDialogShown = false;
		}
		finish();
		// The toast is skipped when the failure follows a user cancel.
		if(!isCancled)
			showToast(getResources().getString(R.string.network_error));
	}
	
	public void network2Error(){
		if(isDialogShown){
			removeDialog(CITY_DIALOG2);
			isDialogShown = false;
		}
		if(!isCancled)
			showToast(getResources().getString(R.string.network_error));
	}
	
	public void parsingError(){
		if(isDialogShown){
			removeDialog(CITY_DIALOG);
			isDialogShown = false;
		}
		finish();
		showToast(getResources().getString(R.string.parsing_error));
	}
	
	public void parsing2Error(){
		if(isDialogShown){
			removeDialog(CITY_DIALOG2);
			isDialogShown = false;
		}
		showToast(getResources().getString(R.string.parsing_error));
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	protected Dialog onCreateDialog(int id) {
		switch(id){
		case CITY_DIALOG:
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getResources().getText(R.string.app_name));
			progressDialog.setMessage(getResources().getText(R.string.line_list));
			progressDialog.setOnKeyListener(new OnKeyListener(){
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Returning true consumes the search and menu keys while the dialog is up;
					// back still cancels the dialog and reaches the cancel listener.
					return (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU);
				}
			});
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					// Cancelling drops the worker's connection, and the error callback that
					// follows finds isCancled already set.
					if(gradskiL != null){
						gradskiL.disconect();
					}
				}
			});
			return progressDialog;
		case CITY_DIALOG2:
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getResources().getText(R.string.app_name));
			progressDialog.setMessage(getResources().getText(R.string.line_load));
			progressDialog.setOnKeyListener(new OnKeyListener(){
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU);
				}
			});
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					if(gradskiD != null){
						gradskiD.disconect();
					}
				}
			});
			return progressDialog;
		default:
			return null;
		}
	}
	
}
