/*
 * Checks the crypto API's MD5, SHA-1 and SHA-256 hashes and its SHA-1 and SHA-256 HMACs against
 * fixed expected outputs, in both hex and Base64. Hex output is lowercase, and Base64 output keeps
 * its "=" padding.
 */
package com.obletix.client.plaform;

import com.obletix.client.platform.CryptoApi.HashType;
import com.obletix.client.platform.CryptoApi.Output;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CryptoApiImplTest {

    private static final String FOX = "The quick brown fox jumps over the lazy dog";

    private final CryptoApiImpl crypto = new CryptoApiImpl();

    @Test
    public void hashesInHexAndBase64() {
        // md5 takes no output argument and returns lowercase hex, the same as hash with
        // Output.Hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", crypto.md5("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", crypto.hash(HashType.SHA1, "abc", Output.Hex));
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", crypto.hash(HashType.SHA256, "abc", Output.Base64));
    }

    @Test
    public void hmacsInHexAndBase64() {
        // The arguments are hash type, key, message and output form; the key comes before the
        // message.
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
                crypto.hmac(HashType.SHA256, "key", FOX, Output.Hex));
        assertEquals("3nybhbi3iqa8ino29wqQcBydtNk=", crypto.hmac(HashType.SHA1, "key", FOX, Output.Base64));
    }
}
