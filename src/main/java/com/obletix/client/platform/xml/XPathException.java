/*
 * Checked exception for a failed XPath evaluation, created with no cause or wrapping an underlying
 * one.
 */
package com.obletix.client.platform.xml;

public class XPathException extends Exception {

    private static final long serialVersionUID = 6389510984135101418L;

    public XPathException() {
        this(null);
    }

    public XPathException(final Throwable cause) {
        super(cause);
    }
}
