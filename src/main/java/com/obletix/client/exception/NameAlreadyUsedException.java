/*
 * Unchecked exception signalling that a name is taken; it formats the name into its message and
 * implements the deferred marker interface for exceptions that are not logged.
 */
package com.obletix.client.exception;

import com.obletix.client.async.Deferred;
import com.obletix.client.utils.StringUtils;

public class NameAlreadyUsedException extends RuntimeException implements Deferred.NotLoggedException {
    public static final String TEMPLATE_NAME_ALREADY_USED = "The name %s is already used.";
    /**
     * Null when built with the no-argument constructor.
     */
    public final String name;

    public NameAlreadyUsedException() {
        this(null);
    }

    public NameAlreadyUsedException(String name) {
        super(StringUtils.format(TEMPLATE_NAME_ALREADY_USED, name));
        this.name = name;
    }
}
