package com.obletix.client.platform;

/**
 * Works on strings in both directions; which character set turns text into bytes is left to the
 * implementation.
 */
public interface Base64 {
    /**
     * Encode a given string in base 64 representation
     * @param value the string to encode
     * @return the encoded value
     */
    String encode(String value);

    /**
     * Return the decoded string value from a given B64 string
     * @param b64Value the B64 value
     * @return the decoded value
     */
    String decode(String b64Value);
}
