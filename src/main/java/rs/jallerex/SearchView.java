package rs.jallerex;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.SearchRecentSuggestions;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.nutiteq.components.MapPos;
import com.nutiteq.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search box of the main screen. While the user types, hints for the text are fetched around the
 * map centre and shown in Autocomplete2, and the clear button of VoiceView is shown while the box
 * holds text. The search key of the keyboard opens SearchableActivity with the typed text, and
 * keeps the text in the search history when the searchsave setting is on. Call setInstance before
 * the first key.
 */
@SuppressLint("ClickableViewAccessibility")
public class SearchView extends EditText {

	private JalleRex instance;
	// The request of the last typed text; an earlier one is disconnected when a new one starts.
	private Hints hints;

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// One line, with a search key on the keyboard.
		setSingleLine(true);
		setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				JalleRex.instance.voiceView.setIsX(s.length() > 0);
				if (hints != null) {
					hints.disconnect();
					hints = null;
				}
				String text = s.toString().trim();
				if (text.equals("")) {
					JalleRex.instance.autocomplete2.reset();
				} else {
					setNumber(text);
					// The map centre in the server plane: x is moved up by 0x40000 and y is
					// flipped around 0x40000, as for the search itself.
					MapPos fp = JalleRex.instance.mapView.getFocusPoint();
					hints = new Hints(text, (long) (fp.x + 0x40000), (long) (0x40000 - fp.y));
					hints.start();
				}
			}
		});

		setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The search key, or Enter on a hardware keyboard, which comes with a key event.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
						search();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Opens SearchableActivity with the typed text, the same way as a tap on a hint in
	 * Autocomplete2 but with no hint extras, so the text is searched as it is. An empty box only
	 * hides the keyboard.
	 */
	private void search() {
		hideKeyboard();
		String query = getText().toString().trim();
		if (query.equals(""))
			return;
		if (JalleRex.instance.isSearchSave)
			new SearchRecentSuggestions(instance, SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE)
					.saveRecentQuery(query, null);
		JalleRex.instance.result = query;
		JalleRex.instance.focusPoint = JalleRex.instance.mapView.getFocusPoint();
		// x is moved up by 0x40000 and y is flipped around 0x40000, so y 100 becomes 0x40000 - 100.
		JalleRex.instance.focusPoint = new MapPos(JalleRex.instance.focusPoint.x + 0x40000,
				0x40000 - JalleRex.instance.focusPoint.y);
		final Intent searchIntent = new Intent(Intent.ACTION_SEARCH);
		searchIntent.setClass(instance, SearchableActivity.class);
		searchIntent.putExtra(SearchManager.QUERY, query);
		instance.startActivity(searchIntent);
		reset();
		JalleRex.instance.back = "";
	}

	/**
	 * Keeps the house number of the typed text in JalleRex.number, which SearchStreet sends with
	 * the street that is picked: the last word when there are at least two and it is digits with at
	 * most one letter after them, else "". "Kralja Petra 12a" gives "12a", and "Resavska" gives "".
	 * An empty box leaves it as it is, because a picked hint empties the box before the street is
	 * fetched.
	 */
	private void setNumber(String text) {
		String[] words = text.split("\\s+");
		if (words.length >= 2 && words[words.length - 1].matches("\\d+[A-Za-z]?"))
			JalleRex.instance.number = words[words.length - 1];
		else
			JalleRex.instance.number = "";
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// hideKeyboard hides the cursor; a touch on the box brings it back.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			setCursorVisible(true);
		return super.onTouchEvent(event);
	}

	/**
	 * Empties the box. The watcher then hides the hint list and the clear button, and a hint
	 * request still running is dropped.
	 */
	public void reset() {
		setText("");
	}

	public void setInstance(JalleRex instance) {
		this.instance = instance;
	}

	/**
	 * Hides the keyboard and the cursor. JalleRex shows the cursor again with setCursorVisible
	 * when it gives the box the focus.
	 */
	public void hideKeyboard() {
		setCursorVisible(false);
		// getCurrentFocus can be null; the exception is swallowed so hiding never crashes.
		try {
			InputMethodManager imm = (InputMethodManager) instance
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					instance.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Worker thread that fetches the hints for one text. They are shown only if the box still holds
	 * that text when the answer arrives, so a late answer never shows over newer text or an empty
	 * box. Errors are only printed; the list stays as it is.
	 */
	private class Hints extends Thread {
		private Handler handler = new Handler(Looper.getMainLooper());
		private String text;
		private long x, y;
		private URL url;
		private HttpURLConnection conn;
		private BufferedReader reader;

		public Hints(String text, long x, long y) {
			this.text = text;
			this.x = x;
			this.y = y;
		}

		/**
		 * Can be called from another thread to abort. A read that is in progress then fails with an
		 * IOException.
		 */
		public void disconnect() {
			if (conn != null) {
				conn.disconnect();
			}
		}

		private void hints() throws IOException, JSONException {
			try {
				url = new URL("http://mobile-api.citymaps.example/API/SearchHints?text=" + Utils.urlEncode(text)
						+ "&x=" + x + "&y=" + y);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(JalleRex.TIMEOUT);
				conn.setReadTimeout(JalleRex.TIMEOUT);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();

				reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}

				JSONObject jObject = new JSONObject(sb.toString());
				JSONArray array = jObject.getJSONArray("hints");
				final HintObject[] hint = new HintObject[array.length()];
				JSONObject p;
				for (int i = 0; i < hint.length; i++) {
					p = array.getJSONObject(i);
					hint[i] = new HintObject(p.getString("s"), p.getString("id"), p.getString("type"),
							p.getString("x"), p.getString("y"), p.getString("more"), p.getString("id2"),
							p.getString("x1"), p.getString("y1"), p.getString("x2"), p.getString("y2"),
							p.getString("oldName"));
				}
				handler.post(new Runnable() {
					public void run() {
						if (!text.equals(getText().toString().trim()))
							return;
						if (hint.length == 0)
							JalleRex.instance.autocomplete2.reset();
						else
							JalleRex.instance.autocomplete2.setTexts(hint);
					}
				});
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				if (reader != null) {
					reader.close();
				}
			}
		}

		@Override
		public void run() {
			try {
				hints();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
