/*
 * A named query parameter value that can be switched off and carries an encoded flag.
 */
package com.obletix.client.net.uri;

import com.obletix.client.net.EnabledEntity;
import com.obletix.client.net.NamedValuedEntity;

public interface UriQueryParamTo extends EnabledEntity, NamedValuedEntity {
  boolean isEncoded();

  void setEncoded(boolean encoded);
}
