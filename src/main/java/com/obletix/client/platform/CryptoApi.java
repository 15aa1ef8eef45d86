package com.obletix.client.platform;

/**
 * Abstract crypto methods.
 */
public interface CryptoApi {

    /**
     * Supported message digest algorithm.
     */
    enum HashType {

        /**
         * Each constant carries the standard message digest name that is passed on to the platform
         * implementation.
         */
        SHA1("SHA-1"), SHA224("SHA-224"), SHA256("SHA-256"), SHA384("SHA-384"), SHA512("SHA-512");

        public String algorithm;

        private HashType(final String algorithm) {
            this.algorithm = algorithm;
        }

    }

    /**
     * Supported output encodings.
     */
    enum Output {

        /**
         * The label, not the constant name, is what reaches the implementation, for example "B64"
         * rather than "Base64".
         */
        Base64("B64"), Hex("HEX");

        public String label;

        private Output(final String label) {
            this.label = label;
        }
    }

    /**
     * Supported ciphers.
     */
    enum CipherType {
        /**
         * Only one cipher exists; the dispatch in the abstract implementation throws for anything
         * else.
         */
        AES;
    }

    /**
     * Generate the hash of some string.
     *
     * @param algorithm
     *         the algorithm generating the hash.
     * @param value
     *         the value thaat should be hashed.
     * @param output
     *         the type of the output (base64 or hex).
     * @return the hashed value.
     */
    String hash(final HashType algorithm, final String value, final Output output);

    /**
     * Generate the MAC of some string.
     *
     * @param algorithm
     *         the algorithm generating the hash.
     * @param secretKey
     *         the secretKey that is required for calculating the MAC.
     * @param value
     *         the value that should be hashed.
     * @param output
     *         the type of the output (base64 or hex).
     * @return the hashed value.
     */
    String hmac(final HashType algorithm, final String secretKey, final String value, final Output output);

    /**
     * Generate the MD5 of a given input
     * @param valueToDigest the value to digest
     * @return the hexadecimal representation of the generated digest
     */
    String md5(String valueToDigest);

    /**
     * Decrypt a String value
     * @param algorithm the algorithm used for encryption
     * @param encryptedValue the value to decrypt
     * @param password the password used for encryption
     */
    String decrypt(CipherType algorithm, String encryptedValue, String password);

    /**
     * Encrypt
     * @param algorithm the algorithm to used for encryption
     * @param rawValue the value to encrypt
     * @param password the password used for encryption
     * @return the crypted value
     */
    String encrypt(CipherType algorithm, String rawValue, String password);

}
