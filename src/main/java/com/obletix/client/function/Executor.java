package com.obletix.client.function;

/**
 * A task with no argument and no result.
 */
public interface Executor {
    /**
     * Runs once per call; no input is passed and nothing is returned.
     */
    void execute();
}
