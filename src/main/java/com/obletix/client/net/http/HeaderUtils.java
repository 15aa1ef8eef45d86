/*
 * Searches, counts, compares and edits HTTP header lists held in request and response transfer
 * objects. Most name matches go through areEqualHeaderNames, which trims and ignores case, either
 * directly or through small predicate factories that feed Sequence filter, map, first and toList
 * chains. Lookups on request objects can be limited to enabled headers, while those on plain
 * message-header lists never look at an enabled flag. Content-type helpers cut the value at the
 * first semicolon before comparing. The class keeps no mutable state: its static fields are string
 * constants and function objects without fields.
 */
package com.obletix.client.net.http;

import com.obletix.client.function.BiFunction;
import com.obletix.client.function.Function;
import com.obletix.client.function.Predicate;
import com.obletix.client.net.MessageHeaderTo;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.net.http.response.HttpResponseTo;
import com.obletix.client.net.request.RequestHeaderTo;
import com.obletix.client.utils.Iterables;
import com.obletix.client.utils.Maybe;
import com.obletix.client.utils.NotNull;
import com.obletix.client.utils.Nullable;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;
import com.obletix.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class HeaderUtils {

    public static final String HEADER_HOST_NAME = "Host";
    public static final String HEADER_AUTHORIZATION_NAME = "Authorization";
    public static final String HEADER_LOCATION_NAME = "Location";
    public static final String HEADER_CONTENT_TYPE_NAME = "Content-Type";

    public static final String MEDIA_TYPE_MULTIPART_FORM_DATA = "multipart/form-data";
    public static final String MEDIA_TYPE_WEB_FORM = "application/x-www-form-urlencoded";
    public static final String MEDIA_TYPE_JSON = "application/json";

    /**
     * Returns the value of the first header whose name matches, in list order, or an empty Maybe
     * if none does. The enabled flag is not consulted, and a null name matches only headers whose
     * own name is null.
     */
    public static Maybe<String> findHeaderValue(@NotNull List<MessageHeaderTo> headers, @Nullable final String headerName) {
        return Sequence.of(headers)
                .filter(new Predicate<MessageHeaderTo>() {
                    @Override
                    public boolean test(MessageHeaderTo header) {
                        return areEqualHeaderNames(header.getName(), headerName);
                    }
                })
                .map(new Function<MessageHeaderTo, String>() {

                    @Override
                    public String apply(MessageHeaderTo header) {
                        return header.getValue();
                    }
                })
                .first();
    }

    /**
     * Collects the values of every matching header in list order, keeping duplicates; no enabled
     * filter is applied here, unlike the request overload further down.
     */
    public static List<String> findHeaderValues(@NotNull List<MessageHeaderTo> headers, @Nullable String headerName) {
        return Sequence.of(headers)
                .filter(newPredicateIsHeaderNameEqualTo(headerName))
                .map(new Function<MessageHeaderTo, String>() {

                    @Override
                    public String apply(MessageHeaderTo header) {
                        return header.getValue();
                    }
                })
                .toList();
    }

    /**
     * Sums items across all matching headers, counting each comma-separated part of a value. For
     * example, values "a, b" and "c" give 2 + 1 = 3. A value "a," counts 1 because String.split
     * drops trailing empty strings, while ",a" counts 2.
     */
    public static int getHeaderValueCount(List<MessageHeaderTo> headers, String headerName) {
        return Sequence.of(headers)
                .filter(newPredicateIsHeaderNameEqualTo(headerName))
                .reduce(new BiFunction<Integer, MessageHeaderTo, Integer>() {
                    @Override
                    public Integer apply(Integer seed, MessageHeaderTo header) {
                        return seed + (header.getValue().contains(",") ? header.getValue().split(",").length : 1);
                    }
                }, 0);
    }

    /**
     * True only when a header with this name exists whose enabled state equals the argument.
     * Passing false therefore asks specifically for a disabled header, and an enabled one alone
     * gives false.
     */
    public static boolean hasHeader(@NotNull List<RequestHeaderTo> headers, String headerName, boolean enabled) {
        for (RequestHeaderTo header : headers) {
            if (areEqualHeaderNames(header.getName(), headerName) && enabled == header.isEnabled()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a new list and leaves the input list unchanged, though newHeader itself may have its
     * enabled flag overwritten. Three stages run in order: replace a matching header, else fill an
     * empty template row, else append at the end.
     */
    @NotNull
    public static List<RequestHeaderTo> replaceOrAddHeader(@NotNull List<RequestHeaderTo> headers, @NotNull RequestHeaderTo newHeader) {
        List<RequestHeaderTo> returnValue = new ArrayList<RequestHeaderTo>();

        // try to replace a header
        boolean headerUnset = true;
        // Only the first header that areEqualHeaders accepts is replaced. newHeader takes over its
        // position and its enabled state, and any later matches stay as they are.
        for (RequestHeaderTo currentHeader : headers) {
            if (headerUnset && areEqualHeaders(currentHeader, newHeader)) {
                newHeader.setEnabled(currentHeader.isEnabled());
                returnValue.add(newHeader);
                headerUnset = false;
            } else {
                returnValue.add(currentHeader);
            }
        }
        if (!headerUnset) {
            return returnValue;
        }

        // try to use template headers
        returnValue = new ArrayList<RequestHeaderTo>();
        // Starts over from the input list, because the first pass found nothing to replace and its
        // list is only a copy.
        for (RequestHeaderTo currentHeader : headers) {
            // A template row is the first enabled header whose name and value are both blank. It
            // is swapped for newHeader, which here keeps its own enabled flag. For example,
            // [Accept: x, empty row] plus a new Host header gives [Accept: x, Host].
            if (headerUnset && currentHeader.isEnabled() && StringUtils.isBlank(currentHeader.getName()) && StringUtils.isBlank(currentHeader.getValue())) {
                returnValue.add(newHeader);
                headerUnset = false;
            } else {
                returnValue.add(currentHeader);
            }
        }
        if (!headerUnset) {
            return returnValue;
        }

        // add new header
        returnValue.add(newHeader);
        // Reached only when there was no match and no template row. The add just above put
        // newHeader last, after every input header copied by the second pass.
        return returnValue;
    }

    public static boolean isContentTypeHeader(MessageHeaderTo header) {
        return isHeader(header, HEADER_CONTENT_TYPE_NAME);
    }

    public static boolean isHostHeader(MessageHeaderTo header) {
        return isHeader(header, HEADER_HOST_NAME);
    }

    /**
     * The stored name is trimmed but headerName is not, so a headerName with surrounding spaces
     * never matches. Names that StringUtils.isBlank rejects never match either.
     */
    public static boolean isHeader(MessageHeaderTo header, String headerName) {
        return !StringUtils.isBlank(header.getName()) && headerName.equalsIgnoreCase(header.getName().trim());
    }

    /**
     * Headers that Objects.equals accepts, including both null, count as equal at once. Otherwise
     * the names must match and at least one of the default or enabled flags must agree, so headers
     * differ only when both flags differ. For example, two enabled headers with the same name
     * match even if just one is a default.
     */
    private static boolean areEqualHeaders(@Nullable RequestHeaderTo first, @Nullable RequestHeaderTo second) {
        if (Objects.equals(first, second)) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }

        String firstName = first.getName();
        String secondName = second.getName();

        return areEqualHeaderNames(firstName, secondName) // HTTP Header names are case insensitive
                && (first.isDefault() == second.isDefault() || first.isEnabled() == second.isEnabled());
    }

    private static boolean areEqualHeaderNames(@Nullable String firstHeaderName, @Nullable String secondHeaderName) {
        // Null equals only null. Otherwise both names are trimmed and compared ignoring case, so "
        // content-type " matches "Content-Type".
        return Objects.equals(firstHeaderName, secondHeaderName) || (firstHeaderName != null && secondHeaderName != null && firstHeaderName.trim().equalsIgnoreCase(secondHeaderName.trim()));
    }

    /**
     * Applies the same name test as newPredicateIsHeaderNameEqualTo below, but is typed for
     * request headers so that request-side chains can filter with it.
     */
    private static Predicate<RequestHeaderTo> newPredicateIsRequestHeaderNameEqualTo(final String headerName) {
        return new Predicate<RequestHeaderTo>() {

            @Override
            public boolean test(RequestHeaderTo header) {
                return areEqualHeaderNames(header.getName(), headerName);
            }

        };
    }

    /**
     * Keeps only headers whose enabled flag is set, which gives request lookups their enabled-only
     * behaviour.
     */
    private static Predicate<RequestHeaderTo> newPredicateIsRequestHeaderEnabled() {
        return new Predicate<RequestHeaderTo>() {

            @Override
            public boolean test(RequestHeaderTo header) {
                return header.isEnabled();
            }

        };
    }

    private static Predicate<MessageHeaderTo> newPredicateIsHeaderNameEqualTo(final String headerName) {
        return new Predicate<MessageHeaderTo>() {

            @Override
            public boolean test(MessageHeaderTo header) {
                return areEqualHeaderNames(header.getName(), headerName);
            }

        };
    }

    /**
     * Request overload: drops disabled headers first, then returns the values of all headers that
     * match the name, in order. The list is empty when none match.
     */
    public static List<String> findHeaderValue(HttpRequestTo requestTo, String headerName) {
        return Sequence.of(requestTo.getHeaders())
                .filter(newPredicateIsRequestHeaderEnabled())
                .filter(newPredicateIsRequestHeaderNameEqualTo(headerName))
                .map(GET_REQUEST_HEADER_VALUE)
                .toList();
    }

    /**
     * Gives the same result as the list-based findHeaderValue above: the first matching value,
     * with the enabled flag ignored.
     */
    public static Maybe<String> get(List<MessageHeaderTo> headers, String headerName) {
        return Sequence.of(headers)
                .filter(newPredicateIsHeaderNameEqualTo(headerName))
                .map(GET_HEADER_VALUE)
                .first();
    }

    /**
     * Each element is passed through unchanged as its supertype. The result therefore holds the
     * very same header objects, and edits made through either list's elements are seen by both.
     */
    public static List<MessageHeaderTo> toMessageHeaderTo(List<RequestHeaderTo> headers) {
        return Sequence.of(headers)
                .map(new Function<RequestHeaderTo, MessageHeaderTo>() {
                    @Override
                    public MessageHeaderTo apply(RequestHeaderTo input) {
                        return input;
                    }
                })
                .toList();
    }

    /**
     * For example, a Content-Type of "text/html; charset=utf-8" yields "text/html". Only the first
     * Content-Type header in the list counts.
     */
    public static Maybe<String> getContentTypeValueWithoutParameters(List<MessageHeaderTo> headers) {
        return get(headers, HEADER_CONTENT_TYPE_NAME).map(GET_HEADER_MAIN_VALUE);
    }

    public static Maybe<String> getContentTypeValueWithoutParameters(String headerValue) {
        return Maybe.ofNullable(headerValue).map(GET_HEADER_MAIN_VALUE);
    }

    /**
     * Only the first enabled Content-Type header of the request counts; a disabled one earlier in
     * the list is skipped.
     */
    public static Maybe<String> getContentTypeValueWithoutParameters(HttpRequestTo requestTo) {
        return getContentTypeHeader(requestTo).map(GET_REQUEST_HEADER_VALUE).map(GET_HEADER_MAIN_VALUE);
    }

    /**
     * Takes the first request header with this name whether it is enabled or not, unlike
     * getFirstEnabledHeader below.
     */
    public static Maybe<RequestHeaderTo> getHeader(List<RequestHeaderTo> headers, String headerName) {

        return Sequence.of(headers)
                .filter(newPredicateIsRequestHeaderNameEqualTo(headerName))
                .first();

    }

    public static Maybe<RequestHeaderTo> getContentTypeHeader(HttpRequestTo requestTo) {
        return getFirstEnabledHeader(requestTo, HEADER_CONTENT_TYPE_NAME);
    }

    public static Maybe<MessageHeaderTo> getContentTypeHeader(HttpResponseTo responseTo) {
        // Response headers get no enabled filter here; the first Content-Type header is taken.
        return Sequence.of(responseTo.getHeaders())
                .filter(newPredicateIsHeaderNameEqualTo(HEADER_CONTENT_TYPE_NAME))
                .first();
    }

    /**
     * Compares the main content type while ignoring case and parameters, so "Application/JSON;
     * charset=UTF-8" equals "application/json". A response without a Content-Type header gives
     * false.
     */
    public static boolean isContentTypeEqual(HttpResponseTo response, final String expectedContentType) {
        return getContentTypeHeader(response)
                .map(GET_HEADER_VALUE)
                .map(GET_HEADER_MAIN_VALUE)
                .map(new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(String contentType) {
                        return (contentType == null && expectedContentType == null) || (contentType != null && expectedContentType != null && contentType.equalsIgnoreCase(expectedContentType));
                    }
                })
                .orElse(false);
    }

    private static Maybe<RequestHeaderTo> getFirstEnabledHeader(@NotNull HttpRequestTo requestTo, String headerName) {
        return Sequence.of(requestTo.getHeaders())
                .filter(newPredicateIsRequestHeaderEnabled())
                .filter(newPredicateIsRequestHeaderNameEqualTo(headerName))
                .first();
    }

    /**
     * True if any header name, enabled or not, starts with "if-" once lower-cased, such as
     * If-None-Match. The name is not trimmed, so a leading space hides the prefix.
     */
    public static boolean isConditionalRequest(HttpRequestTo request) {
        return Sequence.of(request.getHeaders())
                .some(new Predicate<RequestHeaderTo>() {
                    @Override
                    public boolean test(RequestHeaderTo header) {
                        return !StringUtils.isBlank(header.getName()) && header.getName().toLowerCase().startsWith("if-");
                    }
                });
    }

    /**
     * Keeps the text before the first semicolon, trimmed, so "multipart/form-data; boundary=x"
     * becomes "multipart/form-data". A null value stays null.
     */
    private static final Function<String, String> GET_HEADER_MAIN_VALUE = new Function<String, String>() {
        @Override
        public String apply(String headerFullValue) {
            return headerFullValue != null
                    ? headerFullValue.split(";")[0].trim()
                    : null;
        }
    };

    private static final Function<MessageHeaderTo, String> GET_HEADER_VALUE = new Function<MessageHeaderTo, String>() {
        @Override
        public String apply(MessageHeaderTo header) {
            return header.getValue();
        }
    };

    private static final Function<RequestHeaderTo, String> GET_REQUEST_HEADER_VALUE = new Function<RequestHeaderTo, String>() {
        @Override
        public String apply(RequestHeaderTo header) {
            return header.getValue();
        }
    };

    /**
     * Checks that the named headers carry the expected comma-separated values. A blank expectation
     * passes at once, and a list with no matching header gives false.
     */
    public static boolean contains(List<MessageHeaderTo> headers, String headerName, String unparsedExpectedValue) {
        if (StringUtils.isBlank(unparsedExpectedValue)) {
            return true;
        }

        // Expected items are the comma-split, trimmed parts of the raw expectation; for example,
        // "gzip, br" gives {gzip, br}.
        final HashSet<String> expectedValues = new HashSet<>(Sequence.of(unparsedExpectedValue.split(","))
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String value) {
                        return value.trim();
                    }
                })
                .toSet());

        // Folds the values of every matching header into one set of trimmed, comma-split items.
        // For example, "gzip, br" in one header and "deflate" in another give three items.
        HashSet<String> actualValues = Sequence.of(HeaderUtils.findHeaderValues(headers, headerName))
                .reduce(new BiFunction<HashSet<String>, String, HashSet<String>>() {
                    @Override
                    public HashSet<String> apply(HashSet<String> actualHeaderValues, String oneHeaderValue) {
                        actualHeaderValues.addAll(Sequence.of(oneHeaderValue.split(","))
                                .map(new Function<String, String>() {
                                    @Override
                                    public String apply(String value) {
                                        return value.trim();
                                    }
                                })
                                .toSet());
                        return actualHeaderValues;
                    }
                }, new HashSet<String>());

        if (actualValues.isEmpty()) {
            return false;
        }

        // With one distinct actual item, the raw expectation is searched as a substring of it, so
        // "html" passes against "text/html" but "a, b" fails against "a". With more items, every
        // expected item must be present exactly.
        if (actualValues.size() == 1) {
            return Iterables.getFirst(actualValues).get().contains(unparsedExpectedValue);
        } else {
            return actualValues.containsAll(expectedValues);
        }
    }

    /**
     * True if any header has this name, whatever its enabled state; unlike the request-list
     * overload above, no enabled flag is compared.
     */
    public static boolean hasHeader(List<MessageHeaderTo> headers, String headerName) {
        return Sequence.of(headers).filter(newPredicateIsHeaderNameEqualTo(headerName)).first().isPresent();
    }
}
