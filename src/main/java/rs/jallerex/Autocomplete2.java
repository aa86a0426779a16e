/*
 * Shows search hints as a ListView of single-line rows and starts a search when one is tapped.
 * setTexts shortens each hint to its first wrapped line, writes the shortened text back into the
 * hint, and then installs a ListAdapter and a click listener. The click is posted to the main
 * looper; it records the search field text and the map focus point and sends the hint's fields as
 * separate extras to SearchableActivity. onMeasure sizes the view from the shorter screen side and
 * the map height, and dispatchDraw adds a shadowed border over the rows. setMapView and
 * setInstance must be called before setTexts.
 */
package rs.jallerex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nutiteq.MapView;
import com.nutiteq.components.MapPos;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class Autocomplete2 extends ListView {

	private Paint paintText = new Paint();
	private HintObject[] hints;
	private JalleRex instance;
	private DisplayMetrics metrics = getResources().getDisplayMetrics();
	private int width;
	private int height;
	private int maxHeight;
	int lineHeight;
	private MapView mapView;
	String[] lista;
	String[] wrappedLines;
	int shadowHeight;
	Paint mShadow;
	/**
	 * Adapter built by setTexts and replaced on each call.
	 */
	ListAdapter adapter;

	public Autocomplete2(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The initial width is the shorter screen side; height starts at screen height minus 64dp
		// until hints arrive.
		if (metrics.heightPixels > metrics.widthPixels) {
			// v portrait modu
			width = metrics.widthPixels;
			height = metrics.heightPixels
					- (int) (64 * metrics.density);
		} else {
			// v landscape
			width = metrics.heightPixels;
			height = metrics.heightPixels
					- (int) (64 * metrics.density);
		}

		// Row height assumed when sizing the list, for example 90px at density 2.
		lineHeight = (int) (45 * metrics.density);
		
		float yInches = metrics.heightPixels / metrics.ydpi;
		float xInches = metrics.widthPixels / metrics.xdpi;
		double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
		// Landscape screens of 6.6 inches or more get 54dp + two thirds of (side - 114dp) + 48dp,
		// and all others get side minus 12dp. At density 1.5 and side 800 this is 81 + (629 / 3) *
		// 2 + 72 = 81 + 418 + 72 = 571.
		if (diagonalInches >= 6.6  && metrics.heightPixels < metrics.widthPixels) {
			// 7inch tablet
			this.width = (int) (54 * metrics.density)
					+ (int) (width - 54 * metrics.density
							- 48 * metrics.density - 12 * metrics.density)
							/ 3
					* 2 + (int) (48 * metrics.density);
		} else {
			this.width = (int) (54 * metrics.density)
					+ (int) ((width - 54 * metrics.density
							- 48 * metrics.density - 12 * metrics.density))
					+ (int) (48 * metrics.density);
		}
		TextView t = new TextView(context);
		// This paint is used only by wrapText, to measure hint text for truncation.
		paintText.setTextSize((15 * metrics.density));
		paintText.setTypeface(t.getTypeface());
		paintText.setAntiAlias(true);
		shadowHeight = 0;
		mShadow = new Paint();
		mShadow.setColor(Color.rgb(209, 215, 220));
		mShadow.setStyle(Paint.Style.STROKE);
		mShadow.setStrokeWidth(1 * metrics.density);
		mShadow.setAntiAlias(true);
		// Shadow layers need a software layer here; the 2dp shadow is added to the measured
		// height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			shadowHeight = (int) (2 * metrics.density);
			mShadow.setShadowLayer(shadowHeight, 0, 0,
					Color.rgb(209, 215, 220));
			setLayerType(LAYER_TYPE_SOFTWARE, mShadow);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (metrics.heightPixels > metrics.widthPixels) {
			// v portrait modu
			width = metrics.widthPixels;
		} else {
			// v landscape
			width = metrics.heightPixels;
		}

		float yInches = metrics.heightPixels / metrics.ydpi;
		float xInches = metrics.widthPixels / metrics.xdpi;
		double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
		if (diagonalInches >= 6.6 && metrics.heightPixels < metrics.widthPixels) {
			// 7inch tablet
			this.width = (int) (54 * metrics.density)
					+ (int) (width - 54 * metrics.density
							- 48 * metrics.density - 12 * metrics.density)
							/ 3
					* 2 + (int) (48 * metrics.density);
		} else {
			this.width = (int) (54 * metrics.density)
					+ (int) ((width - 54 * metrics.density
							- 48 * metrics.density - 12 * metrics.density))
					+ (int) (48 * metrics.density);
		}

		// With no map or no hints, the previous height is kept.
		if (mapView == null || hints == null)
			;
		else {
			// Example: a 900px map at density 2 leaves 756px, so 20 rows of 90px (1800px) are
			// capped at 756, while 5 rows give 450.
			maxHeight = mapView.getHeight() - (int) (72 * metrics.density);
			if (hints.length * lineHeight > maxHeight) {
				height = maxHeight;
			} else {
				height = hints.length * lineHeight;
			}
			invalidate();
		}
		// The extra shadowHeight keeps the bottom border line inside the view.
		setMeasuredDimension(width, height + shadowHeight);
		invalidate();
	}

	public void setMapView(MapView mapView) {
		this.mapView = mapView;
	}

	public void setTexts(HintObject[] hint) {
		hints = hint;
		lista = new String[hints.length];
		// Calls mapView.getHeight(), so setMapView must run before this method.
		maxHeight = mapView.getHeight() - (int) (72 * metrics.density);
		if (hints.length * lineHeight > maxHeight) {
			height = maxHeight;
		} else {
			height = hints.length * lineHeight;
		}
		height = getHeight();
		invalidate();
		
		this.setVisibility(View.VISIBLE);
		// Marks the hint list as open in shared activity state; the click clears this again.
		JalleRex.instance.back = "autocomplete";
		
		ArrayList<String> rowTexts = new ArrayList<String>();
		// Truncated text is written back into hints[i].s, so the adapter shows it and a click
		// sends it as the query.
		for (int i = 0; i < hints.length; i++) {
			// The wrap width is the view width minus 40dp, and only the first wrapped line is
			// shown.
			wrappedLines = wrapText(hints[i].s, paintText, width - (int)(40 * metrics.density),0);
			if (wrappedLines.length > 1) {
				wrappedLines[0] += " ...";
				hints[i].s = wrappedLines[0];
			}
			rowTexts.add(wrappedLines[0]);
		}

		// The adapter holds rowTexts, but getView reads hints[position].s; after the loop both hold
		// the same text.
		adapter = new ListAdapter(instance, R.layout.layers_list_item_left, R.id.text10, rowTexts);
		setAdapter(adapter);
		// Each call installs a new listener that replaces the earlier one; it captures the
		// position and reads hints when it runs.
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				
				// Posting to the main looper runs the search after the click dispatch has
				// returned.
				new Handler(instance.getMainLooper()).post(new Runnable() {
				     @Override
				     public void run() {
				    	hideKeyboard();
				 	// The search field text is saved before searchView.reset() runs further down.
				 	JalleRex.instance.result = JalleRex.instance.searchView.getText().toString().trim();
					JalleRex.instance.focusPoint = JalleRex.instance.mapView.getFocusPoint();
					// The focus point is stored with x shifted and y mirrored by one constant.
					JalleRex.instance.focusPoint = new MapPos(JalleRex.instance.focusPoint.x + 0x40000,
							0x40000 - JalleRex.instance.focusPoint.y);
					String result = hints[position].s;
					final Intent searchIntent = new Intent(Intent.ACTION_SEARCH);
					searchIntent.setClass(instance, SearchableActivity.class);
					searchIntent.putExtra(SearchManager.QUERY, result);
					// Each hint field goes in its own extra under these keys.
					searchIntent.putExtra("id", hints[position].id);
					searchIntent.putExtra("type", hints[position].type);
					searchIntent.putExtra("x", hints[position].x);
					searchIntent.putExtra("y", hints[position].y);
					searchIntent.putExtra("more", hints[position].more);
					searchIntent.putExtra("id2", hints[position].id2);
					instance.startActivity(searchIntent);
					JalleRex.instance.searchView.reset();
					JalleRex.instance.back = "";
					// Hides the list once the search has been started.
					setVisibility(View.INVISIBLE);
					
				     }
				});
				
				
			}
		});
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the rows, so the border lies on top of them along all four canvas edges.
		canvas.drawLine(0, 0, canvas.getWidth(), 0, mShadow);
		canvas.drawLine(0, 0, 0, canvas.getHeight(), mShadow);
		canvas.drawLine(0, canvas.getHeight(), canvas.getWidth(), canvas.getHeight(), mShadow);
		canvas.drawLine(canvas.getWidth(), 0, canvas.getWidth(), canvas.getHeight(), mShadow);
	}

	public void reset() {
		this.setVisibility(View.INVISIBLE);
		// Clearing hints makes getView hide the list and makes onMeasure keep its old height.
		hints = null;
	}

	public void setInstance(JalleRex instance) {
		this.instance = instance;
	}
	
	public class ListAdapter extends ArrayAdapter<String> {

		Context context;
		int layoutResourceId;
		ArrayList<String> list;
		/**
		 * Text is grey normally and blue while the row is pressed.
		 */
		private ColorStateList t1Color = new ColorStateList(
				new int[][] { new int[] { -android.R.attr.state_pressed },
						new int[] { android.R.attr.state_pressed } },
				new int[] { Color.rgb(67, 67, 67),
						Color.rgb(23, 144, 239) });
		
		/**
		 * The holder is reassigned on every getView call, so it carries no state from one row to
		 * the next.
		 */
		ListItemHolder holder = null;
		
		public ListAdapter(Context context, int layoutResourceId,
				int textViewResourceId, ArrayList<String> objects) {
			super(context, layoutResourceId, textViewResourceId, objects);
			this.context = context;
			this.layoutResourceId = layoutResourceId;
			this.list = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			holder = null;

			// A new row inflates the layout and stores its TextView in a holder tag; a recycled
			// row reuses that holder.
			if (row == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);

				
				holder = new ListItemHolder();
				holder.text = (TextView) row.findViewById(R.id.text10);
				row.setTag(holder);
			} else {
				
				holder = (ListItemHolder) row.getTag();
			}

			// Rows take at least the list width.
			row.setMinimumWidth(width);
			
			// If the hints were cleared, the list hides itself instead of binding text, and the
			// row is still returned.
			if(hints == null)
				reset();
			else {
				holder.text.setTextColor(t1Color);
				holder.text.setMinimumWidth(width);
				// The position indexes hints directly, which works because setTexts gives the
				// adapter exactly one entry per hint.
				holder.text.setText(hints[position].s);
			}
			return row;
		}

	}
	/**
	 * Same rules as Autocomplete.wrapText: splits on newlines, breaks at the last fitting space,
	 * never splits a word, and empty text gives one empty line.
	 */
	private String[] wrapText(String text, Paint paint, int wrapWidth,
			int currentX) {
		List<String> wt = new LinkedList<String>();
		int len = text.length();
		if (len == 0)
			return (new String[] {""});
		// first marks the start of the current line; last marks the latest space or newline where
		// a break can go.
		int first = 0, last = 0;
		boolean emptylineflag = false;
		for (int i = 0 ; i < len; i++)
			if (text.charAt(i) == '\n') {
				wt.add(text.substring(first, i));
				first = i + 1;
				last = i;
				emptylineflag = false;
			} else if (text.charAt(i) == ' ')
				last = i;
			else if (wrapWidth < 0)
				continue;
			else {
				float segmentWidth = paint.measureText(text, first, i + 1);
				// On the first line, currentX counts as width already used; setTexts passes 0.
				if (((first == 0 && currentX + segmentWidth > wrapWidth) || (first != 0 && segmentWidth > wrapWidth))) {
					if (first >= last && !(first == last && !emptylineflag))
						; // no place to wrap
					else {
						// The break drops the space at last, and the next line starts after it.
						wt.add(text.substring(first, last));
					}

					if (first < last) {
						emptylineflag = false;
						first = last + 1;
					} else
						emptylineflag = true;
				} else
					continue;
			}
		// The text after the last break is always added, so the result is never empty.
		wt.add(text.substring(first));
		return wt.toArray(new String[wt.size()]);
	}
	
	/**
	 * Stores a row's TextView so that getView avoids findViewById when a row is reused.
	 */
	private static class ListItemHolder {
		TextView text;
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Releasing Back hides the keyboard; the event is then handed to dispatchKeyEvent and its
		// result returned.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			hideKeyboard();
		}
		return super.dispatchKeyEvent(event);
	}
	public void hideKeyboard() {
		// Failures such as a null instance or no focused view are ignored.
		try {
			InputMethodManager imm = (InputMethodManager) instance
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					instance.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}
}
