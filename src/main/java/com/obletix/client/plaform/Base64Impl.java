/*
 * Converts text to and from standard Base64 through UTF-8, so "abc" encodes to "YWJj" and decodes
 * back.
 */
package com.obletix.client.plaform;

import com.obletix.client.platform.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of the UTF-8 bytes of a text.
 */
public class Base64Impl implements Base64 {

    @Override
    public String encode(String value) {
        return java.util.Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String decode(String b64Value) {
        // Input that is not valid Base64 makes the JDK decoder throw IllegalArgumentException.
        return new String(java.util.Base64.getDecoder().decode(b64Value), StandardCharsets.UTF_8);
    }
}
