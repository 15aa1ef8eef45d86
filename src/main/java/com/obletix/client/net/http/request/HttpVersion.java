/*
 * Lists the three HTTP versions, each with a short label and the full protocol token. lookup maps
 * either spelling back to its constant.
 */
package com.obletix.client.net.http.request;

import com.obletix.client.function.Predicate;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.Sequence;

public enum HttpVersion {
    V11("v1.1", "HTTP/1.1"),
    V10("v1.0", "HTTP/1.0"),
    V09("v0.9", "HTTP/0.9");

    private final String asString;
    public final String httpVersion;

    HttpVersion(String asString, String httpVersion) {
        this.asString = asString;
        this.httpVersion = httpVersion;
    }

    /**
     * Returns the short label, so printing V11 gives "v1.1", not "HTTP/1.1" or "V11".
     */
    @Override
    public String toString() {
        return asString;
    }

    /**
     * Accepts either field, so "v1.0" and "HTTP/1.0" both give V10. It tests each constant against
     * both strings and returns the first match through first().get().
     */
    public static HttpVersion lookup(final String version) {
        return Sequence.of(HttpVersion.values())
                       .filter(new Predicate<HttpVersion>() {
                           @Override
                           public boolean test(HttpVersion httpVersion) {
                               return Objects.equals(version, httpVersion.asString) ||
                                       Objects.equals(version, httpVersion.httpVersion);
                           }
                       }).first().get();
    }
}
