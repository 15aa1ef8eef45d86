/*
 * Minimal contract for what TestRunner.run accepts: only a name.
 */
package com.obletix.client.tests;

public interface Testable {

    String getName();
}
