/*
 * Reads a blob as text and exposes the callback-based BlobReader as a Promise.
 */
package com.obletix.client.utils;

import com.obletix.client.async.Deferred;
import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.async.impl.DeferredImpl;
import com.obletix.client.platform.blob.Blob;
import com.obletix.client.platform.blob.BlobReader;

public class BlobUtils {
  public static Promise<String> read(final BlobReader blobReader, Blob blob) {
    // A null or empty blob never reaches the reader and returns Promises.of() at once.
    if(blob == null || blob.isEmpty()) {
      return Promises.of();
    }
    final Deferred<String> deferred = new DeferredImpl<>();
    blobReader.readAsText(blob, new BlobReader.Handler<String>() {
      @Override public void onLoaded(String value) {
        deferred.resolve(value);
      }

      // The error becomes a RuntimeException whose message is the error's toString, so the error
      // must be non-null.
      @Override public void onError(Object error) {
        deferred.reject(new RuntimeException(error.toString()));
      }
    });
    return deferred.promise();
  }
}
