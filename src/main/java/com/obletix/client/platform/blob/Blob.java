package com.obletix.client.platform.blob;

/**
 * Size is an int, so the byte count is limited to the int range.
 */
public interface Blob {

    /**
     * Do we have a blob.
     */
    boolean isEmpty();

    /**
     * Returns the size of the blob in bytes.
     */
    int size();

    /**
     *  A string containing the MIME content-type of the file.
     */
    String type();

    /**
     * Returns the name of the file from the underlying OS file system.
     */
    String name();

    /**
     * Returns if the type is due to the file extension or not.
     */
    boolean isInferredType();
}
