package com.obletix.client.net.uri;

import com.obletix.client.function.BiConsumer;
import com.obletix.client.function.Predicate;
import com.obletix.client.net.http.HttpClientException;
import com.obletix.client.net.http.request.impl.HttpRequest;
import com.obletix.client.net.uri.impl.UriSchemeToImpl;
import com.obletix.client.utils.Maybe;
import com.obletix.client.utils.Sequence;
import com.obletix.client.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;

import static com.obletix.client.utils.StringUtils.format;
import static com.obletix.client.utils.StringUtils.isBlank;
import static com.obletix.client.utils.StringUtils.joiner;
import static java.util.Arrays.asList;

public class UriUtils {
  private static final String HTTP_SCHEME_AS_STRING = "http";
  public static final String HTTPS_SCHEME_AS_STRING = "https";

  public static final Character DEFAULT_QUERY_PARAMETER_SEPARATOR = '&';
  private static final Character DEFAULT_QUERY_PARAMETER_DELIMITER = '?';

  private static final String LOCAL_IPV6_ADDRESS = "::1";
  /**
   * Compared by exact string with the parsed peer address, so other 127.x addresses are not in the
   * set.
   */
  private static final Set<String> LOCAL_IPV4_ADDRESSES = new HashSet<>(asList("localhost", "127.0.0.1", "0.0.0.0"));

  /**
   * The three flags are print scheme, print host, and fall back to the default scheme. printUri
   * only checks whether the option is PRINT_SCHEME or PRINT_SCHEME_DEFAULT.
   */
  public enum SchemePrintOption {
    PRINT_SCHEME(true, true, false), PRINT_SCHEME_DEFAULT(true, true, true),
    DONT_PRINT_SCHEME(false, true, false), DONT_PRINT_HOST(false, false, false);

    public final boolean shouldPrintScheme;
    public final boolean shouldPrintHost;
    public final boolean shouldPrintDefaultSchemeIfNull;

    SchemePrintOption(boolean shouldPrintScheme, boolean shouldPrintHost, boolean shouldPrintDefaultSchemeIfNull) {
      this.shouldPrintScheme = shouldPrintScheme;
      this.shouldPrintHost = shouldPrintHost;
      this.shouldPrintDefaultSchemeIfNull = shouldPrintDefaultSchemeIfNull;
    }
  }

  public enum QueryPrintOption {PRINT_QUERY, DONT_PRINT_QUERY}

  public static String addQueryParameter(String urlString, String paramName, String paramValue) {
    // A URL that already has a "?", even with a valueless flag or nothing after it, gets "&".
    boolean isQuestionMarkDefined = urlString.contains("?");
    final String nextParameterSeparator = isQuestionMarkDefined ? "%s&%s=%s" : "%s?%s=%s";

    return format(nextParameterSeparator, urlString, paramName, paramValue);
  }

  public static String replaceQuery(String url, String query) {
    if (!isBlank(url)) {
      String fragment = "";

      // The fragment is cut off first so that a "?" inside it is not taken for the start of the
      // query.
      int fragmentIndex = url.indexOf('#');

      if (fragmentIndex != -1) {
        fragment = url.substring(fragmentIndex);//fragment start with #
        url = url.substring(0, fragmentIndex);
      }

      int queryIndex = url.indexOf(DEFAULT_QUERY_PARAMETER_DELIMITER);

      if (queryIndex != -1) {
        url = url.substring(0, queryIndex);
      }

      if (!isBlank(query) && !"?".equals(query)) {
        url = query.startsWith("?") ? url.concat(query) : url.concat("?").concat(query);
      }

      return url + fragment;
    } else if (!isBlank(query)) {
      return query.startsWith("?") ? query : "?".concat(query);
    } else {
      return null;
    }
  }

