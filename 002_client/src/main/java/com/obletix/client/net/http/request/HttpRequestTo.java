/*
 * Declares the HTTP request entity, a RequestTo that is also Testable. On top of the inherited
 * URI, share link and assertions, it adds the method definition, a header list with its headers
 * type, a body, examples, string metadata, and flags for the URI editor and for body evaluation.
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

    /**
     * Returns true when body evaluation is turned off, matching the setter's disableBodyEvaluation
     * argument.
     */
    boolean isBodyEvaluationDisabled();

    void setBodyEvaluationDisabled(boolean disableBodyEvaluation);
}
