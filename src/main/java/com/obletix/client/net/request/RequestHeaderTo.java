/*
 * Request header contract that adds default and virtual flags, plus a clone typed as
 * RequestHeaderTo.
 */
package com.obletix.client.net.request;

import com.obletix.client.net.EnabledEntity;
import com.obletix.client.net.MessageHeaderTo;

public interface RequestHeaderTo extends MessageHeaderTo, EnabledEntity {

    boolean isDefault();

    void setDefault(boolean aDefault);

    boolean isVirtual();

    void setVirtual(boolean virtual);

    RequestHeaderTo clone();

}