  static String replaceAbsolutePath(String url, String path) {
    if (!isBlank(url)) {
      int index = url.indexOf('/');

      // With no '/' the path is appended as given, so ("host", "/c") gives "host/c".
      if (index == -1) {
        return !isBlank(path) ? url.concat(path) : url;
      }

      url = url.substring(0, index);

      return !isBlank(path) ? url.concat(path) : url;
    }

    return path;
  }

  /**
   * Replaces the last segment by keeping everything up to and including the last '/', so ("a/b/c",
   * "d") gives "a/b/d". With no '/' a separator is added, so ("a", "d") gives "a/d". A blank path
   * keeps the trailing '/', or the url itself when it has none.
   */
  public static String replaceRelativePath(String url, String path) {
    if (!isBlank(url)) {
      int index = url.lastIndexOf('/');

      if (index == -1) {
        return !isBlank(path) ? url.concat("/").concat(path) : url;
      }

      url = url.substring(0, index).concat("/");

      return !isBlank(path) ? url.concat(path) : url;
    }

    return path;
  }

  public static String printUri(final UriTo uri, SchemePrintOption schemePrintOption) {
    return printUri(uri, schemePrintOption, QueryPrintOption.PRINT_QUERY);
  }

  public static String printUri(final UriTo uri, SchemePrintOption schemePrintOption, QueryPrintOption queryPrintOption) {
    if (uri == null) {
      return "";
    }

    final StringBuilder uriAsString = new StringBuilder();

    String path = uri.getPath();

    // A scheme is written when PRINT_SCHEME finds one set. Under PRINT_SCHEME_DEFAULT one is
    // always written, falling back to UriSchemeToImpl.DEFAULT_SCHEME.
    if ((schemePrintOption == SchemePrintOption.PRINT_SCHEME && uri.getScheme() != null)
            || schemePrintOption == SchemePrintOption.PRINT_SCHEME_DEFAULT) {
      uriAsString.append(Maybe.ofNullable(uri.getScheme()).orElse(UriSchemeToImpl.DEFAULT_SCHEME).getName());

      // "://" is left out only when the path itself already begins with it; a blank path always
      // gets it.
      if (isBlank(path) || !path.startsWith("://")) {
        uriAsString.append("://");
      }
    }

    // A null host or path prints as an empty string.
    uriAsString.append(Maybe.ofNullable(uri.getHost()).orElse(""))
               .append(Maybe.ofNullable(path).orElse(""));

    if (QueryPrintOption.PRINT_QUERY == queryPrintOption && uri.getQuery() != null) {
      // Null, disabled and unnamed parameters are filtered out before the index is counted. The
      // first one kept gets "?" and each later one gets the query's delimiter. A value is written
      // only when it is not blank, so enabled a=1, disabled b=2 and enabled c with a blank value
      // give "?a=1&c" when the delimiter is "&".
      Sequence.of(uri.getQuery().getItems())
              .filter(new Predicate<UriQueryParamTo>() {
                @Override
                public boolean test(UriQueryParamTo value) {
                  return value != null && value.isEnabled() && !StringUtils.isBlank(value.getName());
                }
              })
              .each(new BiConsumer<UriQueryParamTo, Integer>() {
                @Override
                public void consume(UriQueryParamTo queryParameter, Integer index) {
                  uriAsString.append(index == 0 ? "?" : uri.getQuery().getDelimiter());

                  if (!StringUtils.isBlank(queryParameter.getName())) {
                    uriAsString.append(queryParameter.getName());
                  }

                  if (!StringUtils.isBlank(queryParameter.getValue())) {
                    uriAsString.append("=").append(queryParameter.getValue());
                  }
                }
              });
    }

    // A non-null fragment is always written, so an empty one still ends the text with "#".
    if (uri.getFragment() != null) {
      uriAsString.append("#").append(uri.getFragment());
    }

    return uriAsString.toString();
  }

