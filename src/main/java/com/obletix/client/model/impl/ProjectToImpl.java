package com.obletix.client.model.impl;

import com.obletix.client.model.ProjectTo;

/**
 * A project: a container of scenarios and requests.
 */
public class ProjectToImpl extends EntityToImpl implements ProjectTo {

    private static final long serialVersionUID = 1L;

    public ProjectToImpl() {
        // The type is fixed here, so every instance reports Type.Project.
        super(Type.Project);
    }
}
