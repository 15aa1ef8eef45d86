package com.obletix.client.net.request;

import java.io.Serializable;

public interface RetryConfiguration extends Serializable {

  /**
   * These constants give inclusive bounds for the count and the interval; setters here do not
   * enforce them.
   */
  int MINIMUM_RETRY_COUNT = 1;
  int MAXIMUM_RETRY_COUNT = 9;

  int MINIMUM_INTERVAL_IN_SECONDS = 1;
  int MAXIMUM_INTERVAL_IN_SECONDS = 99;

  /**
   * @return get the time to wait in seconds between each retry try
   */
  int getIntervalInSeconds();

  /**
   * @param interval time to wait in seconds between each retry try
   */
  void setIntervalInSeconds(int interval);

  /**
   * @return get the number of retry times before failing the call.
   */
  int getRetryCount();

  /**
   * @param retry number of retry times before failing the call.
   */
  void setRetryCount(int retry);

  /**
   * @return is the retry call feature enabled
   */
  boolean isEnabled();

  /**
   * @param enabled mark retry call as enabled
   */
  void setEnabled(boolean enabled);
}
