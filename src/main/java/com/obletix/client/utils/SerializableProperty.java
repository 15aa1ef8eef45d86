/*
 * Contract for a type that supplies the name it is serialized under.
 */
package com.obletix.client.utils;

public interface SerializableProperty {
    String getSerializedName();
}
