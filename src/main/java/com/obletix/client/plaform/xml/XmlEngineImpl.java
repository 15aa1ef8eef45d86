/*
 * Parses XML text into DOM nodes and evaluates XPath expressions on them, wrapping results in the
 * project's node and result types. evaluateXpath combines the two steps: it parses first, then
 * evaluates on the document node. A result keeps the JDK evaluation result and reads its value
 * lazily through getters that cast it to the type reported by getResultType.
 */
package com.obletix.client.plaform.xml;

import com.obletix.client.platform.XPathApi;
import com.obletix.client.platform.xml.XPathException;
import com.obletix.client.platform.xml.XPathResult;
import com.obletix.client.platform.xml.XmlEngine;
import com.obletix.client.platform.xml.XmlNode;
import com.obletix.client.platform.xml.XmlParserException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathEvaluationResult;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathNodes;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * XML engine on the JDK's DOM parser and XPath 1.0. The result type is the one the expression
 * gives: a node set, a string, a number or a boolean.
 */
public class XmlEngineImpl implements XmlEngine, XPathApi {

    @Override
    public XmlNode fromXml(String xmlDocument) throws XmlParserException {
        try {
            // The default factory is not namespace-aware, and the whole document node is what gets
            // wrapped.
            return new DomXmlNode(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xmlDocument))));
        } catch (Exception e) {
            throw new XmlParserException(e);
        }
    }

    @Override
    public XPathResult xpath(XmlNode node, String expression) throws XPathException {
        try {
            // Asking for XPathEvaluationResult lets the engine choose the result type from the
            // expression. The cast means the node must come from this engine; another XmlNode, or
            // null, fails here and is reported as an XPathException by the catch below.
            XPathEvaluationResult<?> result = XPathFactory.newInstance().newXPath()
                    .evaluateExpression(expression, ((DomXmlNode) node).node, XPathEvaluationResult.class);
            return new DomXPathResult(result);
        } catch (Exception e) {
            throw new XPathException(e);
        }
    }

    @Override
    public XPathResult evaluateXpath(String xpath, String xml) throws XmlParserException, XPathException {
        // Parsing runs first, so text that is not XML raises XmlParserException even when the
        // expression is also invalid.
        return xpath(fromXml(xml), xpath);
    }

    /**
     * A DOM node; its text is its XML, or the value of an attribute or a text node.
     */
    private static class DomXmlNode implements XmlNode {
        private final Node node;

        DomXmlNode(Node node) {
            this.node = node;
        }

        @Override
        public String getName() {
            // DOM names non-element nodes by kind, so a document gives #document and a text node
            // gives #text.
            return node.getNodeName();
        }

        @Override
        public String toString() {
            // CharacterData covers text, CDATA and comments as well as attributes, and these give
            // their raw value.
            if (node instanceof Attr || node instanceof CharacterData) {
                return node.getNodeValue();
            }
            try {
                // An identity transform serialises an element or a document as markup; the
                // declaration is omitted, so a whole document starts at its root element.
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                StringWriter writer = new StringWriter();
                transformer.transform(new DOMSource(node), new StreamResult(writer));
                return writer.toString();
            } catch (Exception e) {
                // toString cannot throw a checked exception.
                throw new IllegalStateException(e);
            }
        }
    }

    private static class DomXPathResult implements XPathResult {
        private final XPathEvaluationResult<?> result;

        DomXPathResult(XPathEvaluationResult<?> result) {
            this.result = result;
        }

        @Override
        public XPathResultType getResultType() {
            switch (result.type()) {
                case NODESET:
                    return XPathResultType.OrderedNodeSnapshot;
                case NODE:
                    // A single node; getMatchingNodes turns it into a one-element list.
                    return XPathResultType.FirstOrderedNode;
                case STRING:
                    return XPathResultType.String;
                case NUMBER:
                    return XPathResultType.Number;
                case BOOLEAN:
                    return XPathResultType.Boolean;
                default:
                    return XPathResultType.Any;
            }
        }

        @Override
        public Boolean getBooleanValue() {
            // The getters cast without checking, so calling one that does not match getResultType
            // throws ClassCastException.
            return (Boolean) result.value();
        }

        @Override
        public Double getNumberValue() {
            return ((Number) result.value()).doubleValue();
        }

        @Override
        public String getStringValue() {
            return (String) result.value();
        }

        @Override
        public Collection<XmlNode> getMatchingNodes() {
            // Builds a new list of new wrappers on each call; it is empty for string, number and
            // boolean results.
            List<XmlNode> nodes = new ArrayList<>();
            if (result.value() instanceof XPathNodes) {
                for (Node node : (XPathNodes) result.value()) {
                    nodes.add(new DomXmlNode(node));
                }
            } else if (result.value() instanceof Node) {
                nodes.add(new DomXmlNode((Node) result.value()));
            }
            return nodes;
        }

        /**
         * A node set with no node, an empty string or a number that is not one; a boolean is never
         * empty.
         */
        @Override
        public boolean isEmpty() {
            // For example, count(/none) gives 0.0, which is not empty, while number(/none) gives
            // NaN, which is. The default branch covers node sets, single nodes and Any.
            switch (getResultType()) {
                case String:
                    return getStringValue().isEmpty();
                case Number:
                    return getNumberValue().isNaN();
                case Boolean:
                    return false;
                default:
                    return getMatchingNodes().isEmpty();
            }
        }
    }
}
