package rs.jallerex;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Holds the recent searches that android.provider.SearchRecentSuggestions keeps and clears.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "rs.jallerex.SearchSuggestionProvider";
	public final static int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;

	public SearchSuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
