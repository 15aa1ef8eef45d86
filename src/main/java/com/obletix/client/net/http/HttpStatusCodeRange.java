package com.obletix.client.net.http;

import com.obletix.client.utils.IntegerRange;

import java.util.Arrays;
import java.util.List;

/**
 * Ranges of status codes. ZERO holds the code of an exchange that got no response.
 */
public enum HttpStatusCodeRange {
    /**
     * Bounds are inclusive, so ZERO matches only code 0 and SUCCESS matches 200 through 299.
     */
    ZERO(0, 0),
    SUCCESS(200, 299);

    /**
     * A request with no enabled assertion passes when its status code is in one of these.
     */
    public static final List<HttpStatusCodeRange> SUCCESS_CODE_RANGES = Arrays.asList(SUCCESS);

    private final IntegerRange range;

    HttpStatusCodeRange(int lower, int upper) {
        this.range = IntegerRange.inclusive(lower, upper);
    }

    /**
     * A null code is in no range.
     */
    public boolean contains(Integer code) {
        // The null check comes first because unboxing a null Integer throws NullPointerException.
        return code != null && range.containsInteger(code);
    }
}
