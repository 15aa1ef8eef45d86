package com.obletix.client.platform.xml;

/**
 * Parses XML text and evaluates XPath against the parsed nodes; both operations report failure
 * through checked exceptions.
 */
public interface XmlEngine {

    /**
     * Create an XML document from the provided parameter
     *
     * @param xmlDocument Document we want to create
     *
     * @return Corresponding XML
     * @throws XmlParserException When cannot create XML document
     */
    XmlNode fromXml(String xmlDocument) throws XmlParserException;

    /**
     * Run an XPath expression on the provided node
     *
     * @param node       Node to be used as current element for the provided XPath expression
     * @param expression XPath expression to run on the provided to retrieve a set of nodes
     *
     * @return Result of the XPath expression.
     * @throws XPathException When requested path is invalid
     */
    XPathResult xpath(XmlNode node, String expression) throws XPathException;
}
