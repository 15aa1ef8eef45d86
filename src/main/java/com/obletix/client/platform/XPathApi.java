package com.obletix.client.platform;

import com.obletix.client.platform.xml.XPathException;
import com.obletix.client.platform.xml.XPathResult;
import com.obletix.client.platform.xml.XmlParserException;

/**
 * Evaluates an XPath expression on an XML text.
 */
public interface XPathApi {

    /**
     * @throws XmlParserException when the text is not XML
     * @throws XPathException     when the expression is invalid
     */
    XPathResult evaluateXpath(String xpath, String xml) throws XmlParserException, XPathException;
}
