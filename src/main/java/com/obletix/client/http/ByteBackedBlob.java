/*
 * Wraps an in-memory byte array and an optional content type as a blob whose type is never
 * reported as inferred.
 */
package com.obletix.client.http;

import com.obletix.client.platform.blob.Blob;
import com.obletix.client.utils.NotNull;
import com.obletix.client.utils.Nullable;

public class ByteBackedBlob implements Blob {

    private final byte[] data;
    private final String type;

    public ByteBackedBlob(
            @NotNull byte[] data,
            @Nullable String type) {
        // The array is kept by reference, so later changes made by the caller show through getData
        // and size.
        this.data = data;
        this.type = type;
    }

    public int size() {
        return data.length;
    }

    @Nullable
    @Override
    public String type() {
        return type;
    }

    @Override
    public String name() {
        return "";
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public boolean isInferredType() {
        return false;
    }

    public boolean isEmpty() {
        // A length can't be negative, so this is true only for a zero-length array.
        return size() <= 0;
    }
}
