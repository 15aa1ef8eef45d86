/*
 * Enumerates the supported HTTP versions, each carrying a short label returned by toString and the
 * matching HTTP/x.y protocol token.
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
    private final String httpVersion;

    HttpVersion(String asString, String httpVersion) {
        this.asString = asString;
        this.httpVersion = httpVersion;
    }

    public String toString() {
        return asString;
    }

    /**
     * Accepts either form, so both "v1.0" and "HTTP/1.0" resolve to V10; the first matching
     * constant in declaration order is taken.
     */
    public static HttpVersion lookup(final String version) {
        return Sequence.of(HttpVersion.values()).filter(new Predicate<HttpVersion>() {
            @Override
            public boolean test(HttpVersion httpVersion) {
                return Objects.equals(version, httpVersion.asString) || Objects.equals(version, httpVersion.httpVersion);
            }
        }).first().get();
    }

}
