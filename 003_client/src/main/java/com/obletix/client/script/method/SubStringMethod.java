/*
 * Cuts a substring out of the target value's text for the script method "substring". Out-of-range
 * begin indexes are adjusted rather than rejected. A missing or non-numeric begin index makes the
 * method fall back to returning the whole text as a script string.
 */
package com.obletix.client.script.method;

import com.obletix.client.async.Promise;
import com.obletix.client.async.Promises;
import com.obletix.client.function.Function;
import com.obletix.client.log.LogService;
import com.obletix.client.platform.json.JsonEngine;
import com.obletix.client.script.runtime.ScriptMethod;
import com.obletix.client.script.runtime.ScriptValue;
import com.obletix.client.script.value.ScriptStringValue;
import com.obletix.client.utils.StringUtils;

import java.util.List;

public class SubStringMethod implements ScriptMethod{

  private final LogService logService;
  final JsonEngine jsonEngine;

  public SubStringMethod(JsonEngine jsonEngine, LogService logService) {
    this.jsonEngine = jsonEngine;
    this.logService = logService;
  }

  @Override
  public String getName() {
    return "substring";
  }

  @Override
  public Promise<ScriptValue> execute(ScriptValue value, List<ScriptValue> args) {
    if (value == null){
      return Promises.of();
    }
    // Takes a begin index and an optional end index
    if (args != null && args.size() > 0 && args.get(0) != null) {
      String stringValue = value.toString();
      try {
        int beginIndex = Integer.valueOf(args.get(0).toString());
        // A begin index past either end is reset to 0 instead of failing. For "hello" with begin
        // 9, the result is "hello".
        if (beginIndex < 0 || beginIndex > stringValue.length()){
          beginIndex = 0;
        }

        if (args.size() > 1 && args.get(1) != null) {
          // 2 arg case
          int endIndex = Math.min(Integer.valueOf(args.get(1).toString()), stringValue.length());
          return Promises.of((ScriptValue) new ScriptStringValue(
              (beginIndex > endIndex ? "" : stringValue.substring(beginIndex, endIndex)), jsonEngine));
        } else {
          // 1 arg case
          return Promises.of((ScriptValue) new ScriptStringValue(stringValue.substring(beginIndex), jsonEngine));
        }
      } catch (NumberFormatException e ) {
        // A non-numeric index is logged together with all arguments joined by commas, then control
        // falls through to return the full text.
        logService.error("Failed to evaluate substring with args: " + StringUtils.joiner(args, new Function<ScriptValue,
            String>() {
          @Override
          public String apply(ScriptValue input) {
            return input.toString();
          }
        }).joinWith(", "), e);
      }
    }
    return Promises.of((ScriptValue) new ScriptStringValue(value.toString(), jsonEngine));
  }
}
