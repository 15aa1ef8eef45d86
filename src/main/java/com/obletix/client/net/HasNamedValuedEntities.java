/*
 * Lets implementers return their items as a list of any NamedValuedEntity subtype.
 */
package com.obletix.client.net;

import java.util.List;

public interface HasNamedValuedEntities {

  public abstract List<? extends NamedValuedEntity> getItems();

}
