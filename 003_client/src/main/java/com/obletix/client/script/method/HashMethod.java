/*
 * Computes a plain digest of the target value's text for the script method named "sha" and wraps
 * it as a script string value. It handles arguments like the HMAC method but takes no secret, and
 * it accepts exactly two arguments: the hash type name and the output format name.
 */
package com.obletix.client.script.method;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.log.LogService;
import com.obletix.client.platform.CryptoApi;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.script.runtime.ScriptMethod;
import com.obletix.client.script.runtime.ScriptValue;
import com.obletix.client.script.value.ScriptStringValue;

import java.util.List;

public class HashMethod implements ScriptMethod {

  private final CryptoApi crypto;
  private final JsonEngine jsonEngine;

  private final LogService logService;


  public HashMethod(CryptoApi crypto, JsonEngine jsonEngine, LogService logService) {
    this.crypto = crypto;
    this.jsonEngine = jsonEngine;
    this.logService = logService;
  }

  @Override
  public String getName() {
    return "sha";
  }

  @Override
  public Promise<ScriptValue> execute(ScriptValue value,
      List<ScriptValue> args) {
    if (value == null) {
      return Promises.of();
    }
    // Any other argument count, including an extra optional argument, returns null rather than a
    // promise.
    if (args == null || args.size() != 2) {
      return null;
    }
    try {
      // Upper-cased for the enum lookup. A null first argument leaves type null, so the method
      // returns null below.
      CryptoApi.HashType type = args.get(0) != null ? CryptoApi.HashType.valueOf(args.get(0)
          .toString().toUpperCase()) : null;
      CryptoApi.Output output = CryptoApi.Output.Base64;
      // A null output argument keeps Base64. A name that does not exactly match a constant throws,
      // and the exception is logged in the catch.
      if (args.get(1) != null) {
        output = CryptoApi.Output.valueOf(args.get(1).toString());
      }
      if (type == null) {
        return null;
      }
      String hash = crypto.hash(type, value.toString(), output);
      return Promises.when(
          (ScriptValue) new ScriptStringValue(hash, jsonEngine));

    } catch (Exception e) {
      logService.error("Cannot execute the " + getName() + " method due to ",
          e);
      return null;
    }
  }
}
