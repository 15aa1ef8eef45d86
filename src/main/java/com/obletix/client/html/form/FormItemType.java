/*
 * Each type routes a value to the matching field: Text calls setValue with the text, and File
 * calls setBlobValue with the blob. The other argument is ignored, not cleared.
 */
package com.obletix.client.html.form;

import com.obletix.client.platform.blob.Blob;

public enum FormItemType {
    Text {
        @Override
        public void setValue(FormItemTo formItem, String textValue, Blob blobValue) {
            formItem.setValue(textValue);
        }
    },
    File {
        @Override
        public void setValue(FormItemTo formItem, String textValue, Blob blobValue) {
            formItem.setBlobValue(blobValue);
        }
    };

    public abstract void setValue(FormItemTo formItem, String textValue, Blob blobValue);
}
