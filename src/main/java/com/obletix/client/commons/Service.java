package com.obletix.client.commons;

import com.obletix.client.async.Promise;

/**
 * A part of the application that can be suspended and restored.
 */
public interface Service {
    /**
     * Both return promises, so callers can wait until a restore or suspend has finished.
     */
    Promise<Void> restore();

    Promise<Void> suspend();
}
