/*
 * Base request entity with a URI, a share link and an assertion list on top of EntityTo.
 */
package com.obletix.client.net.request;

import com.obletix.client.model.EntityTo;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.net.uri.UriTo;
import com.obletix.client.tests.asserts.AssertionTo;

import java.util.List;

public interface RequestTo extends EntityTo {
    UriTo getUri();
    void setUri(UriTo uri);
    /**
     * This is an overload, not an override of Object.equals, so it is picked only when the
     * argument's static type is HttpRequestTo.
     */
    boolean equals(HttpRequestTo request);
    String getShareLink();
    void setShareLink(String shareLink);
    List<AssertionTo> getAssertions();
    void setAssertions(List<AssertionTo> assertions);
    @Override
    void setId(String id);
}
