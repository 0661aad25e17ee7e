/*
 * Static helpers for strings that hold URLs or file names: file-extension lookup with a sanitized
 * retry, URL encoding and decoding, cutting a URL down to its host, protocol, port or leading
 * directory, and splitting a query string into a map. Most methods catch failures and return
 * either the input unchanged or null, so callers get no exception for a malformed URL.
 */
package lib.utils;

import android.webkit.MimeTypeMap;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class UriUtil {
    public static String getFileExtension(String toCheck) {
        try {
            String extension = MimeTypeMap.getFileExtensionFromUrl(toCheck);
            if (extension != null && !extension.equals("")) {
                return extension;
            } else {
                // Retried after sanitizeFileName replaces characters such as spaces and quotes
                // with '_', for names where the first lookup gives null or an empty string; any
                // exception yields null.
                return MimeTypeMap.getFileExtensionFromUrl(UriUtil.sanitizeFileName(toCheck));
            }
        }
        catch(Exception oops) {
            return null;
        }
    }
    public static String sanitizeFileName(String name) {
        // Every char in this list, including the control characters 0x0 to 0x1f, becomes '_'; all
        // other characters, '/' among them, are kept, so path separators survive.
        byte[] rawChars = { ';', ' ', '"', '<', '>', '|', 0x0, 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9, 0xa, 0xb, 0xc, 0xd, 0xe, 0xf, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x1b, 0x1c, 0x1d, 0x1e, 0x1f, ':', '*', '\\' };
        for (byte rawChar : rawChars) {
            char c = (char) rawChar;
            name = name.replace(c, '_');
        }
        return name;
    }
    public static String encodeUrl(String url) {
        try {
            // URLEncoder form-encodes, so a space becomes '+' and '/' becomes "%2F"; on failure
            // the input is returned unchanged.
            url = URLEncoder.encode(url, "UTF8");
        } catch (Exception e) {}
        return url;
    }
    public static String decodeUrl(String url) {
        try {
            // '+' decodes to a space; malformed input such as a lone '%' makes decode throw, and
            // the input comes back as given.
            url = URLDecoder.decode(url, "UTF8");
        } catch (Exception e) {}
        return url;
    }
    public static String parseHost(String url) {
        try {
            URL u = new URL(url);
            return u.getHost();
        }  catch (Exception e) {}
        return null;
    }
    public static String parseHostWithProtocol(String url) {
        try {
            URL u = new URL(url);
            url = String.format("%s://%s", u.getProtocol(), u.getHost());
        }  catch (Exception e) {}
        return url;
    }
    public static String parseHostWithProtocolPort(String url) {
        try {
            URL u = new URL(url);
            url = String.format("%s://%s:%s", u.getProtocol(), u.getHost(), u.getPort() == -1 ? u.getDefaultPort() : u.getPort());
        }  catch (Exception e) {}
        return url;
    }
    public static String parseHostWithDirFirst(String url) {
        try {
            URL u = new URL(url);
            String path = u.getPath();
            if (path.lastIndexOf("/") != 0) {
                path = path.substring(0, path.indexOf("/", 1));
            }
            url = String.format("%s://%s%s", u.getProtocol(), u.getHost(), path);
        }  catch (Exception e) {}
        return url;
    }
    public static String parseHostWithDirPath(String url) {
        try {
            url = url.substring(0, url.lastIndexOf("/"));
        }  catch (Exception e) {}
        return url;
    }
    public static Map<String, String> getUrlMap(String url) throws UnsupportedEncodingException {
        URL u = null;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        // A malformed URL leaves u null, so an empty map is returned after the stack trace is
        // printed.
        if (u == null || u.getQuery() == null) return query_pairs;
        String query = u.getQuery();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            // Each pair is split at its first '=', so "a=b=c" maps "a" to "b=c", and a pair with no
            // '=' maps to "". A repeated key overwrites the earlier value but keeps its first
            // position in the LinkedHashMap.
            int idx = pair.indexOf("=");
            query_pairs.put(URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), "UTF-8"), idx < 0 ? "" : URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }
}
