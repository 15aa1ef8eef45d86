/*
 * Reads a Blob as text, passing the result or error to a Handler.
 */
package com.obletix.client.platform.blob;

public interface BlobReader {

    public interface Handler<T> {

        public void onLoaded(T value);
        public void onError(Object value);
    }

    public void readAsText(Blob blob, Handler<String> textHandler);
}
