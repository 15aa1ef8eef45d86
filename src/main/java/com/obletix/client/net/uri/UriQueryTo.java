/*
 * URI query: the parameter list plus the delimiter printUri writes between parameters.
 */
package com.obletix.client.net.uri;

import java.util.List;

public interface UriQueryTo {

    Character getDelimiter();

    void setDelimiter(Character delimiter);

    List<UriQueryParamTo> getItems();

    void setItems(List<UriQueryParamTo> items);
}
