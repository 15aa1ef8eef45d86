package com.obletix.client.model.impl;

import com.obletix.client.model.ServiceTo;

/**
 * A service: a container of scenarios and requests.
 */
public class ServiceToImpl extends EntityToImpl implements ServiceTo {

    private static final long serialVersionUID = 1L;

    public ServiceToImpl() {
        // The type is fixed here, so every instance reports Type.Service.
        super(Type.Service);
    }
}
