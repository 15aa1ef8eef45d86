package com.obletix.client.model.context;

/**
 * Kinds of context an EnvironmentTo can carry.
 */
public enum ContextType {
    Global,
    Service,
    Project,
    Runtime
}
