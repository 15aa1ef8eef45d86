/*
 * Only declares a nested interface with one no-argument void method.
 */
package com.obletix.client.utils;

public class HandlerRegistrationUtils {

    public interface HandlerRegistration {
        void removeHandler();
    }
}
