/*
 * Turns the CryptoApi enum arguments into plain strings or a branch choice, then hands the work to
 * four abstract methods that subclasses supply. Hash and HMAC pass down the enum's algorithm name,
 * such as "SHA-256", and its output label; a null enum becomes null instead of being rejected.
 * Encrypt and decrypt throw IllegalArgumentException on a null cipher type and send AES to the AES
 * hooks.
 */
package com.obletix.client.platform.crypto;

import com.obletix.client.platform.CryptoApi;

public abstract class AbstractCryptoImpl implements CryptoApi {

    @Override
    public String hash(final HashType algorithm, final String value, final Output output) {
        // A null algorithm or output is passed to getHash as null, and getHash decides what that
        // means.
        final String algorithmString = algorithm == null ? null : algorithm.algorithm;
        final String outputString = output == null ? null : output.label;
        return getHash(value, algorithmString, outputString);
    }

    @Override
    public String hmac(final HashType algorithm, final String secretKey, final String value, final Output output) {
        final String algorithmString = algorithm == null ? null : algorithm.algorithm;
        final String outputString = output == null ? null : output.label;
        return getHMAC(secretKey, value, algorithmString, outputString);
    }

    @Override
    public String encrypt(final CipherType algorithm, final String rawValue, final String password) {

        if (algorithm == null) {
            throw new IllegalArgumentException("The argument cipher type is missing");
        }

        switch (algorithm) {
            case AES:

                return encryptAES(rawValue, password);
            default:
                // Reached only if a constant is added to CipherType without a matching case here.
                throw new IllegalStateException("The cipher type '" + algorithm + "' is not supported.");

        }
    }

    @Override
    public String decrypt(final CipherType algorithm, final String encryptedValue, final String password) {


        if(algorithm == null) {
            throw new IllegalArgumentException("The argument cipher type is missing");
        } else {
            final String algoType = algorithm.name();

            // This switches on the constant's name, so the "AES" label must match the enum
            // constant's spelling exactly or the default branch throws.
            switch(algoType) {
                case "AES":
                    return decryptAES(encryptedValue, password);
                default:
                    throw new IllegalStateException("The cipher type '"+algoType+"' is not supported.");
            }
        }

    }




    protected abstract String encryptAES(String rawValue, String password);

    protected abstract String decryptAES(String rawValue, String password);

    protected abstract String getHMAC(String secretKey, String value, String algorithm, String encoding);

    protected abstract String getHash(String value, String algorithm, String encoding);
}
