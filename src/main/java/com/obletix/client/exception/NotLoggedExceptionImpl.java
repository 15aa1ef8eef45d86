/*
 * Unchecked exception that also carries the Deferred.NotLoggedException type, with no-argument,
 * message and cause constructors.
 */
package com.obletix.client.exception;

import com.obletix.client.async.Deferred;

public class NotLoggedExceptionImpl extends RuntimeException implements Deferred.NotLoggedException {
    public NotLoggedExceptionImpl() {
    }

    public NotLoggedExceptionImpl(String message) {
        super(message);
    }

    public NotLoggedExceptionImpl(Throwable cause) {
        super(cause);
    }
}
