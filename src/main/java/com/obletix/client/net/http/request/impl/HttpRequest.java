/*
 * Splits an http or https URI string into host, port, path and a secure flag. parse picks the
 * scheme and its default port, then hands the rest to parseAuthorityAndPath to separate the path.
 * That method passes the authority to parseHostAndPort, which reads the host, any IPv6 literal and
 * an explicit port. parse then fills in the default port only if no port was parsed. Method and
 * headers are left untouched by parsing and are filled through their setters.
 */
package com.obletix.client.net.http.request.impl;

import com.obletix.client.net.MessageHeaderTo;
import com.obletix.client.net.http.HttpClientException;
import com.obletix.client.net.uri.UriUtils;

import java.util.List;

public class HttpRequest {
    private String host = null;
    private boolean ip6 = false;
    /**
     * -1 marks that no explicit port was parsed, which is how parse knows to apply the scheme
     * default.
     */
    private int peerPort = -1;
    private boolean secure;
    private String method;
    private String absolutePath;
    private List<MessageHeaderTo> headers;

    public static HttpRequest parse(String uri) throws HttpClientException {
        HttpRequest request = new HttpRequest();

        String authorityAndPath = null;
        int peerPort = 80;
        boolean secure = false;

        if (UriUtils.isHttp(uri)) {
            authorityAndPath = uri.substring("http://".length()).trim();
            secure = false;
            peerPort = 80;
            parseAuthorityAndPath(request, authorityAndPath);
        } else if (UriUtils.isHttps(uri)) {
            authorityAndPath = uri.substring("https://".length()).trim();
            peerPort = 443;
            secure = true;
            parseAuthorityAndPath(request, authorityAndPath);
        }

        if (request.getPeerAddress() == null){
            request.setPeerAddress(authorityAndPath);
        }

        if (request.getPeerPort() == -1){
            request.setPeerPort(peerPort);
        }

        request.setSecure(secure);

        return request;
    }

    private static void parseAuthorityAndPath(HttpRequest request, String authorityAndPath) throws HttpClientException {
        // The path starts at the first slash and keeps it, so "h:81/p/q" yields path "/p/q" and
        // authority "h:81"; with no slash the path is "/".
        if (authorityAndPath.indexOf('/') != -1) {
            request.absolutePath = authorityAndPath.substring(authorityAndPath.indexOf('/'));
            parseHostAndPort(request, authorityAndPath.substring(0, authorityAndPath.indexOf('/')).trim());
        } else {
            request.absolutePath = "/";
            parseHostAndPort(request, authorityAndPath);
        }
    }

    private static void parseHostAndPort(HttpRequest request, String authority) throws HttpClientException {
        // bracketed IPv6 literal, optionally followed by ":port"
        if (authority.startsWith("[")) {
            int i = authority.indexOf("]");
            if (i != -1) {
                request.ip6 = true;
                request.setPeerAddress(authority.substring(1, i));
                // Anything after the closing bracket that is not ":port" is ignored, and the port
                // stays -1 for parse to default.
                String afterAddress = authority.substring(i + 1).trim();

                if (afterAddress.startsWith(":")) {
                    try {
                        int port = Integer.parseInt(afterAddress.substring(1).trim());
                        request.setPeerPort(port);
                        return;
                    } catch (NumberFormatException e) {
                        throw new HttpClientException("Invalid port " + afterAddress.substring(1).trim());
                    }
                } else {
                    return;
                }
            }
        }

        // Reached for non-bracketed authorities and for a "[" with no closing bracket. The text
        // after the first colon must be an integer, otherwise HttpClientException reports it; for
        // example, "h:abc" fails with "Invalid port abc".
        int i = authority.indexOf(':');
        if (i != -1) {
            request.setPeerAddress(authority.substring(0, i));
            try {
                int port = Integer.valueOf(authority.substring(i + 1).trim());
                request.setPeerPort(port);
            } catch (NumberFormatException e) {
                throw new HttpClientException("Invalid port " + authority.substring(i + 1).trim());
            }
        } else {
            request.setPeerAddress(authority);
        }
    }


    public String getPeerAddress() {
        return host;
    }

    public void setPeerAddress(String peerAddress) {
        this.host = peerAddress;
    }

    public int getPeerPort() {
        return peerPort;
    }

    public void setPeerPort(int peerPort) {
        this.peerPort = peerPort;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String name) {
        this.method = name;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public List<MessageHeaderTo> getHeaders() {
        return headers;
    }

    public void setHeaders(List<MessageHeaderTo> headers) {
        this.headers = headers;
    }

    public boolean isIp6() {
        return ip6;
    }
}
