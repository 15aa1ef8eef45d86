/*
 * Abstraction of an XML node that exposes only its name.
 */
package com.obletix.client.platform.xml;

public interface XmlNode {

    public String getName();

}
