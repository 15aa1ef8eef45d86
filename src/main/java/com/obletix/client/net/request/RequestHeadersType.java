/*
 * The two values, Raw and Form, that HttpRequestTo stores as its headers type.
 */
package com.obletix.client.net.request;

public enum RequestHeadersType {
    Raw, Form
}
