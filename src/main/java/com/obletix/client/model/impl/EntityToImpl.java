/*
 * Base entity that EnvironmentToImpl and HttpRequestToImpl extend. It keeps identity, naming,
 * description display settings, remote id and modification values, and the parent link in
 * package-private fields. Every accessor reads or writes its field directly, with no checks or
 * copying. Subclasses fix the entity type through the protected constructor, while the public one
 * leaves the type null until setType is called.
 */
package com.obletix.client.model.impl;

import com.obletix.client.model.EntityTo;

/**
 * Plain serializable entity; the parent is held as the object itself, so the whole chain of
 * parents is serialized with it.
 */
public class EntityToImpl implements EntityTo {

    private static final long serialVersionUID = 1L;

    /**
     * The fields are package-private, so other classes of this package can set them without going
     * through the setters.
     */
    Type type;
    String name;
    String description;
    /**
     * The description height and the collapsed flag are wrapper types and may be null, while
     * shared, locked and modifiedLocally are primitives that start false.
     */
    Integer descriptionHeight;
    Boolean descriptionCollapsed;
    String id;
    String lastModified;
    /**
     * This refers to the parent object itself rather than to its id, so a change made through the
     * parent is seen by every child that holds it.
     */
    EntityTo parent;
    boolean shared;
    boolean locked;
    String remoteId;
    String remoteModification;
    boolean modifiedLocally;
    String importedFrom;

    /**
     * Leaves the type null; EnvironmentToImpl and HttpRequestToImpl use the protected constructor
     * instead.
     */
    public EntityToImpl() {
    }

    protected EntityToImpl(Type type) {
        this.type = type;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Integer getDescriptionHeight() {
        return descriptionHeight;
    }

    @Override
    public void setDescriptionHeight(Integer descriptionHeight) {
        this.descriptionHeight = descriptionHeight;
    }

    @Override
    public Boolean getDescriptionCollapsed() {
        return descriptionCollapsed;
    }

    @Override
    public void setDescriptionCollapsed(Boolean descriptionCollapsed) {
        this.descriptionCollapsed = descriptionCollapsed;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getLastModified() {
        return lastModified;
    }

    @Override
    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public EntityTo getParent() {
        return parent;
    }

    @Override
    public void setParent(EntityTo parent) {
        this.parent = parent;
    }

    @Override
    public boolean isShared() {
        return shared;
    }

    @Override
    public void setShared(boolean shared) {
        this.shared = shared;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public String getRemoteId() {
        return remoteId;
    }

    @Override
    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    @Override
    public String getRemoteModification() {
        return remoteModification;
    }

    @Override
    public void setRemoteModification(String remoteModification) {
        this.remoteModification = remoteModification;
    }

    @Override
    public boolean isModifiedLocally() {
        return modifiedLocally;
    }

    @Override
    public void setModifiedLocally(boolean modifiedLocally) {
        this.modifiedLocally = modifiedLocally;
    }

    @Override
    public String getImportedFrom() {
        return importedFrom;
    }

    @Override
    public void setImportedFrom(String importedFrom) {
        this.importedFrom = importedFrom;
    }

    @Override
    public String toString() {
        // Prints only the type, id and name, e.g. Request{id=42, name=Login}. The parent is left
        // out, so the chain of parents is not walked.
        return type + "{id=" + id + ", name=" + name + "}";
    }
}
