package com.obletix.client.html.form;

import java.util.List;

/**
 * The items of a form body.
 */
public interface FormTo {

    /**
     * Includes disabled items; ApacheHttpClient skips them when building a body.
     */
    List<FormItemTo> getItems();
}
