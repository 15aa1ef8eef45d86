/*
 * Mutable, serializable holder for a request body: bodyType names the kind, with separate fields
 * for text, a file blob and a form. Accessors store and return values with no checks, so several
 * bodies can be set at once and nulls are kept. Fields are package-private, so code in this
 * package can reach them without accessors.
 */
package com.obletix.client.net.request.impl;

import com.obletix.client.html.form.FormTo;
import com.obletix.client.net.request.RequestBodyTo;
import com.obletix.client.net.request.RequestBodyType;
import com.obletix.client.platform.blob.Blob;

import java.io.Serializable;

public class RequestBodyToImpl implements RequestBodyTo, Serializable {

    private static final long serialVersionUID = -243673872757129042L;

    /**
     * Boxed, so null is a third state beside true and false, and callers unboxing it must check
     * for null.
     */
    Boolean autoSetLength;

    RequestBodyType bodyType;

    Integer textBodyEditorHeight;

    String textBody;

    Blob fileBody;

    FormTo formBody;

    @Override
    public Boolean getAutoSetLength() {
        return autoSetLength;
    }

    @Override
    public void setAutoSetLength(Boolean autoSetLength) {
        this.autoSetLength = autoSetLength;
    }

    @Override
    public RequestBodyType getBodyType() {
        return bodyType;
    }

    @Override
    public void setBodyType(RequestBodyType bodyType) {
        this.bodyType = bodyType;
    }

    @Override
    public Integer getTextBodyEditorHeight() {
        return textBodyEditorHeight;
    }

    @Override
    public void setTextBodyEditorHeight(Integer textBodyEditorHeight) {
        this.textBodyEditorHeight = textBodyEditorHeight;
    }

    @Override
    public String getTextBody() {
        return textBody;
    }

    @Override
    public void setTextBody(String textBody) {
        this.textBody = textBody;
    }

    @Override
    public Blob getFileBody() {
        return fileBody;
    }

    @Override
    public void setFileBody(Blob fileBody) {
        this.fileBody = fileBody;
    }

    @Override
    public FormTo getFormBody() {
        return formBody;
    }

    @Override
    public void setFormBody(FormTo formBody) {
        this.formBody = formBody;
    }
}
