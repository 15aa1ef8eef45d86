/*
 * Body kinds Text, File and Form, one per payload slot of RequestBodyTo.
 */
package com.obletix.client.net.request;

public enum RequestBodyType {
    Text, File, Form
}
