package com.obletix.client.platform.xml;

import java.util.Collection;

/**
 * Result of one XPath evaluation; which getters make sense depends on getResultType().
 */
public interface XPathResult {

    /**
     * Represents the possible XPath result types
     */
    enum XPathResultType {
        Any,

        Number,

        String,

        Boolean,

        UnorderedNodeIterator,

        OrderedNodeIterator,

        UnorderedNodeSnapshot,

        OrderedNodeSnapshot,

        AnyUnorderedNode,

        FirstOrderedNode
    }

    /**
     * Type describing this Result.
     * @return The type of this result
     */
    XPathResultType getResultType();


    /**
     * Convert this result to a boolean if possible.
     *
     * @return A boolean value of this result
     */
    Boolean getBooleanValue();


    /**
     * Convert this result to a number if possible.
     *
     * @return A number value of this result
     */
    Double getNumberValue();


    /**
     * Convert this result to a string if possible.
     *
     * @return A string value of this result
     */
    String getStringValue();


    /**
     * Convert this result to an unordered node iterator if possible. Note that the resulting nodes are linked to the
     * current result and are only valid as long as the resulting collection of nodes is valid
     *
     * @return An unordered node iterator of this result
     */
    Collection<XmlNode> getMatchingNodes();

    /**
     * Test if the current result is empty or not. Note that it'll be valid in all cases except in case of Any and
     * Boolean result.
     *
     * @return True is the result is empty, false otherwise
     */
    boolean isEmpty();
}
