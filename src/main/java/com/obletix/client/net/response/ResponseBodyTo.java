/*
 * Response body with an id, its content as a blob, and an href.
 */
package com.obletix.client.net.response;

import com.obletix.client.platform.blob.Blob;

public interface ResponseBodyTo {

    String getId();

    void setId(String id);

    Blob getBlob();

    void setBlob(Blob blob);

    String getHref();

    void setHref(String href);

}
