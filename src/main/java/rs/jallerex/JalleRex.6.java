package rs.jallerex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import com.nutiteq.components.MapPos;
import com.nutiteq.style.MarkerStyle;
import java.util.ArrayList;

import rs.jallerex.poi.PoiData;
import rs.jallerex.poi.PoiDataSource;
import rs.jallerex.publictransport.GradskiCity;
import rs.jallerex.publictransport.GradskiD2;
import rs.jallerex.publictransport.GradskiLines;
import rs.jallerex.search.CarRouteObject;
import rs.jallerex.search.SearchBus;
import rs.jallerex.search.SearchCar;
import rs.jallerex.search.SearchData;

/**
 * Main activity. Its public fields and the static instance are the state read by other screens and
 * worker threads.
 */
public class JalleRex extends Activity implements OrientationManager.OnChangedListener{
    /**
     * This holds the running activity. Dialog handlers pass it as the Context and read poi and gID
     * through it.
     */
    public static JalleRex instance = null;

    public Autobus[] autobus;
    public ArrayList<String> busId,busLine;
    public String busName;
    public ArrayList<String> busType;
    public CarRouteObject[] carRouteObject;
    public int carRouteSelected;
    ArrayList<String> email;
    public MapPos endPoint;
    public int gID;
    GradskiCity gradskiCity2;
    private GradskiD2 gradskiD2;
    private Intent i;
    private ArrayList<String> label;
    public MapPos locationPos;
    public double longClickWGSX,longClickWGSY;
    public String longName;
    ArrayList<MapPos> m;
    private PoiDataSource pds;
    ArrayList<String> phone;
    public int poi = 0;
    private ProgressDialog progressDialog;
    String s;
    public String[][] s1,s2;
    String s3;
    SearchData sd,sd2;
    private SearchBus searchBus;
    private SearchCar searchCar;
    public SearchResult searchResult;
    public SearchView searchView;
    public MarkerStyle start;
    private MapPos startPoint;
    String t;
    ArrayList<String> url;

    public boolean isGPSstarted = false;
    public String[] gradskiCity;

    public boolean isCarRoute = false;
    public boolean isBusRoute = false;
    public boolean isWalkRoute = false;

    /**
     * The numbered flags mark which dialog chain asked for the point. The suffixes 2 to 6 match
     * chains 10, 13, 16, 19 and 22, and the unnumbered one matches chain 6.
     */
    public boolean isStartPoint = false;
    public boolean isStartPoint2 = false;
    public boolean isStartPoint3 = false;
    public boolean isStartPoint4 = false;
    public boolean isStartPoint5 = false;
    public boolean isStartPoint6 = false;
    /**
     * isEndPoint is set from chooser 7 and isEndPoint2 from chooser 31.
     */
    public boolean isEndPoint = false;
    public boolean isEndPoint2 = false;

    /**
     * Each wait flag is set while its GPS progress dialog is open and cleared when that dialog is
     * cancelled.
     */
    private boolean isGPSWait = false;
    private boolean isGPSWait2 = false;
    private boolean isGPSWait3 = false;
    private boolean isGPSWait4 = false;
    private boolean isGPSWait5 = false;
    private boolean isGPSWait6 = false;

    public boolean isSearchStart = false;
    public boolean isSearchStart2 = false;
    public boolean isSearchStart3 = false;
    public boolean isSearchStart4 = false;
    public boolean isSearchStart5 = false;
    public boolean isSearchStart6 = false;
    public boolean isSearchEnd = false;
    public boolean isSearchEnd2 = false;

    public boolean isPOIstart = false;
    public boolean isPOIstart2 = false;
    public boolean isPOIstart3 = false;
    public boolean isPOIstart4 = false;
    public boolean isPOIstart5 = false;
    public boolean isPOIstart6 = false;

    public boolean isPOIend = false;
    public boolean isPOIend2 = false;

    public int busIndex;
    public boolean isCancled = false;
    boolean isUpdate = false;
    int index;

