/*
 * Declares a pluggable test of a string against a RegularExpression.
 */
package com.obletix.client.tests.asserts;

import com.obletix.client.utils.RegularExpression;

public interface RegularExpressionEngine {
    boolean test(RegularExpression regex, String value);
}
