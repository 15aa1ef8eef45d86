/*
 * Holds a response body as an id, a Blob and an href string, each null until set and stored as
 * given.
 */
package com.obletix.client.net.response.impl;

import com.obletix.client.net.response.ResponseBodyTo;
import com.obletix.client.platform.blob.Blob;

/**
 * Plain holder of a response body.
 */
public class ResponseBodyToImpl implements ResponseBodyTo {

    String id;
    /**
     * The content stays a Blob reference; this holder neither reads nor copies it.
     */
    Blob blob;
    String href;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Blob getBlob() {
        return blob;
    }

    @Override
    public void setBlob(Blob blob) {
        this.blob = blob;
    }

    @Override
    public String getHref() {
        return href;
    }

    @Override
    public void setHref(String href) {
        this.href = href;
    }
}