    @SuppressLint("InlinedApi")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 0:
            // Objekti
            // one action letter per list entry: t/m phone, e email, w web, l add POI, c end point
            s = "";
            //Telefon
            int icount = 0;
            if(!sd.t.equals("")) {
                icount++;
                s += "t";
            }
            //Telefon
            if(!sd.m.equals("")) {
                icount++;
                s += "m";
            }
            //Email
            if(!sd.e.equals("")) {
                icount++;
                s += "e";
            }
            //Web
            if(!sd.w.equals("")) {
                icount++;
                s += "w";
            }
            // Two slots are added because "l" and "c" are always appended after the optional
            // entries. For example, with only t and e set, s is "telc" and options has length 4.
            String[] options = new String[icount+2];
            s += "l";
            s += "c";
            // The counter is reset so the second pass can fill options[] in exactly the same order
            // the first pass wrote letters into s. Item n of the list is then handled by
            // s.charAt(n). Adding, removing or reordering a field in only one pass breaks that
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
            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The dialog is removed on every click so the next showDialog(0) rebuilds it
                    // from the current sd. A cached dialog would still show the previous object's
                    // entries.
                    removeDialog(0);
                    // Spaces are stripped from the number before it is put into the tel: URI. The
                    // dialer is only opened (ACTION_DIAL), so no call is placed.
                    if(s.charAt(item) == 't') {
                    	Intent i = new Intent(android.content.Intent.ACTION_DIAL,Uri.parse("tel:" + sd.t.replaceAll(" ", "")));
                        startActivity(i);
                    }  else if(s.charAt(item) == 'm') {
                        Intent i = new Intent(android.content.Intent.ACTION_DIAL,Uri.parse("tel:" + sd.m.replaceAll(" ", "")));
                        startActivity(i);
                    } else if(s.charAt(item) == 'e') {
                    	// The mailto intent goes through a chooser titled with the email string,
                    	// so the user picks the mail app.
                    	Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + sd.e));
                            startActivity(Intent.createChooser(i, getResources().getString(R.string.email)));
                    }  else if(s.charAt(item) == 'w') {
	                	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + sd.w));
	                    startActivity(i);
                    } else if(s.charAt(item) == 'l') {
                    	// The add is attempted only when check() returns true. When it returns
                    	// false, the duplicate toast is shown instead. Coordinates are passed as
                    	// strings built with String.valueOf, and the new entry gets id 0L.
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
                    	    
                    } else if(s.charAt(item) == 'c') {
                    	// x is shifted by 262144 (256*1024) and y is mirrored around the same
                    	// value. For example, x = 10 and y = 20 give MapPos(262154, 262124). The
                    	// same conversion is used for every start and end point in this method.
                    	endPoint = new MapPos(sd.x+(double)(256*1024),(double)(256*1024)-sd.y);
						// With the end point set, the start-point chooser 10 opens next.
						showDialogH(10);
                    }
                    
                }
            });
            // Cancelling also removes the dialog, so the next show is rebuilt from the current
            // data.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() { 
         	   public void onCancel(DialogInterface dialog) { 
         		   removeDialog(0); 
         	   } 
         	});
            
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                	// SEARCH and MENU are consumed here so they don't reach the activity while the
                	// list is open. In this dialog they also close it.
                	if (keyCode == KeyEvent.KEYCODE_SEARCH
                		    || keyCode == KeyEvent.KEYCODE_MENU) {
                	   removeDialog(0); 
                       return true;
                	}
                	return false;
                }
               
            });
            
            dialog = builder.create();

           break;

        case 1:
        	// Autobuska stanica - linije sa ove stanice
        	int iSize = busId.size();
        	// This local s1 hides the String[][] field of the same name within this case.
        	String[] s1 = new String[iSize];
        	for(int i=0;i<iSize;i++){
        		s1[i] = busLine.get(i);
            	
            	// Type codes "1" to "3" add the ff1 to ff3 suffix. Any other code leaves only the
            	// line name.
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
          		   removeDialog(1); 
          	   } 
          	});
            builder2.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                	if (keyCode == KeyEvent.KEYCODE_SEARCH
                		    || keyCode == KeyEvent.KEYCODE_MENU) {
                		// SEARCH and MENU are swallowed without closing this list, unlike in cases
                		// 0, 3 and 4.
                		return true;
                	}
                	return false;
                }
               
            });
            builder2.setItems(s1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	// The list is removed before the loading dialog 2 is shown, so the next bus
                	// stop builds a fresh list from the new busId.
                	removeDialog(1);
                	showDialogH(2);
            		// The cancel flag is cleared before the worker starts. gradskiD2 is assigned
            		// before start() so that cancelling dialog 2 reaches this new instance.
            		isCancled = false;
            		// The line is picked by busId at the clicked index, which matches the label
            		// order built above.
            		gradskiD2 = new GradskiD2(busId.get(item),instance);
                	gradskiD2.start();
                }
            });
            
            dialog = builder2.create();

            break;

        case 2:
        	// The Holo light theme is applied only from Honeycomb on. Older releases get the
        	// default ProgressDialog style, and @SuppressLint("InlinedApi") covers this guarded
        	// use.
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
	      // Cancelling the loading dialog calls disconect() on the current gradskiD2, if one
	      // exists.
	      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
	    	  public void onCancel(DialogInterface dialog) { 
	    		  if(gradskiD2 != null) {
	    			  gradskiD2.disconect();
	    		  }
	    	  } 
	  	  });
	      dialog = progressDialog;
	      break;

        case 3:
            //Dugacakl PoI
        	String[] s3 = new String[1];
            s3[0] = getResources().getString(R.string.end_point);

            AlertDialog.Builder builder3 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
            
            builder3.setTitle(longName);
            builder3.setItems(s3, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	removeDialog(3);
                    // The long-click WGS coordinates use the same conversion as case 0. For
                    // example, longClickWGSX = 1 and longClickWGSY = 2 give (262145, 262142). The
                    // start chooser 16 opens next.
                    endPoint = new MapPos(longClickWGSX+(double)(256*1024),(double)(256*1024)-longClickWGSY);
                    showDialogH(16);
                }
            });
            builder3.setOnCancelListener(new DialogInterface.OnCancelListener() { 
         	   public void onCancel(DialogInterface dialog) { 
         		   removeDialog(3); 
         	   } 
         	});
            
            builder3.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                	if (keyCode == KeyEvent.KEYCODE_SEARCH
                		    || keyCode == KeyEvent.KEYCODE_MENU) {
                	   removeDialog(3); 
                       return true;
                	}
                	return false;
                }
               
            });
            
            dialog = builder3.create();

           break;
           
           case 4:
               // POI

               s = "";
               //Telefon
               int i = 0;
               if(!sd2.t.equals("")) {
                   i++;
                   s += "t";
               }
               //Telefon 
               if(!sd2.m.equals("")) {
                   i++;
                   s += "m";
               }  
               //Email
               if(!sd2.e.equals("")) {
                   i++;
                   s += "e";
               }  
               //Web
               if(!sd2.w.equals("")) {
                   i++;
                   s += "w";
               }              
               // Only one fixed entry ("c") follows the optional ones, so the size is i+1. For
               // example, phone and web only give s = "twc" and three items.
               String[] s4 = new String[i+1];
               s += "c";
               // The reset keeps s4[] and s in the same order. The click handler depends on that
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
               	   removeDialog(4);
                   if(s.charAt(item) == 't') {
                   	Intent i = new Intent(android.content.Intent.ACTION_DIAL,Uri.parse("tel:" + sd2.t.replaceAll(" ", "")));
                       startActivity(i);
                   }  else if(s.charAt(item) == 'm') {
                       Intent i = new Intent(android.content.Intent.ACTION_DIAL,Uri.parse("tel:" + sd2.m.replaceAll(" ", "")));
                       startActivity(i);
                   } else if(s.charAt(item) == 'e') {
                    	Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + sd2.e));
                           startActivity(Intent.createChooser(i, getResources().getString(R.string.email)));
                   }  else if(s.charAt(item) == 'w') {
	                    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + sd2.w));
	                        startActivity(i);
                   } else if(s.charAt(item) == 'c') {
                       // A POI's end point opens the start chooser 13.
                       endPoint = new MapPos(sd2.x+(double)(256*1024),(double)(256*1024)-sd2.y);
                       showDialogH(13);
                   }
               }
               });
               builder4.setOnCancelListener(new DialogInterface.OnCancelListener() { 
                  public void onCancel(DialogInterface dialog) { 
                  	removeDialog(4); 
                  } 
              });
                 
              builder4.setOnKeyListener(new DialogInterface.OnKeyListener() {
                  @Override
                  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                  	if (keyCode == KeyEvent.KEYCODE_SEARCH
                  		    || keyCode == KeyEvent.KEYCODE_MENU) {
                  	   removeDialog(4); 
                         return true;
                  	}
                  	return false;
                  }
                 
              });
                 
              dialog = builder4.create();

             break;

           case 5:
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
                	// All three mode flags are cleared first, so exactly one is true after the
                	// switch.
                	isCarRoute = false;
                	isBusRoute = false;
                	isWalkRoute = false;
                	// The start chooser is requested before the mode flag is set. Both happen
                	// within this one click.
                	showDialogH(6);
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
            case 6:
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
              		   // Backing out of the start chooser returns to the mode chooser 5.
              		   showDialogH(5);
              	   } 
              	});

                builder6.setItems(s6, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                        case 0:
							// There are three outcomes. With GPS running and a fix, the start
							// point is taken now. With GPS running but no fix, the code waits in
							// dialog 8. With GPS not started, it either turns GPS on or opens the
							// settings.
							if (isGPSstarted) {
								if (locationPos != null) {
									startPoint = new MapPos(locationPos.x+ (double) (256 * 1024),(double) (256 * 1024)- locationPos.y);
									showDialogH(7);
								} else {
									// isGPSWait marks that a pending fix belongs to this chain.
									// Cancelling dialog 8 clears it again.
									isGPSWait = true;
									showDialogH(8);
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
                        	// Search, route, public-transport and bus state are all cleared before
                        	// the search start flag is set, so a new query starts clean.
                        	cleanSearch();
                        	cleanRoute();
                        	cleanGradski();
                        	cleanAutobus();
                        	isSearchStart = true;
                        	// The search view is made focusable and focused before the soft
                        	// keyboard is requested. SHOW_IMPLICIT lets the system decide whether
                        	// to show it.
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
                        	// The POI slot read is instance.poi on the static instance, not a
                        	// field of this dialog.
                        	ArrayList<PoiData> poiList = pds.getAllPoi(instance.poi);
                        	// With no POIs saved, a toast is shown and the same chooser reopens.
                        	// No flag is set.
                        	if(poiList.size() == 0){
	                        	showToast(getResources().getString(R.string.poi_empty));
	                        	showDialogH(6);
	                        	break;
                        	}
                        	// The flag is set before PoiList starts.
                        	isPOIstart = true;
                        	Intent intent = new Intent(instance,PoiList.class);
                        	startActivity(intent);
                        	break;
                        }
                    }
                });

                dialog = builder6.create();
                break;
                
                case 7:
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
                  		   // Backing out of the end chooser returns to the start chooser 6.
                  		   showDialogH(6);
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
                            	// This is the same clean-up as the start search, but it marks the
                            	// query as the end point.
                            	isSearchEnd = true;
                            	searchView.setFocusable(true);
                            	searchView.requestFocus();
                            	searchView.setCursorVisible(true);
                            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            	imm.showSoftInput(searchView,InputMethodManager.SHOW_IMPLICIT);
                                break;
                            case 1:
                            	showToast(getResources().getString(R.string.map_end));
                                // The flag is set after the toast. The next map tap is then taken
                                // as the end point.
                                isEndPoint = true;
                                break;
                            case 2:
                            	ArrayList<PoiData> poiList = pds.getAllPoi(instance.poi);
                            	if(poiList.size() == 0){
    	                        	showToast(getResources().getString(R.string.poi_empty));
    	                        	// With an empty POI list, the end chooser 7 reopens.
    	                        	showDialogH(7);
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

					case 8:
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
			          		  // Cancelling the wait clears the flag, removes this dialog and
			          		  // reopens chooser 6. A fix that arrives later is then not taken as
			          		  // the start point.
			          		  isGPSWait = false;
			          		  // The dialog is removed so the next wait builds a new
			          		  // ProgressDialog. The progressDialog field then always refers to the
			          		  // latest one.
			          		  removeDialog(8);
			          		  showDialogH(6);
			          	  } 
			        	});
			            dialog = progressDialog;
			            break;

            case 9:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	     			  progressDialog = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
	               }else{
	     			  progressDialog = new ProgressDialog(this);
	     		  }
	            progressDialog.setMessage(getResources().getText(R.string.route_loading));
	            // Cancelling the route progress calls disconect() on whichever of searchCar and
	            // searchBus exists.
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

            	case 10:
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
                    
                    // An empty cancel listener means backing out of this chooser goes nowhere
                    // else.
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
										showDialogH(11);
									} else {
										// This chain waits with isGPSWait2 and dialog 12. Chains
										// 13, 16, 19 and 22 use flags 3 to 6 with dialogs 15, 18,
										// 21 and 24.
										isGPSWait2 = true;
										showDialogH(12);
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
                            	// Only this start chooser also hides the search result view before
                            	// searching.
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
	    	                        // With an empty POI list, chooser 10 reopens.
	    	                        showDialogH(10);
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

					case 11:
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
			           		   // Cancelling the mode choice returns to this chain's start chooser
			           		   // 10.
			           		   showDialogH(10);
			           	   } 
			           	});
			            
			            builder9.setItems(s10, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int item) {
			                	// The flags are cleared before one is set. Every mode then calls
			                	// startRouteSearch(), so the choice is complete here.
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

					case 12:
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
			          		  // This wait belongs to chain 10. Cancelling it clears isGPSWait2 and
			          		  // reopens chooser 10.
			          		  isGPSWait2 = false;
			          		  removeDialog(12);
			          		  showDialogH(10);
			          	  } 
			        	});
			            dialog = progressDialog;
			            break;

            	case 13:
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
                    
                    // Cancel does nothing in this chooser either.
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
										showDialogH(14);
									} else {
										// This chain waits with isGPSWait3 and dialog 15, and goes
										// on to mode chooser 14.
										isGPSWait3 = true;
										showDialogH(15);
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
	    	                        // With an empty POI list, chooser 13 reopens.
	    	                        showDialogH(13);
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

					case 14:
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
			           		   // Cancelling the mode choice returns to start chooser 13.
			           		   showDialogH(13);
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
						
					case 15:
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
			          		  // Cancelling clears isGPSWait3 and reopens chooser 13.
			          		  isGPSWait3 = false;
			          		  removeDialog(15);
			          		  showDialogH(13);
			          	  } 
			        	});
			            dialog = progressDialog;
			            break;
			            
		            case 16:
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
											showDialogH(17);
										} else {
											// This chain waits with isGPSWait4 and dialog 18, and
											// goes on to mode chooser 17.
											isGPSWait4 = true;
											showDialogH(18);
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
	    	                        	// With an empty POI list, chooser 16 reopens.
	    	                        	showDialogH(16);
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

						case 17:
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
				           		   // Cancelling the mode choice returns to start chooser 16.
				           		   showDialogH(16);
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
				            
						case 18:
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
				          		  // Cancelling clears isGPSWait4 and reopens chooser 16.
				          		  isGPSWait4 = false;
				          		  removeDialog(18);
				          		  showDialogH(16);
				          	  } 
				        	});
				            dialog = progressDialog;
				            break;
				            
					case 19:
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

			            // No cancel listener is set here, so backing out only closes this chooser.
			            builder18.setItems(s18, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int item) {
			                	switch (item) {
		                    	case 0:
									if (isGPSstarted) {
										if (locationPos != null) {
											startPoint = new MapPos(locationPos.x+ (double) (256 * 1024),(double) (256 * 1024)- locationPos.y);
											showDialogH(20);
										} else {
											// This chain waits with isGPSWait5 and dialog 21, and
											// goes on to mode chooser 20.
											isGPSWait5 = true;
											showDialogH(21);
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
	    	                        	// With an empty POI list, chooser 19 reopens.
	    	                        	showDialogH(19);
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
			            
						case 20:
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
				           		   // Cancelling the mode choice returns to start chooser 19.
				           		   showDialogH(19);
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
				            
					case 21:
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
			          		  // Cancelling clears isGPSWait5 and reopens chooser 19.
			          		  isGPSWait5 = false;
			          		  removeDialog(21);
			          		  showDialogH(19);
			          	  } 
			        	});
			            dialog = progressDialog;
			            break;
			            
			            
					case 22:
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

			            // As in case 19, there is no cancel listener on this chooser.
			            builder21.setItems(s21, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int item) {
			                	switch (item) {
		                    	case 0:
									if (isGPSstarted) {
										if (locationPos != null) {
											startPoint = new MapPos(locationPos.x+ (double) (256 * 1024),(double) (256 * 1024)- locationPos.y);
											showDialogH(23);
										} else {
											// This chain waits with isGPSWait6 and dialog 24, and
											// goes on to mode chooser 23.
											isGPSWait6 = true;
											showDialogH(24);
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
	    	                        	// With an empty POI list, chooser 22 reopens.
	    	                        	showDialogH(22);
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
			            
			            case 23:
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
				           		   // Cancelling the mode choice returns to start chooser 22.
				           		   showDialogH(22);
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
				            
						case 24:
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
				          		  // Cancelling clears isGPSWait6 and reopens chooser 22.
				          		  isGPSWait6 = false;
				          		  removeDialog(24);
				          		  showDialogH(22);
				          	  } 
				        	});
				            dialog = progressDialog;
				            break;
				            
			            case 25:
			                //Info
			                s = "";
			                //Telefon
			                int i2 = 0;
			                // index must already have been set, which case 27 does before
			                // showMoreObjects. phone, email, url and label must all have an entry
			                // at that index.
			                if(!phone.get(index).equals("")) {
			                    i2++;
			                    s += "t";
			                }
			                //Email
			                if(!email.get(index).equals("")) {
			                    i2++;
			                    s += "e";
			                }
			                //Web
			                if(!url.get(index).equals("")) {
			                    i2++;
			                    s += "w";
			                }
			                // There is no fixed entry here, so the size is just the count. With
			                // phone, email and url all empty, the list has no items.
			                String[] s24 = new String[i2];
			                // The reset keeps s24[] in the same order as the letters in s.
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
			                    	// The dialog is removed so the next object's details are
			                    	// rebuilt from the current index.
			                    	removeDialog(25);
			                        if(s.charAt(item) == 't') {
			                        	Intent i = new Intent(android.content.Intent.ACTION_DIAL,Uri.parse("tel:" + phone.get(index).replaceAll(" ", "")));
			                            startActivity(i);
			                        } else if(s.charAt(item) == 'e') {
			                            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email.get(index)));
			                           	startActivity(Intent.createChooser(i, getResources().getString(R.string.email)));
			                        } else if(s.charAt(item) == 'w') {
			                        	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url.get(index)));
			                            startActivity(i);
			                        }
			                    }
			                });

							builder24.setOnCancelListener(new DialogInterface.OnCancelListener() { 
								public void onCancel(DialogInterface dialog) { 
									removeDialog(25); 
								} 
							});

							builder24.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_SEARCH
											|| keyCode == KeyEvent.KEYCODE_MENU) {
										removeDialog(25); 
										return true;
									}
									return false;
								}
							});

			                dialog = builder24.create();
			                break;
	
	                   case 26:
		               	
		            	// There is one entry per route. Labels are 1-based, so index 0 shows as
		            	// "Ruta 1: ".
		            	String[] s25 = new String[carRouteObject.length];
			            for(int k = 0;k < carRouteObject.length;k++) {
			            	
			            	s25[k] = "Ruta " + (k+1) + ": ";
			            	// A null route shows only its number prefix.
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
				            	// The selection is stored before endCarSearch uses it.
				            	carRouteSelected = item;
				            	endCarSearch(carRouteSelected);
				            }
				        });
						
						builder25.setOnCancelListener(new DialogInterface.OnCancelListener() { 
						    public void onCancel(DialogInterface dialog) { 
						    	// Cancelling removes the dialog, so the next show reads
						    	// carRouteObject again.
						    	removeDialog(26);
						    } 
						});
						
						dialog = builder25.create();
		                break;
		               
		            case 27:
		            	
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
						    	removeDialog(27);
						    } 
						});
						builder41.setItems(s26, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int item) {
				                // index is stored before showMoreObjects runs, and case 25 reads
				                // it again when it is built.
				                index = item;
								showMoreObjects(index);
								// Removing after the call means the next show rebuilds from the
								// current label list.
								removeDialog(27);
				            }
				        });
				        dialog = builder41.create();
		                break;
		                
		            case 28:
		            	
		            	String[] s27 = new String[autobus.length];
		            	for(int k = 0;k < autobus.length;k++) {
			            	// Entries are numbered from 1 and followed by the trip time.
			            	s27[k] = ((k+1)) + ":  ";
			            	s27[k] += autobus[k].time + " - ";
			            	
			            	// presedanja values 0 to 10 get a word suffix. Any other value leaves
			            	// the entry ending in " - ".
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
						builder28.setItems(s27, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int item) {
				            	// busIndex is set before endBus reads it.
				            	busIndex = item;
				        
				            	endBus();
				            }
				        });
						
						builder28.setOnCancelListener(new DialogInterface.OnCancelListener() { 
						    public void onCancel(DialogInterface dialog) { 
						    	// Cancelling removes the dialog, so the next show reads autobus
						    	// again.
						    	removeDialog(28);
						    } 
						});
						
						dialog = builder28.create();
		                break;
		                
		            case 29:
			        	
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
				                // The chosen city index is stored on the static instance before
				                // GradskiLines starts.
				                instance.gID = item;
				                Intent intent = new Intent(instance,GradskiLines.class);
				                startActivity(intent);
				            }
				        });
						
						builder29.setOnCancelListener(new DialogInterface.OnCancelListener() { 
						    public void onCancel(DialogInterface dialog) { 
						    	// Cancelling removes the dialog, so the next show reads
						    	// gradskiCity again.
						    	removeDialog(29);
						    } 
						});
						dialog = builder29.create();
		                break;

	            case 30:
					// Unlike the other progress dialogs, this one always uses AppTheme, with no
					// SDK check.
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
					// Cancelling the city list load calls disconect() on gradskiCity2, if it
					// exists.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
						public void onCancel(DialogInterface dialog) { 
							if(gradskiCity2 != null) {
								gradskiCity2.disconect();
							}
						} 
					});
					dialog = progressDialog;
					break;
					
					case 31:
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
		                    
		                    // Cancel does nothing here. Back just closes this end chooser.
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
		                            	// This end search uses isSearchEnd2, which keeps it apart
		                            	// from the end search in dialog 7.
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
		    	                        	// With an empty POI list, chooser 31 reopens.
		    	                        	showDialogH(31);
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
		                    
		            case 32:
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
	                   		   // Cancelling the mode choice returns to end chooser 31.
	                   		   showDialogH(31);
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
	                    
		            case 33:
		            	AlertDialog.Builder builder36 = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
						
						builder36.setTitle("JalleRex INFO");
						builder36.setMessage("Molimo Vas instalirajte najnoviju verziju aplikacije");
						
						// setCancelable(false) stops back or an outside touch from closing it. The
						// user must pick one of the two buttons.
						builder36.setCancelable(false);
						builder36.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								final String appPackageName = getPackageName();
						        try {
						        	// The market: scheme is tried first. If no app handles it,
						        	// ActivityNotFoundException leads to the https store page for
						        	// the same package name.
						        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
								} catch (ActivityNotFoundException anfe) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
								}
						        // isUpdate is set once either store intent has been started.
						        isUpdate = true;
							}
						})
						.setNegativeButton("Zatvori", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Choosing to close finishes the whole activity, not just the
								// dialog.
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
        // Dialogs built here are kept by the activity per id until removeDialog is called.
        return dialog;
    }
	

}
