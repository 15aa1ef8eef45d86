/*
 * Declares the data carried by an HTTP request and how to read and write it: the method, an
 * ordered header list with its header-format type, a URI-editor flag, the body, examples, string
 * metadata and a body-evaluation switch. It also takes on the URI, assertions, share link and
 * retry settings of RequestTo, and the Testable contract.
 */
package com.obletix.client.net.http.request;

import com.obletix.client.net.http.HttpExampleTo;
import com.obletix.client.net.request.RequestBodyTo;
import com.obletix.client.net.request.RequestHeaderTo;
import com.obletix.client.net.request.RequestHeadersType;
import com.obletix.client.net.request.RequestTo;
import com.obletix.client.tests.Testable;

import java.util.List;
import java.util.Map;

public interface HttpRequestTo extends RequestTo, Testable {
    HttpMethodDefinition getMethod();

    void setMethod(HttpMethodDefinition method);

    List<RequestHeaderTo> getHeaders();

    void setHeaders(List<RequestHeaderTo> headers);

    RequestHeadersType getHeadersType();

    void setHeadersType(RequestHeadersType headersType);

    boolean getUriEditor();

    void setUriEditor(boolean uriEditor);

    RequestBodyTo getBody();

    void setBody(RequestBodyTo body);

    boolean containsNoErrors();

    List<HttpExampleTo> getExamples();

    void setExamples(List<HttpExampleTo> examples);

    Map<String, String> getMetaInfo();

    void setMetaInfo(Map<String, String> metaInfo);

    boolean isBodyEvaluationDisabled();
    void setBodyEvaluationDisabled(boolean disabled);

    /**
     * Defines the one metadata marker declared here. getMetaInfo is keyed by plain strings, so
     * nothing in the types links this enum to that map.
     */
    enum MetaInfo {
        IS_FROM_HISTORY
    }
}
