/*
 * Unchecked exception with the standard RuntimeException constructors, each passing its arguments
 * straight to the superclass, so it can be thrown without a throws clause.
 */
package com.obletix.client.exception;

public class MavenMojoExitingException extends RuntimeException {
    public MavenMojoExitingException() {
    }

    public MavenMojoExitingException(String message) {
        super(message);
    }

    public MavenMojoExitingException(String message, Throwable cause) {
        super(message, cause);
    }

    public MavenMojoExitingException(Throwable cause) {
        super(cause);
    }

    public MavenMojoExitingException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
