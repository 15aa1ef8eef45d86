/*
 * Checks HTTP requests for a method and a URI, and sorts status codes into result classes by fixed
 * inclusive ranges.
 */
package com.obletix.client.utils;

import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.net.uri.UriTo;

import java.util.ArrayList;
import java.util.List;

public class HttpUtils {

    public static List<String> validateUriAndMethod(HttpRequestTo request) {
        List<String> errors = new ArrayList<>();
        if (request.getMethod() == null) {
            errors.add("Method is not defined.");
        }

        // Both checks are independent, so one request can yield two messages; an empty list means
        // valid.
        if (request.getUri() == null || !isValid(request.getUri())) {
            errors.add("Missing URI.");
        }
        return errors;
    }

    public static boolean isValid(UriTo uri) {
        // Passes host and path to StringUtils.oneNotBlank, so a URI with a path but no host is
        // accepted.
        return uri != null && StringUtils.oneNotBlank(uri.getHost(), uri.getPath());
    }

    public static boolean isSuccess(int statusCode) {
        return isInRange(statusCode, 200, 299);
    }

    public static boolean isClientError(int statusCode) {
        return isInRange(statusCode, 400, 499);
    }

    public static boolean isServerError(int statusCode) {
        return isInRange(statusCode, 500, 599);
    }

    public static boolean isConnectionError(int statusCode) {
        // Status 0 counts as a connection error, outside every range below.
        return statusCode == 0;
    }

    private static boolean isInRange(int valueToCheck, int minValue, int maxValue) {
        // Both bounds are inclusive: 299 counts as success, 300 matches no category here.
        return valueToCheck >= minValue && valueToCheck <= maxValue;
    }

}
