package com.obletix.client.commons;

/**
 * Marks a part of the application.
 */
public interface Component {
}
