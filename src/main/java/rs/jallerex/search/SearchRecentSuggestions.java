package rs.jallerex.search;

import android.content.Context;

/**
 * The search history kept by the provider that the authority names.
 */
public class SearchRecentSuggestions extends android.provider.SearchRecentSuggestions {

	public SearchRecentSuggestions(Context context, String authority, int mode) {
		super(context, authority, mode);
	}
}
