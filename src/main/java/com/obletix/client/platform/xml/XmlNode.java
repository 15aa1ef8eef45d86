/*
 * Abstracts a parsed XML node that reports its name, and declares XmlNodeType, the set of node
 * kinds.
 */
package com.obletix.client.platform.xml;

public interface XmlNode {

    enum XmlNodeType {
        Element,

        Text,

        ProcessingInstruction,

        Comment,

        Document,

        DocumentType,

        DocumentFragment
    }

    /**
     * @return Name of the node
     */
    String getName();
}