  public static String addProtocolIfMissing(String path) {
    String url = path.trim();
    String lowerCaseUrl = path.trim().toLowerCase();

    if (lowerCaseUrl.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }

    if (!isHttp(lowerCaseUrl) && !isHttps(lowerCaseUrl)) {
      url = "http://" + url; // defaulting to http protocol
    }

    return url;
  }

  /**
   * This and the other prefix tests below trim and lowercase before matching, and return false for
   * blank input instead of throwing.
   */
  public static boolean isHttp(String uri) {
    return !isBlank(uri) && uri.trim().toLowerCase().startsWith("http://");
  }

  public static boolean isHttps(String uri) {
    return !isBlank(uri) && uri.trim().toLowerCase().startsWith("https://");
  }

  public static boolean isHttpOrHttps(String uri) {
    return isHttp(uri) || isHttps(uri);
  }

  public static boolean isMailto(String uri) {
    return !isBlank(uri) && uri.trim().toLowerCase().startsWith("mailto:");
  }

  public static boolean isJavascript(String uri) {
    return !isBlank(uri) && uri.trim().toLowerCase().startsWith("javascript:");
  }

  public static void ensureSchemeIsSet(final UriTo requestUri) {
    // The scheme is left out of the print, so the test sees a prefix typed into the host, or into
    // the path when nothing is printed ahead of it.
    String stringUri = UriUtils.printUri(requestUri, UriUtils.SchemePrintOption.DONT_PRINT_SCHEME);

    if (UriUtils.isHttp(stringUri) || UriUtils.isHttps(stringUri)) {
      if (UriUtils.isHttps(requestUri.getHost())) {
        requestUri.setScheme(UriSchemeToImpl.HTTPS_SCHEME);
        requestUri.setHost(requestUri.getHost().trim().substring("https://".length()));
      } else if (UriUtils.isHttp(requestUri.getHost())) {
        requestUri.setScheme(UriSchemeToImpl.HTTP_SCHEME);
        requestUri.setHost(requestUri.getHost().trim().substring("http://".length()));
      } else if (UriUtils.isHttps(requestUri.getPath())) {
        requestUri.setScheme(UriSchemeToImpl.HTTPS_SCHEME);
        requestUri.setPath(requestUri.getPath().trim().substring("https://".length()));
      } else if (UriUtils.isHttp(requestUri.getPath())) {
        requestUri.setScheme(UriSchemeToImpl.HTTP_SCHEME);
        requestUri.setPath(requestUri.getPath().trim().substring("http://".length()));
      }
    } else {
      // With no typed prefix, a missing scheme defaults to HTTP and an existing scheme is left
      // alone.
      if (requestUri.getScheme() == null) {
        requestUri.setScheme(UriSchemeToImpl.HTTP_SCHEME);
      }
    }
  }

  public static boolean isLoopbackAddress(UriTo uri) {
    if (uri == null || isBlank(uri.getHost())) {
      return false;
    }

    // Printed with a scheme, the default one if none is set, so HttpRequest.parse gets a full URL.
    // A parse failure counts as not loopback.
    String uriString = UriUtils.printUri(uri, UriUtils.SchemePrintOption.PRINT_SCHEME_DEFAULT);

    try {
      HttpRequest request = HttpRequest.parse(uriString.trim());

      if (request.isIp6()) {
        // Strips leading zeros from each group and joins runs of empty groups, so
        // "0:0:0:0:0:0:0:1", "::1" and "::01" all become "::1".
        String[] groups = request.getPeerAddress().split(":");

        for (int i = 0; i < groups.length; i++) {
          groups[i] = StringUtils.trimLeft(groups[i], '0');
        }

        return LOCAL_IPV6_ADDRESS.equals(joiner(groups).joinWith(":").replaceAll(":{2,}", "::"));
      } else {
        return LOCAL_IPV4_ADDRESSES.contains(request.getPeerAddress());
      }
    } catch (HttpClientException ignore) {
      return false;
    }
  }
}
