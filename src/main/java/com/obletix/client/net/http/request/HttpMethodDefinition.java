/*
 * Serializable description of an HTTP method: its name, whether it is custom, whether it carries a
 * request body, and a link string.
 */
package com.obletix.client.net.http.request;

import java.io.Serializable;

public interface HttpMethodDefinition extends Serializable {
    String getName();
    void setName(String name);
    boolean isCustom();
    void setCustom(boolean custom);
    boolean isRequestBody();
    void setRequestBody(boolean requestBody);
    String getLink();
    void setLink(String link);
}
