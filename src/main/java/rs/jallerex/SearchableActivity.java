/*
 * Lists map search results for the user: it reads a search intent, builds one of several request
 * URLs by mode and type, and starts a search worker that is handed this activity. The public
 * methods setAdapter, setAdapter2, notingFound, networkError and parsingError take a search's
 * outcome: results fill a plain list, suggestions fill a list with a header row, and errors show a
 * toast and close. Both adapters are installed through handler messages. A tap either passes the
 * item's coordinates to a setter on JalleRex.instance, chosen by the isSearch flags it holds, or
 * shows the item on the map. A long press opens an action menu.
 */
package rs.jallerex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nutiteq.components.MapPos;
import com.nutiteq.utils.Utils;

import java.util.ArrayList;

import rs.jallerex.poi.PoiData;
import rs.jallerex.poi.PoiDataSource;
import rs.jallerex.search.SearchData;
import rs.jallerex.search.SearchMap;
import rs.jallerex.search.SearchMoreObjects;
import rs.jallerex.search.SearchObject;
import rs.jallerex.search.SearchPlace;
import rs.jallerex.search.SearchStreet;

/**
 * The handlers are anonymous inner classes created on the thread that builds the activity, so
 * setListAdapter always runs on that thread's looper.
 */
@SuppressLint("HandlerLeak")
public class SearchableActivity extends ListActivity {
	/**
	 * Ids passed to showDialog and handled in onCreateDialog.
	 */
	private static final int SEARCH_DIALOG = 0;
	private static final int LONG_DIALOG = 1;
	/**
	 * Current result list; the row views, the click handlers and the long-press menu all index
	 * into it by list position.
	 */
	private ArrayList<SearchData> searchData;
	/**
	 * Suggestion strings; list position p maps to index p-1 because position 0 is the header row.
	 */
	private ArrayList<String> searchDYM;
	private SearchMap search;
	private float density;

	/**
	 * Set in onCreate and used by the handlers, the progress dialog's cancel listener and the
	 * search workers as the activity to report to.
	 */
	private static SearchableActivity instance;
	/**
	 * Cleared at the start of every search; when true, networkError closes the activity without a
	 * toast.
	 */
	public boolean isCancled = false;
	/**
	 * Switches the tap handler between suggestion mode (run a new search) and result mode (show on
	 * map), and blocks the long-press menu.
	 */
	private boolean isDYM = false;
	/**
	 * type, x, y, more and id2 come from the search intent extras and persist across intents until
	 * a new intent carrying an "id" overwrites them.
	 */
	private String type = "1";
	private String x = "";
	private String y = "";
	private String more;
	private String id2;

	private PoiDataSource pds;
	private ProgressDialog progressDialog;
	/**
	 * Written by the long-click listener before showDialog(LONG_DIALOG) and read while that dialog
	 * is built and clicked.
	 */
	private int selectedPosition;
	/**
	 * One character per menu item, in item order, so the clicked index maps straight to an action.
	 */
	private String actionCodes;
	private ListView listView;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		// Must be requested before any content is set, so it comes before getListView creates the
		// list.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// Opened here and again in each onResume, and closed in each onPause; the 'l' menu action
		// needs it open.
		pds = new PoiDataSource(JalleRex.instance);
		pds.open();

		listView = getListView();

		listView.setBackgroundColor(Color.rgb(249, 244, 242));
		ColorDrawable divider = new ColorDrawable(Color.rgb(192, 192, 192));
		listView.setDivider(divider);
		// The divider height is taken from the main activity so both screens draw the same line
		// width.
		listView.setDividerHeight(JalleRex.instance.borderWidth);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Used by the row views to turn dp padding into pixels.
		this.density = metrics.density;

