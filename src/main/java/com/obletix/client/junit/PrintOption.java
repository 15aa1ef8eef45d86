package com.obletix.client.junit;

/**
 * How much the report writer prints on the console: VERBOSE adds each assertion's outcome.
 */
public enum PrintOption {
    /**
     * Declaration order fixes ordinal() and compareTo, so reordering changes both.
     */
    NORMAL,
    VERBOSE
}
