/*
 * Unchecked exception with the fixed message "Aborted exception", tagged with the
 * Deferred.NotLoggedException marker interface.
 */
package com.obletix.client.tests.impl;

import com.obletix.client.async.Deferred;

class PromiseAbortedException extends RuntimeException implements Deferred.NotLoggedException {
    PromiseAbortedException() {
        super("Aborted exception");
    }
}
