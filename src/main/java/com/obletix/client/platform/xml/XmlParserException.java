/*
 * Checked exception for XML text that cannot be turned into a node, optionally wrapping the
 * underlying cause.
 */
package com.obletix.client.platform.xml;

public class XmlParserException extends Exception {

    private static final long serialVersionUID = 8269662710997623273L;

    public XmlParserException() {
        this(null);
    }

    public XmlParserException(final Throwable cause) {
        super(cause);
    }
}
