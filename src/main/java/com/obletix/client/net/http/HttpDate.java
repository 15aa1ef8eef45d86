package com.obletix.client.net.http;

import java.util.Date;

/**
 * Reads the dates of HTTP headers.
 */
public interface HttpDate {
    /**
     * The date the text holds, null when it holds none.
     */
    Date valueOf(String text);
}
