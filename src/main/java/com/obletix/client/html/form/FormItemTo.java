/*
 * One enabled, named, valued form field, extended with a Text or File type, a blob value and
 * cloning.
 */
package com.obletix.client.html.form;

import com.obletix.client.net.EnabledEntity;
import com.obletix.client.net.NamedValuedEntity;
import com.obletix.client.platform.blob.Blob;

public interface FormItemTo extends EnabledEntity, NamedValuedEntity {

    FormItemType getType();

    void setType(FormItemType type);

    Blob getBlobValue();

    void setBlobValue(Blob blob);

    FormItemTo clone();
}
