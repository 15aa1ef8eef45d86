package com.obletix.client.model;

/**
 * What an import or an update does to a node of the tree.
 */
public enum UpdateType {
    /**
     * Declaration order fixes ordinal values, so reordering changes any comparison by ordinal.
     */
    None,
    Create,
    Update,
    Import
}
