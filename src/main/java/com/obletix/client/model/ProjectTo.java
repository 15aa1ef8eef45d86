package com.obletix.client.model;

/**
 * A project entity of the repository tree.
 */
public interface ProjectTo extends EntityTo {
}
