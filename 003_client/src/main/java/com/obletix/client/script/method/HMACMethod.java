/*
 * Computes an HMAC of the target value's text for the script method named "hmac" and wraps the
 * digest as a script string value in a ready promise. Script arguments are turned into crypto enum
 * constants by name, and the injected crypto API does the digest work. Any exception raised along
 * the way is logged through the log service.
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

public class HMACMethod implements ScriptMethod {

  private final CryptoApi crypto;
  private final JsonEngine jsonEngine;
  private final LogService logService;

  public HMACMethod(CryptoApi crypto, JsonEngine jsonEngine,
      LogService logService) {
    this.crypto = crypto;
    this.jsonEngine = jsonEngine;
    this.logService = logService;
  }

  @Override
  public String getName() {
    return "hmac";
  }

  @Override
  public Promise<ScriptValue> execute(ScriptValue value,
      List<ScriptValue> args) {
    // A null target gives an empty promise, while fewer than two arguments gives null with nothing
    // logged.
    if (value == null) {
      return Promises.of();
    }
    if (args == null || args.size() < 2) {
      return null;
    }
    try {
      // The hash type name is upper-cased before the enum lookup, but the optional third argument
      // naming the output format is looked up by its exact text. An unknown name makes valueOf
      // throw, which ends in the catch below.
      CryptoApi.HashType type = args.get(0) != null ? CryptoApi.HashType.valueOf(args.get(0)
          .toString().toUpperCase()) : null;
      // A null secret argument becomes the empty string rather than failing.
      String secret = args.get(1) != null ? args.get(1).toString() : "";
      CryptoApi.Output output = CryptoApi.Output.Base64;
      if (args.size() > 2 && args.get(2) != null) {
        output = CryptoApi.Output.valueOf(args.get(2).toString());
      }
      // A null first argument gives null only after the output lookup has already run.
      if (type == null) {
        return null;
      }
      String hmac = crypto.hmac(type, secret, value.toString(), output);
      return Promises.of((ScriptValue) new ScriptStringValue(hmac, jsonEngine));

    } catch (Exception e) {
      logService.error("Cannot execute the " + getName() + " method.", e);

    }
    return null;
  }
}
