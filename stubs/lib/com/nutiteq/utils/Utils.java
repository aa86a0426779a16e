// Stand-in for the map engine's utilities: URL-encoding of query text.
package com.nutiteq.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utils {
	/** UTF-8 percent-encoding; a space becomes %20. */
	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
