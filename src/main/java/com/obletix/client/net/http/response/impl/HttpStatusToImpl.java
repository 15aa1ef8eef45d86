/*
 * Holds a status code and its message with no checks.
 */
package com.obletix.client.net.http.response.impl;

import com.obletix.client.net.http.response.HttpStatusTo;

/**
 * Plain holder of a response status.
 */
public class HttpStatusToImpl implements HttpStatusTo {

    /**
     * An Integer, so an absent code can be null; HttpStatusCodeRange.contains places a null code
     * in no range.
     */
    Integer code;
    String message;

    @Override
    public Integer getCode() {
        return code;
    }

    @Override
    public void setCode(Integer code) {
        this.code = code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }
}
