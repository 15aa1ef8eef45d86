/*
 * Adds enabled, default and virtual flags to the message header, plus a clone that returns the
 * narrower RequestHeaderTo type.
 */
package com.obletix.client.net.request;

import com.obletix.client.net.MessageHeaderTo;

public interface RequestHeaderTo extends MessageHeaderTo {
    boolean isEnabled();
    void setEnabled(boolean enabled);
    boolean isDefault();
    void setDefault(boolean defaultHeader);
    boolean isVirtual();
    void setVirtual(boolean virtual);
    RequestHeaderTo clone();
}
