package com.obletix.client.plaform;

import com.obletix.client.platform.crypto.AbstractCryptoImpl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests and HMACs of the UTF-8 bytes of a text, on the JDK's providers; the output is
 * hexadecimal for "HEX" and Base64 otherwise.
 */
public class CryptoApiImpl extends AbstractCryptoImpl {

    private static final String HEX_OUTPUT = "HEX";

    @Override
    public String md5(String valueToDigest) {
        return getHash(valueToDigest, "MD5", HEX_OUTPUT);
    }

    @Override
    protected String getHash(String value, String algorithm, String encoding) {
        try {
            // Any failure, such as an unknown algorithm name, comes out as
            // IllegalArgumentException with the cause kept.
            return encode(MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8)), encoding);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The algorithm is a digest name such as "SHA-256", which gives the MAC "HmacSHA256".
     */
    @Override
    protected String getHMAC(String secretKey, String value, String algorithm, String encoding) {
        try {
            // Only hyphens are removed, so "SHA-1" gives "HmacSHA1" and "SHA-512" gives
            // "HmacSHA512".
            String macAlgorithm = "Hmac" + algorithm.replace("-", "");
            Mac mac = Mac.getInstance(macAlgorithm);
            // The key is the UTF-8 bytes of the secret text, used as given.
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), macAlgorithm));
            return encode(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)), encoding);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * No script method encrypts; only the hashes are used.
     */
    @Override
    protected String encryptAES(String rawValue, String password) {
        throw new UnsupportedOperationException("AES encryption is not supported");
    }

    @Override
    protected String decryptAES(String rawValue, String password) {
        throw new UnsupportedOperationException("AES decryption is not supported");
    }

    private static String encode(byte[] bytes, String encoding) {
        // The match is exact and case-sensitive, so "hex", null or any other name gives Base64.
        if (!HEX_OUTPUT.equals(encoding)) {
            return java.util.Base64.getEncoder().encodeToString(bytes);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Two lower-case digits per byte, so a 16-byte MD5 digest gives 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
