/*
 * Abstract date formatting and parsing, with a static DATE_FORMAT slot that is null until
 * assigned.
 */
package com.obletix.client.utils;

import java.util.Date;

public abstract class DateFormat {

  public abstract String format(Date date);
  public abstract Date parse(String date);

  public static DateFormat DATE_FORMAT;
}
