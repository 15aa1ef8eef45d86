/*
 * Script value whose nested values are fetched asynchronously by a path string.
 */
package com.obletix.client.script.runtime;

import com.obletix.client.async.Promise;

public interface ScriptValue {
  Promise<ScriptValue> select(String path);
}
