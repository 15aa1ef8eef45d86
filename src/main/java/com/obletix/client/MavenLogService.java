/*
 * Adapts the client's LogService to a Maven plugin Log. Each message is first formatted with
 * StringUtils.format and its args, then sent to the matching Maven level, with warning going to
 * warn.
 */
package com.obletix.client;

import com.obletix.client.log.LogService;
import com.obletix.client.utils.StringUtils;

import org.apache.maven.plugin.logging.Log;

public class MavenLogService implements LogService {

  private final Log log;
  /**
   * Class handed to the Severity by log(), together with this service.
   */
  private final Class<?> clazz;

  MavenLogService(Class<?> clazz, Log log) {
    this.clazz = clazz;
    this.log = log;
  }

  @Override
  public void info(String message, Object... args) {
    log.info(StringUtils.format(message, args));
  }

  public void debug(Class<?> c, String message, Object... args) {
    log.debug(StringUtils.format(message, args));
  }

  public void debug(Class<?> c, String message, Throwable t, Object... args) {
    log.debug(StringUtils.format(message, args), t);
  }

  public void fine(Class<?> c, String message, Object... args) {

  }

  @Override
  public void error(String message, Object... args) {
    log.error(StringUtils.format(message, args));
  }

  @Override
  public void error(String message, Throwable error, Object... args) {
    log.error(StringUtils.format(message, args), error);
  }

  @Override
  public void warning(String message, Object... args) {
    log.warn(StringUtils.format(message, args));
  }

  @Override
  public void log(Severity severity, String message, Object... args) {
    // The message is formatted here, and the Severity then decides which method of this service
    // receives it.
    severity.log(this, StringUtils.format(message, args), clazz);
  }
}
