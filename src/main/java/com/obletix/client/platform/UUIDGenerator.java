/*
 * Makes random UUIDs as lowercase 36-character hyphenated strings through one static method.
 */
package com.obletix.client.platform;

import java.util.UUID;

/**
 * Gives random identifiers.
 */
public final class UUIDGenerator {

    private UUIDGenerator() {
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }
}
