/*
 * Request body holding three alternative payloads (text, a file Blob and a form) next to a
 * RequestBodyType with the matching values. The boxed auto-set-length flag and editor height may
 * be null.
 */
package com.obletix.client.net.request;

import com.obletix.client.html.form.FormTo;
import com.obletix.client.platform.blob.Blob;

public interface RequestBodyTo {
    Boolean getAutoSetLength();
    void setAutoSetLength(Boolean autoSetLength);
    RequestBodyType getBodyType();
    void setBodyType(RequestBodyType bodyType);
    Integer getTextBodyEditorHeight();
    void setTextBodyEditorHeight(Integer textBodyEditorHeight);
    String getTextBody();
    void setTextBody(String textBody);
    Blob getFileBody();
    void setFileBody(Blob fileBody);
    FormTo getFormBody();
    void setFormBody(FormTo formBody);
}