		// Runs only after pds, listView and density are ready, because it may start a search or
		// install an adapter at once.
		handleIntent(getIntent());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> adapterView, View v, final int position, long id) {
				JalleRex.instance.tracker.trackEvent("Prezentacija", "prezentacija", null, 0);
				JalleRex.instance.tracker.trackPageView("JalleRexSearhList");
				JalleRex.instance.street = null;
				
				// In suggestion mode position 0 is the header and does nothing. For other rows the
				// text before the first " -" is searched again, so "Main Street - Old Town" at
				// position 2 searches searchDYM.get(1) cut to "Main Street".
				if(isDYM) {
					if(position > 0) {
						String text = "";
						int dash = searchDYM.get(position-1).indexOf(" -");
						if(dash == -1) {
							text = searchDYM.get(position-1);
						}else {
							text = searchDYM.get(position-1).substring(0,dash);
						}
						doMySearch(text,0);
					}
				}else {
					// showSearchOnMap posts its work to the handler, so it still runs after
					// finish() is called here.
					finish();
					showSearchOnMap(position, true);
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> av, View v, int i, long l) {
				// The menu opens only when JalleRex.instance is null or none of its eight isSearch
				// flags is set, and the list is not showing suggestions. Returning false leaves
				// the press unconsumed.
				if( (JalleRex.instance == null 
						|| !(JalleRex.instance.isSearchStart
								|| JalleRex.instance.isSearchEnd
								|| JalleRex.instance.isSearchEnd2
								|| JalleRex.instance.isSearchStart2
								|| JalleRex.instance.isSearchStart3
								|| JalleRex.instance.isSearchStart4
								|| JalleRex.instance.isSearchStart5
								|| JalleRex.instance.isSearchStart6)) 
						&&  !isDYM) {

					selectedPosition = i;
					showDialog(LONG_DIALOG);
					return true;
				}
				return false;
			}
		});

		// From Ice Cream Sandwich on, the action bar is styled. Older versions have no action bar,
		// so the parent of the window's title view is coloured instead when it exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(JalleRex.COLOR)));
			getActionBar().setIcon(R.drawable.search_action);
			getListView().setSelector(R.xml.selector);
		} else {
			View titleView = getWindow().findViewById(android.R.id.title);
			if (titleView != null) {
				ViewParent parent = titleView.getParent();
				if (parent != null && (parent instanceof View)) {
					View parentView = (View) parent;
					parentView.setBackgroundColor(Color.rgb(23, 144, 239));
				}
			}
		}
	}

	@Override
	protected void onPause() {
		pds.close();
		super.onPause();
	}

	@Override
	protected void onResume() {
		pds.open();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// isFinished is set only by notingFound, networkError and parsingError, so the shared
		// pick-mode flags are cleared on any other exit and kept after those three.
		if (!isFinished && JalleRex.instance != null) {
			JalleRex.instance.isSearchStart = false;
			JalleRex.instance.isSearchEnd = false;
			JalleRex.instance.isSearchEnd2 = false;
			JalleRex.instance.isSearchStart2 = false;
			JalleRex.instance.isSearchStart3 = false;
			JalleRex.instance.isSearchStart4 = false;
			JalleRex.instance.isSearchStart5 = false;
			JalleRex.instance.isSearchStart6 = false;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back, the first set flag in this order picks the dialog that is reopened on the main
		// activity. The dialog is posted rather than shown directly so it runs after this key
		// event. super.onKeyDown still handles back as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (JalleRex.instance != null && JalleRex.instance.isSearchStart) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (JalleRex.instance != null) {
							JalleRex.instance.showDialog(JalleRex.START_POINT_DIALOG);
						}
					}
				});
			}else if (JalleRex.instance != null && JalleRex.instance.isSearchEnd) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (JalleRex.instance != null) {
							JalleRex.instance.showDialog(JalleRex.END_POINT_DIALOG);
						}
					}
				});
			}else if (JalleRex.instance != null && JalleRex.instance.isSearchEnd2) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (JalleRex.instance != null) {
							JalleRex.instance.showDialog(JalleRex.END_POINT_DIALOG2);
						}
					}
				});
			}else if (JalleRex.instance != null && JalleRex.instance.isSearchStart2) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (JalleRex.instance != null) {
							JalleRex.instance.showDialog(JalleRex.START_POINT_DIALOG2);
						}
					}
				});
			}else if (JalleRex.instance != null && JalleRex.instance.isSearchStart3) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (JalleRex.instance != null) {
							JalleRex.instance.showDialog(JalleRex.START_POINT_DIALOG3);
						}
					}
				});
			}else if (JalleRex.instance != null && JalleRex.instance.isSearchStart4) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (JalleRex.instance != null) {
							JalleRex.instance.showDialog(JalleRex.START_POINT_DIALOG4);
						}
					}
				});
			}else if (JalleRex.instance != null && JalleRex.instance.isSearchStart5) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (JalleRex.instance != null) {
							JalleRex.instance.showDialog(JalleRex.START_POINT_DIALOG5);
						}
					}
				});
			}else if (JalleRex.instance != null && JalleRex.instance.isSearchStart6) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (JalleRex.instance != null) {
							JalleRex.instance.showDialog(JalleRex.START_POINT_DIALOG6);
						}
					}
				});
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Dispatches on the same flag order as onKeyDown. Each mode posts the matching
	 * JalleRex.instance setter with the item's x and y. With no flag set it shows the SearchData
	 * on the map directly. The posted runnables read searchData at run time, so the list must not
	 * be replaced before they run.
	 */
	private void showSearchOnMap(final int i, final boolean isList) {
		if(JalleRex.instance.isSearchStart) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (JalleRex.instance != null) {
						JalleRex.instance.setStartPoint(
								searchData.get(i).x,
								searchData.get(i).y);
					}
				}
			});
		}else if(JalleRex.instance.isSearchEnd) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (JalleRex.instance != null) {
						JalleRex.instance.setEndPoint(
								searchData.get(i).x,
								searchData.get(i).y);
					}
				}
			});
		}else if(JalleRex.instance.isSearchEnd2) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (JalleRex.instance != null) {
						JalleRex.instance.setEndPoint6(
								searchData.get(i).x,
								searchData.get(i).y);
					}
				}
			});
		}else if(JalleRex.instance.isSearchStart2) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (JalleRex.instance != null) {
						JalleRex.instance.setStartPoint4(
								searchData.get(i).x,
								searchData.get(i).y);
					}
				}
			});
		}else if(JalleRex.instance.isSearchStart3) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (JalleRex.instance != null) {
						JalleRex.instance.setStartPoint7(
								searchData.get(i).x,
								searchData.get(i).y);
					}
				}
			});
		}else if(JalleRex.instance.isSearchStart4) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (JalleRex.instance != null) {
						JalleRex.instance.setStartPoint10(
								searchData.get(i).x,
								searchData.get(i).y);
					}
				}
			});
		}else if(JalleRex.instance.isSearchStart5) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (JalleRex.instance != null) {
						JalleRex.instance.setStartPoint13(
								searchData.get(i).x,
								searchData.get(i).y);
					}
				}
			});
		}else if(JalleRex.instance.isSearchStart6) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (JalleRex.instance != null) {
						JalleRex.instance.setStartPoint16(
								searchData.get(i).x,
								searchData.get(i).y);
					}
				}
			});
		}else {
			// Saves the scroll position so that handleIntent can restore it when the activity is
			// next opened with a non-search intent.
			JalleRex.instance.listIndex = getListView().getFirstVisiblePosition();
			if (JalleRex.instance != null) {
				JalleRex.instance.showSearchOnMap(searchData.get(i), isList);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so that later getIntent calls see this search and not the one
		// that first launched the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * A search intent carrying an "id" extra copies all six extras. A non-null more other than "1"
	 * or "0" searches id2 in mode 2; otherwise an empty id runs a text search of the query (mode
	 * 0) and a non-empty id looks it up (mode 1). Any other intent shows the previous results from
	 * JalleRex.instance.searchData.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			String id = "";
			if(intent.getExtras().getString("id") != null) {
				id = intent.getExtras().getString("id");
				type = intent.getExtras().getString("type");
				x = intent.getExtras().getString("x");
				y = intent.getExtras().getString("y");
				more = intent.getExtras().getString("more");
				id2 = intent.getExtras().getString("id2");
			}

			if(more != null && !more.equals("1") && !more.equals("0")) {
				this.doMySearch(id2, 2);
			}else if(id.equals("")) {
				this.doMySearch(query, 0);
			}else {
				this.doMySearch(id, 1);
			}

		}else {
			setAdapter(JalleRex.instance.searchData);
			getListView().clearFocus();
			// The selection is posted so that it is applied after the list has laid out the new
			// adapter; set earlier, the scroll position could be lost.
			getListView().post(new Runnable() {
				@Override
				public void run() {
					SearchableActivity.this.getListView().setSelection(JalleRex.instance.listIndex);
				}
			});
		}
	}

	/**
	 * Mode 0 searches free text near the map's focus point. Mode 1 fetches a single record by id,
	 * with type "1", "2" or "3" picking the kind. Mode 2 runs a follow-up search by id. Any type
	 * not matched in a branch starts nothing and leaves the progress indicator as it was.
	 */
	private void doMySearch(String query, int mode) {
		String link;
		switch(mode) {
		case 0:
			link =  "http://mobile-api.citymaps.example/API/SearchMain?";
			link += "text="+Utils.urlEncode(query.trim());
			// The focus point is cast to long, so fractions are dropped, e.g. 7512.9 becomes 7512.
			link +="&x="+((long) JalleRex.instance.focusPoint.x);
			link +="&y="+((long) JalleRex.instance.focusPoint.y);
			isDYM = false;
			isCancled = false;
			setProgressBarIndeterminateVisibility(true);
			search = new SearchMap(link, query, instance);
			search.start();
			break;
		case 1:
			if(type.equals("1")) {
				link =  "http://mobile-api.citymaps.example/API/GetStreet?id=";
				link += Utils.urlEncode(query.trim());
				isDYM = false;
				isCancled = false;
				setProgressBarIndeterminateVisibility(true);
				SearchStreet searchStreet = new SearchStreet(link, query, instance, x, y);
				searchStreet.start();
			}else if(type.equals("2")) {
				link =  "http://mobile-api.citymaps.example/API/GetObject?id=";
				link += Utils.urlEncode(query.trim());
				isDYM = false;
				isCancled = false;
				setProgressBarIndeterminateVisibility(true);
				SearchObject searchObject = new SearchObject(link, query, instance);
				searchObject.start();
			}else if(type.equals("3")) {
				link =  "http://mobile-api.citymaps.example/API/GetPlace?id=";
				link += Utils.urlEncode(query.trim());
				isDYM = false;
				isCancled = false;
				setProgressBarIndeterminateVisibility(true);
				SearchPlace searchPlace = new SearchPlace(link, query, instance);
				searchPlace.start();
			}
			break;
		case 2:
			if(type.equals("2")) {
				link =  "http://mobile-api.citymaps.example/API/SearchMoreObjects?";
				// The id is added to this URL without URL encoding, unlike the other branches.
				link += "id="+query;
				link +="&x="+((long) JalleRex.instance.focusPoint.x);
				link +="&y="+((long) JalleRex.instance.focusPoint.y);
				isDYM = false;
				isCancled = false;
				setProgressBarIndeterminateVisibility(true);
				SearchMoreObjects searchMore = new SearchMoreObjects(link, query, instance);
				searchMore.start();
			}else if(type.equals("1")) {
				link =  "http://mobile-api.citymaps.example/API/SearchMain?";
				// In this branch the request text comes from JalleRex.instance.result, while query
				// is still what the SearchMap worker is given.
				link += "text="+Utils.urlEncode(JalleRex.instance.result);
				link +="&x="+((long) JalleRex.instance.focusPoint.x);
				link +="&y="+((long) JalleRex.instance.focusPoint.y);
				isDYM = false;
				isCancled = false;
				setProgressBarIndeterminateVisibility(true);
				search = new SearchMap(link, query, instance);
				search.start();
			}
			break;
		}
	}

	/**
	 * Stores the results here and on JalleRex.instance so that a later non-search intent can show
	 * them again. With exactly one result and none of the flags below set, it goes straight to the
	 * map and closes. Otherwise the adapter is installed through the handler.
	 */
	public void setAdapter(ArrayList<SearchData> searchData) {
		this.searchData = searchData;
		setProgressBarIndeterminateVisibility(false);
		JalleRex.instance.searchData = searchData;

		if(searchData.size() == 1 && JalleRex.instance != null && !JalleRex.instance.isSearchStart
				&& !JalleRex.instance.isSearchEnd
				&& !JalleRex.instance.isSearchStart2
				&& !JalleRex.instance.isSearchStart3
				&& !JalleRex.instance.isSearchStart4
				&& !JalleRex.instance.isSearchStart5
				&& !JalleRex.instance.isSearchStart6) {
			showSearchOnMap(0,false);
			this.finish();
		}else {
			Message msg = handler.obtainMessage();
			handler.sendMessage(msg);
		}
	}

	/**
	 * Switches to suggestion mode before the adapter is installed, so taps on the new list are
	 * read as suggestions.
	 */
	public void setAdapter2(ArrayList<String> searchDYM) {
		this.searchDYM = searchDYM;
		setProgressBarIndeterminateVisibility(false);
		isDYM = true;
		Message msg = handlerDYM.obtainMessage();
		handlerDYM.sendMessage(msg);
	}

	/**
	 * These three end methods set isFinished before finish(), which keeps onDestroy from clearing
	 * the shared pick-mode flags.
	 */
	public void notingFound(String query) {
		setProgressBarIndeterminateVisibility(false);
		showToast(getResources().getString(R.string.nothing_found)+" "+query);
		isFinished = true;
		this.finish();
	}

	public void networkError() {
		setProgressBarIndeterminateVisibility(false);
		if(!isCancled) {
			showToast(getResources().getString(R.string.network_error));
		}
		isFinished = true;
		this.finish();
	}

	public void parsingError() {
		setProgressBarIndeterminateVisibility(false);
		showToast(getResources().getString(R.string.parsing_error));
		isFinished = true;
		this.finish();
	}

	private void showToast(String s) {
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		// Keys are swallowed for menu and search only. Cancelling disconnects the running
		// SearchMap, if there is one, and closes the activity.
		case SEARCH_DIALOG:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getText(R.string.searching));
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
					return false;
				}
			});
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(search != null) {search.disconect();}
					SearchableActivity.instance.finish();
				}
			});
			dialog = progressDialog;
			break;
		// The menu is built for selectedPosition. Every exit calls removeDialog, because
		// showDialog would otherwise reuse the cached dialog for the next item. The first loop
		// counts items and writes codes, and the second fills labels in the same order. For
		// example, pbr "5", a non-empty t and w, and empty m and e give codes "ptwlc" and five
		// items, so clicking item 3 adds a point.
		case LONG_DIALOG:
			// one action code per list item, in the same order as the items
			actionCodes = "";
			int size = 0;
			if(!searchData.get(selectedPosition).pbr.equals("0") && !searchData.get(selectedPosition).pbr.equals("1")) {
				size++;
				actionCodes += "p";
			}
			if(!searchData.get(selectedPosition).t.equals("")) {
				size++;
				actionCodes += "t";
			}
			if(!searchData.get(selectedPosition).m.equals("")) {
				size++;
				actionCodes += "m";
			}
			if(!searchData.get(selectedPosition).e.equals("")) {
				size++;
				actionCodes += "e";
			}
			if(!searchData.get(selectedPosition).w.equals("")) {
				size++;
				actionCodes += "w";
			}
			// Two fixed entries, add point and end point, follow the optional ones, which is why
			// 'l' and 'c' always end the codes.
			String[] items = new String[size+2];
			actionCodes += "l";
			actionCodes += "c";

			int index = 0;
			if(!searchData.get(selectedPosition).pbr.equals("0") && !searchData.get(selectedPosition).pbr.equals("1")) {
				items[index++] = getResources().getString(R.string.objects);
			}
			if(!searchData.get(selectedPosition).t.equals("")) {
				items[index++] = searchData.get(selectedPosition).t;
			}
			if(!searchData.get(selectedPosition).m.equals("")) {
				items[index++] = searchData.get(selectedPosition).m;
			}
			if(!searchData.get(selectedPosition).e.equals("")) {
				items[index++] = searchData.get(selectedPosition).e;
			}
			if(!searchData.get(selectedPosition).w.equals("")) {
				items[index++] = searchData.get(selectedPosition).w;
			}

			items[index++] = getResources().getString(R.string.add_poi);
			items[index] = getResources().getString(R.string.end_point);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(searchData.get(selectedPosition).s1);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					SearchableActivity.this.removeDialog(LONG_DIALOG);
					// If t, m, e and w are all empty, the follow-up uses type "1"; otherwise it
					// uses type "2". Either way it searches pid in mode 2, and type stays changed
					// for later searches.
					if(actionCodes.charAt(item) == 'p') {
						if(searchData.get(selectedPosition).e.equals("")
								&& searchData.get(selectedPosition).m.equals("")
								&& searchData.get(selectedPosition).t.equals("")
								&& searchData.get(selectedPosition).w.equals("")) {
							type = "1";
							doMySearch(searchData.get(selectedPosition).pid, 2);
						}else {
							type = "2";
							doMySearch(searchData.get(selectedPosition).pid, 2);
						}

					}else if(actionCodes.charAt(item) == 't') {
						// Spaces are removed so that the tel: URI holds one digit string; the
						// dialer opens with the number, it does not place a call.
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+searchData.get(selectedPosition).t.replaceAll(" ", "")));
						startActivity(intent);
					}else if(actionCodes.charAt(item) == 'm') {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+searchData.get(selectedPosition).m.replaceAll(" ", "")));
						startActivity(intent);
					} else if(actionCodes.charAt(item) == 'e') {
						Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+searchData.get(selectedPosition).e));
						startActivity(Intent.createChooser(intent, getResources().getString(R.string.email)));
					}else if(actionCodes.charAt(item) == 'w') {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+searchData.get(selectedPosition).w));
						startActivity(intent);
					}else if(actionCodes.charAt(item) == 'l') {
						SearchData sd = searchData.get(selectedPosition);
						// check returning true means no matching point is stored yet; only then is
						// the item saved with id 0 and its coordinates as strings.
						boolean check = pds.check(sd.x+"", sd.y+"", sd.s1);
						if(check) {
							check = pds.addPoi(new PoiData(0,sd.x+"",sd.y+"", sd.s1, sd.s2, sd.t, sd.m, sd.e, sd.w));
							if(check) {
								showToast(getResources().getString(R.string.poi_added));
							}else {
								showToast(getResources().getString(R.string.poi_error2));
							}
						}else {
							showToast(getResources().getString(R.string.poi_duplicate));
						}
					}else if(actionCodes.charAt(item) == 'c') {
						SearchableActivity.this.finish();
						// Shifts x up and flips y around 262144 (256*1024). For example, x 1000
						// and y 500 give (263144, 261644). The start-point dialog is then posted
						// to the main activity.
						JalleRex.instance.endPoint = new MapPos(searchData.get(selectedPosition).x+256*1024.0, 256*1024.0-searchData.get(selectedPosition).y);
						handler.post(new Runnable() {
							@Override
							public void run() {
								JalleRex.instance.showDialog(JalleRex.START_POINT_DIALOG5);
							}
						});
					}
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					SearchableActivity.this.removeDialog(LONG_DIALOG);
				}
			});
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) {
						SearchableActivity.this.removeDialog(LONG_DIALOG);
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
	 * Row views read searchData and density from the enclosing activity, so the list must be set
	 * before the adapter is attached.
	 */
	class SearchbleAdapter extends BaseAdapter {
		Context context;

		public SearchbleAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return searchData.size();
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup parent) {
			// Builds a new SearchableView for position i on every call and ignores convertView.
			return new SearchableView(context, i);
		}

		class SearchableView extends LinearLayout {
			private SearchData sd;
			/**
			 * The first state matches not pressed and the second matches pressed; t1Color is blue
			 * at rest and dark grey when pressed.
			 */
			private ColorStateList t1Color = new ColorStateList(new int[][]{ 
					new int[]{ -android.R.attr.state_pressed },
					new int[]{ android.R.attr.state_pressed }
			}, new int[] { Color.rgb(23, 144, 239), Color.rgb(67, 67, 67) }
			);

			private ColorStateList t2Color = new ColorStateList(new int[][]{ 
					new int[]{ -android.R.attr.state_pressed },
					new int[]{ android.R.attr.state_pressed }
			}, new int[] { Color.rgb(67, 67, 67), Color.rgb(67, 67, 67) }
			);

			private ColorStateList t3Color = new ColorStateList(new int[][]{ 
					new int[]{ -android.R.attr.state_pressed },
					new int[]{ android.R.attr.state_pressed }
			}, new int[] { Color.rgb(54, 128, 54), Color.rgb(67, 67, 67) }
			);

			public SearchableView(Context context, int i) {
				super(context);
				setOrientation(LinearLayout.VERTICAL);
				setBackgroundColor(Color.rgb(249, 244, 242));

				sd = searchData.get(i);

				TextView t1 = new TextView(context);
				t1.setText(sd.s1);
				t1.setTextSize(18);
				t1.setTypeface(null, Typeface.BOLD);
				t1.setTextColor(t1Color);
				// dp values become pixels rounded to the nearest whole number; at density 2.0, 24
				// dp is 48.5 and becomes 48 px.
				t1.setPadding((int)(24 * density + 0.5f), (int)(8 * density + 0.5f), (int)(24 * density + 0.5f), (int)(0 * density + 0.5f));
				addView(t1, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));

				if(!sd.oldName.equals("")) {
					TextView t7 = new TextView(context);
					t7.setText("Stari naziv: "+sd.oldName);
					t7.setTextSize(16);
					t7.setTypeface(null, Typeface.NORMAL);
					t7.setTextColor(t2Color);
					t7.setPadding((int)(24 * density + 0.5f), (int)(0 * density + 0.5f), (int)(24 * density + 0.5f), (int)(0 * density + 0.5f));
					addView(t7, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));
				}

				String pbrText = "";
				// Needs pbr to parse as an int. 2 to 4 use objects2 and 5 to 20 use objects3.
				// Larger values go by their last digits: "111" and "100" use objects3, "21" uses
				// objects4, and "23" uses objects2.
				if(!sd.pbr.equals("0")  && !sd.pbr.equals("1")) {
					int pbrI = Integer.parseInt(sd.pbr);
					pbrText = pbrI+" ";
					if(pbrI >= 2 && pbrI <= 4) {
						pbrText += context.getResources().getString(R.string.objects2);
					}else if(pbrI >= 5 && pbrI <= 20) {
						pbrText += context.getResources().getString(R.string.objects3);
					}else if(sd.pbr.endsWith("11")) {
						pbrText += context.getResources().getString(R.string.objects3);
					}else if(sd.pbr.endsWith("1")) {
						pbrText += context.getResources().getString(R.string.objects4);
					}else if(sd.pbr.endsWith("0")) {
						pbrText += context.getResources().getString(R.string.objects3);
					}else {
						if(sd.pbr.endsWith("2") || sd.pbr.endsWith("3") || sd.pbr.endsWith("4")) {
							pbrText += context.getResources().getString(R.string.objects2);
						}else {
							pbrText += context.getResources().getString(R.string.objects3);
						}
					}

				}

				if(!pbrText.equals("")) {
					TextView t5 = new TextView(context);
					t5.setText(pbrText);
					t5.setTextSize(16);
					t5.setTextColor(t3Color);
					t5.setTypeface(null, Typeface.NORMAL);
					t5.setPadding((int)(24 * density + 0.5f), (int)(0 * density + 0.5f), (int)(24 * density + 0.5f), (int)(0 * density + 0.5f));
					addView(t5, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));
				}

				if(!sd.s2.equals("")) {
					TextView t2 = new TextView(context);
					t2.setText(sd.s2);
					t2.setTextSize(16);
					t2.setTypeface(null, Typeface.NORMAL);
					t2.setTextColor(t2Color);
					t2.setPadding((int)(24 * density + 0.5f), (int)(0 * density + 0.5f), (int)(24 * density + 0.5f), (int)(0 * density + 0.5f));
					addView(t2, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));
				}

				String t3Text = "";

				// Non-blank t, m, e and w values are joined with newlines in that order, so only t
				// and w give "t\nw"; blank values are skipped, but kept values are not trimmed.
				if(!sd.t.trim().equals("")) {
					if(t3Text.equals(""))
						t3Text += sd.t;
					else
						t3Text += "\n"+sd.t;
				}
				if(!sd.m.trim().equals("")) {
					if(t3Text.equals(""))
						t3Text += sd.m;
					else
						t3Text += "\n"+sd.m;
				}
				if(!sd.e.trim().equals("")) {
					if(t3Text.equals(""))
						t3Text += sd.e;
					else
						t3Text += "\n"+sd.e;
				}
				if(!sd.w.trim().equals("")) {
					if(t3Text.equals(""))
						t3Text += sd.w;
					else
						t3Text += "\n"+sd.w;
				}

				if(!t3Text.equals("")) {
					TextView t3 = new TextView(context);
					t3.setText(t3Text);
					t3.setTextSize(14);
					t3.setTypeface(null, Typeface.NORMAL);
					t3.setTextColor(t1Color);
					t3.setPadding((int)(24 * density + 0.5f), (int)(0 * density + 0.5f), (int)(24 * density + 0.5f), (int)(0 * density + 0.5f));
					addView(t3, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));
				}
				
				// An empty 1 sp text with 10 dp top padding adds space under each row.
				TextView t4 = new TextView(context);
				t4.setText("");
				t4.setTextSize(1);
				t4.setTypeface(null, Typeface.NORMAL);
				t4.setTextColor(t1Color);
				t4.setPadding((int)(24 * density + 0.5f), (int)(10 * density + 0.5f), (int)(24 * density + 0.5f), (int)(0 * density + 0.5f));
				addView(t4, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));

			}
		}
	}

	class SearchableAdapter2 extends BaseAdapter {
		Context context;

		public SearchableAdapter2(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// One extra row for the header inflated at position 0; row i shows searchDYM.get(i-1).
			return searchDYM.size()+1;
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup parent) {
			View v;
			if(i == 0){
				LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.dymheader, parent, false);
			}else {
				v = new SearchableView2(context, i);
			}
			return v;
		}

		class SearchableView2 extends LinearLayout {
			private ColorStateList myColorStateList = new ColorStateList(new int[][]{ 
					new int[]{ -android.R.attr.state_pressed },
					new int[]{ android.R.attr.state_pressed }
			}, new int[] { Color.rgb(67, 67, 67), Color.rgb(67, 67, 67) }
			);
			private ColorStateList t1Color = new ColorStateList(new int[][]{ 
					new int[]{ -android.R.attr.state_pressed },
					new int[]{ android.R.attr.state_pressed }
			}, new int[] { Color.rgb(23, 144, 239), Color.rgb(67, 67, 67) }
			);

			public SearchableView2(Context context, int i) {
				super(context);
				setOrientation(LinearLayout.VERTICAL);
				setBackgroundColor(Color.rgb(249, 244, 242));


				TextView t = new TextView(context);
				t.setText(searchDYM.get(i-1));
				t.setTextSize(18);
				t.setTextColor(t1Color);
				t.setGravity(Gravity.CENTER_VERTICAL);
				t.setTypeface(null, Typeface.BOLD);
				t.setPadding((int)(24 * density + 0.5f), (int)(8 * density + 0.5f), (int)(24 * density + 0.5f), (int)(8 * density + 0.5f));
				addView(t, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
			}
		}
	}

	/**
	 * Both handlers set a new adapter on the list; their messages carry no data, only the signal
	 * to rebuild from the current fields.
	 */
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setListAdapter(new SearchbleAdapter(SearchableActivity.instance));
			listView.setBackgroundColor(Color.rgb(249, 244, 242));
		}
	};

	final Handler handlerDYM = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setListAdapter(new SearchableAdapter2(SearchableActivity.instance));
		}
	};

	/**
	 * Set only by the error and nothing-found paths to tell onDestroy not to reset the shared
	 * flags.
	 */
	private boolean isFinished = false;
}
