/* Stand-in for the framework (bali), written from the project's callers; not the maker's code. */
package com.telsaria.bali.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** URL encoding in UTF-8. */
public final class URLEncodeUtils {

    private URLEncodeUtils() {
    }

    public static String encodeUtf8(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
