/*
 * Splits the query part of a URL into a map from decoded keys to string values.
 */
package url.query;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class QueryParser {


    public static Map<String, Object> parseQuery(String url) {
        // Only the text between the first and second question marks is parsed; a URL without a
        // question mark yields an empty map.
        String[] urlParts = url.split("\\?");
        Map<String, Object> query_pairs = new HashMap<>();
        if (urlParts.length > 1) {
            String query = urlParts[1];
            int start = 0;
            while (start < query.length()) {
                // Empty segments such as && are skipped one character at a time.
                if (query.charAt(start) == '&') {
                    start++;
                } else {
                    int firstAmpersand = query.indexOf('&', start);
                    int firstEquals = query.indexOf('=', start);

                    String key;
                    String value = "";
                    // Last pair: without an equals sign, the rest of the text is a key with an
                    // empty value.
                    if (firstAmpersand < 0) {
                        if (firstEquals < 0) {
                            // Plus signs become spaces before percent-decoding, so %2B still
                            // decodes to a literal plus.
                            key = Uri.decode(query.substring(start).replace('+', ' '));
                        } else {
                            key = Uri.decode(query.substring(start, firstEquals).replace('+', ' '));
                            value = Uri.decode(query.substring(firstEquals + 1).replace('+', ' '));
                        }

                        // The first occurrence of a key wins, so x=1&x=2 keeps 1.
                        if (!query_pairs.containsKey(key)) {
                            query_pairs.put(key, value);
                        }

                        break;
                    } else if (firstEquals >= 0 && firstEquals <= firstAmpersand) {
                        // The equals sign comes before the next ampersand, so this segment splits
                        // into a key and a value.
                        key = Uri.decode(query.substring(start, firstEquals).replace('+', ' '));
                        value = Uri.decode(query.substring(firstEquals + 1, firstAmpersand).replace('+', ' '));
                        if (!query_pairs.containsKey(key)) {
                            query_pairs.put(key, value);
                        }
                    } else {
                        // No equals sign comes before the next ampersand, as for flag in flag&x=1,
                        // so the segment is a bare key with an empty value.
                        key = Uri.decode(query.substring(start, firstAmpersand).replace('+', ' '));
                        if (!query_pairs.containsKey(key)) {
                            query_pairs.put(key, "");
                        }
                    }

                    start = firstAmpersand + 1;
                }
            }
        }

        return query_pairs;
    }
}
