/*
 * Holds the retry settings of one request as mutable fields. They start at the minimums inherited
 * from RetryConfiguration, and the importer uses those starting values as its defaults.
 */
package com.obletix.client.model.impl;

import com.obletix.client.net.request.RetryConfiguration;

/**
 * Retry settings; disabled by default, so a request is tried once.
 */
public class RetryConfigurationImpl implements RetryConfiguration {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at the interface minimum; the setter stores any value without checking it.
     */
    int intervalInSeconds = MINIMUM_INTERVAL_IN_SECONDS;
    int retryCount = MINIMUM_RETRY_COUNT;
    /**
     * False by default, which leaves retry off.
     */
    boolean enabled;

    @Override
    public int getIntervalInSeconds() {
        return intervalInSeconds;
    }

    @Override
    public void setIntervalInSeconds(int interval) {
        this.intervalInSeconds = interval;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public void setRetryCount(int retry) {
        this.retryCount = retry;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
