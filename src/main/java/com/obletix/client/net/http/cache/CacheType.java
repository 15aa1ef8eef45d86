/*
 * Cache origin of a response: Remote, Local or Unknown, as stored in HttpClientResultToImpl.
 */
package com.obletix.client.net.http.cache;

public enum CacheType {
    Remote, Local, Unknown
}
