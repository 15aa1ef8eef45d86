/*
 * Static helpers for URL strings and UriTo objects: string-level rewriting of the query or path,
 * rendering a UriTo as text, case-insensitive scheme prefix tests, and loopback detection.
 * printUri is the hub. ensureSchemeIsSet renders the uri without a scheme to spot an http or https
 * prefix typed into the host or path, then moves it into the scheme field. isLoopbackAddress
 * renders the uri with a scheme and hands the text to HttpRequest.parse.
 */
package com.obletix.client.net.uri;

import com.obletix.client.function.BiConsumer;
import com.obletix.client.function.Predicate;
import com.obletix.client.net.http.HttpClientException;
import com.obletix.client.net.http.request.impl.HttpRequest;
import com.obletix.client.net.uri.impl.UriSchemeToImpl;
import com.obletix.client.utils.Maybe;
import com.obletix.client.utils.Sequence;
import com.obletix.client.utils.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class UriUtils {

    /**
     * printUri compares against the constants themselves, not these flags: only PRINT_SCHEME and
     * PRINT_SCHEME_DEFAULT lead to a scheme being written, and the host is written whatever the
     * option.
     */
    public enum SchemePrintOption {

        PRINT_SCHEME(true, true, false),
        PRINT_SCHEME_DEFAULT(true, true, true),
        DONT_PRINT_SCHEME(false, true, false),
        DONT_PRINT_HOST(false, false, false);

        public final boolean shouldPrintScheme;

        public final boolean shouldPrintHost;

        public final boolean  shouldPrintDefaultSchemeIfNull;

        SchemePrintOption(boolean shouldPrintScheme, boolean shouldPrintHost, boolean shouldPrintDefaultSchemeIfNull) {
            this.shouldPrintScheme = shouldPrintScheme;
            this.shouldPrintHost = shouldPrintHost;
            this.shouldPrintDefaultSchemeIfNull = shouldPrintDefaultSchemeIfNull;
        }
    }

    public static final String HTTP_SCHEME_AS_STRING = "http";

    public static final String HTTPS_SCHEME_AS_STRING = "https";

    private static final String LOCAL_IPV6_ADDRESS = "::1";

    private static final Set<String> LOCAL_IPV4_ADDRESSES = new HashSet<>(Arrays.asList("localhost", "127.0.0.1", "0.0.0.0"));

    /**
     * The fragment is cut off first and re-appended last, so a '?' inside it is never taken for
     * the query. Example: a/b?x=1#f with y=2 gives a/b?y=2#f, while a blank query or a lone ?
     * gives a/b#f. With a blank url, the result is the query with a ? added if missing, or null.
     */
    public static String replaceQuery(String url, String query) {
        if (!StringUtils.isBlank(url)) {

            String fragment = "";

            int findex = url.indexOf('#');
            if (findex != -1) {
                fragment = url.substring(findex);
                url = url.substring(0, findex);
            }

            int qindex = url.indexOf('?');
            if (qindex != -1) {
                url = url.substring(0, qindex);
            }

            if (!StringUtils.isBlank(query) && !"?".equals(query)) {
                url = query.startsWith("?") ? url.concat(query) : url.concat("?").concat(query);
            }

            return url + fragment;

        } else if (!StringUtils.isBlank(query)) {
            return query.startsWith("?") ? query : "?".concat(query);
        } else {
            return null;
        }
    }

    /**
     * Cuts at the first '/', so the url must start with host and port, not a scheme. Example:
     * h:80/a/b with /c gives h:80/c; no slash is inserted. A blank url returns the path as given.
     */
    public static String replaceAbsolutePath(String url, String path) {
        if (!StringUtils.isBlank(url)) {
            int index = url.indexOf('/');
            if (index == -1) {
                return !StringUtils.isBlank(path) ? url.concat(path) : url;
            } else {
                url = url.substring(0, index);
                return !StringUtils.isBlank(path) ? url.concat(path) : url;
            }
        } else {
            return path;
        }
    }

    /**
     * Keeps everything up to and including the last '/': h/a/b with c gives h/a/c, h with c gives
     * h/c, and a blank path leaves h/a/. A blank url returns the path.
     */
    public static String replaceRelativePath(String url, String path) {
        if (!StringUtils.isBlank(url)) {
            int index = url.lastIndexOf('/');
            if (index == -1) {
                return !StringUtils.isBlank(path) ? url.concat("/").concat(path) : url;
            } else {
                url = url.substring(0, index).concat("/");
                return !StringUtils.isBlank(path) ? url.concat(path) : url;
            }
        } else {
            return path;
        }
    }

    /**
     * Writes scheme, host, path, enabled query parameters and fragment, in that order; a null uri
     * gives an empty string, and a null host or path prints as nothing.
     */
    public static String printUri(UriTo uri, SchemePrintOption schemePrintOption) {

        if (uri == null) {
            return "";
        }

        final StringBuilder uriAsString = new StringBuilder();

        String path = uri.getPath();
        // PRINT_SCHEME writes the uri's own scheme only if it has one; PRINT_SCHEME_DEFAULT falls
        // back to UriSchemeToImpl.DEFAULT_SCHEME; the name is lower-cased.
        if ((schemePrintOption == SchemePrintOption.PRINT_SCHEME && uri.getScheme() != null) || schemePrintOption == SchemePrintOption.PRINT_SCHEME_DEFAULT) {
            uriAsString.append(
                    (uri.getScheme() == null
                            ? UriSchemeToImpl.DEFAULT_SCHEME.getName()
                            : uri.getScheme().getName()).toLowerCase()
            );
            // The separator is left out when the path already begins with ://.
            if (StringUtils.isBlank(path) || !path.startsWith("://")) {
                uriAsString.append("://");
            }
        }

        uriAsString
                .append(Maybe.ofNullable(uri.getHost()).orElse(""))
                .append(Maybe.ofNullable(path).orElse(""));

        if (uri.getQuery() != null) {
            Sequence
                    .of(uri.getQuery().getItems())
                    .filter(new Predicate<UriQueryParamTo>() {
                        @Override
                        public boolean test(UriQueryParamTo value) {
                            return value.isEnabled();
                        }
                    })
                    .each(new BiConsumer<UriQueryParamTo, Integer>() {
                        @Override
                        public void consume(UriQueryParamTo queryParameter, Integer index) {
                            // Index 0 gets ? and every later item the query's own delimiter.
                            uriAsString.append(
                                    index == 0
                                            ? "?"
                                            : uri.getQuery().getDelimiter()
                            );
                            // Name and value are each skipped when blank, giving a=1, a alone, or
                            // =1.
                            if (!StringUtils.isBlank(queryParameter.getName())) {
                                uriAsString.append(queryParameter.getName());
                            }
                            if (!StringUtils.isBlank(queryParameter.getValue())) {
                                uriAsString.append("=").append(queryParameter.getValue());
                            }
                        }
                    })
            ;
        }

        // An empty but non-null fragment still adds a lone #.
        if (uri.getFragment() != null) {
            uriAsString.append("#").append(uri.getFragment());
        }

        return uriAsString.toString();
    }

    /**
     * Returns the trimmed text before the first '/'; only if there is none, before the first '?',
     * then the first '#'. So h:8080/a?b gives h:8080. Null, blank or separator-free input comes
     * back untouched.
     */
    public static String extractHostPort(String path) {
        if (path == null || path.trim().isEmpty()) {
            return path;
        }
        int i = path.indexOf('/');
        if (i == -1) {
            i = path.indexOf('?');
            if (i == -1) {
                i = path.indexOf('#');
            }
        }
        if (i != -1) {
            return path.substring(0, i).trim();
        } else {
            return path;
        }
    }

    /**
     * Example: name http with version V11 gives HTTP/1.1. Any other version, V09 included, and a
     * null scheme give an empty string.
     */
    public static String printScheme(UriSchemeTo scheme) {
        if (scheme == null) {
            return "";
        }
        if ("V11".equals(scheme.getVersion())) {
            return scheme.getName().toUpperCase() + "/1.1";
        } else if ("V10".equals(scheme.getVersion())) {
            return scheme.getName().toUpperCase() + "/1.0";
        } else if ("V09".equals(scheme.getVersion())) {
        }
        return "";
    }

    public static String addProtocolIfMissing(String path) {
        String url = path.trim();
        String lowerCaseUrl = path.trim().toLowerCase();
        if (lowerCaseUrl.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (!isHttp(lowerCaseUrl) && !isHttps(lowerCaseUrl)) {
            url = "http://" + url;
        }
        return url;
    }

    /**
     * Query and fragment are dropped and, unlike printUri, the scheme name is not lower-cased; uri
     * must not be null.
     */
    public static String getAbsolutePath(UriTo uri) {

        final StringBuilder sb = new StringBuilder();

        if (uri.getScheme() == null) {
            sb.append(HTTP_SCHEME_AS_STRING);
        } else {
            sb.append(uri.getScheme().getName());
        }

        sb.append("://");

        if (!StringUtils.isBlank(uri.getHost())) {
            sb.append(uri.getHost());
        }

        if (!StringUtils.isBlank(uri.getPath())) {
            sb.append(uri.getPath());
        }

        return sb.toString();
    }

    public static boolean isHttp(String uri) {
        return !StringUtils.isBlank(uri) && uri.trim().toLowerCase().startsWith(HTTP_SCHEME_AS_STRING + "://");
    }
    public static boolean isHttps(String uri) {
        return !StringUtils.isBlank(uri) && uri.trim().toLowerCase().startsWith(HTTPS_SCHEME_AS_STRING + "://");
    }

    public static boolean isHttpOrHttps(String uri) {
        return isHttp(uri) || isHttps(uri);
    }

    public static boolean isMailto(String uri) {
        return !StringUtils.isBlank(uri) && uri.trim().toLowerCase().startsWith("mailto:");
    }

    public static boolean isJavascript(String uri) {
        return !StringUtils.isBlank(uri) && uri.trim().toLowerCase().startsWith("javascript:");
    }

    public static void ensureSchemeIsSet(UriTo requestUri) {

        String stringUri = printUri(requestUri, SchemePrintOption.DONT_PRINT_SCHEME);
        if (isHttp(stringUri) || isHttps(stringUri)) {

            if (isHttps(requestUri.getHost())) {
                requestUri.setScheme(UriSchemeToImpl.valueOf(HTTPS_SCHEME_AS_STRING));
                requestUri.setHost(requestUri.getHost().trim().substring((HTTPS_SCHEME_AS_STRING + "://").length()));
                return;
            }
            if (isHttp(requestUri.getHost())) {
                requestUri.setScheme(UriSchemeToImpl.valueOf(HTTP_SCHEME_AS_STRING));
                requestUri.setHost(requestUri.getHost().trim().substring((HTTP_SCHEME_AS_STRING + "://").length()));
                return;
            }
            if (isHttps(requestUri.getPath())) {
                requestUri.setScheme(UriSchemeToImpl.valueOf(HTTPS_SCHEME_AS_STRING));
                requestUri.setPath(requestUri.getPath().trim().substring((HTTPS_SCHEME_AS_STRING + "://").length()));
                return;
            }
            if (isHttp(requestUri.getPath())) {
                requestUri.setScheme(UriSchemeToImpl.valueOf(HTTP_SCHEME_AS_STRING));
                requestUri.setPath(requestUri.getPath().trim().substring((HTTP_SCHEME_AS_STRING + "://").length()));
                return;
            }

        } else {
            if (requestUri.getScheme() == null) {
                requestUri.setScheme(UriSchemeToImpl.valueOf(HTTP_SCHEME_AS_STRING));
            }
        }
    }

    /**
     * For IPv6, ::0001 splits into "", "", 0001, trims to "", "", 1 and joins back to ::1, a
     * match. 0:0:0:0:0:0:0:0 becomes ::::::: (seven colons), collapses to :: and does not match.
     */
    public static boolean isLoopbackAddress(UriTo uri) {
        if (uri == null || StringUtils.isBlank(uri.getHost())) {
            return false;
        }

        // Scheme, or the default one, is printed so the parser gets a full URL; any parse failure
        // counts as not loopback.
        final String uriString = printUri(uri, SchemePrintOption.PRINT_SCHEME_DEFAULT);

        try {
            final HttpRequest request = HttpRequest.parse(uriString.trim());
            if (request.isIp6()) {
                // strip leading zeros of each group and join runs of empty groups so that e.g.
                // 0:0:0:0:0:0:0:1 compares as ::1
                String[] groups = request.getPeerAddress().split(":");
                for (int i = 0; i < groups.length; i++) {
                    groups[i] = StringUtils.trimLeft(groups[i], '0');
                }
                return LOCAL_IPV6_ADDRESS.equals(StringUtils.joiner(groups).joinWith(":").replaceAll(":{2,}", "::"));
            } else {
                return LOCAL_IPV4_ADDRESSES.contains(request.getPeerAddress());
            }
        } catch (HttpClientException e) {
            return false;
        }
    }
}
