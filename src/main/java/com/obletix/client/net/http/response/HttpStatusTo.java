/*
 * HTTP status as a boxed Integer code, so it may be null, plus a message text.
 */
package com.obletix.client.net.http.response;

public interface HttpStatusTo {
    Integer getCode();
    void setCode(Integer code);
    String getMessage();
    void setMessage(String message);
}
