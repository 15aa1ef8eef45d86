package com.obletix.client.model.context;

/**
 * Kinds of context a ContextTo can carry.
 */
public enum ContextType {
    Global,
    Service,
    Project,
    Runtime
}
