package com.obletix.client.model;

/**
 * A remote user drive entity of the repository tree.
 */
public interface RemoteUserDriveTo extends EntityTo {
}
