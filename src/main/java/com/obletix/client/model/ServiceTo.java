package com.obletix.client.model;

/**
 * A service entity of the repository tree.
 */
public interface ServiceTo extends EntityTo {
}
