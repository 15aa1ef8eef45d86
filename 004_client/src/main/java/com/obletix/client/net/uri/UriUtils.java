package com.obletix.client.net.uri;

import com.obletix.client.function.Function;
import com.obletix.client.net.http.HttpClientException;
import com.obletix.client.net.http.request.impl.HttpRequest;
import com.obletix.client.net.uri.impl.UriSchemeToImpl;
import com.obletix.client.utils.FunctionalUtils;
import com.obletix.client.utils.Maybe;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;
import com.obletix.client.utils.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UriUtils {

  private static final String HTTP_SCHEME_AS_STRING = "http";
  public static final String HTTPS_SCHEME_AS_STRING = "https";

  public static final Character DEFAULT_QUERY_PARAMETER_SEPARATOR = '&';
  private static final Character DEFAULT_QUERY_PARAMETER_DELIMITER = '?';
  private static final String LOCAL_IPV6_ADDRESS = "::1";
  private static final Set<String> LOCAL_IPV4_ADDRESSES = new HashSet<String>(Arrays.asList("localhost",
                                                                                           "127.0.0.1",
                                                                                           "0.0.0.0"));

  /**
   * The encoder is applied to the name and value only, never to the url; "a?x" with b and c gives
   * "a?x&b=c", and the pair is appended after any fragment the url has.
   */
  public static String addQueryParameter(String url, Function<String, String> encoder, String paramName, String paramValue) {
    // use '&' when the url already carries a query, even a valueless flag or a lone '?', '?' otherwise
    String pattern = url.contains("?") ? "%s&%s=%s" : "%s?%s=%s";

    return StringUtils.format(pattern, url, encoder.apply(paramName), encoder.apply(paramValue));
  }

  /**
   * Drops the old query, keeps the fragment and inserts the new query before it: "a?x=1#f" with
   * "y=2" gives "a?y=2#f", while a blank query or a lone "?" gives "a#f".
   */
  public static String replaceQuery(String url, String query) {
    if (!StringUtils.isBlank(url)) {
      String fragment = "";
      // The fragment is cut off first so that a '?' inside it is not taken for the start of the
      // query.
      int findex = url.indexOf('#');
      if (findex != -1) {
        fragment = url.substring(findex);
        url = url.substring(0, findex);
      }

      int qindex = url.indexOf(DEFAULT_QUERY_PARAMETER_DELIMITER);
      if (qindex != -1) {
        url = url.substring(0, qindex);
      }

      if (!StringUtils.isBlank(query) && !"?".equals(query)) {
        if (query.startsWith("?")) {
          url = url.concat(query);
        } else {
          url = url.concat("?").concat(query);
        }
      }

      return url + fragment;
    }

    // With a blank url the result is just the query with a leading '?', or null when the query is
    // blank too.
    if (!StringUtils.isBlank(query)) {
      return query.startsWith("?") ? query : "?".concat(query);
    }

    return null;
  }

  /**
   * Keeps everything before the first '/' and appends the path as given, adding no separator:
   * "h/a/b" with "/c" gives "h/c", and "h" with "/c" also gives "h/c".
   */
  static String replaceAbsolutePath(String url, String path) {
    if (!StringUtils.isBlank(url)) {
      int index = url.indexOf('/');
      if (index == -1) {
        return StringUtils.isBlank(path) ? url : url.concat(path);
      }

      url = url.substring(0, index);
      return StringUtils.isBlank(path) ? url : url.concat(path);
    }

    return path;
  }

  /**
   * Keeps everything up to and including the last '/': "h/a/b" with "c" gives "h/a/c". A url with
   * no '/' gets one added ("h" with "c" gives "h/c"), and a blank path leaves "h/a/".
   */
  public static String replaceRelativePath(String url, String path) {
    if (!StringUtils.isBlank(url)) {
      int index = url.lastIndexOf('/');
      if (index == -1) {
        return StringUtils.isBlank(path) ? url : url.concat("/").concat(path);
      }

      url = url.substring(0, index).concat("/");
      return StringUtils.isBlank(path) ? url : url.concat(path);
    }

    return path;
  }

  public static String printUri(UriTo uri, SchemePrintOption schemePrintOption) {
    return printUri(uri, schemePrintOption, QueryPrintOption.PRINT_QUERY);
  }

  public enum QueryEncodingOption {
    ENCODE_QUERY_COMPONENTS,
    DONT_ENCODE_QUERY_COMPONENTS
  }

  public enum QueryPrintOption {
    PRINT_QUERY,
    DONT_PRINT_QUERY
  }

  /**
   * The three flags are, in constructor order, print scheme, print host and print a default scheme
   * when none is set; printUri compares against the constants themselves rather than reading these
   * fields.
   */
  public enum SchemePrintOption {
    PRINT_SCHEME(true, true, false),
    PRINT_SCHEME_DEFAULT(true, true, true),
    DONT_PRINT_SCHEME(false, true, false),
    DONT_PRINT_HOST(false, false, false);

    private SchemePrintOption(boolean shouldPrintScheme, boolean shouldPrintHost, boolean shouldPrintDefaultSchemeIfNull) {
      this.shouldPrintScheme = shouldPrintScheme;
      this.shouldPrintHost = shouldPrintHost;
      this.shouldPrintDefaultSchemeIfNull = shouldPrintDefaultSchemeIfNull;
    }

    public final boolean shouldPrintScheme;
    public final boolean shouldPrintHost;
    public final boolean shouldPrintDefaultSchemeIfNull;
  }

  /**
   * Returns "" for a null or empty query, otherwise "?" followed by the joined items. Items (a,1),
   * (b,null) and a disabled (c,2) give "?a=1&b". The '?' is written even when every item is
   * filtered out.
   */
  public static String printQuery(UriQueryTo query, Function<String, String> encoder, QueryEncodingOption encodingOption) {
    if ((query == null) || Objects.isNullOrEmpty(query.getItems())) {
      return "";
    }

    final boolean shouldEncodeQueryComponents = (encodingOption == QueryEncodingOption.ENCODE_QUERY_COMPONENTS);

    List<String> parametersAsString = Sequence.of(query.getItems())
        .filter(value -> (value != null) && value.isEnabled() && !StringUtils.isBlank(value.getName()))
        .map(queryParameter -> {
          // Items already marked encoded are never passed through the encoder again, even when
          // encoding is requested.
          boolean shouldEncodeComponent = shouldEncodeQueryComponents && !queryParameter.isEncoded();

          String encodedName = Maybe.ofNullable(queryParameter.getName())
              .map(name -> shouldEncodeComponent ? encoder.apply(name) : name)
              .orElse("");

          String encodedValue = Maybe.ofNullable(queryParameter.getValue())
              .map(value -> {
                String parameterValue = shouldEncodeComponent ? encoder.apply(value) : value;

                // A value that is blank after encoding prints the name alone, so "b=" is never
                // produced.
                return StringUtils.isBlank(parameterValue) ? "" : "=" + parameterValue;
              })
              .orElse("");

          return StringUtils.format("%s%s", encodedName, encodedValue);
        })
        .toList();

    // The query's own delimiter wins, and '&' is used only when it is null.
    String delimiter = Maybe.ofNullable(query.getDelimiter())
        .map(new Function<Character, String>() {
          @Override public String apply(Character delimiter) {
            return String.valueOf(delimiter);
          }
        })
        .orElse(DEFAULT_QUERY_PARAMETER_SEPARATOR.toString());

    return StringUtils.format("?%s", StringUtils.joiner(parametersAsString).joinWith(delimiter));
  }

  /**
   * Returns "" for a null uri. A scheme is written with PRINT_SCHEME only when one is set, and
   * always with PRINT_SCHEME_DEFAULT, which falls back to DEFAULT_SCHEME. Host and path are then
   * joined with no separator added, followed by the query as stored and "#" plus the fragment.
   */
  public static String printUri(UriTo uri, SchemePrintOption schemePrintOption, QueryPrintOption queryPrintOption) {
    if (uri == null) {
      return "";
    }

    StringBuilder uriAsString = new StringBuilder();
    String path = uri.getPath();

    if (((schemePrintOption == SchemePrintOption.PRINT_SCHEME) && (uri.getScheme() != null))
        || (schemePrintOption == SchemePrintOption.PRINT_SCHEME_DEFAULT)) {
      uriAsString.append(Maybe.ofNullable(uri.getScheme()).orElse(UriSchemeToImpl.DEFAULT_SCHEME).getName());

      // A path that already starts with "://" supplies the separator itself, so it is not doubled.
      if (StringUtils.isBlank(path) || !path.startsWith("://")) {
        uriAsString.append("://");
      }
    }

    uriAsString.append(Maybe.ofNullable(uri.getHost())
                           .orElse(""))
               .append(Maybe.ofNullable(path)
                           .orElse(""));

    // The identity encoder together with DONT_ENCODE means the query items are written exactly as
    // stored.
    if ((QueryPrintOption.PRINT_QUERY == queryPrintOption) && (uri.getQuery() != null)) {
      uriAsString.append(printQuery(uri.getQuery(), FunctionalUtils.identity(),
                                    QueryEncodingOption.DONT_ENCODE_QUERY_COMPONENTS));
    }

    if (uri.getFragment() != null) {
      uriAsString.append("#")
                 .append(uri.getFragment());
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
      url = "http://" + url;
    }

    return url;
  }

  /**
   * This and the checks below ignore surrounding whitespace and letter case and return false for
   * blank input.
   */
  public static boolean isHttp(String uri) {
    return !StringUtils.isBlank(uri) && uri.trim().toLowerCase().startsWith("http://");
  }

  public static boolean isHttps(String uri) {
    return !StringUtils.isBlank(uri) && uri.trim().toLowerCase().startsWith("https://");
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
        requestUri.setScheme(UriSchemeToImpl.HTTPS_SCHEME);
        requestUri.setHost(requestUri.getHost().trim().substring("https://".length()));
      } else if (isHttp(requestUri.getHost())) {
        requestUri.setScheme(UriSchemeToImpl.HTTP_SCHEME);
        requestUri.setHost(requestUri.getHost().trim().substring("http://".length()));
      } else if (isHttps(requestUri.getPath())) {
        requestUri.setScheme(UriSchemeToImpl.HTTPS_SCHEME);
        requestUri.setPath(requestUri.getPath().trim().substring("https://".length()));
      } else if (isHttp(requestUri.getPath())) {
        requestUri.setScheme(UriSchemeToImpl.HTTP_SCHEME);
        requestUri.setPath(requestUri.getPath().trim().substring("http://".length()));
      }

      // Leaving here skips the HTTP fallback below, whichever branch ran.
      return;
    }

    // An existing scheme is kept, and HTTP is set only when none is present.
    if (requestUri.getScheme() == null) {
      requestUri.setScheme(UriSchemeToImpl.HTTP_SCHEME);
    }
  }

  /**
   * Returns false for a null uri, a blank host, or any string HttpRequest cannot parse. The
   * default scheme is printed so that parse always gets a full URL.
   */
  public static boolean isLoopbackAddress(UriTo uri) {
    if ((uri == null) || StringUtils.isBlank(uri.getHost())) {
      return false;
    }

    String uriString = printUri(uri, SchemePrintOption.PRINT_SCHEME_DEFAULT);

    try {
      HttpRequest request = HttpRequest.parse(uriString.trim());
      if (request.isIp6()) {
        // strip leading zeros of each group and join runs of empty groups so that e.g.
        // 0:0:0:0:0:0:0:1 compares as ::1
        String[] groups = request.getPeerAddress().split(":");
        for (int i = 0; i < groups.length; i++) {
          groups[i] = StringUtils.trimLeft(groups[i], '0');
        }

        // For example, "0:0:0:0:0:0:0:1" trims to ":::::::1", which collapses to "::1".
        return LOCAL_IPV6_ADDRESS.equals(StringUtils.joiner(groups).joinWith(":").replaceAll(":{2,}", "::"));
      } else {
        return LOCAL_IPV4_ADDRESSES.contains(request.getPeerAddress());
      }
    }
    catch (HttpClientException e) {
      return false;
    }
  }

}
